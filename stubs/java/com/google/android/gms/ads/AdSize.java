// Stand-in for the AdMob SDK's AdSize: only the size the app asks for.
package com.google.android.gms.ads;

public enum AdSize {
    SMART_BANNER
}
