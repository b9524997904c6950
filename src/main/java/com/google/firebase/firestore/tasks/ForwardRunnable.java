/*
 * Captures a TaskHost and a TaskRequest; run() passes the request to the host's process method,
 * which is the same behaviour as DispatchRunnable.
 */
package com.google.firebase.firestore.tasks;

import com.google.firebase.firestore.work.requests.TaskRequest;

final class ForwardRunnable implements Runnable {
  private final TaskHost owner;
  private final TaskRequest task;

  private ForwardRunnable(TaskHost owner,
      TaskRequest task) {
    this.owner = owner;
    this.task = task;
  }

  /**
   * Callers only get the Runnable type.
   */
  public static Runnable create(TaskHost owner,
      TaskRequest task) {
    return new ForwardRunnable(owner, task);
  }

  @Override
  public void run() {
    owner.process(task);
  }
}
