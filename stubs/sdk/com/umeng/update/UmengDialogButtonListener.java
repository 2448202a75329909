// Stand-in for the UMeng update SDK's UmengDialogButtonListener: told which update dialog button
// was pressed (5 = update, 7 = not now).
package com.umeng.update;

public interface UmengDialogButtonListener {
    void onClick(int status);
}
