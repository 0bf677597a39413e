// Stand-in for the Renren SDK's PublishLinkShareResponse: the id given to the new share.
package com.renren.mobile.rmsdk.share;

public class PublishLinkShareResponse {
    public final long shareId;

    public PublishLinkShareResponse(long shareId) {
        this.shareId = shareId;
    }
}
