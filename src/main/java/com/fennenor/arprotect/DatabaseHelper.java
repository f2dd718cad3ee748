package com.fennenor.arprotect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens nic.db, the vendor database that checkDatabase copies from R.raw.nic into the databases
 * folder. It creates no table itself: a missing or broken copy must fail the query, so that
 * getVendor deletes it and copies it again.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, "nic.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
