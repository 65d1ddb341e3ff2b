// Stand-in for the Facebook SDK's ShareVideoContent: nothing is shared here, so the video is not kept.
package com.facebook.share.model;

public class ShareVideoContent {

    private ShareVideoContent() {
    }

    public static class Builder {
        public Builder setVideo(ShareVideo video) {
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent();
        }
    }
}
