/*
 * Wraps a CursorRows and a caller's key set and value list as a Consumer. Each cursor given to
 * accept is forwarded to readSingleResultList together with both collections.
 */
package com.google.firebase.firestore.cursor;

import android.database.Cursor;

import com.google.firebase.firestore.util.Consumer;

import java.util.List;
import java.util.Set;

final class RowConsumer implements Consumer<Cursor> {
  private final CursorRows source;
  private final Set<Object> keys;
  private final List<Object> values;

  /**
   * Keeps the caller's collection references rather than copies, so every accept call works on
   * those same instances.
   */
  private RowConsumer(CursorRows source, Set<Object> set, List<Object> list) {
    this.source = source;
    this.keys = set;
    this.values = list;
  }

  public static Consumer<Cursor> create(
      CursorRows source, Set<Object> set, List<Object> list) {
    return new RowConsumer(source, set, list);
  }

  @Override
  public void accept(Cursor cursor) {
    source.readSingleResultList(keys, values, cursor);
  }
}
