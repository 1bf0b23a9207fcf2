/*
 * Implements the Room database for a single `ReportEvent` table at schema version 1.
 * `createOpenHelper` wires a `RoomOpenHelper` delegate that creates or drops the table, checks the
 * on-disk columns against the expected ones, and forwards lifecycle events to registered
 * callbacks. `createInvalidationTracker` watches only `ReportEvent`, `clearAllTables` empties it,
 * and `eventDao` lazily creates one shared DAO.
 */
package com.cynorix.msdk.core.datareport.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MSDKReportDatabase_Impl extends MSDKReportDatabase {
    // `volatile` makes the unlocked first read in `eventDao` see a fully built DAO once another
    // thread has published it.
    private volatile EventDao _eventDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The two strings after the delegate are the identity hashes `RoomOpenHelper` checks
        // against the value stored in `room_master_table` when the database opens.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // `event_time` and `upload` are NOT NULL because the entity maps them to primitive
                // fields, while `trace_id` and `event_content` may be null. `id` is assigned by
                // SQLite.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ReportEvent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trace_id` TEXT, `event_time` INTEGER NOT NULL, `event_content` TEXT, `upload` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the same hash passed to `RoomOpenHelper`, so later opens can tell
                // whether the schema matches.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '918b795fb8f0af8910cd38c230e10f40')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Runs when Room rebuilds the database destructively. Registered callbacks are
                // then told via `onDestructiveMigration`.
                _db.execSQL("DROP TABLE IF EXISTS `ReportEvent`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database must be stored before the invalidation tracker is initialised, and
                // both before user `onOpen` callbacks run.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // The arguments to each `Column` are name, SQL type, not-null flag, primary-key
                // position (1 only for `id`, 0 otherwise) and default value. These must agree with
                // the CREATE TABLE statement above.
                final HashMap<String, TableInfo.Column> _columnsReportEvent = new HashMap<String, TableInfo.Column>(5);
                _columnsReportEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportEvent.put("trace_id", new TableInfo.Column("trace_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportEvent.put("event_time", new TableInfo.Column("event_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportEvent.put("event_content", new TableInfo.Column("event_content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportEvent.put("upload", new TableInfo.Column("upload", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysReportEvent = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesReportEvent = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoReportEvent = new TableInfo("ReportEvent", _columnsReportEvent, _foreignKeysReportEvent, _indicesReportEvent);
                final TableInfo _existingReportEvent = TableInfo.read(_db, "ReportEvent");
                // Any difference in columns, foreign keys or indices yields a failed result whose
                // message shows both layouts, and the open does not succeed.
                if (!_infoReportEvent.equals(_existingReportEvent)) {
                    return new RoomOpenHelper.ValidationResult(false, "ReportEvent(com.cynorix.msdk.core.datareport.database.ReportEvent).\n"
                            + " Expected:\n" + _infoReportEvent + "\n"
                            + " Found:\n" + _existingReportEvent);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "918b795fb8f0af8910cd38c230e10f40", "4d2a7e5cd5b5eca02f567b20dbe5fdb5");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The file name and the SQLite helper factory both come from the `DatabaseConfiguration`
        // supplied when the database is built.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only `ReportEvent` is observed. There are no shadow tables or views.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ReportEvent");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, unless the configuration allows main-thread
        // queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `ReportEvent`");
            super.setTransactionSuccessful();
        } finally {
            // The finally block runs even if DELETE throws. The checkpoint flushes the write-ahead
            // log, and VACUUM is skipped while a transaction is open because SQLite rejects VACUUM
            // inside one.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public EventDao eventDao() {
        // Double-checked locking: the fast path skips the lock once the DAO exists, and the
        // re-check inside the lock stops two threads from each creating one.
        if (_eventDao != null) {
            return _eventDao;
        } else {
            synchronized(this) {
                if(_eventDao == null) {
                    _eventDao = new EventDao_Impl(this);
                }
                return _eventDao;
            }
        }
    }
}
