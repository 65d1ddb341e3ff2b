// Stand-in for the Facebook SDK's ShareVideo: nothing is shared here, so the file is not kept.
package com.facebook.share.model;

import android.net.Uri;

public class ShareVideo {

    private ShareVideo() {
    }

    public static class Builder {
        public Builder setLocalUrl(Uri localUrl) {
            return this;
        }

        public ShareVideo build() {
            return new ShareVideo();
        }
    }
}
