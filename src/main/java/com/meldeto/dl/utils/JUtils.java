/*
 * Tests whether a JSON key is present, not null and not empty as a string; a JSONException is
 * printed and gives false.
 */
package com.meldeto.dl.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JUtils {
    public boolean has(JSONObject json, String name) {
        boolean has = false;
        try {
            has = json.has(name) && !json.isNull(name) && !json.getString(name).isEmpty();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return has;
    }
}
