// Stand-in for the XGPush SDK's XGPushRegisterResult: the app reads nothing from it.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
