package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.extensions.Item;

/**
 * Answer of a look-up of a child by name.
 */
public interface ItemCheckListener {
    void onHaveItem(Item item);

    void onNotHaveItem();
}
