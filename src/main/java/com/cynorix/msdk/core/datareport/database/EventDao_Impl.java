/*
 * Implements every EventDao operation against one RoomDatabase. The constructor builds insert,
 * delete and update adapters plus two reusable statements, all bound to that database. Each method
 * does its work between beginTransaction and endTransaction, marking success only after the work
 * completes, so an exception rolls it back. Future-returning methods run that same block through
 * GuavaRoom instead of on the calling thread. Read methods copy each cursor row into a new
 * ReportEvent by column name. reportAndUpdate wraps the superclass loop so its read and per-row
 * updates form a single transaction.
 */
package com.cynorix.msdk.core.datareport.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.guava.GuavaRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class EventDao_Impl extends EventDao {
  /**
   * Every adapter, statement and transaction below goes through this database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ReportEvent> __insertionAdapterOfReportEvent;

  private final EntityDeletionOrUpdateAdapter<ReportEvent> __deletionAdapterOfReportEvent;

  private final EntityDeletionOrUpdateAdapter<ReportEvent> __updateAdapterOfReportEvent;

  /**
   * Each SharedSQLiteStatement keeps one compiled statement for reuse; callers must pair acquire
   * with release.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdatePendingEvents;

  private final SharedSQLiteStatement __preparedStmtOfDeleteHalf;

  public EventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReportEvent = new EntityInsertionAdapter<ReportEvent>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds an id of 0 as NULL so the row gets a database-assigned id; for
        // example, a new ReportEvent with id 0 receives the next key, while id 7 is inserted as 7
        // and aborts if 7 already exists.
        return "INSERT OR ABORT INTO `ReportEvent` (`id`,`trace_id`,`event_time`,`event_content`,`upload`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReportEvent value) {
        // Bind positions follow the column list in createQuery, so reordering either side breaks
        // the mapping.
        stmt.bindLong(1, value.id);
        // bindString is not called with null, so null text fields are stored as SQL NULL.
        if (value.traceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.traceId);
        }
        stmt.bindLong(3, value.eventTime);
        if (value.eventContent == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.eventContent);
        }
        stmt.bindLong(5, value.upload);
      }
    };
    this.__deletionAdapterOfReportEvent = new EntityDeletionOrUpdateAdapter<ReportEvent>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on id alone; the object's other fields are ignored.
        return "DELETE FROM `ReportEvent` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReportEvent value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfReportEvent = new EntityDeletionOrUpdateAdapter<ReportEvent>(__db) {
      @Override
      public String createQuery() {
        // All columns, id included, are rewritten, and the trailing placeholder locates the row by
        // the object's current id.
        return "UPDATE OR ABORT `ReportEvent` SET `id` = ?,`trace_id` = ?,`event_time` = ?,`event_content` = ?,`upload` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReportEvent value) {
        stmt.bindLong(1, value.id);
        if (value.traceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.traceId);
        }
        stmt.bindLong(3, value.eventTime);
        if (value.eventContent == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.eventContent);
        }
        stmt.bindLong(5, value.upload);
        // Position 6 repeats the id for the WHERE clause, so the id column keeps its value.
        stmt.bindLong(6, value.id);
      }
    };
    this.__preparedStmtOfUpdatePendingEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE reportevent SET upload = 0 WHERE upload = 2";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteHalf = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The LIMIT placeholder is bound per call in deleteHalf before execution.
        final String _query = "DELETE FROM reportevent WHERE id IN (SELECT id FROM reportevent ORDER BY id LIMIT ?)";
        return _query;
      }
    };
  }

  @Override
  ListenableFuture<Long> insertEvent(final ReportEvent reportEvent) {
    // The second argument asks GuavaRoom to treat the callable as transactional; the insert itself
    // is still wrapped in an explicit transaction.
    return GuavaRoom.createListenableFuture(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId returns the rowid of the new row, which is the id when the key was
          // assigned from 0.
          long _result = __insertionAdapterOfReportEvent.insertAndReturnId(reportEvent);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  ListenableFuture<Void> deleteEvent(final ReportEvent reportEvent) {
    return GuavaRoom.createListenableFuture(__db, true, new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          // handle deletes the row matching reportEvent's id; a missing id deletes nothing and
          // still resolves the future with null.
          __deletionAdapterOfReportEvent.handle(reportEvent);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  void deleteEvents(final List<ReportEvent> networkModel) {
    // Fails fast when called inside a suspending transaction, where this blocking call would not
    // join it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows in the list are deleted in one transaction; if one delete throws, none are
      // committed. An empty list commits nothing.
      __deletionAdapterOfReportEvent.handleMultiple(networkModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  int updateEvent(final ReportEvent reportEvent) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed: 1 when a row with this id exists, 0 otherwise.
      _total +=__updateAdapterOfReportEvent.handle(reportEvent);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  ListenableFuture<Integer> updateEvent1(final ReportEvent reportEvent) {
    // Asynchronous twin of updateEvent; the future yields the same 0 or 1 count.
    return GuavaRoom.createListenableFuture(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          int _total = 0;
          _total +=__updateAdapterOfReportEvent.handle(reportEvent);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  List<ReportEvent> reportAndUpdate(final int ReportMaxNum) {
    __db.beginTransaction();
    try {
      // getEvents and updateEvent open their own transactions inside this one; on Android the
      // whole unit rolls back unless every nested level marks success.
      List<ReportEvent> _result = super.reportAndUpdate(ReportMaxNum);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void updatePendingEvents() {
    __db.assertNotSuspendingTransaction();
    // acquire hands back the cached statement, or a fresh one if it is already in use.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePendingEvents.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction so the statement is free for the next caller even when
      // execution throws.
      __preparedStmtOfUpdatePendingEvents.release(_stmt);
    }
  }

  @Override
  void deleteHalf(final int num) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHalf.acquire();
    int _argIndex = 1;
    // num is bound before the transaction starts; the subquery then picks the num smallest ids.
    _stmt.bindLong(_argIndex, num);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteHalf.release(_stmt);
    }
  }

  @Override
  int getAllSize() {
    final String _sql = "SELECT COUNT(*) FROM reportevent";
    // Zero bind arguments; the query text is fixed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _result;
        // COUNT(*) yields one row even on an empty table; the else branch falls back to 0.
        if (_cursor.moveToFirst()) {
          _result = _cursor.getInt(0);
        } else {
          _result = 0;
        }
        // The read is wrapped in a transaction only for a consistent snapshot; nothing is written.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // Cursor and pooled query are freed in finally, so an exception while reading cannot leak
        // them.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  int getAllSizeOfUnUpLoad() {
    // Same counting pattern as getAllSize, limited to rows with upload 0.
    final String _sql = "SELECT COUNT(*) FROM reportevent WHERE upload=0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _result;
        if (_cursor.moveToFirst()) {
          _result = _cursor.getInt(0);
        } else {
          _result = 0;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  int getAllSizeOfUpLoaded() {
    // Same counting pattern, limited to rows with upload 1; rows at 2 are counted by neither
    // filtered method.
    final String _sql = "SELECT COUNT(*) FROM reportevent WHERE upload=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _result;
        if (_cursor.moveToFirst()) {
          _result = _cursor.getInt(0);
        } else {
          _result = 0;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  List<ReportEvent> getEvents(final int i) {
    final String _sql = "SELECT * FROM reportevent WHERE upload=0 ORDER BY id DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // SQLite treats a negative LIMIT as no limit, so i = -1 returns every upload 0 row and i = 0
    // returns none.
    _statement.bindLong(_argIndex, i);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        // Column positions are looked up once by name and reused per row; a missing column throws
        // before any row is read.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfTraceId = CursorUtil.getColumnIndexOrThrow(_cursor, "trace_id");
        final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time");
        final int _cursorIndexOfEventContent = CursorUtil.getColumnIndexOrThrow(_cursor, "event_content");
        final int _cursorIndexOfUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "upload");
        // The list is sized from the cursor's row count to avoid regrowth.
        final List<ReportEvent> _result = new ArrayList<ReportEvent>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final ReportEvent _item;
          _item = new ReportEvent();
          _item.id = _cursor.getLong(_cursorIndexOfId);
          _item.traceId = _cursor.getString(_cursorIndexOfTraceId);
          _item.eventTime = _cursor.getLong(_cursorIndexOfEventTime);
          _item.eventContent = _cursor.getString(_cursorIndexOfEventContent);
          // upload is copied as stored, so callers such as reportAndUpdate see 0 before changing
          // it.
          _item.upload = _cursor.getInt(_cursorIndexOfUpload);
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  List<ReportEvent> getLocalEventsCache(final int i) {
    // Ascending order returns the oldest upload 0 rows first, unlike getEvents.
    final String _sql = "SELECT * FROM reportevent WHERE upload=0 ORDER BY id  LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, i);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfTraceId = CursorUtil.getColumnIndexOrThrow(_cursor, "trace_id");
        final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time");
        final int _cursorIndexOfEventContent = CursorUtil.getColumnIndexOrThrow(_cursor, "event_content");
        final int _cursorIndexOfUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "upload");
        // Row mapping is identical to getEvents; only the ordering differs.
        final List<ReportEvent> _result = new ArrayList<ReportEvent>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final ReportEvent _item;
          _item = new ReportEvent();
          _item.id = _cursor.getLong(_cursorIndexOfId);
          _item.traceId = _cursor.getString(_cursorIndexOfTraceId);
          _item.eventTime = _cursor.getLong(_cursorIndexOfEventTime);
          _item.eventContent = _cursor.getString(_cursorIndexOfEventContent);
          _item.upload = _cursor.getInt(_cursorIndexOfUpload);
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  List<ReportEvent> getHalf(final int i) {
    // No upload filter, so rows in any state are returned, oldest id first, matching the rows
    // deleteHalf would remove for the same count.
    final String _sql = "SELECT * FROM reportevent ORDER BY id LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, i);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfTraceId = CursorUtil.getColumnIndexOrThrow(_cursor, "trace_id");
        final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time");
        final int _cursorIndexOfEventContent = CursorUtil.getColumnIndexOrThrow(_cursor, "event_content");
        final int _cursorIndexOfUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "upload");
        final List<ReportEvent> _result = new ArrayList<ReportEvent>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final ReportEvent _item;
          _item = new ReportEvent();
          _item.id = _cursor.getLong(_cursorIndexOfId);
          _item.traceId = _cursor.getString(_cursorIndexOfTraceId);
          _item.eventTime = _cursor.getLong(_cursorIndexOfEventTime);
          _item.eventContent = _cursor.getString(_cursorIndexOfEventContent);
          _item.upload = _cursor.getInt(_cursorIndexOfUpload);
          _result.add(_item);
        }
        // Marked successful only after every row is mapped; an exception while mapping ends the
        // transaction without success.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }
}
