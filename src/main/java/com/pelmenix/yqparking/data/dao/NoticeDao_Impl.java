/*
 * Implements NoticeDao with Room on the `notice` table: it inserts rows that replace any row with
 * a conflicting key, deletes rows by msgId, and returns a LiveData list of all notices, newest
 * first. The constructor builds the insertion and deletion adapters once, and every call reuses
 * them. Each write method runs its whole batch in one transaction. The query runs again each time
 * Room's invalidation tracker reports a change to `notice`.
 */
package com.pelmenix.yqparking.data.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelmenix.yqparking.data.bean.Notice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NoticeDao_Impl implements NoticeDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Notice> __insertionAdapterOfNotice;

  private final EntityDeletionOrUpdateAdapter<Notice> __deletionAdapterOfNotice;

  public NoticeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotice = new EntityInsertionAdapter<Notice>(__db) {
      @Override
      public String createQuery() {
        // The column order here sets bind indexes 1 to 5 in bind below, so a change to one must be
        // matched in the other.
        return "INSERT OR REPLACE INTO `notice` (`msgId`,`timeMillions`,`messageType`,`showType`,`templateJson`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Notice value) {
        // A null string field is bound as SQL NULL rather than passed to bindString.
        if (value.getMsgId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMsgId());
        }
        // timeMillions is a primitive long, so it is always bound and is never NULL.
        stmt.bindLong(2, value.getTimeMillions());
        if (value.getMessageType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMessageType());
        }
        if (value.getShowType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getShowType());
        }
        if (value.getTemplateJson() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTemplateJson());
        }
      }
    };
    this.__deletionAdapterOfNotice = new EntityDeletionOrUpdateAdapter<Notice>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `notice` WHERE `msgId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Notice value) {
        // A null msgId binds NULL, and `msgId = NULL` is never true in SQL, so such a Notice
        // deletes nothing.
        if (value.getMsgId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMsgId());
        }
      }
    };
  }

  @Override
  public void insertNotice(final Notice... notice) {
    // If insert throws, endTransaction runs without setTransactionSuccessful and rolls back. No
    // element of the batch is kept, not even those inserted earlier.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds and runs the statement once per element. An empty argument list inserts nothing but
      // still commits.
      __insertionAdapterOfNotice.insert(notice);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Notice... notice) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the DELETE once per element. An element whose msgId matches no row is passed over
      // without error.
      __deletionAdapterOfNotice.handleMultiple(notice);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<Notice>> queryNotice() {
    final String _sql = "SELECT * FROM notice ORDER BY timeMillions DESC";
    // Takes zero arguments because the SQL has no placeholders. The same pooled statement is
    // reused on every re-run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag means the query is not wrapped in a transaction. Room runs the Callable off
    // the main thread while the LiveData is observed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"notice"}, false, new Callable<List<Notice>>() {
      @Override
      public List<Notice> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "msgId");
          final int _cursorIndexOfTimeMillions = CursorUtil.getColumnIndexOrThrow(_cursor, "timeMillions");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfShowType = CursorUtil.getColumnIndexOrThrow(_cursor, "showType");
          final int _cursorIndexOfTemplateJson = CursorUtil.getColumnIndexOrThrow(_cursor, "templateJson");
          // The list is sized to the row count. An empty table yields an empty list, not null.
          final List<Notice> _result = new ArrayList<Notice>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Notice _item;
            final String _tmpMsgId;
            // getString returns null for a NULL column, so the Notice can hold null text fields.
            _tmpMsgId = _cursor.getString(_cursorIndexOfMsgId);
            final long _tmpTimeMillions;
            _tmpTimeMillions = _cursor.getLong(_cursorIndexOfTimeMillions);
            final String _tmpMessageType;
            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            final String _tmpShowType;
            _tmpShowType = _cursor.getString(_cursorIndexOfShowType);
            final String _tmpTemplateJson;
            _tmpTemplateJson = _cursor.getString(_cursorIndexOfTemplateJson);
            _item = new Notice(_tmpMsgId,_tmpTimeMillions,_tmpMessageType,_tmpShowType,_tmpTemplateJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement goes back to the pool only when this Callable is finalized, because every
        // re-run needs it.
        _statement.release();
      }
    });
  }
}
