/*
 * Keeps the most recent TaskRequest passed to process, which getLastRequest reads back from a
 * given instance.
 */
package com.google.firebase.firestore.tasks;

import com.google.firebase.firestore.work.requests.TaskRequest;

/**
 * Takes the requests the runnables of this package hand it; the last one processed can be read back
 * through getLastRequest (used by AccessorCallable).
 */
final class TaskHost {
  private TaskRequest lastRequest;

  static Object getLastRequest(TaskHost owner) {
    return owner.lastRequest;
  }

  synchronized void process(TaskRequest task) {
    // Each call replaces the previous request; the field is null until the first call.
    lastRequest = task;
  }
}
