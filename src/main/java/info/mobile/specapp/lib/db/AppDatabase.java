/*
 * Provides one process-wide Room database named ow_database that exposes the Clocking DAO. It is
 * built lazily on the first request, with double-checked locking on a volatile field so that
 * concurrent callers share one instance. Queries on the main thread are permitted.
 */
package info.mobile.specapp.lib.db;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

public abstract class AppDatabase extends RoomDatabase {

    public abstract ClockingDao clockingDao();

    private static volatile AppDatabase INSTANCE;

    public static AppDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "ow_database")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
