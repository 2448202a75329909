// Stand-in for the XGPush SDK's XGPushShowedResult: the app reads nothing from it.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
