package com.syvetra.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SDUtils;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.ImageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Disk-backed drawable store. Entries are written as PNG under the hashed key, in a "data"
 * subdirectory of the cache directory.
 */
public class DrawableCache implements IconCacheStore {


    private static final String TAG = "DrawableCache";

    private static final int APP_VERSION = 100;
    private static final int VALUE_COUNT = 1;
    private static final String CACHE_DIR_NAME = "data";
    public static final int BUFFER_SIZE = 8192;
    private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    /**
     * PNG is lossless, so Bitmap.compress ignores this quality value for it.
     */
    private static int COMPRESS_QUALITY = 85;

    private DiskLruCache diskCache = null;
    private final Object lock = new Object();
    /**
     * The init task clears this even when opening fails. getDrawable waits on it.
     */
    private boolean initializing = true; 
    private int maxSize = CacheFactory.DEFAULT_CACHE_SIZE;
    /**
     * Set false only when no cache directory exists. In that case no init task runs and
     * initializing never clears, so every method must check this flag before waiting.
     */
    private boolean diskCacheAvailable = true;
    private Context appContext ;

    /* Cache is created asynchronously */
    public DrawableCache(Context context, int maxSize) {

        // The application context is kept so that the shared cache does not hold an Activity
        // alive.
        appContext = context.getApplicationContext();
        File cacheDir = getDiskCacheDir(appContext, CACHE_DIR_NAME);
        this.maxSize = maxSize;


        if (cacheDir != null) {
            // Opening runs on a background thread, so the constructor returns before diskCache is
            // set.
            new InitDrawableCacheTask().execute(cacheDir);
        } else {
            diskCacheAvailable = false;
        }

    }

    @Override
    public void putDrawable(String key, Drawable drawable) {
        Log.d(TAG,"addDrawableCache: PreSinchro - Adding drawable with key:\n "+key);

        // Puts do not wait for initialization. A put that takes the lock before the open task runs
        // finds diskCache null and is dropped with a warning.
        if (diskCacheAvailable) {
            synchronized (lock) {

                try {
                    Log.d(TAG,"addDrawableCache: PostSinchro - Adding drawable with key: \n "+key);
                    // Convert the key to a hash value
                    String hashKey = toHashKey(key);

                    // Writes only when diskCache.a returns null for the hash. Otherwise the stored
                    // data is left untouched.
                    if (diskCache != null && diskCache.get(hashKey) == null) {
                        // Create editor for inserting into disk cache
                        DiskLruCache.Editor cacheEditor = diskCache.edit(hashKey);
                        OutputStream os = null;

                        try {
                            // Convert Drawable into a Bitmap that can be stored into the cache
                            Bitmap bmp = ImageUtils.toBitmap(drawable);

                            os = new BufferedOutputStream(cacheEditor.newOutputStream(0), BUFFER_SIZE);

                            
                            // Store the entry
                            if (bmp.compress(COMPRESS_FORMAT, COMPRESS_QUALITY, os) == true) {
                                // Dont persist the file unless the compression succeeded
                                os.flush();
                                cacheEditor.commit();
                                Log.d(TAG,"addDrawableCache: Compressing ok. Inserted drawable with key:  \n  "+key+" \n Hashkey:  \n "+hashKey);
                            } else {
                                Log.e(TAG,"addDrawableCache: Compressing failed. Cannot insert drawable with key: \n "+key);
                                cacheEditor.abort();
                            }


                        } catch (Exception e) {
                            Log.exception(e);
                            if (cacheEditor != null) {
                                try {
                                    cacheEditor.abort();
                                } catch (Exception abortException) {
                                    Log.exception(abortException);
                                }
                            }

                            Log.e(TAG,"addDrawableCache: Exception while inserting drawable with key:  \n  "+key+" \n Hashkey:  \n "+hashKey);
                        } finally {

                            // A failure in close is an IOException and reaches the outer catch.
                            if (os != null) {
                                os.close();
                            }
                        }

                        // Flush the disk cache info
                        diskCache.flush();

                        Log.d(TAG,"addDrawableCache: After flush with key:  \n  "+key+" \n Hashkey:  \n "+hashKey);

                    } else {
                        Log.w(TAG,"addDrawableCache: Cant insert. Not instance of LRUCache or key: \n "+key+" \n and hashkey: \n"+hashKey+"\n already exists ");
                    }

                } catch (IOException e) {

                    Log.exception(e);
                    Log.e(TAG,"addDrawableCache: Error accessing cache!!");
                }



            }
        }
        
    }

    @Override
    public Drawable getDrawable(String key) {
        Drawable drawable = null;
        Log.d(TAG,"getDrawableCache: PreSinchro - Getting drawable with key: \n "+key);

        if (diskCacheAvailable) {
            synchronized (lock) {
                Log.d(TAG,"getDrawableCache: PostSinchro - Getting drawable with key: \n "+key);
                // Blocks until the open task has finished. Interrupts are ignored and the wait
                // resumes.
                while (initializing) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {}
                }

                // Stays empty in the log messages if hashing throws.
                String hashKey = "";

                if (diskCache != null) { 
                    DiskLruCache.Snapshot entry = null;

                    try {
                        // Calculate the hash
                        hashKey = toHashKey(key);
                        // Get the handle to the entry
                        entry = diskCache.get(hashKey);
                    } catch (IOException e) {
                        Log.exception(e);
                    }

                    // Always check the value of the cache
                    if (entry != null) {

                        // Get a stream to the cached file
                        InputStream is = entry.getInputStream(0);
                        Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is, BUFFER_SIZE));

                        if (bitmap == null) {
                            entry.close();
                            Log.e(TAG,"getStreamDiskCache: Can't make a bitmap out of the stream for key: \n: "+key+" \n and hasKey: \n"+hashKey);
                        } else {
                            if (appContext == null) {  
                                Log.e(TAG,"getStreamDiskCache: Reference to context NULL for key: \n: "+key+" \n and hasKey: \n"+hashKey);
                            } else {
                                drawable = new BitmapDrawable(appContext.getResources(), bitmap); 
                                // Close the entry
                                entry.close();
                                Log.d(TAG,"getStreamDiskCache: Returned ok the drawable for key: \n: "+key+" \n and hasKey: \n"+hashKey);
                            }
                        }



                    } else {
                        Log.w(TAG,"getStreamDiskCache: No drawable in cache for key: \n"+key+" \n and hashkey: \n"+hashKey);
                    }



                } else {
                    Log.e(TAG,"getStreamDiskCache: Can't get a cache instance for key: \n"+key);
                }

            }
        }
        
        return drawable;

    }



    /* Asynchronous method to open disk cache */
    class InitDrawableCacheTask extends AsyncTask<File, Void, Void> {

        @Override
        protected Void doInBackground(File... params) {

            // The lock is held through the whole open, so any caller reaching its synchronized
            // block in the meantime waits for it.
            synchronized (lock) {
                File cacheDir = params[0];

                try { 
                    diskCache =  DiskLruCache.open(cacheDir, APP_VERSION, VALUE_COUNT, maxSize);
                } catch (Exception ex) {
                    Log.exception(ex);
                    Log.e(TAG,"InitDiskCacheTask: Error openning cache!!");

                }

                // Cleared and waiters woken even after a failed open, so getDrawable never blocks
                // forever. diskCache then stays null.
                initializing = false;
                lock.notifyAll();

            }

            return null;
        }

    }



    /**
    * @fn File getDiskCacheDir(Context context, String uniqueName)
    * @brief Returns the cache directory to use when cache is enabled
    * <p>Uses the external cache directory when external storage is mounted
    * or not removable, and the internal cache directory otherwise</p>
    * @param context
    *   Context used to resolve the cache directories
    * @param uniqueName
    *   Name of the subdirectory inside the cache directory
    * @return File
    * 	directory to use for caching, or null if none is available
    */
    private static File getDiskCacheDir(Context context, String uniqueName) {
        // Returns null for a null context, when the chosen directory lookup returns null, or when
        // that lookup throws.
        File cachePathFile = null;

        if (context == null) {
            Log.e(TAG,"getDiskCacheDir: No valid context!!!");
        } else {

            String cachePath = null;

            try {
                // The external cache is used when storage is mounted or not removable, otherwise
                // the internal cache dir. Example result: "<cache dir>/data".
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !SDUtils.isExternalStorageRemovable()) {


                    File cacheDirFile = SDUtils.getExternalCacheDir(context);

                    if (cacheDirFile != null) {
                        cachePath = cacheDirFile.getPath();
                    }


                } else {

                    //obtenemos el cahedir de memoria interna
                    File cacheDirFile = context.getCacheDir();

                    if (cacheDirFile != null) {
                        cachePath =  cacheDirFile.getPath();
                    }

                }
            } catch (Exception e) {
                Log.exception(e);
            }

            if (cachePath != null) {
                cachePathFile = new File(cachePath + File.separator + uniqueName); 
            }
        }
        return cachePathFile;
    }


    /**
    * @fn String toHashKey(String str)
    * @brief Returns the hash of the given key
    * <p>The hash is used to simplify the key to store into disk cache</p>
    * @param str
    *       Key to return its hash value to use as identifier for cache entry
    * @return String
    *   hash of the input key
    */
    private String toHashKey(String str) {
        // put and get hash keys the same way, so they always resolve the same entry for a given
        // key.
        return CommonUtils.md5Hex(str); 
    }



}
