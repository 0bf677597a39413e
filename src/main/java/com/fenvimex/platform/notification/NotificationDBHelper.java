/*
 * Stores pending notifications in one SQLite table behind a lazily created shared instance. Each
 * row holds a message, due time and expiry. findFirst returns the row with the earliest due time,
 * which the scheduler and receiver use to arm alarms and drain due entries.
 */
package com.fenvimex.platform.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class NotificationDBHelper extends SQLiteOpenHelper {

  static final String TABLE_NAME = "local_notifications";
  static final String COLUMN_NAME_MESSAGE = "message";
  static final String COLUMN_NAME_WHEN = "time";
  static final String COLUMN_NAME_EXPIRE = "expire";
  static NotificationDBHelper sInstance = null;

  /**
   * Later calls reuse the instance built with the first caller's context, whatever context they
   * pass.
   */
  public static NotificationDBHelper sharedInstance(Context context) {
    if (sInstance == null) {
      sInstance = new NotificationDBHelper(context);
    }
    return sInstance;
  }

  private NotificationDBHelper(Context context) {
    // Version 2; a device holding a version 1 database gets onUpgrade on first open.
    super(context, "local_notifications.db", null, 2);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("create table " + TABLE_NAME +
      " (_id  integer primary key autoincrement not null, " +
      COLUMN_NAME_MESSAGE + " text not null, " +
      COLUMN_NAME_WHEN + " integer, " +
      COLUMN_NAME_EXPIRE + " integer " +
      ")");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrading from 1 to 2 drops the table, so entries stored under version 1 are lost; other
    // version pairs leave the schema unchanged.
    if (oldVersion == 1 && newVersion == 2) {
      db.execSQL("drop table " + TABLE_NAME);
      db.execSQL("create table " + TABLE_NAME +
        " (_id  integer primary key autoincrement not null, " +
        COLUMN_NAME_MESSAGE + " text not null, " +
        COLUMN_NAME_WHEN + " integer, " +
        COLUMN_NAME_EXPIRE + " integer " +
        ")");
    }
  }

  public void addNotification(String message, long when, long expire) {
    SQLiteDatabase db = getWritableDatabase();

    ContentValues val = new ContentValues();
    val.put(COLUMN_NAME_MESSAGE, message);
    val.put(COLUMN_NAME_WHEN, when);
    val.put(COLUMN_NAME_EXPIRE, expire);

    db.insert(TABLE_NAME, null, val);
  }

  public void removeNotification(int id) {
    SQLiteDatabase db = getWritableDatabase();
    db.delete(TABLE_NAME, "_id=" + id, null);
  }

  public void clearAll() {
    SQLiteDatabase db = getWritableDatabase();
    db.delete(TABLE_NAME, null, null);
  }

  public NotificationInfo findFirst() {
    SQLiteDatabase db = getWritableDatabase();

    String column[] = null;
    String where = null;
    String args[] = null;
    String group = null;
    String having = null;
    // Ascending by due time so the first row is the next entry to fire; rows with equal times come
    // back in unspecified order.
    String order = COLUMN_NAME_WHEN + " asc";

    Cursor c = db.query(TABLE_NAME, column, where, args, group, having, order);
    if (c != null) {
      c.moveToFirst();
      // Only the first row is read; the cursor is closed on either return.
      int count = c.getCount();
      if (count > 0) {
        NotificationInfo info = new NotificationInfo();
        // Columns are read by position in create order (_id, message, time, expire), since the
        // query selects all columns.
        info.id = c.getInt(0);
        info.message = c.getString(1);
        info.when = c.getLong(2);
        info.expire = c.getLong(3);
        c.close();
        return info;
      }
      c.close();
    }

    return null;
  }
}
