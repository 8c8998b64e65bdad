/*
 * Implements QuickStartDatabase for Room. createOpenHelper wraps a delegate that creates, drops,
 * opens and validates the quickStart table in a RoomOpenHelper, and the configured factory builds
 * the SQLite helper around it. On creation the delegate also writes the schema identity hash into
 * room_master_table, and RoomOpenHelper compares that hash on later opens. The invalidation
 * tracker watches quickStart, and the DAO is built lazily once per database instance and then
 * shared.
 */
package com.mivarex.prescreen.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.mivarex.prescreen.database.quickstart.QuickStartDao;
import com.mivarex.prescreen.database.quickstart.QuickStartDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class QuickStartDatabase_Impl extends QuickStartDatabase {
  /**
   * This is volatile so that the unlocked read in quickStartDao() sees a DAO that another thread
   * has fully built.
   */
  private volatile QuickStartDao _quickStartDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns, types and NOT NULL flags here must match the expected map in
        // validateMigration and the fields of QuickStart. packageName is the only primary key, so
        // a second row for the same package conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `quickStart` (`packageName` TEXT NOT NULL, `realPackageName` TEXT, `type` TEXT, `orderDefault` INTEGER NOT NULL, `quickStartOrder` INTEGER NOT NULL, `show` INTEGER NOT NULL, `intent` TEXT, `icon` TEXT, `title` TEXT, `subTitle` TEXT, PRIMARY KEY(`packageName`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The single row keyed by id 42 holds the identity hash of this schema, and INSERT OR
        // REPLACE keeps it at one row on repeated creation.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3c251e8f49bee3863d4706cff04b9eb0\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only quickStart is dropped. A later createAllTables rewrites the room_master_table row
        // through INSERT OR REPLACE.
        _db.execSQL("DROP TABLE IF EXISTS `quickStart`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Passes database creation to any callbacks registered on the builder. The null check
        // skips the loop when no list is present.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the opened database before the user callbacks run, so that they can work through
        // this instance.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected layout of the table. The boolean marks NOT NULL, and the int is the
        // column's position in the primary key: 1 for packageName and 0 for every column outside
        // the key.
        final HashMap<String, TableInfo.Column> _columnsQuickStart = new HashMap<String, TableInfo.Column>(10);
        _columnsQuickStart.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 1));
        _columnsQuickStart.put("realPackageName", new TableInfo.Column("realPackageName", "TEXT", false, 0));
        _columnsQuickStart.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsQuickStart.put("orderDefault", new TableInfo.Column("orderDefault", "INTEGER", true, 0));
        _columnsQuickStart.put("quickStartOrder", new TableInfo.Column("quickStartOrder", "INTEGER", true, 0));
        _columnsQuickStart.put("show", new TableInfo.Column("show", "INTEGER", true, 0));
        _columnsQuickStart.put("intent", new TableInfo.Column("intent", "TEXT", false, 0));
        _columnsQuickStart.put("icon", new TableInfo.Column("icon", "TEXT", false, 0));
        _columnsQuickStart.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsQuickStart.put("subTitle", new TableInfo.Column("subTitle", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuickStart = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQuickStart = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQuickStart = new TableInfo("quickStart", _columnsQuickStart, _foreignKeysQuickStart, _indicesQuickStart);
        // Reads the table as it exists after a migration. Any difference in columns, types,
        // nullability, foreign keys or indices throws an exception that prints both layouts.
        final TableInfo _existingQuickStart = TableInfo.read(_db, "quickStart");
        if (! _infoQuickStart.equals(_existingQuickStart)) {
          throw new IllegalStateException("Migration didn't properly handle quickStart(com.mivarex.prescreen.database.quickstart.QuickStart).\n"
                  + " Expected:\n" + _infoQuickStart + "\n"
                  + " Found:\n" + _existingQuickStart);
        }
      }
    }, "3c251e8f49bee3863d4706cff04b9eb0");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    // The factory comes from the builder configuration, so the SQLite implementation behind this
    // helper can change without edits here.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes to the tables listed here notify invalidation observers.
    return new InvalidationTracker(this, "quickStart");
  }

  @Override
  public QuickStartDao quickStartDao() {
    // Double-checked locking. Once the DAO exists, the fast path skips the lock, and the second
    // check inside the lock stops two threads from each building one.
    if (_quickStartDao != null) {
      return _quickStartDao;
    } else {
      synchronized(this) {
        if(_quickStartDao == null) {
          _quickStartDao = new QuickStartDao_Impl(this);
        }
        return _quickStartDao;
      }
    }
  }
}
