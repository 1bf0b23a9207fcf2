// Stands for androidx.room:room-guava (androidx.room.guava.GuavaRoom), which the registry does
// not serve: only the member the generated EventDao_Impl calls.
package androidx.room.guava;

import androidx.room.RoomDatabase;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class GuavaRoom {

    private GuavaRoom() {
    }

    /**
     * Runs the callable on the database's transaction executor (inTransaction) or its query
     * executor, and returns a future that completes with its result or fails with its exception.
     */
    public static <T> ListenableFuture<T> createListenableFuture(RoomDatabase roomDatabase,
            boolean inTransaction, Callable<T> callable) {
        Executor executor = inTransaction ? roomDatabase.getTransactionExecutor()
                : roomDatabase.getQueryExecutor();
        ListenableFutureTask<T> task = ListenableFutureTask.create(callable);
        executor.execute(task);
        return task;
    }
}
