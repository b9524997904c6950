/*
 * Wraps a CursorRows and a caller's value list as a Consumer. Each cursor given to accept goes to
 * the two-argument readSingleResultList, which takes no key set.
 */
package com.google.firebase.firestore.cursor;

import android.database.Cursor;

import com.google.firebase.firestore.util.Consumer;

import java.util.List;

final class RowReadConsumer implements Consumer<Cursor> {
  private final CursorRows source;
  private final List<Object> values;

  /**
   * Keeps the caller's list reference itself, not a copy.
   */
  private RowReadConsumer(CursorRows source, List<Object> list) {
    this.source = source;
    this.values = list;
  }

  public static Consumer<Cursor> create(CursorRows source, List<Object> list) {
    return new RowReadConsumer(source, list);
  }

  @Override
  public void accept(Cursor cursor) {
    source.readSingleResultList(values, cursor);
  }
}
