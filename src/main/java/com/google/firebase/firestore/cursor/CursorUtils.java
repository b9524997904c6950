/*
 * Reads column 0 or 1 of the cursor's current row as a byte array; the cursor must already be on a
 * row.
 */
package com.google.firebase.firestore.cursor;

import android.database.Cursor;

/**
 * Column readers for rows laid out as (key blob, value blob).
 */
final class CursorUtils {

  private CursorUtils() {}

  static Object getCursorBlobKey(Cursor cursor) {
    return cursor.getBlob(0);
  }

  static Object getCursorBlobFirstValue(Cursor cursor) {
    return cursor.getBlob(1);
  }
}
