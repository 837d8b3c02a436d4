/*
 * Makes sure the database file and its tables exist early by opening, and then closing, a
 * short-lived helper.
 */
package com.hb.coffee.db;

import android.content.Context;

import com.hb.coffee.db.bulk.MyBulkSQLiteHelper;

/**
 * Creates the local SQLite database at start-up. The long-lived helper is the one
 * Coffee.getMySQLiteHelper returns.
 */
public class DatabaseManager {

	/** Opens the local database, creating its tables if it does not exist yet. */
	public static synchronized void init(Context context) {
		MyBulkSQLiteHelper helper = new MyBulkSQLiteHelper(context.getApplicationContext());
		// Opening for writing is what makes SQLiteOpenHelper run onCreate or onUpgrade; the
		// synchronized method keeps two init calls from doing it at the same time.
		helper.getWritableDatabase();
		helper.close();
	}
}
