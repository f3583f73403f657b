/*
 * Shows installed third-party apps grouped by the kinds of sensitive access that their requested
 * permissions allow, in an expandable list where each group is a category and each child is an
 * app. When the view is created, a RefreshPermissionListTask scans packages on a background thread
 * through loadPermissionGroups. That method fills two parallel lists: one of categories, and one
 * holding a sorted list of package names at the same index. The task then hands both lists to a
 * PermissionListAdapter on the UI thread. Tapping an app opens its system details screen. The
 * uninstall button starts the system uninstaller for a result, and onActivityResult reloads the
 * whole list only if the package remembered in pendingPackage is gone.
 */
package com.syvetra.permissions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.PackageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fragment itself keeps only the package last tapped and the group to expand. The loaded lists
 * live in the refresh task and then in the adapter.
 */
public class PermissionListFragment extends Fragment {

    /**
     * Request code sent with the uninstall intent. onActivityResult compares against it to tell
     * the uninstaller's return apart from any other result that reaches this fragment.
     */
    public static final int UNINSTALL_REQUEST_CODE = 3252;
    /**
     * Argument key whose string value must be the exact name of a PermissionGroup constant, such
     * as eGroupAccessStorage, because onCreateView resolves it with PermissionGroup.valueOf. A
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    public static final String GROUP_TO_EXPAND_KEY = "PermissionListFragment.GROUP_TO_EXPAND";

    private static final String TAG = "PermissionListFragment";
    /**
     * Package chosen by the last tap on a child row, either for the details screen or for
     * uninstall. onActivityResult reads it to check whether an uninstall took place and then sets
     * it back to null.
     */
    private String pendingPackage = null;
    /**
     * Group to expand after each completed load. It is read from the fragment arguments in
     * onCreateView and not reset afterwards, so a reload after an uninstall expands the same group
     * again.
     */
    private PermissionGroup expandedGroup = null;

    /**
     * Maps a permission name to the categories it counts toward. An empty array and an absent key
     * have the same effect in loadPermissionGroups: the permission adds the package to no group. A
     * permission may map to more than one group, so one app can appear under several categories.
     */
    private static final HashMap<String, PermissionGroup[]> PERMISSION_GROUPS = new HashMap<String, PermissionGroup[]>();
    static {
        PERMISSION_GROUPS.put("android.permission.ACCESS_CHECKIN_PROPERTIES", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.ACCESS_COARSE_LOCATION", new PermissionGroup[]{PermissionGroup.eGroupTrackLocation});
        PERMISSION_GROUPS.put("android.permission.ACCESS_FINE_LOCATION", new PermissionGroup[]{PermissionGroup.eGroupTrackLocation});
        PERMISSION_GROUPS.put("android.permission.ACCESS_LOCATION_EXTRA_COMMANDS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.ACCESS_MOCK_LOCATION", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.ACCESS_NETWORK_STATE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.ACCESS_SURFACE_FLINGER", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.ACCESS_WIFI_STATE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.ACCOUNT_MANAGER", new PermissionGroup[]{PermissionGroup.eGroupAccessAccounts});
        PERMISSION_GROUPS.put("android.permission.ADD_VOICEMAIL", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.AUTHENTICATE_ACCOUNTS", new PermissionGroup[]{PermissionGroup.eGroupAccessAccounts});
        PERMISSION_GROUPS.put("android.permission.BATTERY_STATS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.BIND_ACCESSIBILITY_SERVICE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.BIND_APPWIDGET", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.BIND_DEVICE_ADMIN", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.BIND_INPUT_METHOD", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.BIND_REMOTEVIEWS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.BIND_TEXT_SERVICE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.BIND_VPN_SERVICE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.BIND_WALLPAPER", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.BLUETOOTH", new PermissionGroup[]{PermissionGroup.eGroupAccessBluetooth});
        PERMISSION_GROUPS.put("android.permission.BLUETOOTH_ADMIN", new PermissionGroup[]{PermissionGroup.eGroupAccessBluetooth});
        PERMISSION_GROUPS.put("android.permission.BRICK", new PermissionGroup[]{PermissionGroup.eGroupCanDisableDeviceAndApps});
        PERMISSION_GROUPS.put("android.permission.BROADCAST_PACKAGE_REMOVED", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.BROADCAST_SMS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.BROADCAST_STICKY", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.BROADCAST_WAP_PUSH", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.CALL_PHONE", new PermissionGroup[]{PermissionGroup.eGroupCanCostMoney});
        PERMISSION_GROUPS.put("android.permission.CALL_PRIVILEGED", new PermissionGroup[]{PermissionGroup.eGroupCanCostMoney});
        PERMISSION_GROUPS.put("android.permission.CAMERA", new PermissionGroup[]{PermissionGroup.eGroupAccessMedia});
        PERMISSION_GROUPS.put("android.permission.CHANGE_COMPONENT_ENABLED_STATE", new PermissionGroup[]{PermissionGroup.eGroupCanDisableDeviceAndApps});
        PERMISSION_GROUPS.put("android.permission.CHANGE_CONFIGURATION", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.CHANGE_NETWORK_STATE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.CHANGE_WIFI_MULTICAST_STATE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.CHANGE_WIFI_STATE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.CLEAR_APP_CACHE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.CLEAR_APP_USER_DATA", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.CONTROL_LOCATION_UPDATES", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.DELETE_CACHE_FILES", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.DELETE_PACKAGES", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.DEVICE_POWER", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.DIAGNOSTIC", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.DUMP", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.EXPAND_STATUS_BAR", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.FACTORY_TEST", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.FLASHLIGHT", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.FORCE_BACK", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.GET_ACCOUNTS", new PermissionGroup[]{PermissionGroup.eGroupAccessAccounts});
        PERMISSION_GROUPS.put("android.permission.GET_PACKAGE_SIZE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.GET_TASKS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.GLOBAL_SEARCH", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.HARDWARE_TEST", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.INJECT_EVENTS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.INSTALL_LOCATION_PROVIDER", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.INSTALL_PACKAGES", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.INTERNAL_SYSTEM_WINDOW", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.INTERNET", new PermissionGroup[]{PermissionGroup.eGroupAccessNetwork});
        PERMISSION_GROUPS.put("android.permission.KILL_BACKGROUND_PROCESSES", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.MANAGE_ACCOUNTS", new PermissionGroup[]{PermissionGroup.eGroupAccessAccounts});
        PERMISSION_GROUPS.put("android.permission.MANAGE_APP_TOKENS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.MASTER_CLEAR", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.MODIFY_AUDIO_SETTINGS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.MODIFY_PHONE_STATE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.MOUNT_FORMAT_FILESYSTEMS", new PermissionGroup[]{PermissionGroup.eGroupAccessStorage});
        PERMISSION_GROUPS.put("android.permission.MOUNT_UNMOUNT_FILESYSTEMS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.NFC", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.PERSISTENT_ACTIVITY", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.PROCESS_OUTGOING_CALLS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.READ_CALENDAR", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.READ_CALL_LOG", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.READ_CONTACTS", new PermissionGroup[]{PermissionGroup.eGroupAccessContacts});
        PERMISSION_GROUPS.put("android.permission.READ_EXTERNAL_STORAGE", new PermissionGroup[]{PermissionGroup.eGroupAccessStorage});
        PERMISSION_GROUPS.put("android.permission.READ_FRAME_BUFFER", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.READ_HISTORY_BOOKMARKS", new PermissionGroup[]{PermissionGroup.eGroupAccessWeb});
        PERMISSION_GROUPS.put("android.permission.READ_INPUT_STATE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.READ_LOGS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.READ_PHONE_STATE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.READ_PROFILE", new PermissionGroup[]{PermissionGroup.eGroupAccessIdentityInfo});
        PERMISSION_GROUPS.put("android.permission.READ_SMS", new PermissionGroup[]{PermissionGroup.eGroupAccessMessages});
        PERMISSION_GROUPS.put("android.permission.READ_SOCIAL_STREAM", new PermissionGroup[]{PermissionGroup.eGroupAccessMessages});
        PERMISSION_GROUPS.put("android.permission.READ_SYNC_SETTINGS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.READ_SYNC_STATS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.READ_USER_DICTIONARY", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.REBOOT", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.RECEIVE_BOOT_COMPLETED", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.RECEIVE_MMS", new PermissionGroup[]{PermissionGroup.eGroupAccessMessages});
        // This permission and the next, together with SEND_SMS, feed two groups at once, so a
        // package requesting any of them is listed under both messages and cost money.
        PERMISSION_GROUPS.put("android.permission.RECEIVE_SMS", new PermissionGroup[]{PermissionGroup.eGroupAccessMessages, PermissionGroup.eGroupCanCostMoney});
        PERMISSION_GROUPS.put("android.permission.RECEIVE_WAP_PUSH", new PermissionGroup[]{PermissionGroup.eGroupAccessMessages, PermissionGroup.eGroupCanCostMoney});
        PERMISSION_GROUPS.put("android.permission.RECORD_AUDIO", new PermissionGroup[]{PermissionGroup.eGroupAccessMedia});
        PERMISSION_GROUPS.put("android.permission.REORDER_TASKS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.RESTART_PACKAGES", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SEND_SMS", new PermissionGroup[]{PermissionGroup.eGroupAccessMessages, PermissionGroup.eGroupCanCostMoney});
        PERMISSION_GROUPS.put("android.permission.SET_ACTIVITY_WATCHER", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SET_ALARM", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SET_ALWAYS_FINISH", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SET_ANIMATION_SCALE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SET_DEBUG_APP", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SET_ORIENTATION", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SET_POINTER_SPEED", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SET_PREFERRED_APPLICATIONS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SET_PROCESS_LIMIT", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SET_TIME", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SET_TIME_ZONE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SET_WALLPAPER", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SET_WALLPAPER_HINTS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SIGNAL_PERSISTENT_PROCESSES", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.STATUS_BAR", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SUBSCRIBED_FEEDS_READ", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SUBSCRIBED_FEEDS_WRITE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.SYSTEM_ALERT_WINDOW", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.UPDATE_DEVICE_STATS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.USE_CREDENTIALS", new PermissionGroup[]{PermissionGroup.eGroupAccessAccounts});
        PERMISSION_GROUPS.put("android.permission.USE_SIP", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.VIBRATE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.WAKE_LOCK", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.WRITE_APN_SETTINGS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.WRITE_CALENDAR", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.WRITE_CALL_LOG", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.WRITE_CONTACTS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.WRITE_EXTERNAL_STORAGE", new PermissionGroup[]{PermissionGroup.eGroupAccessStorage});
        PERMISSION_GROUPS.put("android.permission.WRITE_GSERVICES", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.WRITE_HISTORY_BOOKMARKS", new PermissionGroup[]{PermissionGroup.eGroupAccessWeb});
        PERMISSION_GROUPS.put("android.permission.WRITE_PROFILE", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.WRITE_SECURE_SETTINGS", new PermissionGroup[]{PermissionGroup.eGroupAccessSecureSettings});
        PERMISSION_GROUPS.put("android.permission.WRITE_SETTINGS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.WRITE_SMS", new PermissionGroup[]{PermissionGroup.eGroupCanCostMoney});
        PERMISSION_GROUPS.put("android.permission.WRITE_SOCIAL_STREAM", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.WRITE_SYNC_SETTINGS", new PermissionGroup[]{});
        PERMISSION_GROUPS.put("android.permission.WRITE_USER_DICTIONARY", new PermissionGroup[]{});
    }

    /**
     * Display categories. Each constant carries string resource ids for its title and description
     * and a drawable id for its icon. Declaration order is also display order, because
     * loadPermissionGroups collects groups in an EnumMap, whose key set iterates in declaration
     * order.
     */
    public enum PermissionGroup
    {
        eGroupTrackLocation
        (
                R.string.perm_group_tracklocation,
                R.string.perm_group_tracklocation_description,
                R.drawable.permission_track_location
        ),
        eGroupAccessAccounts
        (
                R.string.perm_group_accessaccounts,
                R.string.perm_group_accessaccounts_description,
                R.drawable.permission_access_accounts
        ),
        eGroupAccessBluetooth
        (
                R.string.perm_group_accessbluetooth,
                R.string.perm_group_accessbluetooth_description,
                R.drawable.permission_bluetooth
        ),
        eGroupAccessWeb
        (
                R.string.perm_group_accessweb,
                R.string.perm_group_accessweb_description,
                R.drawable.permission_access_web
        ),
        eGroupAccessMedia
        (
                R.string.perm_group_accessmedia,
                R.string.perm_group_accessmedia_description,
                R.drawable.permission_access_media
        ),
        eGroupAccessMessages
        (
                R.string.perm_group_accessmessages,
                R.string.perm_group_accessmessages_description,
                R.drawable.permission_access_messages
        ),
        eGroupAccessNetwork
        (
                R.string.perm_group_accessnetwork,
                R.string.perm_group_accessnetwork_description,
                R.drawable.permission_access_network
        ),
        eGroupAccessIdentityInfo
        (
                R.string.perm_group_accessidentityinfo,
                R.string.perm_group_accessidentityinfo_description,
                R.drawable.permission_access_identity_info
        ),
        eGroupAccessContacts
        (
                R.string.perm_group_accesscontacts,
                R.string.perm_group_accesscontacts_description,
                R.drawable.permission_access_contacts
        ),
        eGroupAccessStorage
        (
                R.string.perm_group_accessstorage,
                R.string.perm_group_accessstorage_description,
                R.drawable.permission_access_storage
        ),
        eGroupCanCostMoney
        (
                R.string.perm_group_cancostmoney,
                R.string.perm_group_cancostmoney_description,
                R.drawable.permission_cost_money
        ),
        eGroupCanDisableDeviceAndApps
        (
                R.string.perm_group_disabledeviceandapps,
                R.string.perm_group_disabledeviceandapps_description,
                R.drawable.permission_disable_device
        ),
        eGroupAccessSecureSettings
        (
                R.string.perm_group_accesssecuresettings,
                R.string.perm_group_accesssecuresettings_description,
                R.drawable.permission_access_secure_settings
        );

        /**
         * Fixed per constant by the constructor. getGroupView resolves the two strings with the
         * fragment's getString and sets the icon by id.
         */
        private int titleRes;
        private int descriptionRes;
        private int iconRes;

        private PermissionGroup(int titleRes, int descriptionRes,int iconRes)
        {
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
            this.iconRes = iconRes;
        }

        public int getTitleRes()
        {
            return titleRes;
        }

        public int getDescriptionRes()
        {
            return descriptionRes;
        }

        public int getIconRes() {
            return iconRes;
        }
    };

    // Groups the installed non-system, third-party packages by the permission groups they request.
    public static void loadPermissionGroups(ArrayList<PermissionGroup> groups,ArrayList<Object> childPackages,boolean restricted)
    {
        // GET_PERMISSIONS is what makes the platform fill requestedPermissions. Without it that
        // field stays null and the check below would skip every package.
        List<PackageInfo> packageInfoList = PackageUtils.getInstalledPackageInfos(PackageManager.GET_PERMISSIONS);

        // Holds package names per group. HashSet drops duplicates, so an app asking for both
        // READ_SMS and RECEIVE_SMS is listed only once under messages.
        EnumMap<PermissionGroup,HashSet<String>> groupsPackages = new EnumMap<PermissionGroup,HashSet<String>>(PermissionGroup.class);

        for(PackageInfo packageInfo : packageInfoList)
        {
            // Skips packages whose requestedPermissions is null, this app and other com.syvetra
            // packages, the core package named android, and packages carrying FLAG_SYSTEM. A
            // package with no applicationInfo cannot be tested for the flag and is kept.
            if(packageInfo.requestedPermissions != null
                    && !isExcludedPackage(packageInfo.packageName)
                    && !packageInfo.packageName.equals("android")
                    && ((packageInfo.applicationInfo == null)
                        || ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)))
            {
                for(int pos = 0;pos < packageInfo.requestedPermissions.length;pos++)
                {
                    // Permissions absent from PERMISSION_GROUPS, including custom permissions
                    // declared by other apps, return null here. They are skipped in the same way
                    // as permissions mapped to an empty array.
                    PermissionGroup[] permissionGroups = PERMISSION_GROUPS.get(packageInfo.requestedPermissions[pos]);
                    if((permissionGroups != null) && (permissionGroups.length > 0))
                    {
                        for(int permGroupPos = 0;permGroupPos < permissionGroups.length;permGroupPos++)
                        {
                            HashSet<String> packages = null;

                            // Get-or-create: the first package found for a group creates its set,
                            // and later packages reuse it.
                            if(!groupsPackages.containsKey(permissionGroups[permGroupPos]))
                            {
                                packages = new HashSet<String>();
                                groupsPackages.put(permissionGroups[permGroupPos],packages);
                            }
                            else
                            {
                                packages = groupsPackages.get(permissionGroups[permGroupPos]);
                            }
                            packages.add(packageInfo.packageName);
                        }
                    }
                }
            }
        }

        // Turns the map into the two parallel outputs by appending, so callers pass empty lists.
        // groups.get(i) is a category and childPackages.get(i) is that category's package names.
        // Only groups with at least one package appear. Example: if one app requests INTERNET and
        // SEND_SMS, groups becomes [eGroupAccessMessages, eGroupAccessNetwork,
        // eGroupCanCostMoney], and each child list holds that one name.
        Set<PermissionGroup> permGroupKeys = groupsPackages.keySet();
        
        for(PermissionGroup group : permGroupKeys)
        {
            groups.add(group);
            HashSet<String> packages = groupsPackages.get(group);
            ArrayList<String> sortedPacks = new ArrayList<String>(packages);
            // Natural String order is case-sensitive, so names with upper-case letters sort before
            // lower-case ones at the same position.
            Collections.sort(sortedPacks);
            childPackages.add(sortedPacks);
        }
    }

    /**
     * True for any package whose name starts with "com.syvetra", and for this app's own
     * package. If the package lookup throws, only the prefix test applies.
     */
    private static boolean isExcludedPackage(String packageName)
    {
        boolean isApp = false;

        try {
            isApp = App.getAppPackageName().contentEquals(packageName);
        } catch (Exception e) {
            Log.exception(e);
        }

        // startsWith has no separator check, so any name beginning with these characters matches,
        // including one that continues the same word.
        if(packageName.startsWith("com.syvetra")
                || isApp)
            return true;
        else
            return false;
    }

    /**
     * Answers true when uid is below Process.FIRST_APPLICATION_UID, where the range that Android
     * assigns to installed applications begins. The package name is not consulted.
     */
    private boolean isSystemUid(String packageName,int uid)
    {
        boolean isSystem = false;
        
        if(uid < Process.FIRST_APPLICATION_UID)
            isSystem = true;

        return isSystem;
    }


    /**
     * Binds the parallel lists to an ExpandableListView. Group position i shows groups.get(i), and
     * its children come from the ArrayList<String> at childPackages.get(i). setContext and
     * setLayoutIds must be called before the list first asks for a view, because both view methods
     * inflate with the stored inflater and layout ids. As an inner class, the adapter calls the
     * fragment's getString, startActivity and startActivityForResult, so uninstall results come
     * back to the fragment's onActivityResult.
     */
    public class PermissionListAdapter extends BaseExpandableListAdapter {

        public ArrayList<PermissionGroup> groups ;
        public LayoutInflater inflater;
        public Activity activity;
        /**
         * Replaced by the constructor and again by refreshData. Every element is cast to
         * ArrayList<String> on each read, so it must be one.
         */
        public ArrayList<Object> childPackages = new ArrayList<Object>();
        /**
         * Layout ids for child and group rows, plus the view id of the app-name text, all supplied
         * through setLayoutIds.
         */
        int childLayoutId;
        int groupLayoutId;
        int appNameId;
        View.OnClickListener clickListener;

        private boolean animateEnabled = true;
        
        /**
         * Per group position, the highest child position that has already animated. A child
         * animates only when its position is greater than that value, so rows scrolled back into
         * view do not replay the animation. Example: after children 0 to 4 of group 2 are shown,
         * the entry is 4. Rebinding child 3 does nothing, while child 5 animates and stores 5.
         */
        Map<Integer, Integer> childAnimated = new HashMap<Integer, Integer>();
        /**
         * Marks group positions that have already played the entry animation; the stored value 1
         * only signals presence. refreshData clears neither map, so after a reload, positions keep
         * their marks even if a different group now sits there.
         */
        Map<Integer, Integer> groupAnimated = new HashMap<Integer, Integer>();

        public PermissionListAdapter(ArrayList<PermissionGroup> groups,ArrayList<Object> childPacks)
        {
            this.groups = groups;
            this.childPackages = childPacks;
        }

        public void setContext(LayoutInflater inflater, Activity activity )
        {
            this.inflater = inflater;
            this.activity = activity;
        }

        public void setLayoutIds(int groupLayoutId,int childLayoutId,int appNameId)
        {
            this.childLayoutId = childLayoutId;
            this.groupLayoutId = groupLayoutId;
            this.appNameId = appNameId;
        }

        public void setClickListener(View.OnClickListener listener)
        {
            clickListener = listener;
        }

        /**
         * The binding code reads package names and groups straight from the lists, not through
         * getChild or getGroup. The constant ids are consistent with hasStableIds returning false.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            Log.i(TAG,"getChildView");

            // The child list for this group, indexed by childPosition. The click listeners below
            // fetch the same list again from the view tag at click time.
            final ArrayList<String> childList = (ArrayList<String>) childPackages.get(groupPosition);

            // Fonts are applied only when a row is first inflated. Recycled rows keep the styling
            // they already have.
            if (convertView == null) {
                convertView = inflater.inflate(childLayoutId, null);
                Log.i(TAG,"Inflate childView position " + childPosition);
                applyViewStyle(this.activity.getApplicationContext(),convertView);
            }

            Log.i(TAG,"Set childView position " + childPosition + " text " + childList.get(childPosition));

            try {
                Log.i(TAG,"Get app info for " + childList.get(childPosition));
                PackageManager pm = PackageUtils.getPackageManager();
                // With no PackageManager available, the row keeps whatever name and icon it showed
                // before, which for a recycled view belong to another app.
                if(pm != null)
                {
                    // Throws NameNotFoundException if the package was removed after the list was
                    // loaded. The catch logs it and leaves the row's previous text and icon in
                    // place.
                    ApplicationInfo info = pm.getApplicationInfo(childList.get(childPosition),
                        PackageManager.GET_META_DATA);

                    TextView tv = (TextView) convertView.findViewById(appNameId);

                    CharSequence label = pm.getApplicationLabel(info);

                    Log.i(TAG,"App label " + label);

                    tv.setText(label);

                    ImageView iv = (ImageView)convertView.findViewById(R.id.app_icon);
                    Drawable d = pm.getApplicationIcon(childList.get(childPosition));
                    iv.setImageDrawable(d);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.exception(e);
            }

            // The whole row opens the app's details. Listeners are set on every bind and replace
            // those of a recycled view, so the captured childPosition always matches the row's
            // current content.
            LinearLayout clickLayout = (LinearLayout)convertView.findViewById(R.id.ProcessDataLayout);
            clickLayout.setTag(childList);
            clickLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i(TAG,"clicked on app");
                    Log.i(TAG,"clicked on child in adapter");

                    ArrayList<String> childList = (ArrayList<String>) v.getTag();
                    // Only the uninstall path below starts an activity for a result, so after this
                    // tap pendingPackage stays set until the next tap or uninstall result.
                    pendingPackage = childList.get(childPosition);
                    openAppDetails(pendingPackage);
                }

                private void openAppDetails(String packageName) {
                    try
                    {
                        Intent appDetailsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        appDetailsIntent.setData(Uri.parse("package:" + packageName));
                        startActivity(appDetailsIntent);
                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        // Used when no activity handles the per-app details action; it opens the
                        // general list of installed applications with no package preselected.
                        Intent appDetailsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        startActivity(appDetailsIntent);
                    }
                }
            });

            Button uninstallButton = (Button)convertView.findViewById(R.id.uninstall_button);
            uninstallButton.setTag(childList);
            uninstallButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i(TAG,"clicked on child in adapter");

                    ArrayList<String> childList = (ArrayList<String>) v.getTag();
                    pendingPackage = childList.get(childPosition);
                    // ACTION_DELETE with a package: URI asks the system to uninstall that app once
                    // the user confirms. Starting it for a result lets onActivityResult check
                    // afterwards whether the package is actually gone.
                    Intent uninstall = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", pendingPackage, null));
                    startActivityForResult(uninstall, UNINSTALL_REQUEST_CODE);
                    // The event is recorded when the uninstaller is launched, before it is known
                    // whether the user confirms.
                    Analytics.sendEvent("Privacy_Auditor", "Uninstall", pendingPackage);
                }
            });

            // Reads the highest animated child position for this group; null means no child of
            // this group has animated yet.
            Integer animatePos = childAnimated.get(new Integer(groupPosition));

            if(animateEnabled
                    && ((animatePos == null)
                        || (childPosition > animatePos)))
            {
                Animation animation = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.anim_listitem_up_from_bottom);
                convertView.startAnimation(animation);
                childAnimated.put(new Integer(groupPosition), new Integer(childPosition));
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // An index with no entry in childPackages throws, so groups and childPackages must
            // always have the same length.
            ArrayList<String> childList = (ArrayList<String>) childPackages.get(groupPosition);

            return childList.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // The count comes from groups alone, which relies on childPackages holding an entry at
            // every group index.
            return groups.size();
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Log.i(TAG,"getGroupView");

            // getString needs the fragment attached to its activity. When it is not attached, the
            // view is returned with no inflation or binding.
            if(isAdded()) {
                if (convertView == null) {
                    convertView = inflater.inflate(groupLayoutId, null);
                    Log.i(TAG, "Inflate groupView position " + groupPosition);
                    applyViewStyle(this.activity.getApplicationContext(), convertView);
                }

                ArrayList<String> childList = (ArrayList<String>) childPackages.get(groupPosition);

                Integer size = childList.size();

                Log.i(TAG, "Set groupView position " + groupPosition + " text " + groups.get(groupPosition));
                // The LinearLayout casts require the group layout's root to be a LinearLayout; any
                // other root type throws ClassCastException.
                CheckedTextView name = (CheckedTextView) ((LinearLayout) convertView).findViewById(R.id.perm_name);
                // The title carries the number of apps in parentheses; for example, a group with 3
                // apps reads as its title followed by (3). The checked state mirrors expansion,
                // replacing the group indicator that showResults removes.
                name.setText(getString(groups.get(groupPosition).getTitleRes()) + " (" + size + ")");
                name.setChecked(isExpanded);

                TextView description = (TextView) ((LinearLayout) convertView).findViewById(R.id.perm_description);
                description.setText(getString(groups.get(groupPosition).getDescriptionRes()));

                ImageView icon = (ImageView) ((LinearLayout) convertView).findViewById(R.id.group_icon);
                icon.setImageResource(groups.get(groupPosition).getIconRes());

                // Each group position animates once, on its first bind.
                Integer animatePos = groupAnimated.get(new Integer(groupPosition));

                if (animateEnabled && (animatePos == null)) {
                    Log.i(TAG, "Animate position :" + groupPosition);
                    Animation animation = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.anim_listitem_up_from_bottom);
                    convertView.startAnimation(animation);
                    groupAnimated.put(new Integer(groupPosition), new Integer(1));
                }
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Removes the child at childPosition from the group's list on the UI thread, then redraws.
         * Because childPosition is an int, ArrayList.remove(int) removes by index, not by value.
         * The group itself stays, so removing its last child leaves a group showing (0).
         */
        public void removeChild (Activity activity,final int groupPosition,final int childPosition)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG,"remove element " + ((ArrayList<String>)childPackages.get(groupPosition)).get(childPosition));
                    ((ArrayList<String>) childPackages.get(groupPosition)).remove(childPosition);
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Swaps in freshly loaded lists. Both assignments and notifyDataSetChanged run in one
         * UI-thread runnable, so the list redraws only after both parallel lists are replaced.
         * When called on the UI thread, runOnUiThread runs the runnable immediately.
         */
        public void refreshData (final Activity activity,final ArrayList<PermissionGroup> groups,final ArrayList<Object> childPackages)
        {
            Log.i(TAG,"Refresh list");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionListAdapter.this.groups = groups;
                    PermissionListAdapter.this.childPackages = childPackages;
                    notifyDataSetChanged();
                }
            });
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain progressBar and permission_listview, because
        // RefreshPermissionListTask looks both up in its constructor.
        View v = inflater.inflate(R.layout.fragment_permissioninfo, container, false);

        Bundle intentData = getArguments();
        if(intentData != null){
            // With no arguments bundle, expandedGroup keeps its previous value; a bundle without
            // this key sets it to null.
            String groupName = intentData.getString(GROUP_TO_EXPAND_KEY);
            expandedGroup = groupName != null ? PermissionGroup.valueOf(groupName) : null;
        }

        // The first load creates the adapter in showResults; until then the list has no adapter
        // and stays hidden behind the progress bar. The Integer argument reaches
        // loadPermissionData, which does not read it.
        RefreshPermissionListTask listUpdateTask = new RefreshPermissionListTask(v) ;
        listUpdateTask.execute(new Integer(0));

        this.applyViewStyle(getActivity().getApplicationContext(), v);

        Analytics.sendScreenView("Privacy_Auditor");

        // Marketing tracking is sent only when that manager reports itself enabled, while the
        // screen view above is sent on every view creation.
        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            Bundle params = new Bundle();
            params.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "AppInfo");
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, params);
        }

        return v;
    }

    private void applyViewStyle(Context ctx, View v)
    {
        FontManager.applyFonts(ctx, v);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" +resultCode);

        // The result code is not examined: cancelling and completing the uninstaller both arrive
        // here, and the package's installed state decides. A removed package triggers a full
        // rescan, not the removal of a single row.
        if( requestCode == UNINSTALL_REQUEST_CODE ) {
            if( !isPackageInstalled(pendingPackage, getActivity())) {
                RefreshPermissionListTask listUpdateTask = new RefreshPermissionListTask(getView());
                listUpdateTask.execute(new Integer(0));
            }
            pendingPackage = null;
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A NameNotFoundException from getApplicationInfo means not installed. Any other exception,
     * such as a NullPointerException when context is null because the fragment has detached, is
     * logged and also reported as not installed, which leads the caller to reload.
     */
    private static boolean isPackageInstalled(String packageName, Context context) {
        boolean installed;
        try{
            context.getPackageManager().getApplicationInfo(packageName, 0);
            installed = true;
        }catch(PackageManager.NameNotFoundException e) {
            installed = false;
        } catch (Exception e) {
            Log.exception(e);
            installed = false;
        }

        return installed;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Reloads the permission data in three steps. onPreExecute hides the list and shows the
     * progress bar on the UI thread, doInBackground builds new parallel lists on a worker thread,
     * and onPostExecute hands them to the adapter. The lists are task fields, written by the
     * worker and read afterwards on the UI thread; AsyncTask orders those two steps.
     */
    private class RefreshPermissionListTask extends AsyncTask<Integer,Integer,Object> {

        ArrayList<PermissionGroup> groups;
        ArrayList<Object> childPackages;
        View view = null;
        ProgressBar progressBar;
        ExpandableListView listView;

        /**
         * Looks up the progress bar and list view inside the given root during construction, so
         * the root must already be inflated and must not be null.
         */
        public RefreshPermissionListTask(View view)
        {
            super();
            this.view = view;
            progressBar =
                    (ProgressBar)this.view.findViewById(R.id.progressBar);
            listView = (ExpandableListView)this.view.findViewById(R.id.permission_listview);
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG,"RefreshPermissionListTask PreExecute");
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Integer... params) {
            return loadPermissionData(params);
        }

        @Override
        protected void onPostExecute(Object param) {
            // The cast holds because doInBackground always returns the Integer from
            // loadPermissionData.
            showResults((Integer)param);
        }

        /**
         * Returns 0 on success and 1 if any exception is thrown while scanning. On 1, the fields
         * may hold partly filled lists, which showResults ignores.
         */
        protected Integer loadPermissionData(Integer... params)
        {
            Integer result = 0;

            try {
                // Fresh lists on every run, so a reload never appends to the lists the adapter is
                // currently displaying.
                groups = new ArrayList<PermissionGroup>();
                childPackages = new ArrayList<Object>();
                PermissionListFragment.loadPermissionGroups(groups, childPackages, false);

                Log.i(TAG, "RefreshPermissionListTask doInBackground");
            } catch(Exception e){
                result = 1;
                Log.i(TAG, "Error getting permission data");
            }

            return result;
        }

        protected void showResults(Integer result)
        {
            Log.i(TAG,"RefreshPermissionListTask PostExecute");

            try {
                // After a failed load the adapter is left untouched, but the progress bar is still
                // hidden and the list shown below. The previous data stays visible, or an empty
                // list on the first load.
                if (result == 0) {
                    ExpandableListView view =
                            (ExpandableListView) this.view.findViewById(R.id.permission_listview);

                    if (view != null) {
                        PermissionListAdapter adapter =
                                (PermissionListAdapter) view.getExpandableListAdapter();

                        // An existing adapter means this is a reload, such as after an uninstall.
                        // It keeps its animation maps and only receives the new lists.
                        if (adapter != null) {
                            adapter.refreshData(getActivity(), groups, childPackages);
                        } else {
                            ExpandableListView listView = (ExpandableListView) this.view.findViewById(R.id.permission_listview);
                            // Removes the default group arrow; the CheckedTextView in each group
                            // row shows the expanded state instead.
                            listView.setGroupIndicator(null);
                            listView.setClickable(true);

                            adapter = new PermissionListAdapter(groups, childPackages);
                            adapter.setContext((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), getActivity());
                            adapter.setLayoutIds(R.layout.fragment_permissioninfo_list_group_layout,
                                    R.layout.fragment_permissioninfo_list_child_layout,
                                    R.id.app_name);
                            listView.setAdapter(adapter);
                            applyViewStyle(getActivity().getApplicationContext(), this.view);
                        }

                        // Searches for the index of the requested group. If that group has no
                        // apps, it is absent from groups, groupIndx stays 0 and the first group is
                        // expanded instead. For example, requesting eGroupAccessWeb when only
                        // eGroupTrackLocation and eGroupAccessStorage are present expands
                        // eGroupTrackLocation. The isEmpty check avoids expanding index 0 of an
                        // empty list.
                        if(expandedGroup != null){
                            int groupIndx = 0;

                            for(int i = 0; i < groups.size(); i++) {
                                PermissionGroup currentGroup = groups.get(i);
                                if(currentGroup == expandedGroup){
                                    groupIndx = i;
                                    break;
                                }
                            }

                            if(!groups.isEmpty())
                                view.expandGroup(groupIndx);
                        }
                    }
                }

                // Reached only if nothing above threw. An exception goes to the catch, which logs
                // it and leaves the progress bar showing and the list hidden.
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
            catch (Exception e )
            {
                Log.i(TAG,"Can't refresh the list");
            };
        }
    }

}
