// Stand-in for the UMeng feedback SDK's Reply: one message of the feedback conversation.
// type "user_reply"/"dev_reply"; status "not_sent"/"sent"; content_type "text_reply"/"image_reply";
// for an image, reply_id names its file (com.umeng.fb.util.c.b); created_at in ms.
package com.umeng.fb.model;

public class Reply {
    public String type;
    public String status;
    public String content;
    public String content_type;
    public String reply_id;
    public long created_at;
}
