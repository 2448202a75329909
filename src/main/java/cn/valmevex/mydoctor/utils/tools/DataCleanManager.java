package cn.valmevex.mydoctor.utils.tools;

import java.io.File;

public class DataCleanManager {

    /** Deletes the files under the folder at filePath; the folder itself stays. */
    public static void cleanCustomCache(String filePath) {
        deleteFilesByDirectory(new File(filePath));
    }

    private static void deleteFilesByDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFilesByDirectory(file);
                file.delete();
            }
        }
    }
}
