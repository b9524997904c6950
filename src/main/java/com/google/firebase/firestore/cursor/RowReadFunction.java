/*
 * Wraps a CursorRows as a Function, so each cursor passed to apply yields whatever that object's
 * readSingleResult returns for it.
 */
package com.google.firebase.firestore.cursor;

import android.database.Cursor;

import com.google.firebase.firestore.util.Function;

final class RowReadFunction implements Function<Cursor, Object> {
  private final CursorRows source;

  private RowReadFunction(CursorRows source) {
    this.source = source;
  }

  /**
   * Builds a new wrapper on each call instead of sharing one instance.
   */
  public static Function<Cursor, Object> create(CursorRows source) {
    return new RowReadFunction(source);
  }

  @Override
  public Object apply(Cursor cursor) {
    return source.readSingleResult(cursor);
  }
}
