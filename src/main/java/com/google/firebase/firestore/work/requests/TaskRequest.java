package com.google.firebase.firestore.work.requests;

/**
 * One request handed to TaskHost.process; memberless, it holds no state.
 */
public final class TaskRequest {
}
