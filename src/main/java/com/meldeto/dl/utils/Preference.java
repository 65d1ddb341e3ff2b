/*
 * Wraps the app's private SharedPreferences file, named after the package. The file holds the save
 * folder, the rating prompt, profile fields, an access token and configuration values. The
 * constructor seeds defaults for missing keys so later reads find them, and the update methods
 * share one editor field and apply each change at once. configuration stores a JSON object in one
 * batch, and the username and dmkey it stores are what NetUtils passes to DmSakti for
 * authorization. Getters for keys the constructor does not seed fall back to fixed defaults.
 */
package com.meldeto.dl.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Preference {
    private final SharedPreferences sharedPreferences;
    /**
     * One editor is shared by the constructor and the update methods. Each of them calls apply,
     * which commits the values in memory at once and writes them to disk in the background.
     */
    private final SharedPreferences.Editor editor;

    public Preference(Context context) {
        String packageName = context.getPackageName();
        sharedPreferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Keys already present are never overwritten, so earlier choices survive; all seeded
        // values go out in the single apply at the end.
        if (!sharedPreferences.contains("savefolder")) {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            boolean success = true;
            String savePath = "";
            // mkdir creates only the last folder level; if it fails, the save folder is stored as
            // an empty string.
            if (!folder.exists()) success = folder.mkdir();

            if (success) savePath = folder.getAbsolutePath();
            editor.putString("savefolder", savePath);
        }

        if (!sharedPreferences.contains("treeUri")) editor.putBoolean("treeUri", false);

        if (!sharedPreferences.contains("ratetime")) {
            Long timenow = System.currentTimeMillis();
            editor.putLong("ratetime", timenow);
        }

        if (!sharedPreferences.contains("rateshow")) editor.putBoolean("rateshow", true);

        if (!sharedPreferences.contains("fb_name")) editor.putString("fb_name", "");
        if (!sharedPreferences.contains("fb_picture")) editor.putString("fb_picture", "");
        if (!sharedPreferences.contains("fb_cover")) editor.putString("fb_cover", "");

        if (!sharedPreferences.contains("access_token")) editor.putString("access_token", "");

        editor.apply();
    }

    /**
     * Returns a new editor on each call, unlike the shared field, so edits made on it stay
     * separate until that editor is applied.
     */
    public SharedPreferences.Editor editor() {
        return sharedPreferences.edit();
    }

    public void configuration(JSONObject jsonObject) throws JSONException {
        // Its own editor, so that a configuration with a missing or wrong-typed key stores none of
        // its edits; the caller gets the exception.
        SharedPreferences.Editor editor = editor();
        try {
            // The two nested ad objects are optional, but once one is present all of its keys are
            // required, and the seven top-level keys are always required. getInt also accepts a
            // numeric string such as "1". Example: if ad_active is missing, the call throws and no
            // value from it is stored, the ad IDs included.
            if (jsonObject.has("admob") && !jsonObject.isNull("admob")) {
                JSONObject admob = jsonObject.getJSONObject("admob");
                editor.putString("google_app_id", admob.getString("app_id"));
                editor.putString("google_banner_id", admob.getString("banner_id"));
                editor.putString("google_interstitial_id", admob.getString("interstitial_id"));
                editor.putString("google_native_id", admob.getString("native_id"));
                editor.putString("google_video_id", admob.getString("video_id"));
            }

            if (jsonObject.has("facebook") && !jsonObject.isNull("facebook")) {
                JSONObject facebook = jsonObject.getJSONObject("facebook");
                editor.putString("facebook_banner_id", facebook.getString("banner_id"));
                editor.putString("facebook_interstitial_id", facebook.getString("interstitial_id"));
                editor.putString("facebook_native_id", facebook.getString("native_id"));
            }

            editor.putInt("ad_active", jsonObject.getInt("ad_active"));
            editor.putInt("random_start", jsonObject.getInt("random_start"));
            editor.putInt("random_finish", jsonObject.getInt("random_finish"));
            editor.putInt("random_selected", jsonObject.getInt("random_selected"));
            editor.putString("username", jsonObject.getString("username"));
            editor.putString("client_version", jsonObject.getString("client_version"));
            editor.putString("dmkey", jsonObject.getString("dmkey"));
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

    }

    public String getGoogleAppId() {
        return sharedPreferences.getString("google_app_id", null);
    }

    public String getGoogleBannerId() {
        return sharedPreferences.getString("google_banner_id", null);
    }

    public String getGoogleInterstitialId() {
        return sharedPreferences.getString("google_interstitial_id", null);
    }

    public String getGoogleNativeId() {
        return sharedPreferences.getString("google_native_id", null);
    }

    public String getGoogleVideoId() {
        return sharedPreferences.getString("google_video_id", null);
    }

    public String getFbBannerId() {
        return sharedPreferences.getString("facebook_banner_id", null);
    }

    public String getFbInterstitialId() {
        return sharedPreferences.getString("facebook_interstitial_id", null);
    }

    public String getFbNativeId() {
        return sharedPreferences.getString("facebook_native_id", null);
    }

    /**
     * These four getters return the fixed defaults 0, 1, 3 and 2 until configuration has stored
     * values.
     */
    public int getAdActive() {
        return sharedPreferences.getInt("ad_active", 0);
    }

    public int getRandomStart() {
        return sharedPreferences.getInt("random_start", 1);
    }

    public int getRandomFinish() {
        return sharedPreferences.getInt("random_finish", 3);
    }

    public int getRandomSelected() {
        return sharedPreferences.getInt("random_selected", 2);
    }

    public void updateSavePath(String path, boolean treeUri) {
        editor.putString("savefolder", path);
        editor.putBoolean("treeUri", treeUri);
        editor.apply();
    }

    /**
     * Points the save folder back to the public Downloads directory, or to an empty string if that
     * folder cannot be created; the treeUri flag is left as it is.
     */
    public void resetSavePath() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        boolean success = true;
        String savePath = "";
        if (!folder.exists()) success = folder.mkdir();

        if (success) savePath = folder.getAbsolutePath();
        editor.putString("savefolder", savePath);
        editor.apply();
    }

    public String getSavePath() {
        return sharedPreferences.getString("savefolder", null);
    }

    public boolean getTreeUri() {
        return sharedPreferences.getBoolean("treeUri", false);
    }

    /**
     * With no stored value, the current time is returned, so the time elapsed since it reads as
     * zero.
     */
    public Long getRateTime() {
        Long timenow = System.currentTimeMillis();
        return sharedPreferences.getLong("ratetime", timenow);
    }

    public void updateRateTime() {
        Long timenow = System.currentTimeMillis();
        editor.putLong("ratetime", timenow);
        editor.apply();
    }

    public Boolean getRateShow() {
        return sharedPreferences.getBoolean("rateshow", true);
    }

    public void updateRateShow(Boolean show) {
        editor.putBoolean("rateshow", show);
        editor.apply();
    }

    /**
     * Each field defaults to an empty string, and all three are stored even if parsing stops
     * early. Example: if picture is a string rather than an object, getJSONObject throws; name
     * keeps its parsed value, and picture and cover are stored empty.
     */
    public void updatFb(JSONObject jsonObject) {
        String name = "";
        String picture = "";
        String cover = "";

        try {
            if (jsonObject.has("name") && !jsonObject.isNull("name"))
                name = jsonObject.getString("name");

            if (jsonObject.has("picture") && !jsonObject.isNull("picture")) {
                JSONObject jsonpicture = jsonObject.getJSONObject("picture");
                if (jsonpicture.has("data") && !jsonpicture.isNull("data")) {
                    JSONObject data = jsonpicture.getJSONObject("data");
                    if (data.has("url") && !data.isNull("url")) picture = data.getString("url");
                }
            }

            if (jsonObject.has("cover") && !jsonObject.isNull("cover")) {
                JSONObject jsoncover = jsonObject.getJSONObject("cover");
                if (jsoncover.has("source") && !jsoncover.isNull("source"))
                    cover = jsoncover.getString("source");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.putString("fb_name", name);
        editor.putString("fb_picture", picture);
        editor.putString("fb_cover", cover);
        editor.apply();
    }

    public void resetFb() {
        editor.putString("fb_name", "");
        editor.putString("fb_picture", "");
        editor.putString("fb_cover", "");
        editor.apply();
    }

    public String fbName() {
        return sharedPreferences.getString("fb_name", "");
    }

    public String fbPicture() {
        return sharedPreferences.getString("fb_picture", "");
    }

    public String fbCover() {
        return sharedPreferences.getString("fb_cover", "");
    }

    /**
     * These three getters return an empty string until configuration stores values for them.
     */
    public String username() {
        return sharedPreferences.getString("username", "");
    }

    public String client_version() {
        return sharedPreferences.getString("client_version", "");
    }

    public String dmkey() {
        return sharedPreferences.getString("dmkey", "");
    }

    /**
     * Putting a null token removes the key, so token() then returns the empty default.
     */
    public void updateToken(String access_token) {
        editor.putString("access_token", access_token);
        editor.apply();
    }

    public String token() {
        return sharedPreferences.getString("access_token", "");
    }
}
