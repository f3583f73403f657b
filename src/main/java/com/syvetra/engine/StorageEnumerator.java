/*
 * Walks every scannable storage root one file at a time, handing out each non-excluded regular
 * file as a sample, and separately counts those files by recursion. getSample builds one cursor
 * per root and returns the first file; getNextSample resumes from the saved cursor and moves to
 * the next root once one is finished, so it needs a prior getSample on the same instance.
 * enumerateNext does the depth-first step without recursion by rewriting the cursor's path, index
 * and cached listing, climbing back to the parent when a folder is exhausted. Exclusion lookups
 * are skipped when no file or folder exclusions existed at first use.
 */
package com.syvetra.engine;

import android.content.Context;

import com.syvetra.engine.datamodel.ILocator;
import com.syvetra.engine.datamodel.SampleFile;
import com.syvetra.pandaavapi.commons.IExclusionsManager;
import com.syvetra.pandaavapi.datamodel.ISample;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SDUtils;
import com.syvetra.utils.App;
import com.syvetra.utils.ExclusionsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageEnumerator implements SampleEnumerator {

    /**
     * Resumable position inside one storage root: path is the folder being walked right now (not
     * the root, which stays in currentPath), files caches that folder's listing, index is the next
     * entry to look at, and finished marks the whole root as done.
     */
    private class FolderCursor {
        public int index;
        public String path;
        public boolean finished;
        public File[] files;

        FolderCursor() {
            index = 0;
            path = "";
            finished = false;
            files = null;
        }
    }

    public static String LOG_TAG = "StorageEnumerator";
    public static int MAX_DEPTH = 40;
    public static String END_MARKER = "EOF";

    /**
     * One cursor per storage root, in the order the scannable path list returned them;
     * currentFolder is the same object as the entry at currentIndex, so advancing the walk changes
     * the list entry itself.
     */
    private ArrayList<FolderCursor> folderStack;
    private int currentIndex;
    private FolderCursor currentFolder;
    private IExclusionsManager exclusionsManager;
    /**
     * Set once by initExclusions; when false, isExcluded answers false for that type without
     * asking the manager.
     */
    private boolean hasFolderExclusions;
    private boolean hasFileExclusions;
    /**
     * Root of the active storage with one trailing slash removed; enumerateNext compares parent
     * paths against it to know when climbing must stop.
     */
    private String currentPath;

    public StorageEnumerator() {
        folderStack = null;
        currentIndex = -1;
        currentFolder = null;
        exclusionsManager = null;
        hasFolderExclusions = false;
        hasFileExclusions = false;
        currentPath = "";
    }
    /**
     * Enumerates the samples based on the given parameters
     *
     * @param ctx     Application context
     * @param locator Locator of the data to enumerate
     * @return Enumerates all samples. Returns the first sample
     */
    @Override
    public ISample getSample(Context ctx, ILocator locator) {
        ISample nextSample = null;

        // Exclusions are loaded only on first use, so later changes to the exclusion lists are not
        // seen by this instance.
        if ( exclusionsManager == null ) {
            initExclusions();
        }

        // The cursors are rebuilt on each call, so getSample always restarts from the first root
        // even after a partial walk.
        folderStack = buildLocatorList(locator);

        // Enumerate the datamodel
        if ( (folderStack != null) && (folderStack.size() > 0) )
        {
            currentIndex = 0;
            currentFolder = folderStack.get(currentIndex);
            currentPath = trimTrailingSlash(currentFolder.path);

            if ((currentFolder == null) || ( currentPath.length() <= 0 )) {
                return null;
            }

            // Enumerates the first sample of the first storage path
            nextSample = enumerateNext( ctx, currentPath );
            // A null here means the first root held no usable file, so the search continues
            // through the remaining roots.
            if ( nextSample == null ) {
                nextSample = getNextSample( ctx, locator );
            }
        }

        return nextSample;
    }

    /**
     * Enumerates the next sample
     *
     * @param ctx     Application context
     * @param locator Locator of the data to enumerate
     * @return The next sample, or null if there is none
     */
    @Override
    public ISample getNextSample(Context ctx, ILocator locator) {
        ISample nextSample = null;

        // Without a preceding successful getSample there is no cursor, and the call yields null.
        if ( (currentFolder == null) || ( currentPath.length() == 0 ) ) {
            Log.e( LOG_TAG, "No current element!!" );
            return nextSample;
        }

        // Every path through enumerateNext that yields null also sets finished, so this loop stops
        // after one step at most.
        while ( (nextSample == null) && ( currentFolder.finished == false ) )
        {
            Log.i( LOG_TAG, "Enumerating sample " + currentFolder.index + " at path " + currentFolder.path );
            nextSample = enumerateNext( ctx, currentPath );
        }

        // Moves on through the remaining roots until a sample is found.
        while ( (nextSample == null) && ( currentFolder.finished == true ) &&
             (currentFolder != null) && (folderStack != null) &&
             (currentIndex < (folderStack.size() - 1)) ) {

            // Get the next storage scan path
            currentIndex++;
            // Advances to the next root; currentPath is reset to that root so the climb limit in
            // enumerateNext follows the new storage.
            currentFolder = folderStack.get(currentIndex);
            currentPath = trimTrailingSlash(currentFolder.path);

            Log.i( LOG_TAG, "Having reached the end of the current storage. Continue with the next at: " + currentPath );
            if ((currentFolder == null) || (currentPath.length() <= 0)) {
                return null;
            }
            nextSample = enumerateNext( ctx, currentPath );
        }

        // Null here means every root has been walked to its end.
        return nextSample;
    }

    /**
     * Resets the enumerator
     */
    @Override
    public void reset() {
        // Drops the walk position but keeps the exclusion manager and its flags.
        currentFolder = null;
        folderStack = null;
        currentIndex = -1;
        currentPath = "";
    }

    /**
     * Only storage locators are handled; any other type, an empty path list or an exception gives
     * null, which callers treat as nothing to enumerate.
     */
    private ArrayList<FolderCursor> buildLocatorList(ILocator locator) {
        ArrayList<FolderCursor> storageList = null;

        try {
            if (locator.getType() == ILocator.LocatorType.LOCATOR_TYPE_STORAGE) {
                ArrayList<String> pathList = SDUtils.getScannablePathList(App.getAppContext());

                if ((pathList != null) && (!pathList.isEmpty())) {
                    // Enumerate all the paths of the storage devices
                    storageList = new ArrayList<FolderCursor>();
                    for(String path : pathList) {
                        Log.e( LOG_TAG, "Scannable path found at " + path );
                        FolderCursor folder = new FolderCursor( );
                        folder.path = path;
                        folder.index = 0;
                        folder.finished = false;
                        storageList.add(folder);
                    }
                } else {
                    Log.e(LOG_TAG, "Can't generate internal locator for type: " +
                            locator.getType().name() + ". No scannable paths has been returned!!");
                }
            } else {
                Log.e(LOG_TAG, "Can't generate internal locator for type: " + locator.getType().name());
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "generateInternalLocatorList: Exception while generating the scan list");
            Log.exception(ex);
            storageList = null;
        }
        return storageList;
    }

    /**
     * Takes one depth-first step from the cursor: descends into a subfolder by replacing the
     * cursor's path, returns the next non-excluded file, or, when a folder is excluded or
     * exhausted, climbs to the parent and resumes after the child it came from; originalParentPath
     * is the root and bounds the climb. Example: root /sdcard holding a.txt and d, with d holding
     * b.txt, yields a.txt, then b.txt, then null with finished set, because d is the last entry of
     * the root.
     */
    private ISample enumerateNext(Context ctx, String originalParentPath) {
        File current;
        String parentPath;

        ISample nextSample = null;

        if ( (currentFolder == null) || (currentFolder.finished == true) || (currentFolder.path == null) ||
                (currentFolder.path.length() == 0) ) {
            Log.e( LOG_TAG, "Invalid internal locator!" );
            return nextSample;
        }

        try {
            while (true) {
                boolean excluded = false;

                current = new File(currentFolder.path);

                // A vanished or non-folder path ends the whole root, not just this folder.
                if (current.exists() == false) {
                    Log.w( LOG_TAG, "File doesn't exists: " + currentFolder.path );
                    currentFolder.finished = true;
                    currentFolder.files = null;
                    break;
                }

                if (current.isDirectory() == false) {
                    Log.w( LOG_TAG, "Element is not a folder: " + currentFolder.path );
                    currentFolder.finished = true;
                    currentFolder.files = null;
                    break;
                }

                excluded = isExcluded(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_FOLDER, current);

                // The listing is cached on the cursor so successive calls keep stable indexes
                // within one folder; it is cleared whenever the cursor moves to another folder.
                File subFiles[] = null;
                if ( currentFolder.files != null ) {
                    subFiles = currentFolder.files;
                } else {
                    subFiles = current.listFiles();
                    currentFolder.files = subFiles;
                }

                if ((excluded == false) && (subFiles != null) &&
                    (subFiles.length != 0) && (currentFolder.index < subFiles.length)) {

                    File sampleFile = subFiles[currentFolder.index];

                    // Descending resets index and listing, and the loop continues to look inside
                    // the subfolder before returning anything.
                    if (sampleFile.isDirectory() == true) {
                        currentFolder.files = null;
                        currentFolder.path = sampleFile.getAbsolutePath();
                        currentFolder.index = 0;
                        currentFolder.finished = false;
                        continue;
                    } else {
                        // The index moves past the file before the exclusion check, so an excluded
                        // file is skipped and the next iteration tries the following entry.
                        currentFolder.index++;
                    }

                    if (isExcluded(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_FILE, sampleFile) == false) {
                        nextSample = toSample( sampleFile );
                        // Got a sample, return it
                        break;
                    } else {
                        Log.i( LOG_TAG, "File excluded: " + sampleFile.getAbsolutePath());
                    }
                } else {
                    if ( excluded == true )
                    {
                        Log.w( LOG_TAG, "Folder excluded: " + current.getAbsolutePath());
                    }

                    // Reached the end of the folder
                    parentPath = current.getParent();

                    // A parent shorter than the root means the cursor stood on the root itself,
                    // for example an excluded or empty root, so the storage is done.
                    if ( trimTrailingSlash(parentPath).length() < trimTrailingSlash(originalParentPath).length() ) {
                        // Reached the root, break
                        Log.i( LOG_TAG, "reached root path, stop");
                        currentFolder.files = null;
                        currentFolder.finished = true;
                        break;
                    }

                    File dirSubfiles[] = current.getParentFile().listFiles();

                    // Make sure I don't go before the root
                    if (trimTrailingSlash(parentPath).compareTo(originalParentPath) == 0) {
                        if (indexOf(current, dirSubfiles) >= dirSubfiles.length - 1) {
                            // The end of the list has been reached
                            currentFolder.finished = true;
                            break;
                        }
                    }
                    currentFolder.path = parentPath;
                    // Resumes at the entry after the finished child, found by name in a fresh
                    // parent listing; a name not found gives -1 and restarts the parent at index
                    // 0.
                    currentFolder.index = indexOf(current, dirSubfiles) + 1;
                    currentFolder.files = dirSubfiles;
                    currentFolder.finished = false;
                }
            }
        } catch ( Exception ex ) {
            Log.e(LOG_TAG, "Exception while enumerating package");
            Log.exception(ex);
            // Any failure ends the current root, so the caller moves on instead of repeating the
            // same failing step.
            currentFolder.finished = true;
        }
        return nextSample;
    }

    /**
     * Matches by file name only; returns -1 when the name is absent and 0 when the listing is
     * null.
     */
    private int indexOf( File target, File files[] ) {
        int i = 0;

        if ( files != null )
        {
            for ( i = 0; i < files.length; i++ ) {
                String path = files[i].getName();
                if ( path.compareTo(target.getName()) == 0 ) {
                    return i;
                }
            }
            i = -1;
        }
        return i;
    }

    private ISample toSample( File file ) {
        SampleFile sample = new SampleFile();
        // The sample's path holds only the file name; the full location goes into the descriptor.
        sample.setPath( file.getName());

        try {
            sample.setDescriptor( file.getAbsolutePath());
        } catch (Exception ex ) {
            Log.exception(ex);
            Log.e( LOG_TAG, "Error getting absolute path" );
        }

        return sample;
    }

    private boolean isExcluded( IExclusionsManager.eExclusionTypes type, File file ) {
        boolean exluded = false;

        try {
            String absolutePath = null;

            // These early returns avoid resolving the path and calling the manager when no
            // exclusion of this type exists; a failed lookup counts as not excluded.
            if ( (type == IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_FOLDER) && !hasFolderExclusions )
            {
                return false;
            }

            if ( (type == IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_FILE) && !hasFileExclusions )
            {
                return false;
            }

            absolutePath = file.getAbsolutePath();

            exluded = exclusionsManager.isExcluded(type, absolutePath);
        } catch ( Exception exception ) {
            Log.exception(exception);
        }

        return exluded;
    }

    /**
     * Gets the enumerable sample count.
     *
     * @param ctx     Application context
     * @param locator Locator of the data to count
     * @return Number of samples that are not excluded
     */
    @Override
    public long getSampleCount(Context ctx, ILocator locator) {
        long count = 0;

        // Init the exclusions if still not foe the count
        if ( exclusionsManager == null ) {
            initExclusions();
        }

        // Uses its own fresh cursors, so counting does not disturb an enumeration in progress.
        ArrayList<FolderCursor> storageList = buildLocatorList(locator);

        if ( storageList == null ) {
            Log.e( LOG_TAG,"Cant get the total number of samples for the locator: " + locator.getDescriptor());
        } else {
            count = 0;
            for (FolderCursor folder : storageList) {
                if (folder.path == null) {
                    Log.e(LOG_TAG, "Cant get the total number of samples for the locator: " + locator.getDescriptor());
                } else {
                    long folderSamples = countSamplesIn( folder.path, 0 );
                    Log.d(LOG_TAG, "Samples for " + folder.path + " : " + folderSamples);
                    count += folderSamples;
                }
            }
        }

        return count;
    }

    private long countSamplesIn( String path, int depth ) {
        long samples = 0;

        depth += 1;

        // The root call arrives with depth 0 and runs at 1, its children at 2, so folders 39 or
        // more levels below the root add nothing to the count.
        if ( depth >= 40 ) {
            return samples;
        }

        try {
            File path_file = new File(path);

            if (path_file.exists() && path_file.isDirectory()) {
                File files[] = path_file.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory() == true) {
                            // An excluded folder is skipped with its whole subtree; each
                            // non-excluded file adds one.
                            boolean excluded = isExcluded(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_FOLDER, file);
                            if (excluded == false) {
                                samples += countSamplesIn( file.getAbsolutePath(), depth);
                            }
                        } else {
                            boolean excluded = isExcluded(IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_FILE, file);
                            if (excluded == false) {
                                samples += 1;
                            }
                        }
                    }
                }
            }
        } catch ( Exception ex ){
            // A failure partway keeps the count already gathered in this folder.
            Log.e(LOG_TAG, "Exception while enumerating");
            Log.exception(ex);
        }

        return samples;
    }

    private String trimTrailingSlash( String text ) {
        // Removes one trailing slash but leaves the bare root "/" intact, so "/sdcard/" becomes
        // "/sdcard".
        if ( (text.length() > 1) && text.endsWith("/" ) ) {
            return text.substring(0, text.length() - 1);
        }
        return text;
    }

    private void initExclusions() {
        if ( exclusionsManager == null ) {
            exclusionsManager = ExclusionsManager.getInstance(App.getAppContext());
            List<?> fileExclusions = exclusionsManager.getFileExclusions(true);
            List<?> folderExclusions = exclusionsManager.getFolderExclusions(true);

            // A null list counts as having no exclusions of that kind.
            hasFolderExclusions = (folderExclusions != null) ? (folderExclusions.size() > 0) : false;
            hasFileExclusions = (fileExclusions != null) ? (fileExclusions.size() > 0) : false ;
        }
    }

}
