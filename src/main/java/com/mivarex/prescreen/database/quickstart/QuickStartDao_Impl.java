/*
 * Implements data access for the quickStart table on a RoomDatabase. The constructor builds two
 * statement adapters once. One turns a QuickStart object into bound parameters for INSERT OR
 * REPLACE, and the other turns it into parameters for a DELETE by packageName. Every write method
 * wraps one adapter call in its own transaction. Each read method acquires a pooled
 * RoomSQLiteQuery, binds its arguments, copies every cursor row into a new QuickStart by column
 * name, and releases cursor and statement in a finally block. Insert and update both go through
 * the same adapter, so both perform the same replace-style write.
 */
package com.mivarex.prescreen.database.quickstart;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class QuickStartDao_Impl implements QuickStartDao {
  /**
   * Shared by every method: it opens the transactions for writes and runs the cursor queries for
   * reads.
   */
  private final RoomDatabase db;

  /**
   * Built once and reused; it compiles its statement from createQuery and calls bind once for each
   * entity it writes.
   */
  private final EntityInsertionAdapter insertionAdapter;

  /**
   * Only a delete statement is set up here, so despite the adapter type it never updates rows.
   */
  private final EntityDeletionOrUpdateAdapter deletionAdapter;

  public QuickStartDao_Impl(RoomDatabase db) {
    this.db = db;
    // With OR REPLACE, a row that clashes with an existing one on a unique or primary key replaces
    // it instead of failing, which is what lets update reuse this adapter.
    this.insertionAdapter = new EntityInsertionAdapter<QuickStart>(db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `quickStart`(`packageName`,`realPackageName`,`type`,`orderDefault`,`quickStartOrder`,`show`,`intent`,`icon`,`title`,`subTitle`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuickStart value) {
        // Placeholders are 1-based and follow the column list in createQuery, from 1 packageName
        // through 10 subTitle. The field order is written at position 5 to column quickStartOrder.
        // A null string field binds SQL NULL.
        if (value.packageName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.packageName);
        }
        if (value.realPackageName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.realPackageName);
        }
        if (value.type == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.type);
        }
        // The three int fields are primitives, so they are bound directly with no null check; for
        // example, show = 1 stores the integer 1 in column show.
        stmt.bindLong(4, value.orderDefault);
        stmt.bindLong(5, value.order);
        stmt.bindLong(6, value.show);
        if (value.intent == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.intent);
        }
        if (value.icon == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.icon);
        }
        if (value.title == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.title);
        }
        if (value.subTitle == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.subTitle);
        }
      }
    };
    // Matches rows only on packageName; the other fields of the passed object play no part in
    // which row is removed.
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<QuickStart>(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `quickStart` WHERE `packageName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuickStart value) {
        // A null packageName binds NULL, and since NULL = NULL is not true in SQL, the delete then
        // removes no row.
        if (value.packageName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.packageName);
        }
      }
    };
  }

  @Override
  public void insert(QuickStart qs) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the write back. On success, the write is committed when endTransaction runs.
    db.beginTransaction();
    try {
      insertionAdapter.insert(qs);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insert(List<QuickStart> qsList) {
    // One transaction covers the whole list: either every entity is written or, if any insert
    // throws, none are.
    db.beginTransaction();
    try {
      insertionAdapter.insert(qsList);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void update(QuickStart qs) {
    // Runs the same INSERT OR REPLACE as insert, so updating an object whose key is not yet stored
    // adds it as a new row.
    db.beginTransaction();
    try {
      insertionAdapter.insert(qs);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void update(List<QuickStart> qsList) {
    db.beginTransaction();
    try {
      insertionAdapter.insert(qsList);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(QuickStart qs) {
    db.beginTransaction();
    try {
      // handle binds this one entity and runs the DELETE.
      deletionAdapter.handle(qs);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(List<QuickStart> qsList) {
    db.beginTransaction();
    try {
      // handleMultiple binds and runs the DELETE once per list entry, all inside this single
      // transaction, so a failure partway through leaves every row in place.
      deletionAdapter.handleMultiple(qsList);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<QuickStart> getQuickStarts(int show) {
    // Keeps rows whose show column equals the argument and sorts them by quickStartOrder, the
    // column that holds the entity's order field.
    final String _sql = "SELECT * FROM quickStart WHERE show = ? ORDER BY quickStartOrder ASC";
    // acquire takes the SQL and the number of placeholders; the statement comes from a shared pool
    // and must be released, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, show);
    final Cursor _cursor = db.query(_statement);
    try {
      // Column positions are looked up once by name before the loop; getColumnIndexOrThrow throws
      // if the result lacks a named column.
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("packageName");
      final int _cursorIndexOfRealPackageName = _cursor.getColumnIndexOrThrow("realPackageName");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfOrderDefault = _cursor.getColumnIndexOrThrow("orderDefault");
      final int _cursorIndexOfOrder = _cursor.getColumnIndexOrThrow("quickStartOrder");
      final int _cursorIndexOfShow = _cursor.getColumnIndexOrThrow("show");
      final int _cursorIndexOfIntent = _cursor.getColumnIndexOrThrow("intent");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfSubTitle = _cursor.getColumnIndexOrThrow("subTitle");
      // Sized to the row count up front; with no matching rows the loop never runs and an empty
      // list, not null, is returned.
      final List<QuickStart> _result = new ArrayList<QuickStart>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final QuickStart _item;
        _item = new QuickStart();
        _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.realPackageName = _cursor.getString(_cursorIndexOfRealPackageName);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.orderDefault = _cursor.getInt(_cursorIndexOfOrderDefault);
        _item.order = _cursor.getInt(_cursorIndexOfOrder);
        _item.show = _cursor.getInt(_cursorIndexOfShow);
        _item.intent = _cursor.getString(_cursorIndexOfIntent);
        _item.icon = _cursor.getString(_cursorIndexOfIcon);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.subTitle = _cursor.getString(_cursorIndexOfSubTitle);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when mapping throws, so neither is
      // leaked on error.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<QuickStart> getQuickStartsByType(String type, int show) {
    // Sorted by orderDefault rather than by quickStartOrder as in getQuickStarts.
    final String _sql = "SELECT * FROM quickStart WHERE type = ? AND show = ? ORDER BY orderDefault ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null type binds NULL; since type = NULL matches nothing in SQL, the result is then an
    // empty list.
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    // The second placeholder is show; argument positions must stay in step with the order of the ?
    // marks in the SQL.
    _argIndex = 2;
    _statement.bindLong(_argIndex, show);
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("packageName");
      final int _cursorIndexOfRealPackageName = _cursor.getColumnIndexOrThrow("realPackageName");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfOrderDefault = _cursor.getColumnIndexOrThrow("orderDefault");
      final int _cursorIndexOfOrder = _cursor.getColumnIndexOrThrow("quickStartOrder");
      final int _cursorIndexOfShow = _cursor.getColumnIndexOrThrow("show");
      final int _cursorIndexOfIntent = _cursor.getColumnIndexOrThrow("intent");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfSubTitle = _cursor.getColumnIndexOrThrow("subTitle");
      final List<QuickStart> _result = new ArrayList<QuickStart>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final QuickStart _item;
        _item = new QuickStart();
        _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.realPackageName = _cursor.getString(_cursorIndexOfRealPackageName);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.orderDefault = _cursor.getInt(_cursorIndexOfOrderDefault);
        _item.order = _cursor.getInt(_cursorIndexOfOrder);
        _item.show = _cursor.getInt(_cursorIndexOfShow);
        _item.intent = _cursor.getString(_cursorIndexOfIntent);
        _item.icon = _cursor.getString(_cursorIndexOfIcon);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.subTitle = _cursor.getString(_cursorIndexOfSubTitle);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<QuickStart> getAllQuickStarts() {
    // No WHERE and no ORDER BY: every row is returned in whatever order SQLite yields, so callers
    // that need a sequence must sort.
    final String _sql = "SELECT * FROM quickStart";
    // Zero arguments, since the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("packageName");
      final int _cursorIndexOfRealPackageName = _cursor.getColumnIndexOrThrow("realPackageName");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfOrderDefault = _cursor.getColumnIndexOrThrow("orderDefault");
      final int _cursorIndexOfOrder = _cursor.getColumnIndexOrThrow("quickStartOrder");
      final int _cursorIndexOfShow = _cursor.getColumnIndexOrThrow("show");
      final int _cursorIndexOfIntent = _cursor.getColumnIndexOrThrow("intent");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfSubTitle = _cursor.getColumnIndexOrThrow("subTitle");
      final List<QuickStart> _result = new ArrayList<QuickStart>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final QuickStart _item;
        _item = new QuickStart();
        _item.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _item.realPackageName = _cursor.getString(_cursorIndexOfRealPackageName);
        _item.type = _cursor.getString(_cursorIndexOfType);
        _item.orderDefault = _cursor.getInt(_cursorIndexOfOrderDefault);
        _item.order = _cursor.getInt(_cursorIndexOfOrder);
        _item.show = _cursor.getInt(_cursorIndexOfShow);
        _item.intent = _cursor.getString(_cursorIndexOfIntent);
        _item.icon = _cursor.getString(_cursorIndexOfIcon);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.subTitle = _cursor.getString(_cursorIndexOfSubTitle);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public QuickStart getQuickStart(String packageName) {
    // LIMIT 1 means at most one row is read, even if several rows share the packageName.
    final String _sql = "SELECT * FROM quickStart WHERE packageName = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (packageName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, packageName);
    }
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("packageName");
      final int _cursorIndexOfRealPackageName = _cursor.getColumnIndexOrThrow("realPackageName");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfOrderDefault = _cursor.getColumnIndexOrThrow("orderDefault");
      final int _cursorIndexOfOrder = _cursor.getColumnIndexOrThrow("quickStartOrder");
      final int _cursorIndexOfShow = _cursor.getColumnIndexOrThrow("show");
      final int _cursorIndexOfIntent = _cursor.getColumnIndexOrThrow("intent");
      final int _cursorIndexOfIcon = _cursor.getColumnIndexOrThrow("icon");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfSubTitle = _cursor.getColumnIndexOrThrow("subTitle");
      final QuickStart _result;
      // moveToFirst returns false on an empty result, so an unknown packageName, or a null one
      // that matches nothing, yields null instead of an object.
      if(_cursor.moveToFirst()) {
        _result = new QuickStart();
        _result.packageName = _cursor.getString(_cursorIndexOfPackageName);
        _result.realPackageName = _cursor.getString(_cursorIndexOfRealPackageName);
        _result.type = _cursor.getString(_cursorIndexOfType);
        _result.orderDefault = _cursor.getInt(_cursorIndexOfOrderDefault);
        _result.order = _cursor.getInt(_cursorIndexOfOrder);
        _result.show = _cursor.getInt(_cursorIndexOfShow);
        _result.intent = _cursor.getString(_cursorIndexOfIntent);
        _result.icon = _cursor.getString(_cursorIndexOfIcon);
        _result.title = _cursor.getString(_cursorIndexOfTitle);
        _result.subTitle = _cursor.getString(_cursorIndexOfSubTitle);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
