/*
 * Declares the Room database that holds only the QuickStart table, at DBConfigs.DB_VERSION and
 * with no schema export, and gives out its DAO.
 */
package com.mivarex.prescreen.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import com.mivarex.prescreen.database.quickstart.QuickStart;
import com.mivarex.prescreen.database.quickstart.QuickStartDao;

@Database(entities = {QuickStart.class}, version = DBConfigs.DB_VERSION,exportSchema = false)
public abstract class QuickStartDatabase extends RoomDatabase {

	public abstract QuickStartDao quickStartDao();

}
