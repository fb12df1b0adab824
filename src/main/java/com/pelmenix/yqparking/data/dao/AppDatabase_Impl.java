/*
 * Room's implementation of AppDatabase for a single notice table at schema version 2.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops, validates and opens the
 * schema, checked against the identity hash kept in room_master_table. createInvalidationTracker
 * watches the notice table for change notifications. getNoticeDao hands out one lazily built DAO
 * per database instance, and clearAllTables empties the table off the main thread.
 */
package com.pelmenix.yqparking.data.dao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Marked volatile so the unsynchronized first read in getNoticeDao sees a DAO that another
  // thread has fully published.
  private volatile NoticeDao _noticeDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // msgId is the text primary key, so the table holds at most one row per msgId;
        // timeMillions is required and the other three columns may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `notice` (`msgId` TEXT NOT NULL, `timeMillions` INTEGER NOT NULL, `messageType` TEXT, `showType` TEXT, `templateJson` TEXT, PRIMARY KEY(`msgId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records this schema's identity hash; on later opens RoomOpenHelper compares it with the
        // hash passed below, to detect a schema that changed without a version bump.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '78e1d1bf30162675cacac8c73596b6a6')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `notice`");
        // Used for destructive migration: after the table is dropped, each registered callback is
        // told through onDestructiveMigration.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The database must be stored and the invalidation tracker set up before user callbacks
        // run, so that queries issued from their onOpen already work and are tracked.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Expected shape of notice as the entity defines it. The third Column argument marks NOT
        // NULL, and the fourth is the primary-key position: 1 for msgId, 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsNotice = new HashMap<String, TableInfo.Column>(5);
        _columnsNotice.put("msgId", new TableInfo.Column("msgId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotice.put("timeMillions", new TableInfo.Column("timeMillions", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotice.put("messageType", new TableInfo.Column("messageType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotice.put("showType", new TableInfo.Column("showType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotice.put("templateJson", new TableInfo.Column("templateJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotice = new TableInfo("notice", _columnsNotice, _foreignKeysNotice, _indicesNotice);
        final TableInfo _existingNotice = TableInfo.read(db, "notice");
        // Any difference from the live table, such as a missing column or a change in nullability,
        // fails validation, and the message carries both table descriptions.
        if (!_infoNotice.equals(_existingNotice)) {
          return new RoomOpenHelper.ValidationResult(false, "notice(com.pelmenix.yqparking.data.bean.Notice).\n"
                  + " Expected:\n" + _infoNotice + "\n"
                  + " Found:\n" + _existingNotice);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "78e1d1bf30162675cacac8c73596b6a6", "78e1d1bf30162675cacac8c73596b6a6");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views and only notice is tracked, so observers are notified
    // whenever notice changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notice");
  }

  @Override
  public void clearAllTables() {
    // This method blocks on the writable database, which is why it checks for the main thread
    // first.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `notice`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally whether or not the delete succeeded. A full WAL checkpoint flushes the log
      // into the main file, then VACUUM shrinks the file. SQLite forbids VACUUM inside a
      // transaction, hence the inTransaction check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(NoticeDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public NoticeDao getNoticeDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // null check under the lock stops two threads from each building one.
    if (_noticeDao != null) {
      return _noticeDao;
    } else {
      synchronized(this) {
        if(_noticeDao == null) {
          _noticeDao = new NoticeDao_Impl(this);
        }
        return _noticeDao;
      }
    }
  }
}
