// Stand-in for the UMeng update SDK's UmengUpdateListener: status 0 = an update, 1 = none.
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
