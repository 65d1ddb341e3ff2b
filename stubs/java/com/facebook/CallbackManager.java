// Stand-in for the Facebook SDK's CallbackManager: no Facebook screen ever answers here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** Returns whether the result belonged to a Facebook call; never the case here. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false; the SDK gives true for results it handles.
                    return false;
                }
            };
        }
    }
}
