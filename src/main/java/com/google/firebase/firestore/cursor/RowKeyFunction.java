/*
 * A stateless Function that maps a cursor to the key CursorUtils.getCursorBlobKey reads from it;
 * getInstance hands every caller one shared instance.
 */
package com.google.firebase.firestore.cursor;

import android.database.Cursor;

import com.google.firebase.firestore.util.Function;

final class RowKeyFunction implements Function<Cursor, Object> {
  private static final RowKeyFunction INSTANCE = new RowKeyFunction();

  private RowKeyFunction() {}

  public static Function<Cursor, Object> getInstance() {
    return INSTANCE;
  }

  @Override
  public Object apply(Cursor cursor) {
    return CursorUtils.getCursorBlobKey(cursor);
  }
}
