/*
 * Keeps a list of favorite videos in its own SQLite file, adding one row per add call with the
 * video id, title, duration and thumbnail. exists and delete match on videoID, and list returns
 * every row newest first as maps of strings.
 */
package com.meldeto.dl.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteDB extends SQLiteOpenHelper {
    private static final int VERSION = 1;

    public FavoriteDB(Context context) {
        super(context, context.getApplicationContext().getPackageName()+ "_favoriteDB.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // duration is a TEXT column although add passes a Long, so SQLite stores it as text: 125
        // is kept as "125", and list returns that string.
        String CREATE_FAV_TABLE =
                "CREATE TABLE favorite"+
                        "("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "videoID TEXT,"
                        + "title TEXT,"
                        + "duration TEXT,"
                        + "thumb TEXT"
                        + ")";
        db.execSQL(CREATE_FAV_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS favorite");
    }

    /**
     * No duplicate check is made, so two add calls for one videoID leave two rows; callers can use
     * exists to avoid that. Returns false only when an SQLException is caught.
     */
    public boolean add(String videoID, String title, Long duration, String thumb){
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("videoID",videoID);
            values.put("title",title);
            values.put("duration",duration);
            values.put("thumb",thumb);
            db.insert("favorite", null, values);
            return true;
        }catch(SQLException e){
            e.printStackTrace();
        }
        return false;
    }

    public boolean exists(String videoID) {
        String sql = "SELECT id FROM favorite WHERE videoID = ? LIMIT 1";
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(videoID)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Unlike DownloadDB.count, this method does not catch SQLException, so it reaches the caller.
     */
    public int count() {
        SQLiteDatabase db = this.getReadableDatabase();
        return (int) DatabaseUtils.queryNumEntries(db, "favorite");
    }

    /**
     * Removes every row for the videoID, duplicates included, and changes nothing when there is
     * none.
     */
    public void delete(String videoID) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "DELETE FROM favorite WHERE videoID = ?";
        db.execSQL(sql, new Object[]{String.valueOf(videoID)});
    }

    /**
     * Ordering by id descending puts the most recently added favorite first; an empty table gives
     * an empty list.
     */
    public ArrayList<HashMap<String,String>> list(){
        String sql = "SELECT * FROM favorite ORDER BY id DESC";
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<HashMap<String,String>> favoriteListItems = new ArrayList<>();
        try {
            HashMap<String, String> favoriteListMap;
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        favoriteListMap = new HashMap<>();
                        favoriteListMap.put("videoID", cursor.getString(cursor.getColumnIndex("videoID")));
                        favoriteListMap.put("title", cursor.getString(cursor.getColumnIndex("title")));
                        favoriteListMap.put("duration", cursor.getString(cursor.getColumnIndex("duration")));
                        favoriteListMap.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
                        favoriteListItems.add(favoriteListMap);
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return favoriteListItems;
    }

}
