// Stand-in for the UMeng feedback SDK's SyncListener: told on the main looper which user replies a
// sync sent and which developer replies it found.
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {
    void onSendUserReply(List<Reply> sent);

    void onReceiveDevReply(List<Reply> received);
}
