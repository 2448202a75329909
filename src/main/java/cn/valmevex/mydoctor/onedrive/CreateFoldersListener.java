package cn.valmevex.mydoctor.onedrive;

/**
 * createSuccess comes once the whole folder path is made; createFail names the entry that failed.
 */
public interface CreateFoldersListener {
    void createSuccess();

    void createFail(int position);
}
