package com.Ralnoza.RepairOrderManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

/**
 * Lets a backup carry the database. lock() puts a consistent copy of the provider's database in the
 * app's folder that RoStorageHelper zips, refresh() copies the restored copy's rows into the
 * provider's database, which then serves them, and unlock() removes the copy.
 */
class BackupLock {
    /**
     * Set by RepairOrderProvider.onCreate, which runs before any backup or restore.
     */
    static SQLiteOpenHelper databaseHelper;

    private static final File DATABASE_COPY = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.Ralnoza.RepairOrderManager/data.db");
    private static final String[] TABLES = {"repairorders", "technicians", "operations", "locations", "customfields"};

    static void lock() {
        if (DATABASE_COPY.getParentFile().isDirectory() || DATABASE_COPY.getParentFile().mkdirs()) {
            DATABASE_COPY.delete();
            databaseHelper.getWritableDatabase().execSQL("VACUUM INTO ?", new Object[] {DATABASE_COPY.getPath()});
        }
    }

    /**
     * Replaces every row of the five tables in one transaction.
     */
    static void refresh() {
        if (DATABASE_COPY.exists()) {
            SQLiteDatabase restored = SQLiteDatabase.openDatabase(DATABASE_COPY.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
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
                restored.close();
            }
        }
    }

    static void unlock() {
        DATABASE_COPY.delete();
    }
}
