/*
 * A stateless Function that maps a cursor to the value CursorUtils.getCursorBlobFirstValue reads
 * from it; getInstance always returns the same single instance.
 */
package com.google.firebase.firestore.cursor;

import android.database.Cursor;

import com.google.firebase.firestore.util.Function;

final class RowValueFunction implements Function<Cursor, Object> {
  private static final RowValueFunction INSTANCE = new RowValueFunction();

  private RowValueFunction() {}

  public static Function<Cursor, Object> getInstance() {
    return INSTANCE;
  }

  @Override
  public Object apply(Cursor cursor) {
    return CursorUtils.getCursorBlobFirstValue(cursor);
  }
}
