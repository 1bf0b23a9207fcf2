/*
 * Defines one row of the `ReportEvent` table, whose column names are fixed by the annotations.
 * `toString` prints every field, including the content, for log lines.
 */
package com.cynorix.msdk.core.datareport.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "ReportEvent")
public class ReportEvent {
    /**
     * On insert with `id` 0, SQLite assigns the next value.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "trace_id")
    public String traceId;

    @ColumnInfo(name = "event_time")
    public long eventTime;

    @ColumnInfo(name = "event_content")
    public String eventContent;

    @ColumnInfo(name = "upload")
    public int upload;

    @Override
    public String toString() {
        return "ReportEvent{" +
                "id=" + id +
                ", traceId='" + traceId + '\'' +
                ", eventTime=" + eventTime +
                ", eventContent='" + eventContent + '\'' +
                ", upload=" + upload +
                '}';
    }
}
