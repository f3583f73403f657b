package com.syvetra.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;
import com.syvetra.pandaavapi.commons.IGenericCache;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SDUtils;
import com.syvetra.utils.CommonUtils;

import java.io.File;
import java.io.IOException;

/**
 * Disk-backed string store opened in the background. Every operation does nothing until the open
 * succeeds.
 */
public class GenericCache implements IGenericCache {


    private static final String TAG = "GenericCache";

    private static final int APP_VERSION = 100;
    private static final int VALUE_COUNT = 1;
    public static final int BUFFER_SIZE = 8192;

    private DiskLruCache diskCache = null;
    private final Object lock = new Object();
    private boolean initializing = true; 
    private int maxSize = CacheFactory.DEFAULT_CACHE_SIZE;
    /**
     * True only after a successful open. Before that, and after a failed open, add returns false,
     * get returns null and remove returns false, all without waiting.
     */
    private boolean ready = false;
    /**
     * Kept so clearCache can reopen in the same directory.
     */
    private String dirName = null;

    private Context appContext;

    /* Cache is created asynchronously */
    public GenericCache(Context context, String dirName, int maxSize) {

        appContext = context.getApplicationContext();
        File cacheDir = getDiskCacheDir(appContext, dirName);
        this.maxSize = maxSize;
        this.dirName = dirName;

        if (cacheDir != null) {
            // When no directory is found, no task runs and ready stays false for the life of this
            // instance.
            new InitStringCacheTask().execute(cacheDir);
        } 

    }

    /**
    * @fn boolean addToCache(String key, String value, boolean overWrite) 
    * @brief Inserts an entry in the cache with the given key 
    * <p> Allows to inserts a key,value pair into the cache </p>
    * @param key
    *       Entry key
    * @param value
    *       Entry value
    * @param overWrite
    *       Determines if the cache entry can be overwritten if it previously existed in the cache
    */
    @Override
    public boolean addToCache(String key, String value, boolean overWrite) {

        boolean addOk = false;

        // A null value is refused and reported as false.
        if (value != null && ready) {
            synchronized (lock) {

                try {
                    // ready is set only by the open task before it finishes, so initializing is
                    // already false here and this loop does not wait.
                    while (initializing) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {}
                    }

                    // Convert the key to a hash value
                    String hashKey = toHashKey(key);


                    // With overWrite false, an existing entry is kept and the call returns false.
                    // With true, the value is always written.
                    if (diskCache != null && (overWrite  || diskCache.get(hashKey) == null)) { 
                        // Create editor for inserting into disk cache
                        DiskLruCache.Editor cacheEditor = diskCache.edit(hashKey);

                        if (cacheEditor != null) {
                            try {


                                cacheEditor.set(0, value );

                                cacheEditor.commit();

                                // Reported true only when neither edit step threw.
                                addOk = true;

                            } catch (Exception e) {
                                // Abort the edit if any exception ocurred
                                cacheEditor.abort();
                                Log.exception(e);
                                Log.e(TAG,"addToCache: Exception while inserting value with key:  "+key+" \n Hashkey:  \n "+hashKey);
                            }

                            // Flush the disk cache info
                            diskCache.flush();
                        }
                    }

                } catch (IOException e) {

                    Log.exception(e);
                    Log.e(TAG,"addToCache: Error accessing cache!!");
                }



            }
        }

        return addOk;

    }


    /**
    * @fn String getFromCache(String key)
    * @brief Returns the cache value for the given key
    * <p> Returns the cache entry if it existed in cache 
    * and null otherwise</p>
    * @param key
    *       Entry key to search for
    */
    @Override
    public String getFromCache(String key) {
        String value = null;

        DiskLruCache.Snapshot entry = null;

        if (ready) {
            synchronized (lock) {
                while (initializing) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {}
                }

                String hashKey = "";

                if (diskCache != null && !diskCache.isClosed()) { 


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
                        
                        // The entry is closed after the read whether or not the read failed.
                        try {
                            // Get the entry
                            value = entry.getString(0);

                        } catch (IOException e) {
                            Log.i(TAG,"Error getting the value for key " + key + " from cache");
                            Log.exception(e);
                        }
                        // Close the entry
                        entry.close();
                        
                    }

                }

            }
        }

        return value;

    }

    /**
    * @fn boolean removeFromCache(String key)
    * @brief Removes the cache entry with the given key
    * <p> Returns true if an entry could be found in cache with the given key</p>
    * @param key
    *       Entry key value
    */
    @Override
    public boolean removeFromCache(String key) {
        boolean removeOk = false;
        
        if (ready) {
            synchronized (lock) {

                while (initializing) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {}
                }


                if (diskCache != null) { 

                    try {

                        String hashKey = toHashKey(key);

                        // Returns exactly what diskCache.remove reports. The result is also false when
                        // hashing or removal throws.
                        removeOk = diskCache.remove(hashKey);


                    } catch (IOException e) {
                        Log.exception(e);
                        Log.e(TAG,"removeFromCache: Error removing entry with key: "+key+"\n");
                    }





                }


            }
        }

        return removeOk;

    }



    /* Asynchronous method to open disk cache */
    class InitStringCacheTask extends AsyncTask<File, Void, Void> {

        @Override
        protected Void doInBackground(File... params) {

            synchronized (lock) {
                File cacheDir = params[0];

                try { 
                    // Only IOException is caught here. ready is set only after the open returns.
                    diskCache =  DiskLruCache.open(cacheDir, APP_VERSION, VALUE_COUNT, maxSize);
                    ready = true;
                } catch (IOException ex) {
                    Log.exception(ex);
                    Log.e(TAG,"InitDiskCacheTask: Error openning cache!!");
                } 

                // Cleared and waiters notified whether or not the open worked.
                initializing = false;
                lock.notifyAll();

            }

            return null;
        }

    }




    private static File getDiskCacheDir(Context context, String uniqueName) {
        File cachePathFile = null;

        if (context == null) {
            Log.e(TAG,"getDiskCacheDir: No valid context!!!");
        } else {

            String cachePath = null;



            // External cache when storage is mounted or not removable, otherwise internal. Example
            // result: "<cache dir>/" + dirName.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !SDUtils.isExternalStorageRemovable()) {



                if (SDUtils.getExternalCacheDir(context) != null) {
                    cachePath = SDUtils.getExternalCacheDir(context).getPath();
                }


            } else {

                //obtenemos el cahedir de memoria interna
                if (context.getCacheDir() != null) {
                    cachePath =  context.getCacheDir().getPath();
                }

            }

            if (cachePath != null) {
                cachePathFile = new File(cachePath + File.separator + uniqueName); 
            }
        }
        return cachePathFile;
    }


    private String toHashKey(String str) {
        return CommonUtils.md5Hex(str); 
    }


    /*
     * Clear the current cache by reinitializing it
     */
    @Override
    public void clearCache() {

        // Does nothing when the cache never opened.
        if (ready) {
            synchronized (lock) {

                while (initializing) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {}
                }


                // The directory is resolved again here, so a change in storage state since
                // construction can reopen the cache elsewhere. Version and size stay the same as
                // at start.
                if (diskCache != null) {
                    try {
                        // Destroy the previous cache instance
                        diskCache.delete();
                        // Create a new instance
                        diskCache = DiskLruCache.open(getDiskCacheDir(appContext, dirName), APP_VERSION, VALUE_COUNT, maxSize);
                    } catch (IOException e) {
                        // The old instance is closed at this point, so the cache counts as not open.
                        ready = false;
                        diskCache = null;
                        Log.e(TAG,"clearCache: Exception clearing");
                        Log.exception(e);
                    }
                }

            }
        }

    }





}
