/*
 * Builds a dashboard tile that counts apps in the location-tracking permission group and opens app
 * tracking when tapped. refresh() inflates a generic counter layout once, sets its icon and title,
 * and registers a receiver for whitemark change events. release() unregisters that receiver and
 * clears the static activeInstance. refreshCount() shows the tile only when the privacy auditor
 * feature is available, and in that case starts a background task that loads the permission
 * groups. Because the task is a static class, it writes its count through activeInstance, so a
 * count arriving after release() is discarded.
 */
package com.syvetra.pandaav.tiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.permissions.PermissionListFragment;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.ArrayList;

public class HomeTileTrackingApps implements ItemCallback,Tile {
    static final public String TAG = "HomeTileTrackingApps";

    /**
     * Static link that RefreshPermissionListTask uses to reach the current tile; refresh sets it
     * and release clears it, so only one tile receives counts at a time.
     */
    private static HomeTileTrackingApps activeInstance=null;
    private View tileView=null;
    private View mainView=null;

    private TextView titleText=null;
    private TextView countText=null;
    private ImageView iconView=null;

    private boolean registered=false;
    private LocalGenericReceiver localReceiver=null;
    private FragmentResultCallback listener=null;
    private TileUpdateListener callback=null;
    /**
     * Starts as GONE so the first VISIBLE result counts as a change and notifies the callback.
     */
    private int visibility = View.GONE;
    /**
     * Method that shared style across different components of the dashboard.
     * @param view
     */
    private void applyStyle(View view)
    {
        FontManager.applyFonts(App.getAppContext(), view);

    }

    @Override
    public void onItemSelected(FragmentResultCallback p_listener) {
        listener=p_listener;

    }

    @Override
    public void setListener(TileUpdateListener listener) {
        callback=listener;
    }


    /**
     * Initializes the tile UI components and their click handling.
     */
    private void initViews(View view)
    {
        titleText = (TextView) view.findViewById(R.id.home_tile_generic_counter_text);
        iconView = (ImageView) view.findViewById(R.id.home_tile_generic_counter_icon);
        mainView = view.findViewById(R.id.home_tile_generic_counter_main);
        countText = (TextView) view.findViewById(R.id.home_tile_generic_counter_num);

        // Tapping the whole counter area sends APP_TRACKING with true to the stored listener.
        if(mainView != null) {
            mainView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(TAG, "setOnClickListener");

                    sendAction(FragmentResults.FragmentResult.APP_TRACKING,true);
                }
            });
        }

        if(iconView != null) {
            iconView.setImageResource(R.drawable.home_tile_active_process);
        }

        if(titleText != null) {
            titleText.setText(R.string.home_tile_tracking_apps_title);
        }

        // Called during init so visibility is set and a count is requested right after inflation.
        refreshCount();



    }


    private void refreshCount()
    {
        boolean bAvailable;

        // Feature availability alone decides visibility; the number of tracking apps never hides
        // the tile, so a count of 0 still shows it.
        bAvailable= WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_PRIVACY_AUDITOR);

        int actualVisibility = visibility;

        if (bAvailable==false)
        {
            visibility = View.GONE;
        }
        else
        {
            // Show the count
            if (countText != null)
            {
                Log.d(TAG,"Before get list process");
                // The count runs asynchronously and lands in onPostExecute on the UI thread, so
                // the tile turns visible first and keeps its current count text until the task
                // finishes.
                new RefreshPermissionListTask().execute(new Integer[]{0});

            }
            visibility = View.VISIBLE;

        }

        if (mainView !=null) {
            mainView.setVisibility(visibility);
        }

        // The callback fires only when visibility actually changes, with the new value under
        // VALUE_VISIBILITY.
        if (actualVisibility != visibility) {
            if (callback != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("VALUE_VISIBILITY", visibility);
                callback.onTileUpdated(this, TileUpdateListener.TileProperty.VISIBILITY, bundle);
            }
        }
    }

    /**
     * Generic method to send the user selection actions to the
     * client listener.
     * @param action
     */
    private void sendAction(FragmentResults.FragmentResult action,boolean value)
    {

        if (listener!=null)
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean(FragmentResults.genericBooleanValue, value);

            listener.onFragmentResult(action.ordinal(),bundle);
        }

    }


    @Override
    public View getView() {
        return tileView;
    }

    @Override
    public int getPriority() {
        return Tile.TileType.TRACKING_APPS.ordinal();
    }

    @Override
    public void refresh() {
        LayoutInflater inflater= null;
        Log.d(TAG, "initializeEx");
        // Set on every refresh, even when the view already exists, so the most recently refreshed
        // tile receives task results.
        activeInstance = this;
        // The view, fonts, handlers and receiver registration are created only once per instance.
        if (tileView == null) {
            { // Inflate the layout for this tile

                inflater = (LayoutInflater) App.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                tileView = inflater.inflate(R.layout.home_tile_generic_counter, null);

                // Set fonts
                applyStyle(tileView);

                initViews(tileView);

                registerReceivers();
            }
        }

    }

    @Override
    public void release() {
        Log.d(TAG, "finalizeEx");
        // Cleared before unregistering, so a count task still running will find no tile and skip
        // its update.
        activeInstance = null;

        unregisterReceivers();
    }

    @Override
    public int getId() {
        return visibility;
    }

    @Override
    public void setHeight(int height) {

    }

    /**
     * Method that manages the logic to register.
     */
    private void registerReceivers() {
        if (registered==false) {
            Log.i(TAG, "Register to notifications");

            // Create the filter for the intents
            IntentFilter it = new IntentFilter();
            // Add the actions to filter
            it.addAction("com.syvetra.license.MESSAGE_WHITEMARK_CHANGED");

            // Create the receiver
            localReceiver = new LocalGenericReceiver();

            // Register
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(localReceiver, it);
            // The same receiver is registered on both the local broadcast channel and the
            // application context; unregisterReceivers removes it from both.
            App.getAppContext().registerReceiver(localReceiver,it);

            registered=true;
        }
    }

    /**
     * Method that manages the unregistration
     */
    private void unregisterReceivers() {
        if (registered==true) {
            Log.i(TAG, "Unregister to notifications");
            App.getAppContext().unregisterReceiver(localReceiver);
            LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(localReceiver);
            localReceiver=null;
            registered=false;
        }
    }

    /**
     * Reacts to whitemark change broadcasts by rerunning refreshCount, which can toggle visibility
     * and start a new count.
     */
    public class LocalGenericReceiver extends BroadcastReceiver {

        /**
         * Method called when Intents are received
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "LocalGenericReceiver onReceive");

            // Only the whitemark change action is handled; any other action is logged and ignored.
            String action = intent.getAction();
            Log.i(TAG, "LocalGenericReceiver action: " + action);

            // Whitemark changed
            if (action.compareTo("com.syvetra.license.MESSAGE_WHITEMARK_CHANGED")==0)
            {
                Log.i(TAG, "Whitemark changed");
                refreshCount();
            }
            else
            {
                Log.i(TAG, "unknown intent " + action);
            }

        }
    }

    /**
     * On a package being added or fully removed, it starts a new count task whose result reaches
     * the tile through activeInstance.
     */
    public static class GenericReceiver extends BroadcastReceiver {

        private HomeTileTrackingApps owner=null;

        public void clear()
        {
        }

        public void setOwner(HomeTileTrackingApps p_owner)
        {
            owner=p_owner;
        }


        /**
         * Method called when Intents are received
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "GenericReceiver onReceive");

            String action = intent.getAction();
            Log.i(TAG, "GenericReceiver action: " + action);

            // Package added or removed
            if ((action.compareTo(Intent.ACTION_PACKAGE_ADDED) == 0) ||
                    (action.compareTo(Intent.ACTION_PACKAGE_FULLY_REMOVED) == 0)) {
                Log.i(TAG, "Package add/remove");

                new RefreshPermissionListTask().execute(new Integer[]{0});

            }
            else
            {
                Log.i(TAG, "unknown intent " + action);
            }



        }
    }

    /**
     * Raw AsyncTask: doInBackground returns loadPermissions' Integer error code, and onPostExecute
     * hands it to showResult on the UI thread. The lists are per-task fields, so concurrent
     * executions don't share them.
     */
    private static class RefreshPermissionListTask extends AsyncTask {
        ArrayList<PermissionListFragment.PermissionGroup> permissionList;
        ArrayList<Object> resultList;

        /**
         *  Called prior doinbackground
         */
        @Override
        protected void onPreExecute() {
        }

        /**
         * Page loading to avoid blocking user
         * @param strings
         * @return
         */
        @Override
        protected Object doInBackground(Object[] strings) {
            // The Object array is cast to Integer[]; callers in this class pass a single 0, which
            // loadPermissions does not read.
            Object result;
            result = loadPermissions((Integer[])strings);
            return result;
        }


        /**
         * Updates the UI after the result obtained on the background work.
         * @param result
         */
        @Override
        protected void onPostExecute(Object result) {

            // The error code is not checked here. After a failure the lists may be empty, and
            // the tile then shows 0.
            showResult((Integer)result);
        }

        protected Integer loadPermissions(Integer... params) {
            // The code is 0 on success and 1 when loading throws any exception.
            int Error = 0;

            try {

                // The lists are created before the load, so after a failure they exist but may be
                // empty or partly filled.
                permissionList = new ArrayList<>();
                resultList = new ArrayList<>();
                // This fills permissionList and resultList at matching indexes; showResult reads
                // the location-tracking group's apps from them.
                PermissionListFragment.loadPermissionGroups(permissionList,resultList,false);

                Log.i(TAG, "RefreshPermissionListTask doInBackground");


            } catch (Exception e) {
                Error = 1;
                Log.i(TAG, "Error getting permission data");

            }


            return Error;
        }

        protected void showResult(Integer result) {
            Log.i(TAG, "PostExecute");

            try {
                // Skips the update when no tile is active, the list is missing or the count view
                // was not found in the layout.
                if ((activeInstance!=null) && (resultList != null) &&
                        (activeInstance.countText != null)) {
                    // Get the group data of the location-tracking group (none when no app asks for location)
                    int trackIndex = permissionList.indexOf(PermissionListFragment.PermissionGroup.eGroupTrackLocation);
                    ArrayList appList = (trackIndex >= 0) ? (ArrayList) resultList.get(trackIndex) : new ArrayList();
                    // Counts up to 99 are shown as the number itself. Larger counts show "+99", so
                    // 42 shows "42" and 150 shows "+99".
                    activeInstance.countText.setText((appList.size() <= 99) ? new Long(appList.size()).toString() : "+99");
                }
            }
            catch (Exception e) {
                // Any exception while reading the lists is logged, and the count keeps its
                // previous text.
                Log.i(TAG, "Can't refresh the list");
            }

        }

    }

}
