/*
 * Process-wide SQLite helper for the SecureStorageDb file, which holds SECURE_STORAGE rows of
 * store, key and value, and the per-store salts that DataEncryption reads and writes. getInstance
 * creates one instance that opens the database for writing at once. release closes it and clears
 * the instance so the next getInstance reopens it, and dropDB also deletes the file.
 */
package com.tcs.cordova.plugins.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *
 *  Class SecureStorageDatabase manages the encrypted storage database and the
 *  per-store salts.
 */
public class SecureStorageDatabase extends SQLiteOpenHelper {
    public static final String TABLE_SECURE_STORAGE = "SECURE_STORAGE";
    public static final String TABLE_SECURE_STORAGE_SALTS = "SECURE_STORAGE_SALTS";
    public static final String DATABASE_NAME = "SecureStorageDb";
    public static final int DATABASE_VERSION = 1;

    private static SecureStorageDatabase s_oInstance = null;
	private static Context androidContext;

    public static synchronized SecureStorageDatabase getInstance(Context context) {
    	// Synchronized on the class, so concurrent first calls create one instance; the context
    	// from that first call is kept and later contexts are ignored.
    	if (s_oInstance == null) {
    		s_oInstance = new SecureStorageDatabase(context);
    	}

    	return (s_oInstance);
    }

    private SecureStorageDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        androidContext = context;
        m_oDb = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String[] asCreateStmts =
        {
                "create table " + TABLE_SECURE_STORAGE + " ( record_id integer primary key AUTOINCREMENT, store text, key_string text, value blob)",
                "create table " + TABLE_SECURE_STORAGE_SALTS + " ( record_id integer primary key AUTOINCREMENT, store text, salt text)",
        };

        // Runs only when the file is first created. There is no unique constraint, so several rows
        // may share a store.
        for (String sStmt : asCreateStmts) {
            db.execSQL(sStmt);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Releases the instance and deletes the database file.
    public void dropDB() {
    	release();
    	androidContext.deleteDatabase(DATABASE_NAME);
    }

    public SQLiteDatabase getDb() {
        return (m_oDb);
    }

    public static synchronized void release() {
        // Handles obtained earlier from getDb are closed by this, and getInstance must run again
        // before further use.
        s_oInstance.m_oDb.close();
        s_oInstance = null;
    }

    SQLiteDatabase m_oDb = null;
}
