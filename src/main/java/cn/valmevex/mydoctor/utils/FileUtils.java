/*
 * Resolves names under the app's folder on external storage and deletes file trees, either wholly
 * or sparing listed paths.
 */
package cn.valmevex.mydoctor.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileUtils {
    /** The app's folder on external storage, ending with "/". */
    public static String SDPATH = Environment.getExternalStorageDirectory() + "/ValmeVex/";

    public static boolean isFileExist(String name) {
        return new File(SDPATH + name).exists();
    }

    public static File createSDDir(String dirName) throws IOException {
        File dir = new File(SDPATH + dirName);
        // mkdirs also makes missing parents; a folder that already exists is returned as is, and a
        // failed create throws.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }

    /**
     * With deleteAll, removes file (a folder with all it holds). Otherwise removes only the files
     * under it whose paths are not in keepPaths.
     */
    public static void deleteFile(File file, boolean deleteAll, List<String> keepPaths) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // listFiles returns null when the folder cannot be read, and in that case nothing
            // below it is deleted.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child, deleteAll, keepPaths);
                }
            }
            // Without deleteAll, folders are kept even when emptied, so only files are removed.
            if (deleteAll) {
                file.delete();
            }
        } else if (deleteAll || !isKept(file, keepPaths)) {
            file.delete();
        }
    }

    private static boolean isKept(File file, List<String> keepPaths) {
        if (keepPaths != null) {
            for (String path : keepPaths) {
                // Paths match on their absolute form only, with no resolving of links or ".."
                // segments.
                if (new File(path).getAbsolutePath().equals(file.getAbsolutePath())) {
                    return true;
                }
            }
        }
        return false;
    }
}
