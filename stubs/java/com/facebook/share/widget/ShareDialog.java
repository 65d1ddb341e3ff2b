// Stand-in for the Facebook SDK's ShareDialog: sharing to Facebook is not available here; it never shows.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;

public class ShareDialog {

    public enum Mode {
        AUTOMATIC
    }

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
    }

    public static boolean canShow(Class<?> contentType) {
        // Always false; the SDK checks the content type.
        return false;
    }

    public void show(Object content, Mode mode) {
    }
}
