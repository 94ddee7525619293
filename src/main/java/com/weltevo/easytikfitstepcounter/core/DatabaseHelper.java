/*
 * Opens a SQLite database with one table, whose name and CREATE statement the caller supplies, at
 * schema version 1. onCreate runs that statement, and onUpgrade drops the table and recreates it,
 * which discards its rows. Failures are printed and rethrown, so opening the database fails
 * instead of going on half-built.
 */
package com.weltevo.easytikfitstepcounter.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final String tableName;
    private final String createSql;

    public DatabaseHelper(Context context, String dbName, String table, String createStatement) {
        super(context, dbName, null, 1);
        tableName = table;
        createSql = createStatement;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(createSql);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
