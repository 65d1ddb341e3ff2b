// Stand-in for the Facebook SDK's Sharer: holds the result type of a share (none ever happens here).
package com.facebook.share;

public interface Sharer {

    class Result {
    }
}
