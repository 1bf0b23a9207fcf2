/*
 * Room data access for the reportevent table: it inserts, updates and deletes ReportEvent rows,
 * counts rows by their upload value, and reads batches ordered by id. reportAndUpdate sets up to a
 * given number of upload 0 rows, newest first, to upload 2 in one transaction, and
 * updatePendingEvents puts every row at 2 back to 0.
 */
package com.cynorix.msdk.core.datareport.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

@Dao
public abstract class EventDao {

    /**
     * ABORT makes an insert whose id already exists fail instead of replacing the row; the future
     * yields the stored row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract ListenableFuture<Long> insertEvent(ReportEvent reportEvent);

    @Delete
    abstract ListenableFuture<Void> deleteEvent(ReportEvent reportEvent);

    @Delete
    abstract void deleteEvents(List<ReportEvent> networkModel);

    @Update
    abstract int updateEvent(ReportEvent reportEvent);

    @Update
    abstract ListenableFuture<Integer> updateEvent1(ReportEvent reportEvent);

    /**
     * Example: with ids 1 to 5 all at upload 0 and ReportMaxNum 3, rows 5, 4 and 3 are returned
     * and written back with upload 2; the read and every update commit or roll back together.
     */
    @Transaction
    List<ReportEvent> reportAndUpdate(int ReportMaxNum) {
        List<ReportEvent> reportEvents = getEvents(ReportMaxNum);
        for (ReportEvent e : reportEvents) {
            e.upload = 2;
            updateEvent(e);
        }
        return reportEvents;
    }

    @Query("UPDATE reportevent SET upload = 0 WHERE upload = 2")
    abstract void updatePendingEvents();

    /**
     * Removes the num rows with the smallest ids, whatever their upload value.
     */
    @Query("DELETE FROM reportevent WHERE id IN (SELECT id FROM reportevent ORDER BY id LIMIT :num)")
    abstract void deleteHalf(int num);

    @Query("SELECT COUNT(*) FROM reportevent")
    abstract int getAllSize();

    @Query("SELECT COUNT(*) FROM reportevent WHERE upload=0")
    abstract int getAllSizeOfUnUpLoad();

    @Query("SELECT COUNT(*) FROM reportevent WHERE upload=1")
    abstract int getAllSizeOfUpLoaded();

    //筛选upload==0的ReportEvent
    @Query("SELECT * FROM reportevent WHERE upload=0 ORDER BY id DESC LIMIT :i")
    abstract List<ReportEvent> getEvents(int i);

    /**
     * Same filter as getEvents but ascending, so the oldest upload 0 rows come first.
     */
    @Query("SELECT * FROM reportevent WHERE upload=0 ORDER BY id  LIMIT :i")
    abstract List<ReportEvent> getLocalEventsCache(int i);

    @Query("SELECT * FROM reportevent ORDER BY id LIMIT :i")
    abstract List<ReportEvent> getHalf(int i);

}
