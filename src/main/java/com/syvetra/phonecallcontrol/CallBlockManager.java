package com.syvetra.phonecallcontrol;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.google.gson.Gson;
import com.syvetra.corporatecommons.ModulesBase;
import com.syvetra.firebase.FirebaseCrashReporter;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.phonecallcontrol.models.BlockedContactModel;
import com.syvetra.phonecallcontrol.models.CallBlockListItemModel;
import com.syvetra.phonecallcontrol.models.ContactBlockItemModel;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.PhoneUtils;
import com.syvetra.utils.SystemPermissions;
import com.syvetra.whitemark.IdsWhiteMark;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * This class manage the phone call control functionality. It is in charge of
 * manage the related across blocks and phone calls
 */

public class CallBlockManager extends ModulesBase implements PhoneCallControl{

    /**
     * Single shared instance, created lazily inside the synchronized getInstance().
     */
    private static CallBlockManager instance = null;

    // =============================================================================================
    // Local constants
    // =============================================================================================
    private static final String LOG_TAG = "CallBlockManager";

    // file name with user blocks
    private static final String PHONE_CALL_DATA_FILE = "phoneCallControlData.json";
    /**
     * A copy of the user block data. It is rewritten after every good load, and loadFromFile reads
     * it when the main file parses to null.
     */
    private static final String PHONE_CALL_DATA_BACKUP_FILE = "phoneCallControlDataBackup.json";
    // file name with detected blocks
    private static final String BLOCKED_CALLS_FILE = "blockedCallsData.json";
    /**
     * A copy of the blocked-call history, with the same recovery role as the user block backup.
     */
    private static final String BLOCKED_CALLS_BACKUP_FILE = "blockedCallsDataBackup.json";
    // file name with unknown contact data
    private static final String UNKNOWN_DATA_FILE = "unknowndata.json";

    /**
     * Cap on stored block timestamps per number. Adding a 101st date drops the oldest one, leaving
     * 100.
     */
    private static final int MAX_CALL_HISTORY = 100;
    /**
     * Cap on distinct numbers in the blocked-call history. Adding a 101st number drops the entry
     * whose latest block is the oldest.
     */
    private static final int MAX_CALL_ENTRIES = 100;

    // =============================================================================================
    // Members
    // =============================================================================================

    private static PhoneCallStateListener phoneStateListener =
            PhoneCallStateListener.getInstance(App.getAppContext());
    /**
     * Tracks whether phoneStateListener is registered with TelephonyManager, so listen() is only
     * called when that state actually changes.
     */
    private static boolean listenerActive = false;

    // Internal object used in synchronization
    private static Object userBlocksLock = new Object();
    /**
     * Where both locks are held, blockedCallsLock is taken first and userBlocksLock inside it (see
     * setFilter). Keep that order anywhere both are needed.
     */
    private static Object blockedCallsLock = new Object();
    /**
     * Taken inside userBlocksLock by shouldBlock and the removal methods. ContactsLoader and
     * refreshContactInfo take it on its own.
     */
    private static Object contactsLock = new Object();

    // Data structure used to store user information (user black list, etc)
    private BlockListData userBlocksStore = null;
    // Data structure used to store blocked calls information
    private BlockedCallsReport blockedCallsStore = null;
    // Data structure used to store contacts information
    private ContactsData contactStore = null;

    // Enabled if user block list contains at least one hide number block
    boolean hasHiddenBlocks = false;
    // Enabled if user block list contains at least one unknown number block
    boolean hasUnknownBlocks = false;

    /**
     * initialize() clears this on devices without telephony, which hides the module through
     * isVisible().
     */
    boolean enabled = true;
    // =============================================================================================
    // Internal Classes
    // =============================================================================================
    // Thread which load device contacts information
    private class ContactsLoader implements Runnable{
        /**
         * Runs on its own thread. Holding contactsLock across the load and the save makes
         * shouldBlock wait for the new list, and two loaders started close together run one after
         * the other.
         */
        @Override
        public void run() {
            // associate contact lock to avoid problems if user change settings to quickly
            synchronized (contactsLock)
            {
                try {
                    // Gets null when READ_CONTACTS is missing or the device has no contacts. Any
                    // exception here is logged and the previous list is left as it was.
                    contactStore.contacts = loadDeviceContacts();
                    saveToFile(UNKNOWN_DATA_FILE, contactStore);
                }
                catch(Exception ex)
                {
                    Log.exception(ex);
                }
            }
        }
    }

    // Sort the call block list by block date ( newer items at begining)
    public class BlockedCallComparator implements Comparator
    {
        /**
         * Raw Comparator: passing any element that is not a BlockedContactModel throws
         * ClassCastException.
         */
        @Override
        public int compare(Object item1, Object item2)
        {
            return compareByLatestTime((BlockedContactModel)item1,
                    (BlockedContactModel)item2);
        }

        public int compareByLatestTime(BlockedContactModel item1, BlockedContactModel item2)
        {
            // The arguments are swapped so the newest block comes first, e.g. latest dates 200 and
            // 100 sort as 200, 100. This needs every entry to have a non-empty blockDates whose
            // first item is its newest date.
            return item2.blockDates.get(0).compareTo(item1.blockDates.get(0));
        }
    }

    // =============================================================================================
    // Data Access
    // =============================================================================================

    private CallBlockManager()
    {
        super(
                IdsWhiteMark.HAS_PHONE_CALL_CONTROL
             ,  PreferenceKeys.phoneCallControlActive
             ,  PreferenceKeys.licenseModulesPhoneControl
             ,  "com.syvetra.phonecall.MESSAGE_PHONE_CALL_CHANGED");
    }

    /**
     * Singleton that returns this class instance
     * @return
     */
    public static synchronized CallBlockManager getInstance() {
        // initialize() runs while the class lock is still held, so no caller can get an instance
        // whose stores are still null.
        if (instance == null) {
            instance = new CallBlockManager();
            instance.initialize();
        }
        return instance;
    }

    @Override
    public boolean isVisible() {
        return super.isVisible() && enabled;
    }

    // =============================================================================================
    // Implement Service
    // =============================================================================================

    @Override
    public void initialize() {
        super.initialize();

        // Evaluated on every initialize(); false hides the module through isVisible().
        enabled = PhoneUtils.hasTelephonyFeature();

        // Load user block information
        userBlocksStore = loadFromFile(
              PHONE_CALL_DATA_FILE
            , PHONE_CALL_DATA_BACKUP_FILE
            , BlockListData.class);

        // Load blocked calls information
        blockedCallsStore = loadFromFile(
              BLOCKED_CALLS_FILE
            , BLOCKED_CALLS_BACKUP_FILE
            , BlockedCallsReport.class);

        // The stores are only null here if type.newInstance() failed inside loadFromFile.
        Log.i(LOG_TAG, "Loaded user blocks " + ((userBlocksStore.userBlockList != null) ?
                (userBlocksStore.userBlockList.size()) : 0));
        Log.i(LOG_TAG, "Loaded call blocks " + ((blockedCallsStore.blockedCalls != null) ?
                (blockedCallsStore.blockedCalls.size()) : 0));

        // Is there any active block by unknown number?
        if(hasBlockedNumberOfType(NumberKind.UNKNOWN)) {
            // Contacts are only cached while an unknown-number block exists, because only then
            // does shouldBlock consult them.
            hasUnknownBlocks = true;

            // Load contact information
            contactStore = loadFromFile(
                    UNKNOWN_DATA_FILE
                    , null
                    , ContactsData.class);

            // No cached contacts, load them from the device
            if(contactStore.contacts == null || contactStore.contacts.isEmpty()) {
                // Loads in the background. Until it finishes the contact list is null or empty, so
                // shouldBlock blocks every number that is not in the user list.
                new Thread(new ContactsLoader()).start();
            }
        }
        else{
            // An empty store, so later code can assign contacts to it without checking for null.
            contactStore = new ContactsData();
        }

        // Is there any active block by hidden number?
        if(hasBlockedNumberOfType(NumberKind.HIDE)) {
            hasHiddenBlocks = true;
        }

        // Set blocked call receiver active if required
        updateReceiverState();

        // Notify that blocks have been changed
        Bundle b = new Bundle();
        // ALL tells listeners that both the user blocks and the blocked-call history may have
        // changed.
        b.putSerializable("CHANGE_TYPE", ChangeType.ALL);
        dispatchNotification(b);
    }

    /**
     * Executed when grouping information has been changed
     */
    @Override
    public void onChangeGrouping()
    {
        super.onChangeGrouping();
        // A grouping change can change isActive(), so listener registration is evaluated again.
        updateReceiverState();
    }

    /**
     * Return the blocked calls list sorted by latest block date
     * @return
     */
    @Override
    public List<BlockedContactModel> hasChangedCacheValues()
    {
        ArrayList<BlockedContactModel> retData = null;

        // Copies the list under the lock and sorts it outside, so the stored order is never
        // touched and callers never hold the lock while sorting.
        synchronized (blockedCallsLock) {
            if(blockedCallsStore != null && blockedCallsStore.blockedCalls != null){
                synchronized (blockedCallsStore.blockedCalls) {
                    if (!blockedCallsStore.blockedCalls.isEmpty()) {
                        retData = new ArrayList<>(
                            blockedCallsStore.blockedCalls);
                    }
                }
            }
        }

        if(retData == null)
        {
            retData = new ArrayList<BlockedContactModel>();
        }
        else {
            // Newest block first; see BlockedCallComparator.
            Collections.sort(retData, new BlockedCallComparator());
        }

        return retData;
    }

    /**
     * Get user block list
     * @return
     */
    @Override
    public List<CallBlockListItemModel> getUserBlockList()
    {
        // Returns a new list that shares its item objects with the store. Callers may change the
        // list itself without affecting the store.
        synchronized (userBlocksLock) {
            if (userBlocksStore.userBlockList != null) {
                return new ArrayList<CallBlockListItemModel>(
                        userBlocksStore.userBlockList);
            } else
                return new ArrayList<CallBlockListItemModel>();
        }
    }

    /**
     * Add new block
     * @param block
     */
    @Override
    public boolean addBlockedNumber(CallBlockListItemModel block) {

        boolean retData = false;

        synchronized (userBlocksLock) {
            if (userBlocksStore.userBlockList == null)
                userBlocksStore.userBlockList = new ArrayList<CallBlockListItemModel>();

            // Duplicates are detected with indexOfNumber, so a number written with a different
            // prefix counts as already blocked and the method returns false.
            if(findUserBlock(userBlocksStore.userBlockList, block.number) == null)
            {

                userBlocksStore.userBlockList.add(block);
                // Save user black list
                saveToFile(PHONE_CALL_DATA_FILE, userBlocksStore);

                if(block.getType() == NumberKind.UNKNOWN.ordinal()) {
                    // This is the first unknown number, so we will need all contacts ids
                    hasUnknownBlocks = true;
                    // Every unknown-number block that is added starts a fresh contact load.
                    new Thread(new ContactsLoader()).start();
                }

                if(block.getType() == NumberKind.HIDE.ordinal()) {
                    // There is at least one hidden number block
                    hasHiddenBlocks = true;
                }

                retData = true;
            }
        }

        // user block list has been modified
        if(retData) {
            // update user interface
            Bundle b = new Bundle();
            b.putSerializable("CHANGE_TYPE", ChangeType.USER_BLOCKS);
            dispatchNotification(b);
        }

        // Logs both accepted and rejected additions.
        Log.i(LOG_TAG, "addBlock " + retData + " " + block);

        return retData;
    }

    /**
     * Remove an existing block
     * @param block
     */
    @Override
    public void removeBlockedNumber(CallBlockListItemModel block) {
        boolean updated = false;

        synchronized (userBlocksLock) {
            // Does exist?
            if (hasUserBlocks() && removeFromList(userBlocksStore.userBlockList, block.number)) {
                // Save user black list
                saveToFile(PHONE_CALL_DATA_FILE, userBlocksStore);
                updated = true;

                // Was it an unknown number block?
                if(block.getType() == NumberKind.UNKNOWN.ordinal()) {
                    hasUnknownBlocks = false;

                    // associate contact lock to avoid problems if user change settings to quickly
                    synchronized (contactsLock) {

                        if(contactStore != null)
                            contactStore.contacts = null;

                        // Drops the cached contacts both in memory and on disk.
                        deleteFile(UNKNOWN_DATA_FILE);
                    }
                }

                if(block.getType() == NumberKind.HIDE.ordinal()) {
                    hasHiddenBlocks = false;
                }

                Log.i(LOG_TAG, "block " + block.getNickname() + " removed");
            }
        }

        // some user block has been deleted
        if(updated) {
            Bundle b = new Bundle();
            b.putSerializable("CHANGE_TYPE", ChangeType.USER_BLOCKS);
            dispatchNotification(b);
        }
    }

    /**
     * Remve list of blocks
     * @param list
     */
    @Override
    public void removeBlockedNumbers(List<CallBlockListItemModel> list)
    {
        // The file is saved once after the loop rather than once per removed block.
        boolean dataSaved = false;

        synchronized (userBlocksLock) {
            // A null or empty list changes nothing and sends no notification.
            if(list != null && !list.isEmpty()) {
                for (CallBlockListItemModel block : list) {
                    // Does exist?
                    if (hasUserBlocks() && removeFromList(userBlocksStore.userBlockList, block.getNickname())) {
                        Log.i(LOG_TAG, "block " + block.getNickname() + " removed");

                        dataSaved = true;
                        // Was it an unknown number block?
                        if (block.getType() == NumberKind.UNKNOWN.ordinal()) {
                            hasUnknownBlocks = false;

                            // associate contact lock to avoid problems if user change settings to quickly
                            synchronized (contactsLock) {
                                if (contactStore != null)
                                    contactStore.contacts = null;
                                deleteFile(UNKNOWN_DATA_FILE);
                            }
                        }

                        if (block.getType() == NumberKind.HIDE.ordinal()) {
                            hasHiddenBlocks = false;
                        }
                    }
                }
            }

            // Saved inside the lock so the file matches the list that was just changed.
            if(dataSaved) {
                // Finally save the updated user block list
                saveToFile(PHONE_CALL_DATA_FILE, userBlocksStore);
            }
        }

        if(dataSaved)
        {
            Bundle b = new Bundle();
            b.putSerializable("CHANGE_TYPE", ChangeType.USER_BLOCKS);
            dispatchNotification(b);
        }
    }

    /**
     * Check if exist an user block for the indicated number
     * @param blockItem
     * @return true if exist, false otherwise
     */
    @Override
    public boolean isBlocked(CallBlockListItemModel blockItem) {
        boolean retData = false;


        synchronized (userBlocksLock) {
            // A null item is reported as not blocked.
            if(blockItem != null && hasUserBlocks())
                retData = (indexOfNumber(userBlocksStore.userBlockList, blockItem.getNickname()) != -1);
        }

        Log.i(LOG_TAG, "existBlock " + retData + " for number "
                + ((blockItem != null) ? blockItem.getNickname() : null));

        return retData;
    }

    /**
     * Is exist block of specified type
     * @param kind
     * @return
     */
    @Override
    public boolean hasBlockedNumberOfType(NumberKind kind) {

        boolean retData = false;

        synchronized (userBlocksLock) {

            // An empty or null user list reports false for every kind.
            if(hasUserBlocks())
                for(CallBlockListItemModel item : userBlocksStore.userBlockList)
                {
                    if(item.getType() == kind.ordinal())
                    {
                        retData = true;
                        break;
                    }
                }
        }

        Log.i(LOG_TAG, "existBlockType " + kind.name() + " " + retData);

        return  retData;
    }


    /**
     * Return total number of user blocks
     * @return
     */
    @Override
    public int getUserBlockCount() {

        // Returns 0 when the user list is null or empty.
        int retData = 0;

        synchronized (userBlocksLock) {
            if (hasUserBlocks())
                retData = userBlocksStore.userBlockList.size();
        }

        Log.i(LOG_TAG, "getBlocksByUserCount " + retData);

        return retData;
    }

    /**
     * getMaxBlocks Total number of blocks
     * @return
     */
    @Override
    public int getMaxBlocks() {

        // Returns the cumulative count of blocked calls. It keeps growing after history entries
        // are trimmed, so it can exceed the number of entries in the list.
        int retData = 0;

        synchronized (blockedCallsLock) {
            // Total blocks = accumulative total
            if (blockedCallsStore.blockedCalls != null)
                retData = blockedCallsStore.totalBlockedCalls;

        }

        Log.i(LOG_TAG, "getBlockedCount " + retData);

        return retData;
    }

    /**
     * Number of new blocks
     * @return
     */
    @Override
    public int getTypeCount() {

        // Incremented on every blocked call in setFilter. Nothing in this class resets it.
        int retData = 0;

        synchronized (blockedCallsLock) {
            if (blockedCallsStore.blockedCalls != null)
                retData = blockedCallsStore.newBlockedCalls;

        }

        Log.i(LOG_TAG, "getNewBlockedCount " + retData);

        return retData;

    }

    /**
     * Store new block information in thecall blocked history
     * @param number
     */
    @Override
    public void setFilter(String number) {
        // Records one blocked call. An existing history entry gets a new date; otherwise a new
        // entry is created, copying its details from the matching user block when there is one.
        Log.i(LOG_TAG, "addBlockedCall " + number);

        synchronized (blockedCallsLock) {
            if (blockedCallsStore.blockedCalls == null)
                blockedCallsStore.blockedCalls = new ArrayList<BlockedContactModel>();

            // Seconds, the same unit as the existing blockDates.
            long now = CommonUtils.getCurrentTimeSeconds();
            // Find block entry in our list
            BlockedContactModel blockedEntry = findBlockedCall(blockedCallsStore.blockedCalls, number);
            if (blockedEntry != null) {
                blockedEntry.addBlockDate(now);
                // Re-sorting keeps blockDates newest-first, which BlockedCallComparator relies on.
                // Only one date is removed per call, so the cap holds only if lists enter here
                // with at most 100 dates.
                Collections.sort(blockedEntry.blockDates, Collections.reverseOrder());
                // limit to 100 last entries per numbers
                if (blockedEntry.blockDates.size() > MAX_CALL_HISTORY)
                    blockedEntry.blockDates.remove(blockedEntry.blockDates.size() - 1);

                // Total blocks = accumulative total
                blockedCallsStore.totalBlockedCalls++;
                blockedCallsStore.newBlockedCalls++;
            } else {
                BlockedContactModel newBlockedEntry = new BlockedContactModel();

                CallBlockListItemModel blockListItem;
                // Nested lock, in the order blockedCallsLock then userBlocksLock.
                synchronized (userBlocksLock) {
                    blockListItem = findUserBlock(userBlocksStore.userBlockList, number);
                }
                // Is number in our black list?
                if (blockListItem != null) {
                    newBlockedEntry.setName(blockListItem.getName());
                    newBlockedEntry.setNickname(blockListItem.getNickname());
                    newBlockedEntry.setNumber(blockListItem.getNumber());
                    newBlockedEntry.setImagePath(blockListItem.getImagePath());
                    newBlockedEntry.setLabel(blockListItem.getLabel());
                    newBlockedEntry.setType(blockListItem.getType());

                    newBlockedEntry.addBlockDate(now);
                    Collections.sort(newBlockedEntry.blockDates, Collections.reverseOrder());
                    // limit to 100 last entries per numbers
                    if (newBlockedEntry.blockDates.size() > MAX_CALL_HISTORY)
                        newBlockedEntry.blockDates.remove(newBlockedEntry.blockDates.size() - 1);

                    blockedCallsStore.blockedCalls.add((newBlockedEntry));
                } else {
                    Log.v(LOG_TAG, "no user data not found for number " + number + " . Add new");
                    BlockedContactModel item = new BlockedContactModel();
                    item.setNickname(number);
                    item.addBlockDate(now);
                    // The literal PRIVATE_NUMBER token marks a hidden caller, so the entry is
                    // stored with the HIDE type.
                    if (number.equals("PRIVATE_NUMBER"))
                        item.setType(NumberKind.HIDE.ordinal());

                    blockedCallsStore.blockedCalls.add(item);
                }

                // limit the call list size
                if (blockedCallsStore.blockedCalls.size() > MAX_CALL_ENTRIES) {
                    // Sorting newest-first and removing the last item drops the number whose
                    // latest block is the oldest. The entry just added holds the current time, so
                    // it is never the one removed. This also reorders the stored list.
                    Collections.sort(blockedCallsStore.blockedCalls, new BlockedCallComparator());
                    blockedCallsStore.blockedCalls.remove(blockedCallsStore.blockedCalls.size() - 1);
                }

                // Total blocks = accumulative total
                blockedCallsStore.totalBlockedCalls++;
                blockedCallsStore.newBlockedCalls++;
            }

            // Save history
            saveToFile(BLOCKED_CALLS_FILE, blockedCallsStore);

            // update user interface
            Bundle b = new Bundle();
            // Dispatched while blockedCallsLock is still held.
            b.putSerializable("CHANGE_TYPE", ChangeType.BLOCKS);
            dispatchNotification(b);
        }

        Log.i(LOG_TAG, "addBlockedCall exit");
    }

    @Override
    public List<String> getUnknownNumbers() {

        // Returns the runtime permissions that the current blocks need but do not have.
        // READ_PHONE_STATE is needed whenever any block exists. READ_CONTACTS is needed unless the
        // only block is a single hidden-number block; for example, one HIDE block alone requires
        // only READ_PHONE_STATE.
        List<String> retData = new ArrayList<>();

        boolean requierReadPhonePerm = hasUserBlocks();
        boolean requierReadContactPerm = (hasUserBlocks() &&
            !(getUserBlockCount() == 1 &&
                    hasBlockedNumberOfType(

                    NumberKind.HIDE)));

        if(requierReadContactPerm || requierReadPhonePerm){
            List<String> requiedPermissions = new ArrayList<>();

            if(requierReadPhonePerm)
                requiedPermissions.add(Manifest.permission.READ_PHONE_STATE);

            if(requierReadContactPerm)
                requiedPermissions.add(Manifest.permission.READ_CONTACTS);


            int permResult = SystemPermissions.checkPermissions(App.getAppContext(),
                    requiedPermissions.toArray(new String[]{}));

            // One result covers the whole set, so on denial every required permission is listed,
            // whether or not it was granted individually.
            if (permResult == PackageManager.PERMISSION_DENIED){
                if(requierReadPhonePerm)
                    retData.add(Manifest.permission.READ_PHONE_STATE);

                if(requierReadContactPerm)
                    retData.add(Manifest.permission.READ_CONTACTS);
            }
        }

        return retData;
    }
    // =============================================================================================
    //  Helpers
    // =============================================================================================

    /**
     * Set blocked call state listener active or inactive
     */
    private void updateReceiverState()
    {
        // Inactive module, or active with no user blocks: the listener and the receiver are both
        // turned off.
        boolean activate = isActive();

        if(activate) {
            // Do we have any user block preference?
            setReceiversActive(hasUserBlocks());
        }
        else if(!activate)
        {
            setReceiversActive(false);
        }
    }

    /**
     * Reads the list without locking. Callers that need a stable answer hold userBlocksLock.
     */
    private boolean hasUserBlocks() {
        return ((userBlocksStore.userBlockList != null) &&
                !userBlocksStore.userBlockList.isEmpty());
    }

    // Activates blocked call event listener
    private synchronized void setReceiversActive(boolean value)
    {
        Log.i(LOG_TAG, "activateReceivers " + value + " mListenerActivated " + listenerActive + " this " + this);
        // The listener is registered at most once. The PhoneCallReceiver component is enabled or
        // disabled on every call, and DONT_KILL_APP keeps the running process alive during the
        // change.
        if(value){
            if(!listenerActive) {
                TelephonyManager telephonyManager = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                listenerActive = true;
                Log.i(LOG_TAG, "activateReceivers listener activated mListenerActivated " + listenerActive);
            }

            // activate phone call receiver
            PackageManager pm = App.getAppContext().getPackageManager();
            ComponentName compName =
                    new ComponentName(App.getAppContext().getPackageName(),
                            "com.syvetra.phonecallcontrol.PhoneCallReceiver");
            pm.setComponentEnabledSetting(compName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        }
        else {
            if(listenerActive) {
                TelephonyManager telephonyManager = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                listenerActive = false;
                Log.i(LOG_TAG, "activateReceivers listener deactivated mListenerActivated " + listenerActive);
            }

            // deactivate phone call receiver
            PackageManager pm = App.getAppContext().getPackageManager();
            ComponentName compName =
                    new ComponentName(App.getAppContext().getPackageName(),
                            "com.syvetra.phonecallcontrol.PhoneCallReceiver");
            pm.setComponentEnabledSetting(compName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Check if the incomming must be blocked
     * @param number phone number
     * @return true if number must be blocked, false otherwise
     */
    public boolean shouldBlock(String number) {
        boolean retData = false;

        // Emergency numbers are never blocked, even when they are in the user list.
        if(isActive() && !PhoneNumberUtils.isEmergencyNumber(number)) {

            synchronized (userBlocksLock) {
                if (hasUserBlocks()) {

                    // Is the number in the user block list?
                    retData = (indexOfNumber(userBlocksStore.userBlockList, number) != -1);
                    // If is not in the list then we need to check if unknown numbers are blocked
                    if (!retData && hasUnknownBlocks) {
                        synchronized (contactsLock) {
                            // Is the contact in the phone contact list?
                            retData = !isInContactList(number);
                        }
                    }
                }
            }
        }

        Log.i(LOG_TAG, "needBlock " + number + " " + retData);

        return retData;
    }
    // =============================================================================================
    //  Load / Save Methods
    // =============================================================================================

    // load a file
    private synchronized <T> T loadFromFile(
            String filePath
            , String backupFilePath
            , Class<T> type)
    {
        // Recovery order: the main file first; if it parses to null, the backup; if that also
        // fails, a new empty object written to both files. A parse exception also tries the backup
        // before falling back to the empty object. The result is null only when type.newInstance()
        // fails, which requires a no-argument constructor.
        T retData = null;

        Log.i(LOG_TAG, "loadFromFile -> ENTER " +filePath);

        boolean saveToFile = false;
        boolean saveBackup = false;

        String jsonFromFile = readFileContent(filePath);

        // A missing or empty file is treated as a first run: a new empty object is saved to both
        // files.
        if (jsonFromFile != null && jsonFromFile.length() > 0) {
            Log.i(LOG_TAG, "loadFromFile-> json " + jsonFromFile);
            Log.i(LOG_TAG, "loadFromFile -> File exist, get object from file");
            try {
                Gson gson = new Gson();
                retData = gson.fromJson(jsonFromFile, type);

                // In case of the function returns null because parsing error
                // try to load the data from the backup file
                if(retData == null)
                {
                    FirebaseCrashReporter.logMessage("CallBlockManager: loadFromFile returned null for json " + jsonFromFile);

                    // Is there a backup file?
                    if(backupFilePath != null) {

                        jsonFromFile = readFileContent(backupFilePath);

                        if(jsonFromFile != null && !jsonFromFile.isEmpty()) {
                            retData = gson.fromJson(jsonFromFile, type);

                            if(retData == null)
                            {
                                FirebaseCrashReporter.logMessage("CallBlockManager: loadFromFile no backup loaded for json " + jsonFromFile);
                                FirebaseCrashReporter.logProductException("CallBlockManager: Error loading data file");
                                // Create new empty data file to prevent crash happen again
                                retData = type.newInstance();
                                saveToFile = true;
                                saveBackup = true;
                            }
                            else
                            {
                                FirebaseCrashReporter.logProductException("CallBlockManager: Error loading data, file backup recovered");
                                // Restore the data file from the backup
                                saveToFile = true;
                            }
                        }
                        else
                        {
                            FirebaseCrashReporter.logMessage("CallBlockManager: loadFromFile no backup loaded for json " + jsonFromFile);
                            FirebaseCrashReporter.logProductException("CallBlockManager: Error loading data file");
                            // Create new empty data object
                            retData = type.newInstance();
                            saveToFile = true;
                            saveBackup = true;
                        }
                    }

                }
                else
                {
                    // Data loaded, refresh the backup file
                    saveBackup = true;
                }


            } catch (Exception ex) {
                // In case of some error while reading the file try the backup, else create a empty data object
                // Probably the file is corrupt
                Log.i(LOG_TAG, "loadFromFile -> Error parsing json file. Create new empty object and save to file. Exception: " + ex.toString());
                try {
                    retData = loadBackup(backupFilePath, type);
                    if (retData != null) {
                        // Restore the data file from the backup
                        saveToFile = true;
                    } else {
                        retData = type.newInstance();
                        saveToFile = true;
                        saveBackup = true;
                    }
                }
                catch (Exception innerex)
                {
                    Log.exception(innerex);
                }
            }
        } else {
            try {
                // A file that exists but could not be read is left as it is, and the backup is used
                // in memory when it loads
                boolean readFailed = (jsonFromFile == null)
                        && CommonUtils.isRegularFile(CommonUtils.getPhoneCallControlFilePath(filePath));
                retData = readFailed ? loadBackup(backupFilePath, type) : null;
                // create new instance of file
                if (retData == null)
                    retData = type.newInstance();
                Log.i(LOG_TAG, "loadFromFile -> File NOT exist, create empty object");
                saveToFile = !readFailed;
                saveBackup = !readFailed;
            }
            catch (Exception ex)
            {
                Log.exception(ex);
            }
        }

        // Does the file need to be saved?
        if(saveToFile) {
            saveToFile(filePath, retData);
        }
        // Does the backup file need to be saved?
        if(saveBackup && backupFilePath != null) {
            saveToFile(backupFilePath, retData);
        }

        Log.i(LOG_TAG, "Loaded " + ((retData != null) ? "ok" : "error"));

        return retData;
    }

    // Reads and parses the backup file, null when it is absent, empty or unreadable
    private <T> T loadBackup(String backupFilePath, Class<T> type) {
        if (backupFilePath == null)
            return null;
        try {
            String json = readFileContent(backupFilePath);
            return (json != null && !json.isEmpty()) ? new Gson().fromJson(json, type) : null;
        } catch (Exception ex) {
            Log.exception(ex);
            return null;
        }
    }

    // Save object to file
    private synchronized void saveToFile(String filePath, Object listData) {
        // Overwrites the whole file with the object as JSON. Write errors are logged and reported,
        // not thrown, so callers cannot tell that a save failed.
        Log.i(LOG_TAG, "saveToFile -> ENTER " + filePath);

        String jsonData = null;
        Gson gson = new Gson();
        // Runs outside the try block, so serialisation exceptions reach the caller.
        jsonData = gson.toJson(listData);
        Log.i(LOG_TAG, "saveToFile -> json " + jsonData);

        try {

            FileUtils.writeStringToFile(new File(CommonUtils.getPhoneCallControlFilePath(filePath))
                    , jsonData, "UTF-8");

            Log.i(LOG_TAG, "saveToFile ->file saved ok");
        }
        catch (IOException ex) {
            Log.exception(ex);
            Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER,"File_Write_Error",
                    "CallBlockManagerException: " + ex.getClass().getName() + ": " + ex.getMessage(),
                    CommonUtils.getPhoneCallControlFilePath(filePath));
        }

    }

    // read file content
    private synchronized String readFileContent(String filePath){

        String jsonFromFile = null;

        // Returns null when the file is absent or cannot be read. loadFromFile treats only an
        // absent file as missing.
        if (CommonUtils.isRegularFile(CommonUtils.getPhoneCallControlFilePath(filePath))) {
            try {
                jsonFromFile = FileUtils.readFileToString(
                        new File(CommonUtils.getPhoneCallControlFilePath(filePath))
                        , "UTF-8");
            } catch (Exception ex) {
                Log.i(LOG_TAG, "Error parsing phone call control data file");
                Log.exception(ex);
                Analytics.sendEvent(Analytics.TrackerType.BUG_TRACKING_TRACKER,"File_Read_Error",
                        "FileReadErrorException: " + ex.getClass().getName() + ": " + ex.getMessage(),
                        CommonUtils.getPhoneCallControlFilePath(filePath));
            }
        }

        return jsonFromFile;
    }

    // Delete a file
    private void  deleteFile(String filePath)
    {
        // A missing file is not an error.
        File fpath = new File(CommonUtils.getPhoneCallControlFilePath(filePath));
        if(fpath.exists()) {
            boolean deleted = fpath.delete();
            Log.i(LOG_TAG, "file " + fpath + " deleted " + deleted);
        }
    }

    // =============================================================================================
    //  Contacts
    // =============================================================================================

    private ArrayList<ContactBlockItemModel> loadDeviceContacts() {
        // Returns null without READ_CONTACTS or when the query finds no rows. Otherwise it keeps
        // only contacts with at least one number that matches Patterns.PHONE.
        ArrayList<ContactBlockItemModel> retDataBlockList = null;

        Log.i(LOG_TAG, "getContacts enter");

        // Check contact reader permission
        if(SystemPermissions.checkPermission(App.getAppContext(),
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_DENIED) {
            ContentResolver cr = App.getAppContext().getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);

            if (cur != null) {
                if (cur.getCount() > 0) {
                    retDataBlockList = new ArrayList<ContactBlockItemModel>();
                    while (cur.moveToNext()) {
                        ContactBlockItemModel contact = new ContactBlockItemModel();
                        String id = cur.getString(
                                cur.getColumnIndex(ContactsContract.Contacts._ID));
                        contact.setName(id);

                        Log.i(LOG_TAG, "ID: " + id);

                        String name = cur.getString(cur.getColumnIndex(
                                ContactsContract.Contacts.DISPLAY_NAME));
                        contact.setNumber(name);
                        Log.i(LOG_TAG, "name : " + name);

                        String imageUri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                        if (imageUri == null || imageUri.isEmpty())
                            imageUri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

                        contact.setLabel(imageUri);
                        Log.i(LOG_TAG, "image_uri " + imageUri);

                        if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                                ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            // One extra query per contact that has a phone number, so 50 such
                            // contacts cost 51 queries in total.
                            Cursor pCur = cr.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            if (pCur != null) {
                                ArrayList<String> retDataNumber = new ArrayList<String>();

                                while (pCur.moveToNext()) {
                                    String phoneNo = pCur.getString(pCur.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER));

                                    if (phoneNo != null) {
                                        // Add only valid phone numbers
                                        if (Patterns.PHONE.matcher(phoneNo).matches()) {
                                            retDataNumber.add(phoneNo);
                                            Log.v(LOG_TAG, "phone " + phoneNo);
                                        } else
                                            Log.v(LOG_TAG, "invalid phone " + phoneNo);
                                    }
                                }
                                pCur.close();

                                contact.setNumbers(retDataNumber);
                            }
                        }

                        if (contact.numbers != null && !contact.numbers.isEmpty()) {
                            // Add contact to the contact list
                            retDataBlockList.add(contact);
                        }
                    }
                }
                cur.close();
            }
        }
        else
        {
            Log.e(LOG_TAG, "No READ_CONTACTS permission");
        }

        Log.i(LOG_TAG, "getContacts returns " +
                ((retDataBlockList != null) ? retDataBlockList.size() : 0) + " contacts");

        return retDataBlockList;
    }
    // =============================================================================================
    //  Helpers
    // =============================================================================================

    // Find an item in list
    private CallBlockListItemModel findUserBlock(ArrayList<CallBlockListItemModel> list, String value) {

        int index = indexOfNumber(list, value);
        return  ((index != -1) ? list.get(index) : null);
    }

    // Find an item in list
    private BlockedContactModel findBlockedCall(ArrayList<BlockedContactModel> list, String value) {

        int index = indexOfNumber(list, value);
        return  ((index != -1) ? list.get(index) : null);
    }

    // Return the index of the list item matching the number, -1 if not found
    private  int indexOfNumber(ArrayList<? extends ContactNickname> list, String number)
    {
        int retData = -1;
        // These special tokens are matched as exact strings instead of going through
        // PhoneNumberUtils.compare.
        if(number.equals("PRIVATE_NUMBER")
                || number.equals("UNKNONWN_NUMBERS"))
        {
            // Special numbers are compared literally
            for(int i = 0;i < list.size();i++) {
                if(number.equals(list.get(i).getNickname())){
                    retData = i;
                    break;
                }
            }
        }
        else {
            for (int i = 0; i < list.size(); i++) {
                // We use PhoneNumberUtils.compare to detect correctly numbers with different prefix
                if (PhoneNumberUtils.compare(App.getAppContext(),number, list.get(i).getNickname())) {
                    retData = i;
                    break;
                }
            }
        }

        return retData;
    }

    // Remove element with number equal to specifed number
    private boolean removeFromList(ArrayList<? extends ContactNickname> list, String number)
    {
        boolean retData = false;

        // Removes only the first match, even if several entries compare equal.
        int index = indexOfNumber(list, number);
        if(index != -1) {
            list.remove(index);
            retData = true;
        }

        return retData;
    }

    /**
     * Check if exist a contact with the specified number
     * @param number
     * @return
     */
    private boolean isInContactList(String number) {

        // Reads contactStore.contacts without locking; shouldBlock calls this while holding
        // contactsLock. A null list means no number is found.
        boolean retData = (findContact(contactStore.contacts, number) != null);

        Log.i(LOG_TAG, "isInContactList " + number + " " + retData);

        return retData;
    }

    /**
     * Check if exist a contact with the specified number
     * @param contacts
     * @param number
     * @return
     */
    private ContactBlockItemModel findContact(ArrayList<ContactBlockItemModel> contacts, String number) {

        ContactBlockItemModel retItem = null;

        // A null contact list or null number returns null, which callers read as "not a contact".
        if(contacts != null && number != null) {
            // Compare between the contact list and the specified number
            for (ContactBlockItemModel contact : contacts) {
                ArrayList<String> contactNumbers = contact.getNumbers();
                if(contactNumbers != null && !contactNumbers.isEmpty()) {
                    for(String contactNum : contactNumbers) {
                        // use PhoneNumberUtils.compare beause we want to find the number even
                        // when it has differnet prefixes. In other case we could missed some number
                        if (PhoneNumberUtils.compare(App.getAppContext(), contactNum, number)) {
                            retItem = contact;
                            break;
                        }
                    }
                    // Contact found. Don't need to continue loop.
                    if(retItem != null)
                        break;
                }
            }

            Log.v(LOG_TAG, "getContactFromList " + number + " return " + retItem);
        }
        return retItem;
    }

    /**
     * Refresh contact information loading again contacts from phone database,
     * and updating the info of each contact
     */
    public void refreshContactInfo() {

        // Does nothing unless the module is active and at least one user block exists. The work
        // runs on a new thread, and exceptions are only logged.
        if (isActive() && hasUserBlocks()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Some required permissions are missing
                        List<String> unknownPermissions = getUnknownNumbers();
                        // A missing permission only raises a notification; the refresh still
                        // continues if contacts can be read.
                        if(unknownPermissions.size() > 0)
                        {
                            // show a notification informing user about required permissions
                            PandaNotifications.showPhoneCallControlPermissionNotification();
                        }

                        boolean hasContactPerm =
                                (SystemPermissions.checkPermission(App.getAppContext(),
                                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);

                        if (hasContactPerm) {

                            // we have user or hide number blocks?
                            int userBlocks = getUserBlockCount();
                            int blocks = getMaxBlocks();
                            boolean containPrivate = false;
                            synchronized (blockedCallsLock) {
                                containPrivate = (findBlockedCall(blockedCallsStore.blockedCalls, "PRIVATE_NUMBER") != null);
                            }

                            // Contacts are read only when some entry could match one, i.e. not
                            // when the only user block is a single unknown-number block. blocks is
                            // the cumulative count, not the number of entries, so one
                            // PRIVATE_NUMBER entry blocked twice gives 2 and still triggers a
                            // read.
                            boolean updateUserBlocks = (userBlocks > 1 || (userBlocks == 1 && !hasBlockedNumberOfType(NumberKind.UNKNOWN)));
                            boolean updateBlockedCalls = (blocks > 1 || (blocks == 1 && !containPrivate));


                            // only read contacts if there is something besides a single
                            // unknown or private number entry
                            if (updateUserBlocks || updateBlockedCalls) {
                                // Load device contacts
                                ArrayList<ContactBlockItemModel> contacts = loadDeviceContacts();

                                boolean updatedUser = false;
                                boolean updateedBlocks = false;
                                // does user has our needed permissions to read contacts and found
                                // device contacts?
                                if (contacts != null && !contacts.isEmpty()) {

                                    // store current contact list in memory.
                                    // associate contacts lock to avoid problems if user change
                                    // permission enable at the same time
                                    synchronized (contactsLock) {
                                        // Replaces the cache even when no unknown-number block
                                        // exists.
                                        contactStore.contacts = contacts;
                                    }

                                    // Update user block list
                                    if (updateUserBlocks) {
                                        synchronized (userBlocksLock) {
                                            updatedUser =
                                                    updateUserBlockInfo(userBlocksStore.userBlockList, contacts);

                                            if (updatedUser)
                                                saveToFile(PHONE_CALL_DATA_FILE, userBlocksStore);
                                        }
                                    }

                                    // Update Block list
                                    if (updateBlockedCalls) {
                                        synchronized (blockedCallsLock) {
                                            updateedBlocks = updateBlockedCallInfo(blockedCallsStore.blockedCalls
                                                    , contacts);

                                            if (updateedBlocks)
                                                saveToFile(BLOCKED_CALLS_FILE, blockedCallsStore);
                                        }
                                    }
                                }

                                if (updatedUser || updateedBlocks) {
                                    // update user interface
                                    ChangeType changeType = ChangeType.ALL;

                                    // Both lists changed: the notification stays ALL.
                                    if (updatedUser && !updateedBlocks)
                                        changeType = ChangeType.USER_BLOCKS;
                                    else if (!updatedUser && updateedBlocks)
                                        changeType = ChangeType.BLOCKS;

                                    Bundle b = new Bundle();
                                    b.putSerializable("CHANGE_TYPE", changeType);
                                    dispatchNotification(b);
                                }
                            }
                        }
                    }
                    catch(Exception ex){
                        Log.exception(ex);
                    }
                }
            }).start();
        }
    }

    /**
     * Update user block elements with information in contact list
     * @param userBlockList
     * @param contacts
     * @return true if the list has been updated, false otherwise
     */
    private boolean updateUserBlockInfo(ArrayList<CallBlockListItemModel> userBlockList
                                        , ArrayList<ContactBlockItemModel> contacts)
    {
        // Caller holds userBlocksLock. The type becomes CONTACT when the number matches a device
        // contact, and falls back from CONTACT to NUMBER when it no longer matches. Returns true
        // if ContactSyncHelper reports a difference or a type changed.
        boolean retData = false;

        Log.i(LOG_TAG, "updateUserBlockInfo -> Enter");

        // Non-null here, because the caller only gets here with at least one user block.
        for (CallBlockListItemModel item : userBlockList) {

            ContactBlockItemModel foundContact = findContact(contacts, item.getNickname());
            if (foundContact != null) {
                // Item has differences compared with contact?
                if(ContactSyncHelper.hasDifferencesBetween(foundContact, item))
                    retData = true;
                // Change type to contact
                if(item.getType() != NumberKind.CONTACT.ordinal()) {
                    item.setType(NumberKind.CONTACT.ordinal());
                    retData = true;
                }
            }
            else {

                // Item has differences without a contact?
                if(ContactSyncHelper.hasDifferences(item))
                    retData = true;

                // Change type to custom number
                if(item.getType() == NumberKind.CONTACT.ordinal()) {
                    item.setType(NumberKind.NUMBER.ordinal());
                    retData = true;
                }
            }
        }

        Log.i(LOG_TAG, "updateUserBlockInfo -> Exit changed " + retData);

        return retData;
    }

    /**
     * Update blocked call elements with information in contact list
     * @param blockedCallList
     * @param contacts
     * @return true if the list has been updated, false otherwise
     */
    private boolean updateBlockedCallInfo(ArrayList<BlockedContactModel> blockedCallList
            , ArrayList<ContactBlockItemModel> contacts)
    {
        // Same rules as updateUserBlockInfo, applied to the blocked-call history under
        // blockedCallsLock.
        boolean retData = false;

        Log.i(LOG_TAG, "updateBlockedCallInfo -> Enter");

        for (BlockedContactModel item : blockedCallList) {

            ContactBlockItemModel foundContact = findContact(contacts, item.getNickname());

            if (foundContact != null) {
                // Item has differences compared with contact?
                if(ContactSyncHelper.hasDifferencesBetween(foundContact, item))
                    retData = true;

                // Change type to contact
                if(item.getType() != NumberKind.CONTACT.ordinal()) {
                    item.setType(NumberKind.CONTACT.ordinal());
                    retData = true;
                }
            }
            else {

                // Item has differences without a contact?
                if(ContactSyncHelper.hasDifferences(item))
                    retData = true;

                // Change type to custom number
                if(item.getType() == NumberKind.CONTACT.ordinal()) {
                    item.setType(NumberKind.NUMBER.ordinal());
                    retData = true;
                }
            }
        }

        Log.i(LOG_TAG, "updateBlockedCallInfo -> Exit changed " + retData);

        return retData;
    }
}
