/*
 * Gives Room access to the quickStart table. Reads return all rows, one row by package name, rows
 * for a show value in user order, or one type's rows in default order. Every insert and update
 * method inserts with REPLACE, so a row whose packageName already exists is removed and written
 * again, and delete matches rows by primary key.
 */
package com.mivarex.prescreen.database.quickstart;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

import static android.arch.persistence.room.OnConflictStrategy.REPLACE;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_ORDER;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_ORDER_DEFAULT;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_PACKAGE_NAME;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_SHOW;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_TABLE;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_TYPE;

@Dao
public interface QuickStartDao {

	@Query("SELECT * FROM " + QUICK_START_TABLE )
	List<QuickStart> getAllQuickStarts();

	/**
	 * Because of LIMIT 1 and a single-object return, an unknown package name gives null rather
	 * than an exception.
	 */
	@Query("SELECT * FROM " + QUICK_START_TABLE + " WHERE " + QUICK_START_PACKAGE_NAME + " = :packageName LIMIT 1")
	QuickStart getQuickStart(String packageName);

	/**
	 * Sorts ascending by quickStartOrder, the column behind the order field. Rows with equal
	 * values come back in no guaranteed order.
	 */
	@Query("SELECT * FROM " + QUICK_START_TABLE + " WHERE " + QUICK_START_SHOW + " = :show ORDER BY " + QUICK_START_ORDER + " ASC")
	List<QuickStart> getQuickStarts(int show);

	@Query("SELECT * FROM " + QUICK_START_TABLE
			+ " WHERE " + QUICK_START_TYPE + " = :type AND " + QUICK_START_SHOW + " = :show"
			+ " ORDER BY " + QUICK_START_ORDER_DEFAULT + " ASC")
	List<QuickStart> getQuickStartsByType(String type, int show);


	@Insert(onConflict = REPLACE)
	void insert(List<QuickStart> items);

	@Insert(onConflict = REPLACE)
	void insert(QuickStart item);

	@Insert(onConflict = REPLACE)
	void update(List<QuickStart> items);

	@Insert(onConflict = REPLACE)
	void update(QuickStart item);


	@Delete()
	void delete(List<QuickStart> items);

	@Delete()
	void delete(QuickStart item);

}
