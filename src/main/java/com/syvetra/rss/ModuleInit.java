/*
 * Keeps the RSS news store (items plus total and read counters) in one shared static object, saves
 * it as a JSON file, and refreshes it from a web feed. update() checks a three-hour interval (or a
 * force flag) and whether the module is active, then starts an RssUpdater thread. That thread
 * applies a 24-hour gate and compares the server's last-modified time, then fetches items and
 * merges them with the stored read and notified flags in updateRssList. It then saves, downloads
 * missing images, posts notifications, saves again and calls notifyChanged. getInstance runs
 * initialize, which loads the file so rssData is non-null before any accessor reads it; settings
 * listeners then re-run update or mark items notified.
 */
package com.syvetra.rss;

import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.syvetra.corporatecommons.ModulesBase;
import com.syvetra.notifications.ContentConfig;
import com.syvetra.notifications.NotificationContent;
import com.syvetra.notifications.NotificationData;
import com.syvetra.notifications.NotificationTarget;
import com.syvetra.notifications.PandaNotifications;
import com.syvetra.pandaav.MainActivity;
import com.syvetra.pandaav.PeriodicCheckManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.InternetUtils;
import com.syvetra.utils.TimeConstants;
import com.syvetra.whitemark.IdsWhiteMark;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ModuleInit extends ModulesBase implements SettingsManager.OnItemChange {

    private static final String TAG = "RssManager";

    /**
     * Name of the JSON file, resolved through CommonUtils.getRssFilePath, that saveToFile writes
     * and readFromFile reads.
     */
    private static final String RSS_DATA_FILE = "rssData.json";

    /**
     * Parser that RssUpdater uses to download the feed and turn it into RssItem objects.
     */
    RssXmlParser feedFetcher = new RssXmlParser();
    /**
     * Volatile because isUpdating reads it without the lock; it is set true when an updater starts
     * and cleared only when runningUpdaters falls back to zero.
     */
    private volatile boolean updating = false;
    /**
     * Number of RssUpdater threads currently inside run(), guarded by the instance lock, so
     * overlapping updates keep updating true until the last one finishes.
     */
    private int runningUpdaters = 0;
    /**
     * True while updateImages is downloading; exposed through hasChangedCacheValues.
     */
    private boolean loadingImages = false;

    /**
     * Default Spanish feed, used when the device language is "spa" and settings hold no override.
     */
    private static final String FEED_SPAIN_URL = "http://www.feeds.example/spain/mediacenter/feed/movil";
    /**
     * Default feed for every other language, also used when reading the locale fails.
     */
    private static final String FEED_WORLD_URL = "http://www.feeds.example/mediacenter/feed/movil";

    private static ModuleInit instance = null;
    /**
     * Static and replaced as a whole by loadFromFile and updateRssList; it stays null until
     * loadFromFile has run.
     */
    private static RssStore rssData = null;

    /**
     * Private so instances come only from getInstance; the base class receives the feature flag,
     * the activation and license preference keys, and an action string.
     */
    private ModuleInit() {
        super(IdsWhiteMark.HAS_NEWS_RSS,
            PreferenceKeys.rssActive,
            PreferenceKeys.licenseModulesRss,
            "com.syvetra.rss.MESSAGE_RSS_ITEMS_CHANGED");
    }

    /**
     * Synchronized on the class so two first callers cannot both construct it; initialize runs
     * once, before the instance is handed out, which loads the stored data.
     */
    public static synchronized ModuleInit getInstance() {
        if(instance == null) {
            instance = new ModuleInit();
            instance.initialize();
        }

        return instance;
    }


    public void update(boolean forceUpdate) {
        Log.i(TAG, "update -> ENTER with force: "+forceUpdate);

        // Proceeds only when three hours have passed since rssLastCheckDate or the caller forces
        // it; the third argument is passed to PeriodicCheckManager as given.
        if (PeriodicCheckManager.isIntervalElapsed(PreferenceKeys.rssLastCheckDate, 3* TimeConstants.ONE_HOUR_SECONDS, 30L)
            || forceUpdate) {

            if ((isActive() == true)) {

                // Update check date
                Log.i(TAG, "update -> Update rss last date");
                // The check date is stamped before the thread starts, so later calls within three
                // hours skip even if the download fails or the 24-hour gate in RssUpdater rejects
                // it.
                updateLastCheckDate();

                Log.i(TAG, "update -> Launch threat to update rss items");
                // Each call starts a new thread, so several updaters can overlap; runningUpdaters
                // counts them.
                new Thread(new RssUpdater(forceUpdate)).start();

            }
        }

        Log.i(TAG, "update -> EXIT");
    }

    /**
     * Does the download, merge, persistence, image fetch and notification work off the caller's
     * thread.
     */
    class RssUpdater implements Runnable {

        boolean forceUpdate = false;

        RssUpdater(boolean force) {
            forceUpdate = force;
        }

        @Override
        public void run() {
            // Becomes true only after a non-empty list has been merged, and decides whether
            // listeners are told at the end.
            boolean refreshLists = false;
            synchronized (ModuleInit.this) {
                runningUpdaters++;
                updating = true;
            }

            SettingsManager settings = new SettingsManager(App.getAppContext());
            // Feed last-modified time in seconds, stored after the previous download; 0 when there
            // was none, so the 24-hour test passes on the first run.
            long previousDownloadedSeconds = settings.getConfigLong(PreferenceKeys.rssLastDownloadDate, 0);

            // 24 hours after
            if (((CommonUtils.getCurrentTimeSeconds() > previousDownloadedSeconds + TimeConstants.ONE_DAY_SECONDS) ||
                (forceUpdate == true))) {

                String feed = getRssUrl();
                // getLastModified gives milliseconds, so dividing by 1000 makes it comparable with
                // the stored seconds; for example 1,700,000,000,000 ms becomes 1,700,000,000 s.
                long downloadedSeconds = InternetUtils.getLastModified(feed)/1000;

                Log.i(TAG, "It's been 24 hours. Previous date: " + previousDownloadedSeconds + " Server date: " + downloadedSeconds);

                // Without force, the feed downloads only for a positive server time newer than the
                // stored one: stored 1000 and server 1000 skips, server 1500 downloads, and server
                // 0 skips.
                if ((downloadedSeconds > 0 && (previousDownloadedSeconds < downloadedSeconds)) ||
                    (forceUpdate == true)) {

                    Log.i(TAG, "update -> The rss website has change, download rss feed. Previous date: " + previousDownloadedSeconds + " Server date: " + downloadedSeconds);

                    try {

                        ArrayList<RssItem> rssItems = feedFetcher.fetchItems(feed);
                        // The server time is stored even if the list comes back empty, so an
                        // unchanged feed is not fetched again until the server time moves.
                        settings.setConfigLong(PreferenceKeys.rssLastDownloadDate, downloadedSeconds);
                        // Null or empty results leave the stored list as it is instead of clearing
                        // it.
                        if((rssItems != null) && (rssItems.isEmpty() == false)) {

                            refreshLists = true;
                            updateRssList(rssItems);
                            // Saving before the image downloads persists the merged list even when
                            // images are slow or fail.
                            saveToFile();
                            updateImages(rssItems);
                            // checkNotifications sets notifShowed flags, so a second save is
                            // needed to keep them across restarts; otherwise the same items would
                            // notify again.
                            if (checkNotifications(rssItems) == true) {

                                saveToFile();

                            }

                        }
                    } catch (Exception ex) {
                        // Any failure in fetching or processing suppresses notifyChanged for this
                        // run.
                        Log.exception(ex);
                        refreshLists = false;
                    }

                }
            } else {
                Log.i(TAG, "update -> The rss website no change");
            }

            // With two overlapping updaters, the first to finish leaves the count at 1, so
            // updating stays true until the second one ends.
            synchronized (ModuleInit.this) {
                runningUpdaters--;
                updating = runningUpdaters > 0;
            }

            if (refreshLists) {

                // Called outside the lock, after the counters are updated.
                notifyChanged();

            }

        }
    }

    /**
     * Picks the stored world URL, or FEED_WORLD_URL if none is set, then switches to the Spanish
     * setting or default when the locale's ISO 639-2 code is "spa"; locale errors are logged and
     * the world URL is kept.
     */
    private String getRssUrl() {
        SettingsManager settings = new SettingsManager(App.getAppContext());
        String url = settings.getConfigString(PreferenceKeys.rssFeedUrl, FEED_WORLD_URL);	// by default we load the eng version
        try {
            String currentLanguage = App.getAppContext().getResources().getConfiguration().locale.getISO3Language();
            if (currentLanguage != null) {
                // Spanish feed for Spanish-language locales
                if (currentLanguage.equals("spa")) {
                    url = settings.getConfigString(PreferenceKeys.rssFeedSpainUrl, FEED_SPAIN_URL);
                }
            }
        }
        catch (Exception e)	{
            Log.exception(e);
        }

        return url;
    }
    /**
     * Returns true once any item has gone through a notification path, so the caller knows to
     * save. Both switches default to true when unset, and nothing is checked when both are off.
     */
    private boolean checkNotifications(List<RssItem> rssItems) {
        boolean result = false;
        SettingsManager settings = new SettingsManager(App.getAppContext());

        boolean notificationsRssActive =
            settings.getConfigBoolean(
                PreferenceKeys.notificationsRssActive,
                true);
        boolean notificationsRssNonUrgentActive =
            settings.getConfigBoolean(
                PreferenceKeys.notificationsRssNonUrgentActive,
                true);

        if(rssItems != null) {

            if(notificationsRssActive == true ||
                notificationsRssNonUrgentActive == true) {

                try {
                    // check criticals
                    for (RssItem item : rssItems) {
                        // An unseen item qualifies if it is critical with the main switch on, or
                        // if the non-urgent switch is on, which covers every item. With main on
                        // and non-urgent off, only unseen critical items notify.
                        if (((((item.isCritical() == true)&&(notificationsRssActive==true)) ||
                            notificationsRssNonUrgentActive == true)) &&
                            (item.isNotifShowed() == false)) {
                            Log.i(TAG, "checkNotifications -> Show rss notification GUID: " + item.getGuid());
                            // API 16 and later get the custom RemoteViews layout; older versions
                            // get the text-based notification from showUrgentNotification.
                            if (Build.VERSION.SDK_INT >= 16) {
                                showNotification(item);
                            } else {
                                showUrgentNotification(item);
                            }
                            result = true;

                        }
                    }

                } catch (Exception ex) {
                    // An exception ends the whole loop, so items after the failing one are left
                    // for a later update.
                    Log.exception(ex);
                }
            }
        }
        return result;
    }
    /**
     * Posts a notification with a custom layout showing the title and thumbnail, opening
     * MainActivity on the RSS view with a from-notification extra. The ID comes from the item's
     * guid, and -1 means none was given, so nothing is posted.
     */
    private void showNotification(RssItem newItem) {
        short notificationId = PandaNotifications.getDynamicNotificationId(newItem.getGuid());
        if (notificationId != -1) {
            NotificationContent notificationContent =
                new NotificationContent();
            // The dynamic ID is passed through the priority field of the content.
            notificationContent.priority = notificationId;
            notificationContent.label = PandaNotifications.NotificationId.rssNewsNotificationID.getLabel();

            ContentConfig headerContentConfig =
                new ContentConfig();
            headerContentConfig.smallIcon = R.drawable.notification_small;
            headerContentConfig.autoCancel = true;
            notificationContent.contentConfig = headerContentConfig;

            RemoteViews remoteViews =
                new RemoteViews(
                    App.getAppContext().getPackageName(),
                    R.layout.rss_news_notification);
            remoteViews.setTextViewText(
                R.id.rss_notification_content_text_title,
                newItem.getTitle());
            remoteViews.setImageViewBitmap(
                R.id.rss_notification_content_image,
                newItem.getThumbnail());

            notificationContent.customViews = remoteViews;

            // Target
            NotificationTarget target =
                new NotificationTarget();
            target.targetClass =
                MainActivity.class;
            target.showType =
                MainActivity.ShowType.RSS;
            Bundle extras =
                new Bundle();
            extras.putBoolean(
                "BUNDLE_EXTRA_DATA_FROM_NOTIFICATION",
                true);
            target.showTypeParams = extras;

            notificationContent.target = target;

            PandaNotifications.postNotification(notificationContent);
        }

        // The item is marked even when no ID was available, so later updates do not retry it.
        newItem.setNotifShowed(true);
    }

    /**
     * Same target as showNotification, but with the standard header: both icons, the fixed urgent
     * label as title, and the item title as both the text and the expanded big text.
     */
    private void showUrgentNotification(RssItem newItem) {
        short notificationId = PandaNotifications.getDynamicNotificationId(newItem.getGuid());
        if (notificationId != -1) {
            NotificationContent notificationContent =
                new NotificationContent();
            notificationContent.priority = notificationId;
            notificationContent.label = PandaNotifications.NotificationId.rssNewsNotificationID.getLabel();

            ContentConfig headerContentConfig =
                new ContentConfig();
            headerContentConfig.smallIcon = R.drawable.notification_small;
            headerContentConfig.largeIcon = R.drawable.notification_large;
            headerContentConfig.titleRes = R.string.settings_notifications_rss_urgent_label;
            headerContentConfig.text = newItem.getTitle();
            headerContentConfig.autoCancel = true;
            notificationContent.contentConfig = headerContentConfig;

            NotificationData notificationData =
                new NotificationData();
            notificationData.titleRes = R.string.settings_notifications_rss_urgent_label;
            notificationData.text = newItem.getTitle();
            notificationContent.bigTextData = notificationData;

            // Target
            NotificationTarget target =
                new NotificationTarget();
            target.targetClass =
                MainActivity.class;
            target.showType =
                MainActivity.ShowType.RSS;
            Bundle extras =
                new Bundle();
            extras.putBoolean(
                "BUNDLE_EXTRA_DATA_FROM_NOTIFICATION",
                true);
            target.showTypeParams = extras;

            notificationContent.target = target;

            PandaNotifications.postNotification(notificationContent);
        }

        newItem.setNotifShowed(true);
    }

    /**
     * Merging an empty list through updateRssList deletes the image file of every stored item and
     * resets the counters to zero before listeners are told.
     */
    public synchronized void removeAll() {
        Log.i(TAG, "removeAll -> ENTER");

        updateRssList(new ArrayList<RssItem>());
        notifyChanged();
    }
    /**
     * Reads the volatile flag without the lock, so the UI can poll it while an updater holds the
     * monitor.
     */
    public boolean isUpdating() {
        return updating;
    }
    public boolean hasChangedCacheValues() {
        return loadingImages;
    }

    /**
     * Matches by guid rather than by object, so an item from an earlier list copy still updates
     * the stored entry; only the first match changes. Counters are rebuilt, the file saved and
     * listeners told even when no guid matches.
     */
    public synchronized void setItemRead(RssItem item, boolean read) {

        for (RssItem rssItem : rssData.getItems()) {

            if (rssItem.getGuid().equals(item.getGuid())) {
                rssItem.setRead(read);
                break;
            }

        }

        updateCounters();
        saveToFile();
        notifyChanged();

    }

    /**
     * Returns the list held by the store, not a filtered view; an empty store gives a size of 0 in
     * the log.
     */
    public synchronized List<RssItem> getRssItems() {
        List<RssItem> items = rssData.getItems();
        Log.i(TAG, "getRssItems list size " + ((items != null) ? items.size() : 0));

        return items;
    }

    public synchronized RssCounters getCounters() {
        return rssData.getCounters();
    }
    /**
     * Builds the new list in fetched order. A fetched item whose guid already exists inherits its
     * read and notifShowed flags, and only those kept items add to the read count. Example: stored
     * A(read) and B, fetched B and C give the list B, C, with B keeping its flags, A's image
     * deleted, total 2 and reads 0.
     */
    private synchronized void updateRssList(ArrayList<RssItem> rssItems) {

        Log.i(TAG, "updateRssList -> ENTER");

        ArrayList<RssItem> targetItems = new ArrayList<RssItem>();
        RssCounters rssCounters = new RssCounters();

        for (RssItem item : rssItems) {
            boolean oldFound = false;

            for (RssItem rssItem : rssData.getItems()) {

                if (rssItem.getGuid().equals(item.getGuid())) {
                    // Old item
                    oldFound = true;
                    item.setRead(rssItem.isRead());
                    item.setNotifShowed(rssItem.isNotifShowed());

                    targetItems.add(item);

                    Log.i(TAG, "updateRssList -> Add old item with guid: " + item.getGuid());

                    if (item.isRead()) {

                        rssCounters.setReads(rssCounters.getReads() + 1);

                    }

                    break;
                }

            }

            if (!oldFound) {
                // New item
                targetItems.add(item);
                Log.i(TAG, "updateRssList -> Add new item with guid: " + item.getGuid());

            }
        }

        // Second pass: any stored item whose guid is not in the new list loses its image file, so
        // the disk holds no images for dropped items.
        for (RssItem rssItem : rssData.getItems()) {

            boolean itemFound = false;

            for (RssItem targetItem : targetItems) {

                if (rssItem.getGuid().equals(targetItem.getGuid())) {

                    itemFound = true;
                    break;

                }

            }

            if (!itemFound) {

                // Remove the image
                removeImageFromDisk(rssItem.getImagePath());

            }

        }

        rssCounters.setTotal(targetItems.size());
        rssData.setItems(targetItems);
        rssData.setCounters(rssCounters);

        Log.i(TAG, "updateRssList -> EXIT");
    }

    /**
     * Downloads the image of each item whose path is not a regular file yet; errors are caught per
     * item, so one bad URL does not stop the rest. It runs without the lock, so the network work
     * does not block the synchronized accessors.
     */
    private void updateImages(List<RssItem> list) {
        if(list != null) {
            loadingImages = true;

            for (RssItem item : list) {
                try {

                    if (CommonUtils.isRegularFile(item.getImagePath()) == false) {

                        Log.i(TAG, "updateImages -> Image " + item.getImagePath() + " no exist in disk. Download");
                        CommonUtils.downloadFile(item.getImageUrl(), item.getImagePath());
                        Log.i(TAG, "updateImages -> After download image " + item.getImagePath());
                    }

                } catch (Exception ex) {
                    Log.exception(ex);
                }
            }
            loadingImages = false;
        }

    }


    /**
     * Recounts the total and the read items from the current list, used after a read flag changes.
     */
    private synchronized void updateCounters() {
        Log.i(TAG, "updateCounters -> ENTER");

        RssCounters rssCounters = new RssCounters();

        rssCounters.setTotal(rssData.getItems().size());

        for (RssItem item : rssData.getItems()) {

            if (item.isRead()) {

                rssCounters.setReads(rssCounters.getReads() + 1);

            }

        }

        // This log shows the counters from before they are replaced below.
        Log.i(TAG, "updateCounters -> Total: " + rssData.getCounters().getTotal() +
            " Criticals: " + rssData.getCounters().getCriticals());

        rssData.setCounters(rssCounters);

    }
    /**
     * The boolean result of delete is not checked, so a missing file goes unnoticed.
     */
    private void removeImageFromDisk(String imagePath) {

        Log.i(TAG, "removeImageFromDisk -> Delete file "+imagePath);
        File file = new File(imagePath);
        file.delete();

    }
    /**
     * For every item flagged as shown, it cancels the notification and then releases the guid's
     * dynamic ID. The cancel looks the ID up by guid, so the release must come second. The flags
     * stay set, so those items are not notified again.
     */
    public void removeNotifications() {
        Log.i(TAG, "removeNotifications -> ENTER");

        for (RssItem rssItem: rssData.getItems()) {
            if (rssItem.isNotifShowed()) {

                Log.i(TAG, "removeNotifications -> Remove notification to guid: "+rssItem.getGuid());
                PandaNotifications.cancelNotification(
                    App.getAppContext(),
                    PandaNotifications.getDynamicNotificationId(rssItem.getGuid()));
                PandaNotifications.releaseDynamicNotificationId(rssItem.getGuid());

            }
        }

    }

    /**
     * Serializes the whole store with Gson and overwrites the file in UTF-8; an IOException is
     * logged and sent as a bug-tracking event instead of being thrown.
     */
    private synchronized void saveToFile() {

        Log.i(TAG, "saveToFile -> ENTER");

        final Gson gson = new Gson();
        String json = gson.toJson(rssData);
        try {
            FileUtils.writeStringToFile(new File(CommonUtils.getRssFilePath(RSS_DATA_FILE)), json, "UTF-8");
        } catch (IOException ex) {
            Log.exception(ex);
            // Always log.
            Analytics.sendTrackerEvent(
                Analytics.TrackerType.BUG_TRACKING_TRACKER,
                "File_Write_Error",
                "OfferManagerException: " + ex.getClass().getName() + ": " + ex.getMessage(),
                CommonUtils.getRssFilePath(RSS_DATA_FILE));
        }
    }

    /**
     * Loads the store from the file. Unparseable JSON is replaced by an empty store, which is
     * written back at once so the next start does not fail on the same content. Listeners are told
     * only when the file had content; a missing or empty file gives an empty store and writes
     * nothing.
     */
    private synchronized void loadFromFile() {

        Log.i(TAG, "loadFromFile -> ENTER");
        String json = readFromFile();

        if ((json != null) && (json.length() > 0)) {
            Log.i(TAG, "loadFromFile -> File exist, get object from file");
            try {
                rssData = new Gson().fromJson(json, RssStore.class);
            } catch (Exception e) {
                Log.i(TAG, "loadFromFile -> Error parsing json file. Create new empty object and save to file. Exception: "+e.toString());
                rssData = new RssStore();
                saveToFile();
            }
            notifyChanged();

        } else {
            rssData = new RssStore();
            Log.i(TAG, "loadFromFile -> File NOT exist, create empty object");
        }

    }
    /**
     * Returns null when the file is not a regular file or reading fails; read failures are logged
     * and reported as bug-tracking events.
     */
    private synchronized String readFromFile() {

        String json = null;
        if (CommonUtils.isRegularFile(CommonUtils.getRssFilePath(RSS_DATA_FILE))) {
            try {
                json = FileUtils.readFileToString(new File(CommonUtils.getRssFilePath(RSS_DATA_FILE)), "UTF-8");
            } catch (Exception ex) {
                Log.i(TAG, "Error parsing rss file");
                Log.exception(ex);
                // Always log.
                Analytics.sendTrackerEvent(
                    Analytics.TrackerType.BUG_TRACKING_TRACKER,
                    "File_Read_Error",
                    "FileReadErrorException: " + ex.getClass().getName() + ": " + ex.getMessage(),
                    CommonUtils.getRssFilePath(RSS_DATA_FILE));
            }
        }

        return json;


    }
    /**
     * Stored in seconds, the unit that PeriodicCheckManager compares against its three-hour
     * interval.
     */
    private void updateLastCheckDate() {
        long currentTime = CommonUtils.getCurrentTimeSeconds();
        SettingsManager settings = new SettingsManager(App.getAppContext());
        settings.setConfigLong(PreferenceKeys.rssLastCheckDate, currentTime);
    }

    /**
     * Returns 0 when no check has been stamped yet; the list adapter formats this value for its
     * date header.
     */
    public long getLastCheckDate() {
        SettingsManager settings = new SettingsManager(App.getAppContext());
        return settings.getConfigLong(
                PreferenceKeys.rssLastCheckDate,
                0);
    }

    /**
     * A license status change calls update(false), which is still subject to the interval and
     * isActive. Toggling the non-urgent switch marks every stored item as notified and saves, so
     * existing news is not suddenly posted as notifications.
     */
    @Override
    public synchronized void onItemChangeCallback(String itemKey, Object oldValue, Object newValue) {
        if(itemKey.contentEquals(PreferenceKeys.licenseStatus)) {

            Log.d(TAG, "onItemChangeCallback: "+PreferenceKeys.licenseStatus+" change");

            update(false);

        }else if(itemKey.contentEquals(PreferenceKeys.notificationsRssNonUrgentActive)) {

            Log.d(TAG, "onItemChangeCallback: "+PreferenceKeys.notificationsRssNonUrgentActive+" change");
            // Mark all notifications as shown
            for (RssItem rssItem: rssData.getItems()) {
                rssItem.setNotifShowed(true);
            }
            saveToFile();
        }

    }

    /**
     * Order matters: the base setup runs first, then loadFromFile makes rssData non-null, and only
     * then are listeners registered, so a callback cannot find the store null.
     */
    @Override
    public void initialize() {
        super.initialize();

        loadFromFile();

        SettingsManager settings = new SettingsManager(App.getAppContext());

        settings.addListener(PreferenceKeys.licenseStatus, this);
        settings.addListener(PreferenceKeys.notificationsRssNonUrgentActive, this);
    }
}
