/*
 * Wraps the PendingActionsManager list in a tile whose view ShowcaseHelper builds. The tile is
 * VISIBLE only while that list is non-empty. refresh() creates a new helper, loads the list,
 * computes the visibility and registers GenericReceiver with the local broadcast manager. Each
 * PENDING_ACTIONS_CHANGED broadcast reloads the list, recomputes the visibility and passes the new
 * contents to the helper. Visibility changes reach the TileUpdateListener as VISIBILITY updates,
 * and layout passes of the current view reach it as SIZE updates. getId returns the visibility
 * value, which is how HomeTileMain reads it.
 */
package com.syvetra.pandaav.tiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;

import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PendingActionsManager;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;

import java.util.List;

public class HomeTilePendingActions implements ItemCallback, Tile {

    public static final String TAG = "HomeTilePendingActions";

    private FragmentResultCallback callback;
    private TileUpdateListener listener;
    private PendingActionsManager actionManager = null;

    private View view = null;

    private int count = 0;

    /**
     * Replaced on every refresh(). getView dereferences it, so refresh() must have run before any
     * view is requested.
     */
    private ShowcaseHelper adapter = null;

    private boolean registered = false;

    /**
     * Starts as GONE, so a first load with items counts as a change and notifies the listener.
     */
    private int visibility = View.GONE;

    private GenericReceiver receiver;

    /**
     * Set in refresh() so the anonymous layout listener in getView can pass this tile; inside that
     * listener `this` refers to the listener itself.
     */
    private HomeTilePendingActions self = null;

    /**
     * At most one listener is attached, and only to the view most recently returned by getView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    /**
     * Clears the field even when there is no view, so the next getView always attaches a fresh
     * listener.
     */
    private void removeLayoutListener() {
        if (view != null && layoutListener != null) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        layoutListener = null;
    }

    private void applyStyle(View view) {
        FontManager.applyFonts(App.getAppContext(), view);
    }

    @Override
    public void onItemSelected(FragmentResultCallback callback){
        this.callback = callback;
    }

    @Override
    public void setListener(TileUpdateListener listener) {
        this.listener = listener;
    }

    private void bindViews(View view)
    {
    }


    private void sendAction(FragmentResults.FragmentResult event, boolean enable) {

        if (callback != null) {

            Bundle intent = new Bundle();

            intent.putBoolean(FragmentResults.genericBooleanValue, enable);

            callback.onFragmentResult(event.ordinal(),intent);
        }
    }


    /**
     * Each call builds a new view instead of returning a cached one. It first detaches the
     * listener from the previous view, so only the latest view reports SIZE updates. The listener
     * fires on every global layout pass, and HomeTileMain responds to each pass by resizing its
     * frame.
     */
    @Override
    public View getView() {
        removeLayoutListener();
        view = adapter.createView();

        // Apply font to the view
        applyStyle(view);

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.i(TAG,"onGlobalLayout");

                if (listener != null) {
                    Log.i(TAG,"Notify property change listener. Height: " + view.getHeight());

                    listener.onTileUpdated(self, TileUpdateListener.TileProperty.SIZE, null);
                }
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        return view;
    }

    @Override
    public int getPriority() {
        return TileType.ACTION_LIST.ordinal();
    }

    @Override
    public void refresh() {

        Log.i(TAG,"initializeEx");

        adapter = new ShowcaseHelper();

        self = this;
        if (actionManager == null) {
            actionManager = PendingActionsManager.getInstance();
        }

        // The same list is handed to the helper and then used for the visibility check, so the
        // built view and the reported state agree.
        List<ShowcaseItem> pendingActions = actionManager.getActions();

        adapter.setContents(pendingActions);

        updateVisibility(pendingActions);

        registerReceiver();
    }

    @Override
    public void release() {
        Log.d(TAG, "finalizeEx");
        unregisterReceiver();
        removeLayoutListener();

    }

    @Override
    public int getId() {
        Log.i(TAG,"getVisibility " + visibility);
        return visibility;
    }


    @Override
    public void setHeight(int height) {

    }

    /**
     * The registered flag keeps repeated refresh() calls from registering more than one receiver.
     */
    private void registerReceiver() {

        if (registered == false) {
            Log.i(TAG,"Register to notifications");
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.syvetra.pendingactions.PENDING_ACTIONS_CHANGED");
            receiver = new GenericReceiver();
            // Only the local broadcast manager is used here. unregisterReceiver removes it and
            // resets the flag.
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(receiver,filter);

            registered = true;
        }
    }

    private void unregisterReceiver() {
        if (registered == true) {
            Log.i(TAG,"Unregister to notifications");
            LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(receiver);
            receiver = null;

            registered = false;
        }
    }

    /**
     * A null or empty list gives GONE and any other list gives VISIBLE; for example, 0 items gives
     * GONE and 2 items give VISIBLE. Only a change notifies the listener. Before notifying, the
     * layout listener is removed so the old view stops sending SIZE updates.
     */
    private void updateVisibility(List<ShowcaseItem> contents) {

        int previousVisibility = visibility;
        // Set current visibility
        visibility = ((contents == null || contents.isEmpty()) ? View.GONE : View.VISIBLE);

        // Check if the visibility has changed
        if (previousVisibility != visibility) {
            removeLayoutListener();
            notifyVisibilityChanged();
        }

        Log.i(TAG,"updateVisibilityStatus " + visibility + " previous " + previousVisibility);
    }
    private void notifyVisibilityChanged() {
        // Get the current visibility status
        if (listener != null) {
            Log.i(TAG,"Notify property change listener " + visibility);
            Bundle extra = new Bundle();
            extra.putInt("VALUE_VISIBILITY", visibility);

            // Notify the change in visibility
            listener.onTileUpdated(this, TileUpdateListener.TileProperty.VISIBILITY, extra);
        }
    }

    /**
     * Registered only from refresh(), after actionManager and adapter are set. updateVisibility
     * runs before refreshContents, so the listener hears about a visibility change before the
     * helper receives the new list.
     */
    public class GenericReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG,"GenericReceiver onReceive");

            String intentAction = intent.getAction();

            Log.i(TAG,"GenericReceiver action: " + intentAction);
            if (intentAction.compareTo("com.syvetra.pendingactions.PENDING_ACTIONS_CHANGED") == 0)
            {
                Log.i(TAG,"Update data");

                List<ShowcaseItem> contents = actionManager.getActions();

                updateVisibility(contents);

                adapter.refreshContents(contents);
            }
            else {
                Log.i(TAG,"unknown intent " + intentAction);
            }

        }
    }

}
