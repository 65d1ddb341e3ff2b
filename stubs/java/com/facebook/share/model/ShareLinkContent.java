// Stand-in for the Facebook SDK's ShareLinkContent: only its type is asked about.
package com.facebook.share.model;

public class ShareLinkContent {
}
