package com.mivarex.prescreen.database;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/**
 * Opens the app's Room databases.
 */
public class DBHelper {

    /**
     * Builds the database of the given class (its generated _Impl) under the file name. Queries
     * stay off the main thread: the callers run every DAO call on TaskManager.diskIO().
     */
    public static <T extends RoomDatabase> T provider(Context context, Class<T> klass, String name) {
        // The application context keeps the database from holding an Activity. Each call builds a
        // new instance, so callers should keep theirs.
        return Room.databaseBuilder(context.getApplicationContext(), klass, name).build();
    }
}
