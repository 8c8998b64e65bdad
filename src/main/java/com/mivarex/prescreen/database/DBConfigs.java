/*
 * Gathers the names that the Room entity, DAO and database class share: the database file name,
 * the schema version, the quickStart table and each of its columns. SQL strings and annotations
 * then refer to one definition.
 */
package com.mivarex.prescreen.database;

public class DBConfigs {
    public static final String DB_NAME = "qs";
    /**
     * If the schema changes while this stays the same, Room rejects the stored database at open
     * because its identity hash no longer matches.
     */
    public static final int DB_VERSION = 1;

    public static final String QUICK_START_TABLE = "quickStart";
    public static final String QUICK_START_PACKAGE_NAME = "packageName";
    public static final String QUICK_START_REAL_PACKAGE_NAME = "realPackageName";
    public static final String QUICK_START_TYPE = "type";
    public static final String QUICK_START_ORDER_DEFAULT = "orderDefault";
    public static final String QUICK_START_ORDER = "quickStartOrder";
    public static final String QUICK_START_SHOW = "show";
    public static final String QUICK_START_INTENT = "intent";
    public static final String QUICK_START_ICON = "icon";
    public static final String QUICK_START_TITLE = "title";
    public static final String QUICK_START_SUB_TITLE = "subTitle";

}
