/*
 * Loads the native library DmSakti once, when the class is first used, and wraps its four native
 * methods so callers pass only their own arguments. Each public method adds the stored Context,
 * and three of them also add the string resource keysakti, which the constructor reads once.
 */
package com.meldeto.dl.nativeLibs;

import android.content.Context;

import com.meldeto.dl.R;

public class DmSakti {
    private final String keysakti;
    private final Context context;

    static {
        // System.loadLibrary throws UnsatisfiedLinkError if no matching library is packaged for
        // the device, so the class's first use fails.
        System.loadLibrary("DmSakti");
    }

    public DmSakti(Context context) {
        this.context = context;
        keysakti = context.getResources().getString(R.string.keysakti);
    }

    public String ads(String ads) {
        return ads(context, ads);
    }

    public String sign(String unixTime) {
        return sign(context, unixTime, keysakti);
    }

    public boolean devSakti() {
        return devSakti(context, keysakti);
    }

    public String authorization(String username, String dmkey, String drealm, String qop, String nonce, String opaque) {
        return authorization(context, keysakti, username, dmkey, drealm, qop, nonce, opaque);
    }

    private native String ads(Context context, String ads);

    private native String sign(Context context, String unixTime, String keysakti);

    private native boolean devSakti(Context context, String keysakti);

    private native String authorization(Context context, String keysakti, String username, String dmkey, String drealm, String qop, String nonce, String opaque);
}
