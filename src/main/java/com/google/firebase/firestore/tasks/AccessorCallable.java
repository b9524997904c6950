package com.google.firebase.firestore.tasks;

import java.util.concurrent.Callable;

/**
 * Defers the TaskHost.getLastRequest call to call() and returns its result unchanged.
 */
final class AccessorCallable implements Callable {
  private final TaskHost owner;

  private AccessorCallable(TaskHost owner) {
    this.owner = owner;
  }

  public static Callable create(TaskHost owner) {
    return new AccessorCallable(owner);
  }

  @Override
  public Object call() {
    return TaskHost.getLastRequest(owner);
  }
}
