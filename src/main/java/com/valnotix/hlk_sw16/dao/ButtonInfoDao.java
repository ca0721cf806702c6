/*
 * Keeps relay names in a private SQLite table, one row per relay id and device uid; the
 * constructor opens the database and creates the table if absent, and every method then uses that
 * one handle until closeDb.
 */
package com.valnotix.hlk_sw16.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ButtonInfoDao {

	private SQLiteDatabase db;

	public ButtonInfoDao(Context context) {
		db = context.openOrCreateDatabase("button.db", Context.MODE_PRIVATE, null);
		// There is no key or unique constraint, so inserting the same id and uid twice stores two
		// rows, and queryAllDevice returns both.
		db.execSQL("CREATE TABLE IF NOT EXISTS button_info (id INTEGER, name TEXT, uid TEXT)");
	}

	/** 该设备的全部按钮，按id排序 */
	public ArrayList<ButtonInfoCache> queryAllDevice(String uid) {
		ArrayList<ButtonInfoCache> list = new ArrayList<ButtonInfoCache>();
		Cursor cursor = db.rawQuery("SELECT id, name FROM button_info WHERE uid = ? ORDER BY id", new String[] { uid });
		while (cursor.moveToNext()) {
			list.add(new ButtonInfoCache(cursor.getInt(0), cursor.getString(1), uid));
		}
		cursor.close();
		return list;
	}

	public void insertSingleData(ButtonInfoCache bic) {
		db.execSQL("INSERT INTO button_info (id, name, uid) VALUES (?, ?, ?)", new Object[] { bic.id, bic.name, bic.uid });
	}

	public void closeDb() {
		db.close();
	}
}
