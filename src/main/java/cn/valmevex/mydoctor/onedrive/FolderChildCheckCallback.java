package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.extensions.Item;

import java.util.List;

/**
 * Answers the look-up of list[position] under parent and goes on with the next entry. Without
 * needCreate the entries are a path (each under the one before) and the walk stops at the first
 * missing one; with needCreate they all sit in parent and a missing one is made as a folder.
 */
class FolderChildCheckCallback implements ItemCheckListener {
    private final OneDriveUtils.FolderChildItemListener listener;
    private final int position;
    private final Item parent;
    private final List<DisplayItem> list;
    private final boolean needCreate;

    FolderChildCheckCallback(OneDriveUtils.FolderChildItemListener listener, int position, Item parent,
                             List<DisplayItem> list, boolean needCreate) {
        this.listener = listener;
        this.position = position;
        this.parent = parent;
        this.list = list;
        this.needCreate = needCreate;
    }

    @Override
    public void onHaveItem(Item item) {
        listener.folderChildExist(item, position, parent);
        if (position + 1 < list.size()) {
            OneDriveUtils.checkFolderChildItemExist(needCreate ? parent : item, list, position + 1, needCreate, listener);
        }
    }

    @Override
    public void onNotHaveItem() {
        if (!needCreate) {
            listener.folderChildMissing(position);
            return;
        }
        OneDriveUtils.createFolder(parent, list.get(position).mName, new CreateFolderListener() {
            @Override
            public void createSuccess(Item folder) {
                onHaveItem(folder);
            }

            @Override
            public void createFail() {
                listener.folderChildMissing(position);
            }
        });
    }
}
