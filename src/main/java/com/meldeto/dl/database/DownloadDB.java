/*
 * Stores one row per download in a table named download, in an SQLite file named after the
 * package, and callers address rows by the text column dlid. add inserts a row, updateSize and
 * updateState change it as the download goes on, and state, data, exists and delete look it up
 * again by dlid. downloadList returns every row newest first as string maps. stopList returns the
 * dlids whose state is not DownloadServices.DOWNLOAD_FINISH. Values come back as Strings whatever
 * their column type, and nothing in the table enforces one row per dlid.
 */
package com.meldeto.dl.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldeto.dl.services.DownloadServices;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each method opens the database through SQLiteOpenHelper, which creates the file and runs
 * onCreate on first access.
 */
public class DownloadDB extends SQLiteOpenHelper {
    private static final int VERSION = 1;

    public DownloadDB(Context context) {
        // The file name follows the package name: a package a.b gives a.b_downloadDB.db.
        super(context, context.getApplicationContext().getPackageName()+ "_downloadDB.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // add never sets state or msg, so both start as NULL. isUri holds 0 or 1, and id orders
        // rows by insertion.
        String CREATE_DOWNLOAD_TABLE =
                "CREATE TABLE download"+
                        "("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "dlid TEXT,"
                        + "videoID TEXT,"
                        + "resolution TEXT,"
                        + "filename TEXT,"
                        + "url TEXT,"
                        + "savePath TEXT,"
                        + "isUri INTEGER DEFAULT 0,"
                        + "size INTEGER,"
                        + "thumb TEXT,"
                        + "state TEXT,"
                        + "msg TEXT"
                        + ")";
        db.execSQL(CREATE_DOWNLOAD_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS download");
    }

    /**
     * Inserts a new row even when the dlid already exists, so callers check exists first if they
     * need one row per dlid. The result is true once insert is reached and false only when an
     * SQLException is caught.
     */
    public boolean add(String dlid,String videoID, String resolution, String filename, String url,String savePath, boolean isUri, Long size,String thumb){
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("dlid",dlid);
            values.put("videoID",videoID);
            values.put("resolution",resolution);
            values.put("filename",filename);
            values.put("url",url);
            values.put("savePath",savePath);
            values.put("isUri",isUri ? 1:0);
            values.put("size",size);
            values.put("thumb",thumb);
            db.insert("download", null, values);
            return true;
        }catch(SQLException e){
            e.printStackTrace();
        }
        return false;
    }

    public boolean exists(String dlid) {
        String sql = "SELECT id FROM download WHERE dlid = ? LIMIT 1";
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(dlid)});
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
     * Returns an empty map when no row matches; with several rows for one dlid only the first row
     * the cursor gives is used. msg, dlid, videoID and resolution are not included, and isUri
     * comes back as "0" or "1".
     */
    public HashMap<String, String> data(String dlid){
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        HashMap<String, String> downloadMap = new HashMap<>();
        try{
            cursor = sqLiteDatabase.rawQuery("SELECT * FROM download WHERE dlid= ?", new String[]{String.valueOf(dlid)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    downloadMap.put("url", cursor.getString(cursor.getColumnIndex("url")));
                    downloadMap.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
                    downloadMap.put("savePath", cursor.getString(cursor.getColumnIndex("savePath")));
                    downloadMap.put("isUri", cursor.getString(cursor.getColumnIndex("isUri")));
                    // getString on an INTEGER column returns its text, so a size of 1048576
                    // becomes "1048576"; a NULL column puts null in the map.
                    downloadMap.put("size", cursor.getString(cursor.getColumnIndex("size")));
                    downloadMap.put("state", cursor.getString(cursor.getColumnIndex("state")));
                    downloadMap.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
                }
            }
        }finally {
            if(cursor != null)
                cursor.close();
        }
        return downloadMap;
    }

    public void updateSize(String dlid, Long size){
        // size is bound as a string, and the column's INTEGER affinity makes SQLite store "2048"
        // as the integer 2048. Every row with this dlid is updated.
        String strSQL = "UPDATE download SET size = ? WHERE dlid = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(strSQL, new Object[]{String.valueOf(size), String.valueOf(dlid)});
    }

    public void updateState(String dlid, String state){
        String strSQL = "UPDATE download SET state = ? WHERE dlid = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(strSQL, new Object[]{String.valueOf(state), String.valueOf(dlid)});
    }

    /**
     * Sets state and msg together in every row with this dlid; the two-argument overload leaves
     * msg as it was.
     */
    public void updateState(String dlid, String state, String msg){
        String strSQL = "UPDATE download SET state = ?, msg = ? WHERE dlid = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(strSQL, new Object[]{String.valueOf(state), String.valueOf(msg), String.valueOf(dlid)});
    }

    /**
     * The exists check costs one extra query; the DELETE then removes every row with the dlid.
     */
    public void delete(String dlid) {
        if(exists(dlid)){
            String sql = "DELETE FROM download WHERE dlid = ?";
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(sql, new Object[]{String.valueOf(dlid)});
        }
    }

    /**
     * Returns null both when no row matches and when the row's state is still NULL, so the result
     * alone cannot tell these cases apart.
     */
    public String state(String dlid){
        String state = null;
        String sql = "SELECT state FROM download WHERE dlid = ? LIMIT 1";
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(dlid)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex("state"));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return state;
    }

    /**
     * Reads every row, ordered by id descending so the most recent insert comes first; an empty
     * table gives an empty list.
     */
    public ArrayList<HashMap<String,String>> downloadList(){
        String sql = "SELECT * FROM download ORDER BY id DESC";
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<HashMap<String,String>> downloadItems = new ArrayList<>();
        try {
            HashMap<String, String> downloadMap;
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        downloadMap = new HashMap<>();
                        downloadMap.put("dlid", cursor.getString(cursor.getColumnIndex("dlid")));
                        downloadMap.put("videoID", cursor.getString(cursor.getColumnIndex("videoID")));
                        downloadMap.put("resolution", cursor.getString(cursor.getColumnIndex("resolution")));
                        downloadMap.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
                        downloadMap.put("savePath", cursor.getString(cursor.getColumnIndex("savePath")));
                        downloadMap.put("isUri", cursor.getString(cursor.getColumnIndex("isUri")));
                        downloadMap.put("size", cursor.getString(cursor.getColumnIndex("size")));
                        downloadMap.put("thumb", cursor.getString(cursor.getColumnIndex("thumb")));
                        downloadMap.put("state", cursor.getString(cursor.getColumnIndex("state")));
                        downloadMap.put("msg", cursor.getString(cursor.getColumnIndex("msg")));
                        downloadItems.add(downloadMap);
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadItems;
    }

    /**
     * Every dlid not yet marked finished, including rows whose state is still NULL (NULL != x is
     * not true in SQL, so those rows are asked for by name).
     */
    public ArrayList<String> stopList(){
        // The constant is placed inside single quotes in the SQL text, so it must not itself
        // contain a single quote.
        String sql = "SELECT dlid FROM download WHERE state IS NULL OR state != '"+ DownloadServices.DOWNLOAD_FINISH+"'";
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> downloadItems = new ArrayList<>();
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        downloadItems.add(cursor.getString(cursor.getColumnIndex("dlid")));
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadItems;
    }

    /**
     * queryNumEntries returns a long, which is cast to int here; 0 is returned both for an empty
     * table and when an SQLException is caught.
     */
    public int count() {
        SQLiteDatabase db = this.getReadableDatabase();
        try{
            return (int) DatabaseUtils.queryNumEntries(db, "download");
        }catch (SQLException e){
            e.printStackTrace();
        }
        return 0;
    }
}
