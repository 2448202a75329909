/*
 * Wraps the OneDrive SDK for the app's folders and files. Most request methods first get one
 * shared IOneDriveClient lazily through checkOneDriveClient. They then build a request for an
 * item, its children or a new folder, and hand the asynchronous answer to a callback object made
 * from the caller's listener. Where the client is missing or an argument check fails, the method
 * reports failure to the listener at once and sends no request. Uploads and deletes by name reuse
 * checkFolderChildItemExist with a list of DisplayItem names and a position starting at 0. The
 * name-list builders supply the fixed folder names.
 */
package cn.valmevex.mydoctor.onedrive;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.model.YGUser;

import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.IItemCollectionRequestBuilder;
import com.onedrive.sdk.extensions.IItemRequestBuilder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class OneDriveUtils {
    /**
     * Shared by the methods here and filled lazily by checkOneDriveClient; it stays null while the
     * application cannot give a client, so callers test it after each check.
     */
    static IOneDriveClient mOneDriveClient;
    /**
     * Read when the class loads; checkOneDriveClient asks for it again if it was null then.
     */
    private static ValmevexApplication mYGApp = ValmevexApplication.getApplication();

    /**
     * Listener type that getItem passes to ItemExistCallback; FolderItemExistListener routes
     * onHaveItem and onNotHaveItem into these two methods.
     */
    public static interface ItemExistListener {
        void itemExist(Item item);

        void itemMissing();
    }

    /**
     * Listener for checkFolderChildItemExist; position is the index into the caller's DisplayItem
     * list, and folderChildMissing is called directly with it when the list, index or client check
     * fails.
     */
    public static interface FolderChildItemListener {
        void folderChildExist(Item childItem, final int position, Item parentItem);

        void folderChildMissing(final int position);
    }

    // The listener forms the screens and services pass, each one made from the listener the method takes.
    public static abstract class FolderItemExistListener implements ItemCheckListener, ItemExistListener {
        public void onHaveItem(Item item) { itemExist(item); }
        public void onNotHaveItem() { itemMissing(); }
    }

    /**
     * Drops the failing position from createFail(int) and calls createFailure, so subclasses never
     * see which index failed.
     */
    public static abstract class createFolderListener implements CreateFoldersListener {
        public abstract void createFailure();
        public void createFail(int position) { createFailure(); }
    }

    /**
     * Folds both outcomes into uploadFinish; a failure arrives as uploadFinish(null), so a null
     * item is how subclasses tell failure apart.
     */
    public static abstract class UploadFileFinishListener implements UploadFileListener {
        public abstract void uploadFinish(Item item);
        public void uploadFileSuccess(Item item) { uploadFinish(item); }
        public void uploadFileFail() { uploadFinish(null); }
    }

    public static abstract class UploadFileWithDeleteListener implements UploadFileListener {
        public abstract void uploadFail();
        public abstract void uploadSuccess(String fileID);
        /**
         * Passes on only the new item's id, so the uploaded Item must be non-null when success is
         * reported.
         */
        public void uploadFileSuccess(Item item) { uploadSuccess(item.id); }
        public void uploadFileFail() { uploadFail(); }
    }

    public interface UploadFilesFinishListener {
        void uploadFinish(List<Item> uploadedItems);
    }

    /**
     * Turns both outcomes into a status string, "success" or "fail", for subclasses to compare.
     */
    public static abstract class DeleteFileFinishListener implements DeleteItemsListener {
        public abstract void deleteFinish(String state);
        public void deleteItemsSuccess() { deleteFinish("success"); }
        public void deleteItemFail() { deleteFinish("fail"); }
    }

    public static abstract class DeleteItemsWithNameListener implements DeleteItemsListener {
        public abstract void deleteItemsFail();
        public void deleteItemFail() { deleteItemsFail(); }
    }

    /**
     * Success always passes a null path and true; failure passes a null stream and false, so the
     * Boolean is what to test.
     */
    public static abstract class DownLoadFileFinishListener implements DownloadItemListener {
        public abstract void downLoadFinish(InputStream inputStream, String path, Boolean result);
        public void downLoadSuccess(InputStream bs) { downLoadFinish(bs, null, true); }
        public void downFail() { downLoadFinish(null, null, false); }
    }

    /**
     * Any exception from the application is printed and swallowed, leaving the client null, so
     * callers must test mOneDriveClient afterwards; once non-null, the client is kept and never
     * fetched again.
     */
    public static void checkOneDriveClient() {
        if (mYGApp == null) {
            mYGApp = ValmevexApplication.getApplication();
        }
        if (mOneDriveClient == null) {
            try {
                mOneDriveClient = mYGApp.getOneDriveClient();
            } catch (Exception e) {
                e.printStackTrace();
                mOneDriveClient = null;
            }
        }
    }

    /**
     * 检测builder对应的item是否存在.
     */
    public static void getItem(IItemRequestBuilder builder,
                               final ItemExistListener listener) {

        // Sends one GET for whatever item the builder points at, with no client check, so the
        // builder must come from a working client.
        final ItemExistCallback callback = new ItemExistCallback(listener);

        builder.buildRequest()
                .get(callback);

    }

    /**
     * 检测基目录child目录是否存在.
     */
    public static void checkFolderChildItemExist(final Item item,
                                                 final List<DisplayItem> list, final int position,
                                                 final boolean needCreate,
                                                 final FolderChildItemListener listener) {
        // Rejects a null list or a position outside 0..size-1 before any request; e.g. position 3
        // on a three-name list reports folderChildMissing(3).
        if (list == null || (position < 0) || (position >= list.size())) {
            if (listener != null) {
                listener.folderChildMissing(position);
            }
            return;
        }

        checkOneDriveClient();
        if (mOneDriveClient == null) {
            if (listener != null) {
                listener.folderChildMissing(position);
            }
            return;
        }

        // item must be non-null; its id picks the parent whose children are searched.
        IItemRequestBuilder builder = mOneDriveClient.getDrive()
                .getItems(item.id);

        IItemCollectionRequestBuilder childBuilder = builder.getChildren();
        // Looks for the name stored at this position among the parent's children;
        // FolderChildCheckCallback gets the listener, the position, the parent, the full list and
        // needCreate.
        getNextPagePage(childBuilder, list.get(position).mName, new FolderChildCheckCallback(listener, position, item, list, needCreate));
    }

    /**
     * 检测item基目录的文件夹是否存在.
     *
     * @param name：检测的文件夹目录名称
     */
    public static void checkFolderItemExist(Item item, String name,
                                            ItemCheckListener listener) {
        checkOneDriveClient();
        if (mOneDriveClient != null) {
            IItemRequestBuilder builder = mOneDriveClient.getDrive()
                    .getItems(item.id);
            // FolderItemCheckCallback matches the name against the returned children; with no
            // client, onNotHaveItem is called at once.
            builder.getChildren()
                    .buildRequest()
                    .get(new FolderItemCheckCallback(name,
                            listener, item));
        } else if (listener != null){
            listener.onNotHaveItem();
        }
    }

    /**
     * 获取children collection item.
     */
    public static void getFolderChildren(IOneDriveClient oneDriveClient, String id, String name,
                                         ItemCheckListener listener) {

        // Takes its client as an argument and skips checkOneDriveClient, so the caller is
        // responsible for the client being ready.
        final FolderChildrenCallback callback = new FolderChildrenCallback(name, listener);
        IItemRequestBuilder builder = oneDriveClient.getDrive().getItems(id);

        builder.getChildren()
                .buildRequest()
                .get(callback);
    }

    /**
     * Fetches the children collection through the given builder; NextPageCallback keeps that
     * builder along with the name and listener.
     */
    public static void getNextPagePage(final IItemCollectionRequestBuilder builder, String name, ItemCheckListener checkListener) {
        final NextPageCallback nextPageCallback = new NextPageCallback(name, checkListener, builder);
        builder.buildRequest().get(nextPageCallback);
    }

    /**
     * Instead of listing children, fetches the parent item itself with its children expanded into
     * it in one request.
     */
    public static void getNextPagePage(final Item parentItem, String name, ItemCheckListener checkListener) {
        checkOneDriveClient();
        if (mOneDriveClient != null) {
            final NextPageExpandCallback nextPageCallback = new NextPageExpandCallback(name, checkListener);
            mOneDriveClient.getDrive().getItems(parentItem.id).buildRequest().expand("children").get(nextPageCallback);
        } else if (checkListener != null){
            checkListener.onNotHaveItem();
        }
    }

    /**
     * 创建onedrive文件夹.
     */
     public static void createFolder(Item parentItem,
                                   String name, final CreateFolderListener createFolderListener) {
        checkOneDriveClient();
        if (mOneDriveClient != null) {
            IItemCollectionRequestBuilder builder = mOneDriveClient.getDrive().getItems(
                    parentItem.id).getChildren();

            // Setting the Folder facet is what marks the new child as a folder rather than a file.
            Item folder = new Item();
            folder.name = name;
            folder.folder = new Folder();

            final CreateFolderCallback createFolderCallback = new CreateFolderCallback(createFolderListener, parentItem);
            builder.buildRequest().create(folder, createFolderCallback);
        } else if (createFolderListener != null) {
            createFolderListener.createFail();
        }
    }

    /**
     * 创建onedrive文件夹.
     * @param item:文件夹位置的基类目录item.
     * @param oneDriveItems:打算创建的onedrive目录数组，包括item和item的名字等信息。
     * @param position:oneDriveItems数组中需要创建的item的位置。
     */
    public static void createFolders(Item item, List<DisplayItem> oneDriveItems, int position, boolean needLocalSave,
                                     final CreateFoldersListener listener) {
        checkOneDriveClient();
        if (mOneDriveClient == null) {
            if (listener != null) {
                listener.createFail(position);
            }
            return;
        }
        // The builder is made before the list check, so item must be non-null even when the
        // position is invalid.
        IItemCollectionRequestBuilder builder = mOneDriveClient.getDrive().getItems(
                item.id).getChildren();

        // A null or empty list, or a position below 0 or at or past the size, reports createFail
        // with that same position.
        if (oneDriveItems == null || (oneDriveItems.size() <= position) ||
                (position <= -1))  {
            if (listener != null) {
                listener.createFail(position);
            }
            return;
        }

        Item folder = new Item();
        folder.name = oneDriveItems.get(position).mName;
        folder.folder = new Folder();

        checkOneDriveClient();
        if (mOneDriveClient != null) {
            // The callback receives the whole list, the position, the parent item and
            // needLocalSave along with the listener.
            final CreateFoldersCallback createFolderCallback = new CreateFoldersCallback(listener, position, oneDriveItems, item, needLocalSave);
            builder.buildRequest().create(folder, createFolderCallback);
        } else if (listener != null) {
            listener.createFail(position);
        }
    }

    /**
     * 上传单个文件
     * @param parentItem:文件夹位置的基类目录item
     * @param name:文件名字
     * @param bs:上传文件的数据
     */
    public static void uploadFile(Item parentItem, String name,
                                  byte[] bs, final UploadFileListener uploadFileListener) {
        checkOneDriveClient();
        if (mOneDriveClient != null) {
            // Wraps the single name in a one-entry list so checkFolderChildItemExist can run at
            // position 0 with needCreate true; UploadFileCallback carries the bytes and is also
            // the listener of that check.
            final List<DisplayItem> mOneDrives = new ArrayList<DisplayItem>();
            DisplayItem item = new DisplayItem();
            item.mName = name;
            mOneDrives.add(item);
            final UploadFileCallback callback = new UploadFileCallback(mOneDrives, uploadFileListener, parentItem, name, bs);
            checkFolderChildItemExist(parentItem, mOneDrives, 0, true, callback);
        } else if (uploadFileListener != null) {
            uploadFileListener.uploadFileFail();
        }
    }

    /**
     * 将多个文件上传。
     */
    public static void uploadFiles(Item parentItem, List<String> names,
                                   List<byte[]> bsData, final UploadFilesListener filesListener) {
        // Names and data must be non-null, non-empty and of equal length; otherwise one
        // uploadFileFail(0) is sent and no upload starts.
        if ((names == null) || names.size() <= 0
                || bsData == null || bsData.size() != names.size()) {
            filesListener.uploadFileFail(0);
            return;
        }
        // Starts every upload in turn without waiting for answers; the index i held by each
        // UploadFilesCallback tells the listener which file answered.
        for (int i = 0; i < names.size(); ++i) {
            UploadFilesCallback callback = new UploadFilesCallback(filesListener, i);
            uploadFile(parentItem, names.get(i), bsData.get(i), callback);
        }
    }

    /**
     * 将多个文件上传，如果同名文件存在，则删除原文件。
     * @param parentItem：文件夹位置的基类目录item
     * @param names：文件名字
     * @param bsData：文件的数据
     */
    public static void uploadFilesWithDelete(Item parentItem, List<String> names,
                                   List<byte[]> bsData, final UploadFilesListener filesListener) {
        if ((names == null) || names.size() <= 0
                || bsData == null || bsData.size() != names.size()) {
            filesListener.uploadFileFail(0);
            return;
        }
        // Same pairing by index as uploadFiles, but each file goes through uploadFileWithDelete.
        for (int i = 0; i < names.size(); ++i) {
            UploadFilesWithDeleteCallback callback = new UploadFilesWithDeleteCallback(filesListener, i);
            uploadFileWithDelete(parentItem, names.get(i), bsData.get(i), callback);
        }
    }

    /**
     * uploadFilesWithDelete answered once, with the items of the files put, after every file has answered.
     */
    public static void uploadFilesWithDelete(Item parentItem, List<String> names, List<byte[]> bsData,
                                             final UploadFilesFinishListener finishListener) {
        // Bad input produces exactly one uploadFileFail(0), so total is 1 there and the finish
        // fires once with an empty list; otherwise total is the file count.
        final int total = (names == null || names.size() <= 0 || bsData == null
                || bsData.size() != names.size()) ? 1 : names.size();
        final List<Item> uploaded = new ArrayList<Item>();
        uploadFilesWithDelete(parentItem, names, bsData, new UploadFilesListener() {
            // Counts answers of both kinds; with three files, two successes and one failure bring
            // answered to 3 and deliver a list of two items.
            int answered;

            public void uploadFileSuccess(int position, Item item) {
                uploaded.add(item);
                answer();
            }

            public void uploadFileFail(int position) {
                answer();
            }

            void answer() {
                // The finish is sent from whichever answer brings the count to total, with the
                // items collected by then.
                if (++answered >= total) {
                    finishListener.uploadFinish(uploaded);
                }
            }
        });
    }

    public static void uploadFileWithDelete(Item parentItem, String name,
                                  byte[] bs, final UploadFileListener uploadFileListener) {
        checkOneDriveClient();
        if (mOneDriveClient != null) {
            final List<DisplayItem> mOneDrives = new ArrayList<DisplayItem>();
            DisplayItem item = new DisplayItem();
            item.mName = name;
            mOneDrives.add(item);
            // Same one-entry list and position-0 check as uploadFile; only the callback type
            // differs.
            final UploadFileWithDeleteCallback callback = new UploadFileWithDeleteCallback(mOneDrives, uploadFileListener, parentItem, name, bs);
            checkFolderChildItemExist(parentItem, mOneDrives, 0, true, callback);
        } else if (uploadFileListener != null) {
            uploadFileListener.uploadFileFail();
        }
    }


    public interface DeleteFolderListener {
        void deleteSuccess();
        void deleteFail();
        void setUserRootItem(Item item);
    }

    public static void deleteFolder(String name, final DeleteFolderListener listener) {
        checkOneDriveClient();
        if (mOneDriveClient != null) {

            // Starts from the drive root: getItem fetches it, and DeleteFolderCallback, holding
            // the name, gets the answer as an ItemExistListener.
            final DeleteFolderCallback callback = new DeleteFolderCallback(name, listener);
            getItem(mOneDriveClient.getDrive().getRoot(), callback);
        } else if (listener != null) {
            listener.deleteFail();
        }
    }

    /**
     * 删除item对应的文件夹
     * @param name:追加到根目录列表末尾的目录名称，可为空。
     */
    public static void deleteFolder(String name, DeleteFolderListener listener, Item item) {

        // A new list each call, so appending the extra name below does not affect other callers.
        final List<DisplayItem> mRootFolders = OneDriveUtils
                .getOneDriveRootFolders();

        checkOneDriveClient();
        // Runs after checkOneDriveClient, which refills mYGApp when it was null, so the user
        // lookup has an application to ask.
        YGUser user = mYGApp.getYgUser();
        if (mRootFolders != null) {
            if (!TextUtils.isEmpty(name)) {
                DisplayItem item2 = new DisplayItem();
                item2.mName = name;
                mRootFolders.add(item2);
            }
            final DeleteFolderWithRootCallback callback = new DeleteFolderWithRootCallback(user, listener, mRootFolders);

            // Checks from position 0 under item with needCreate false; e.g. name "x" makes the
            // list ValmeVexForOneDrive, MedicalRecord, the user id, x.
            checkFolderChildItemExist(item, mRootFolders, 0, false, callback);
        } else if (listener != null){
            // With no user the root list is null, and deleteSuccess is reported without any
            // request.
            listener.deleteSuccess();
        }
    }

    public static void deleteItem(Item item, final DeleteItemListener listener) {
        checkOneDriveClient();
        if (mOneDriveClient != null) {
            DeleteItemCallback deleteItemCallback = new DeleteItemCallback(listener, item);
            mOneDriveClient.getDrive().getItems(item.id).buildRequest().delete(deleteItemCallback);
        } else if (listener != null) {
            listener.deleteFail();
        }
    }

    /**
     * 删除基类item目录下指定名称的文件目录.
     */
    public static void deleteItemsWithName(Item item, List<String> names, final DeleteItemsListener listener) {
        if (names == null || names.size() <= 0) {
            if (listener != null) {
                listener.deleteItemFail();
            }
            return;
        }
        // Keeps the order of names, so position k in the check refers to names.get(k).
        final List<DisplayItem> deleteItems = new ArrayList<DisplayItem>();
        int first = 0;
        for (;first < names.size();++first) {
            DisplayItem displayItem = new DisplayItem();
            displayItem.mName = names.get(first);
            deleteItems.add(displayItem);
        }
        DeleteItemsCallback deleteItemCallback = new DeleteItemsCallback(deleteItems, listener);
        checkFolderChildItemExist(item, deleteItems, 0, true, deleteItemCallback);
    }

    /**
     * Returns a new DisplayItem carrying only the name; mItem and mParentItem stay null.
     */
    public static DisplayItem getOneDriveRootItem() {
        DisplayItem rootItem = new DisplayItem();
        rootItem.mName = "MedicalRecord.yg";
        return rootItem;
    }

    /**
     * Null when no user is signed in; otherwise a new list of the four record folder names in a
     * fixed order, which is the order positions index.
     */
    public static List<DisplayItem> getOneDriveMedicalRecordFolders() {
        YGUser user = ValmevexApplication.getApplication().getYgUser();
        List<DisplayItem> mOneDrives = null;

        if (user != null) {
            mOneDrives = new ArrayList<DisplayItem>();

            DisplayItem item = new DisplayItem();
            item.mName = "MedicalRecord";
            DisplayItem item2 = new DisplayItem();
            item2.mName = "PrescriptionList";
            DisplayItem item3 = new DisplayItem();
            item3.mName = "InspectionReport";
            DisplayItem item4 = new DisplayItem();
            item4.mName = "FeeList";
            mOneDrives.add(item);
            mOneDrives.add(item2);
            mOneDrives.add(item3);
            mOneDrives.add(item4);
        }
        return mOneDrives;
    }

    /**
     * Null without a user; otherwise three entries, the last being the user's id, so each user
     * gets a distinct third name.
     */
    public static List<DisplayItem> getOneDriveRootFolders() {
        YGUser user = ValmevexApplication.getApplication().getYgUser();
        List<DisplayItem> mOneDrives = null;
        if (user != null) {
            mOneDrives = new ArrayList<DisplayItem>();
            DisplayItem item1 = new DisplayItem();
            item1.mName = "ValmeVexForOneDrive";

            DisplayItem item2 = new DisplayItem();
            item2.mName = "MedicalRecord";

            DisplayItem item3 = new DisplayItem();
            item3.mName = user.id;
            mOneDrives.add(item1);
            mOneDrives.add(item2);
            mOneDrives.add(item3);
        }
        return mOneDrives;
    }

    public interface DownloadItemListener {
        void downLoadSuccess(InputStream bs);
        void downFail();
    }

    public static void downLoadItem(Item item, final DownloadItemListener listener) {
        checkOneDriveClient();
        if (mOneDriveClient != null) {
            DownLoadTask downLoadTask = new DownLoadTask(item, listener);
            // THREAD_POOL_EXECUTOR lets this download run alongside other AsyncTasks instead of
            // queuing on the default serial executor.
            downLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (listener != null) {
            listener.downFail();
        }

    }
}
