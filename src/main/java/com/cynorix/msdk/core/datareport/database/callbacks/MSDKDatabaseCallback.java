/*
 * Groups the report database helper's callback interfaces as nested types. Each carries one task's
 * result: the new row id, the list or count of events, the number of updated rows, or plain
 * completion of a delete.
 */
package com.cynorix.msdk.core.datareport.database.callbacks;

import com.cynorix.msdk.core.datareport.database.ReportEvent;

import java.util.List;

/**
 * Results of the MSDKDatabaseHelper tasks, one single-method interface per kind of task.
 */
public class MSDKDatabaseCallback {

    public interface MSDKDatabaseInsertCallback {
        void onInsertSuccess(long id);
    }

    public interface MSDKDatabaseQueryCallback {
        void onQueryFinish(List<ReportEvent> eventList);
    }

    public interface MSDKDatabaseQuerySizeCallback {
        void onQueryFinish(int eventSize);
    }

    public interface MSDKDatabaseUpdateCallback {
        void onUpdateFinished(int update);
    }

    public interface MSDKDatabaseDeleteCallback {
        void onDeleteEventFinish();
    }
}
