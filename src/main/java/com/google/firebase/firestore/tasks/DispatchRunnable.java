/*
 * Binds one TaskRequest to a TaskHost, so that running it later, on whichever thread executes it,
 * calls the host's process method with that request.
 */
package com.google.firebase.firestore.tasks;

import com.google.firebase.firestore.work.requests.TaskRequest;

final class DispatchRunnable implements Runnable {
  private final TaskHost owner;
  private final TaskRequest task;

  private DispatchRunnable(TaskHost owner, TaskRequest task) {
    this.owner = owner;
    this.task = task;
  }

  public static Runnable create(TaskHost owner, TaskRequest task) {
    return new DispatchRunnable(owner, task);
  }

  @Override
  public void run() {
    owner.process(task);
  }
}
