// Stand-in for the Renren SDK's PublishLinkShareRequest: shares a link on the account's feed;
// the connect center keeps each share.
package com.renren.mobile.rmsdk.share;

import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.renren.mobile.rmsdk.core.base.RequestBase;
import com.renren.mobile.rmsdk.core.exception.RRException;

public class PublishLinkShareRequest extends RequestBase<PublishLinkShareResponse> {
    public String link;
    public String title;
    public String comment;
    public String desc;
    public String thumbUrl;

    public static class Builder {
        private final PublishLinkShareRequest mRequest = new PublishLinkShareRequest();

        public Builder(String link, String title) {
            mRequest.link = link;
            mRequest.title = title;
        }

        public Builder setComment(String comment) { mRequest.comment = comment; return this; }
        public Builder setDesc(String desc) { mRequest.desc = desc; return this; }
        public Builder setThumbUrl(String thumbUrl) { mRequest.thumbUrl = thumbUrl; return this; }
        public PublishLinkShareRequest create() { return mRequest; }
    }

    @Override
    public PublishLinkShareResponse execute(RMConnectCenter center) throws RRException {
        if (link == null || link.length() == 0) {
            throw new RRException("a link share needs a link");
        }
        center.shares.add(this);
        return new PublishLinkShareResponse(center.shares.size());
    }
}
