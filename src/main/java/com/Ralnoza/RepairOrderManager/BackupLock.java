package com.Ralnoza.RepairOrderManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

/**
 * Lets a backup carry the database. lock() puts a consistent copy of the live database in the
 * app's folder that RoStorageHelper zips, refresh() copies the restored copy's rows into the live
 * database, which the provider then serves, and unlock() removes the copy.
 */
class BackupLock {
    private static final File LIVE_DATABASE = new File(Environment.getDataDirectory(),
            "data/com.Ralnoza.RepairOrderManager/databases/data");
    private static final File DATABASE_COPY = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.Ralnoza.RepairOrderManager/data.db");
    private static final String[] TABLES = {"repairorders", "technicians", "operations", "locations", "customfields"};

    static void lock() {
        if (LIVE_DATABASE.exists() && (DATABASE_COPY.getParentFile().isDirectory() || DATABASE_COPY.getParentFile().mkdirs())) {
            DATABASE_COPY.delete();
            SQLiteDatabase db = SQLiteDatabase.openDatabase(LIVE_DATABASE.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            try {
                db.execSQL("VACUUM INTO ?", new Object[] {DATABASE_COPY.getPath()});
            } finally {
                db.close();
            }
        }
    }

    /**
     * Replaces every row of the five tables in one transaction, so the provider's open database
     * serves the restored records at once.
     */
    static void refresh() {
        if (DATABASE_COPY.exists()) {
            SQLiteDatabase restored = SQLiteDatabase.openDatabase(DATABASE_COPY.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            SQLiteDatabase db = SQLiteDatabase.openDatabase(LIVE_DATABASE.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            db.beginTransaction();
            try {
                for (String table : TABLES) {
                    db.delete(table, null, null);
                    Cursor cursor = restored.query(table, null, null, null, null, null, null);
                    while (cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, values);
                        db.insert(table, null, values);
                    }
                    cursor.close();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
                restored.close();
            }
        }
    }

    static void unlock() {
        DATABASE_COPY.delete();
    }
}
