/*
 * Room database that stores report events, opened lazily as one process-wide instance. getInstance
 * builds it on first use from the application context of BaseUtil.getContext(), so BaseUtil must
 * already have a context by then. eventDao returns the access object for reads and writes.
 */
package com.cynorix.msdk.core.datareport.database;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.cynorix.msdk.core.util.BaseUtil;

/**
 * The report event database (one table, ReportEvent, version 1). MSDKReportDatabase_Impl is the
 * generated implementation; the instance is opened once per process under the name
 * MSDKDatabaseHelper uses.
 */
@Database(entities = {ReportEvent.class}, version = 1, exportSchema = false)
public abstract class MSDKReportDatabase extends RoomDatabase {

    private static final String MSDK_DATABASE = "msdk_database";

    private static volatile MSDKReportDatabase INSTANCE;

    public abstract EventDao eventDao();

    public static MSDKReportDatabase getInstance() {
        if (INSTANCE == null) {
            synchronized (MSDKReportDatabase.class) {
                if (INSTANCE == null) {
                    // The application context keeps the database from holding an activity. Room's
                    // build does not open the file; that happens on the first query.
                    INSTANCE = Room.databaseBuilder(BaseUtil.getContext().getApplicationContext(),
                            MSDKReportDatabase.class, MSDK_DATABASE).build();
                }
            }
        }
        return INSTANCE;
    }
}
