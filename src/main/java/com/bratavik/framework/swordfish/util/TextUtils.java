/*
 * Reads and appends to text files under the external storage root and shows a Toast for failures
 * the user should see. readSDText returns the file's lines, each followed by a newline.
 * writeSDText first calls readSDText on the same path, then rewrites the file with the old text, a
 * comma line and the new content. Both methods store the resolved path in the instance field
 * sDpath.
 */
package com.bratavik.framework.swordfish.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.util.EncodingUtils;

public class TextUtils {
    /**
     * Holds the full path of the latest read or write on this instance and is reassigned on each
     * call.
     */
    private String                sDpath;
    public static android.content.Context mycontext;

    
    /**
     * sFileName is relative to the external storage root. The method returns "" when storage is
     * not mounted, the path is a directory, or opening fails; text read before an IOException is
     * kept.
     */
    public String readSDText(android.content.Context context,String sFileName) {
        String fileContent="";
        
        // Only the MEDIA_MOUNTED state allows reading; any other state falls through to the
        // unavailable message.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)==true ) {
            
            sDpath = Environment.getExternalStorageDirectory()+"/"+sFileName;
            if (android.text.TextUtils.isEmpty(sDpath)) {
                Toast.makeText(context, "路径为空，不存在", Toast.LENGTH_SHORT).show();
            }
            
            File f = new File(sDpath);
            // A directory path shows a message instead of being read; a path that does not exist
            // is reported later by the FileNotFoundException branch.
            if(f.isDirectory())
            {
                Toast.makeText(context, "该文件不存在", 1000).show();
            }
            else
            {
                InputStreamReader inputStreamReader=null;
                BufferedReader reader = null;
                InputStream is = null;
                try {
                    is = new FileInputStream(f);
                    if(null!=is){
                        try {
                            inputStreamReader = new InputStreamReader(is, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            Toast.makeText(context, "未知的编码格式", 0).show();
                            e.printStackTrace();
                        }
                        reader = new BufferedReader(inputStreamReader);
                        String line;

                        // Each line gets "\n" appended, so the result always ends in a newline
                        // unless the file is empty, in which case it is "".
                        while ((line = reader.readLine()) != null) {
                          String str = "";
                          str = EncodingUtils.getString(line.getBytes("utf-8"), "utf-8");
                          fileContent += str+"\n";
                        }
                        
                        is.close();
                    }
                } catch (FileNotFoundException e) {
                    Toast.makeText(context, "文件没有找到", 0).show();
                    e.printStackTrace();
                } catch ( IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing the BufferedReader also closes the wrapped stream, so is is closed
                    // directly only when no reader was created.
                    try {
                        if (reader != null) {
                            reader.close();
                        } else if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
             
        }else
        {
            Toast.makeText(context, "SD卡不可用", 0).show();
        }
        return fileContent;
    }
    /**
     * Appends content to filePath under external storage and adds ".txt" when the name ends in
     * neither ".txt" nor ".log", so "logs/run" becomes "logs/run.txt".
     */
    public void writeSDText(String filePath, String content,android.content.Context context) {
        
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)==true ) {
            
            if (!filePath.endsWith(".txt") && !(filePath.endsWith(".log"))) {
                filePath = filePath + ".txt";
            }
            sDpath =  Environment.getExternalStorageDirectory() +"/"+ filePath;
            if (android.text.TextUtils.isEmpty(sDpath)) {
                Toast.makeText(context, "路径不存在", 0).show();
            }
            File f = new File(sDpath);
            OutputStreamWriter bos = null;
            try {
                // The old text must be read before the FileOutputStream opens, because opening it
                // truncates the file. For a new file, readSDText also shows its not-found message
                // and returns "", so the file starts with ",\n".
                String info =readSDText(context, filePath);
                bos = new OutputStreamWriter(
                        new FileOutputStream(f),"UTF-8");
                // Old text already ends in "\n", so each append adds a line holding only a comma:
                // "a\n" plus content "b" becomes "a\n,\nb".
                bos.write(info + ",\n" + content);
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // This covers the case where write throws before the explicit close; closing a
                // writer that is already closed has no effect.
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            
        }else
        {
            Toast.makeText(context, "SD不可用", 0).show();
        }
        
       
       
    }



    
}
