/*
 * Pairs a name with its OneDrive item and that item's parent.
 */
package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.extensions.Item;

public class DisplayItem {
    public String mName;
    public Item mParentItem;
    public Item mItem;
}
