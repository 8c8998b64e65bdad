/*
 * Maps one row of the quickStart table. Each annotated public field is a column named by a
 * DBConfigs constant, and packageName is the primary key, so a REPLACE insert overwrites the row
 * for the same package. Two integer orders are kept: orderDefault sorts rows listed by type, and
 * order sorts rows listed by the show flag. contactInfo is ignored by Room and exists only in
 * memory, so it is null on every row read back until a caller fills it in.
 */
package com.mivarex.prescreen.database.quickstart;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.support.annotation.NonNull;

import com.mivarex.prescreen.quickstart.ContactManager;

import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_ICON;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_INTENT;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_ORDER;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_ORDER_DEFAULT;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_PACKAGE_NAME;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_REAL_PACKAGE_NAME;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_SHOW;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_SUB_TITLE;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_TABLE;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_TITLE;
import static com.mivarex.prescreen.database.DBConfigs.QUICK_START_TYPE;

@Entity(tableName = QUICK_START_TABLE, primaryKeys = QUICK_START_PACKAGE_NAME)
public class QuickStart {
    @ColumnInfo(name = QUICK_START_PACKAGE_NAME)
    @NonNull
    public String packageName = "";

    @ColumnInfo(name = QUICK_START_REAL_PACKAGE_NAME)
    public String realPackageName;

    @ColumnInfo(name = QUICK_START_TYPE)
    public String type;

    @ColumnInfo(name = QUICK_START_ORDER_DEFAULT)
    public int orderDefault;

    @ColumnInfo(name = QUICK_START_ORDER)
    public int order;

    @ColumnInfo(name = QUICK_START_SHOW)
    public int show;

    @ColumnInfo(name = QUICK_START_INTENT)
    public String intent;

    @ColumnInfo(name = QUICK_START_ICON)
    public String icon;

    @ColumnInfo(name = QUICK_START_TITLE)
    public String title;

    @ColumnInfo(name = QUICK_START_SUB_TITLE)
    public String subTitle;

    @Ignore
    public ContactManager.ContactInfo contactInfo;

}
