/*
 * Turns the current row of a cursor laid out as (key blob, value blob) into values collected in a
 * list, and optionally keys in a set; the caller positions the cursor on the row.
 */
package com.google.firebase.firestore.cursor;

import android.database.Cursor;

import java.util.List;
import java.util.Set;

/**
 * Reads query rows whose first column is a key blob and whose second column is the value blob.
 */
final class CursorRows {

  /** The value of the cursor's current row. */
  Object readSingleResult(Cursor cursor) {
    return CursorUtils.getCursorBlobFirstValue(cursor);
  }

  /** Adds the current row's value to the list. */
  void readSingleResultList(List<Object> list, Cursor cursor) {
    list.add(readSingleResult(cursor));
  }

  /** Adds the current row's key to the set and its value to the list. */
  void readSingleResultList(Set<Object> set, List<Object> list, Cursor cursor) {
    // Keys are byte arrays, which compare by identity, so two keys with equal bytes are both kept
    // in the set.
    set.add(CursorUtils.getCursorBlobKey(cursor));
    list.add(readSingleResult(cursor));
  }
}
