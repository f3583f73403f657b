/*
 * Maps a content Uri to a real file path when the provider returns a plain file stream, and
 * deletes content through the app's content resolver; both methods log failures and report them as
 * null or false instead of throwing.
 */
package com.syvetra.utils;

import android.net.Uri;

import com.syvetra.pandaavapi.utils.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentUriUtils {
    final private static String TAG = "ContentUtils";

    public static String resolveFilePath(Uri uri)
    {
        InputStream inputStream = null;
        String filePath = null;
        try
        {
            inputStream = App.getAppContext().getContentResolver().openInputStream(uri);

            if(inputStream instanceof FileInputStream)
            {
                // Ok, try to resolve file name through file descriptor
                int fd=-1;
                FileDescriptor fdd = ((FileInputStream)inputStream).getFD();
                if(fdd != null) {
                    String fdText = fdd.toString();
                    Log.i(TAG, fdText);
                    // The first bracketed text is parsed as the descriptor number, so
                    // "FileDescriptor[57]" gives 57; non-numeric text makes Integer.valueOf throw,
                    // and the method then returns null.
                    Pattern pattern = Pattern.compile("\\[(.*?)\\]");
                    Matcher matcher = pattern.matcher(fdText);
                    ArrayList<String> matches = new ArrayList<String>();
                    if (matcher.find()) {
                        fd = Integer.valueOf(matcher.group(1));
                        Log.i(TAG, "file descriptor " + fd);
                    }
                }

                if(fd != -1)
                {
                    // Each open descriptor of this process appears as a link under /proc/<pid>/fd,
                    // so 57 gives /proc/<pid>/fd/57, and getCanonicalPath follows that link to the
                    // target file.
                    File file = new File("/proc/" + android.os.Process.myPid() + "/fd/" + fd);

                    if(file.exists()) {
                        // Resolve symlink
                        String path = file.getCanonicalPath();
                        filePath = path;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.exception(e);
        }
        finally {
            // Closing comes only after the path has been read, because the /proc link exists only
            // while the descriptor is open.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.exception(e);
                }
            }
        }

        return filePath;
    }

    public static boolean deleteContent(Uri fileUri)
    {
        boolean ret = false;
        try
        {
            int rows = App.getAppContext().getContentResolver().delete(fileUri, null, null);
            // Zero deleted rows and an exception both give false.
            if(rows > 0)
            {
                ret = true;
            }
        }
        catch(Exception e)
        {
            Log.exception(e);
        }
        return ret;
    }

}
