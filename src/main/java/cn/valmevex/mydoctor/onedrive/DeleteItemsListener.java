package cn.valmevex.mydoctor.onedrive;

/**
 * deleteItemsSuccess comes once every name is gone; deleteItemFail at the first failed delete.
 */
public interface DeleteItemsListener {
    void deleteItemsSuccess();

    void deleteItemFail();
}
