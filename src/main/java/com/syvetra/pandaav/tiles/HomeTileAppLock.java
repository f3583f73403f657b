/*
 * Shows a home-screen tile with the number of app locks, or OFF, while the app-lock whitemark
 * feature is available, and hides it otherwise. refresh() inflates the counter layout once, binds
 * the views, registers a receiver for app-lock item broadcasts and adds settings listeners for two
 * preference keys. refreshStatus() runs on bind, on each broadcast and on each setting change. It
 * updates the counter text and style and notifies the TileUpdateListener only when visibility
 * changes. Tapping the tile sends LAUNCH_APP_LOCK to the FragmentResultCallback.
 */
package com.syvetra.pandaav.tiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.applock.LocksManager;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

public class HomeTileAppLock implements ItemCallback, Tile, SettingsManager.OnItemChange {
    public final static String LOG_TAG = "HomeTileAppLock";

	private View tileView = null;

	private View mainView = null;
	private TextView titleView = null;
	private TextView counterView = null;
	private ImageView iconView = null;
	private boolean registered = false;
	/**
	 * Starts as GONE, so the first pass notifies the listener only if the feature is available.
	 */
	private int visibility = View.GONE;


	private FragmentResultCallback actionListener;
	private TileUpdateListener visibilityListener;

	private GenericReceiver receiver;

	
	private void applyTheme(View view) {

		FontManager.applyFonts(App.getAppContext(), view);
	}
	

	@Override
	public void onItemSelected(FragmentResultCallback listener) {
		
		actionListener = listener;
	}

	@Override
	public void setListener(TileUpdateListener listener) {
		visibilityListener = listener;
	}
	
	private void bindViews(View view) {
		
		titleView = view.findViewById(R.id.home_tile_generic_counter_text);
		iconView = view.findViewById(R.id.home_tile_generic_counter_icon);
		mainView = view.findViewById(R.id.home_tile_generic_counter_main);
		counterView = view.findViewById(R.id.home_tile_generic_counter_num);
		
		if (mainView!= null) {
			mainView.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View view) {
	
						// Reports LAUNCH_APP_LOCK with true under the shared boolean key, and
						// nothing at all if onItemSelected was never called.
						sendAction(FragmentResults.FragmentResult.LAUNCH_APP_LOCK, true);
					}
	
				});
		}
		
		if (iconView != null) {
		
			iconView.setImageResource(R.drawable.home_tile_active_process);
		}
		
		if (titleView != null) {
		
			titleView.setText(R.string.home_tile_app_lock_title);
		}

		// Must run after counterView is bound, since refreshStatus writes to it without a null
		// check.
		refreshStatus();
		
	}


	private void refreshStatus() {
		
		int result ;

		boolean isAntitheftInstalled = WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_APP_LOCK);
		int oldVisibility = visibility;
		if (isAntitheftInstalled) {

			// Counts the entries returned by hasChangedCacheValues; for example, 5 entries with
			// the system-settings lock enabled show 4.
			long count = LocksManager.getInstance().hasChangedCacheValues().size();
			// the lock system settings item is not counted as an active lock
			SettingsManager manager = new SettingsManager(App.getAppContext());
			if (manager.getConfigBoolean(PreferenceKeys.appLockLockSystemSettingsActive, false)) {
				count--;
			}

			// When locking is off, the count is replaced by OFF in the regular light style; when
			// it is on, the number is shown in the title style.
			if (LocksManager.getInstance().isActive()==false) {
				counterView.setText("OFF");
				counterView.setTextAppearance(App.getAppContext(), R.style.RegularTextStyleLight);

			} else {
				// Counts up to 99 are shown as they are, and larger counts show "+99".
				counterView.setText( count <=99?new Long(count).toString() : "+99" );
				counterView.setTextAppearance(App.getAppContext(), R.style.HighTitleTextStyleLight);
			}

			result = View.VISIBLE;
		} else {

			result = View.GONE;
		}

		if (mainView != null) {

			mainView.setVisibility(result);
		}

		// Notifying only on a change means a settings change that keeps the feature available
		// updates the text without sending a VISIBILITY event.
		if (oldVisibility != result) {

			visibility = result;

			if (visibilityListener != null) {

				Bundle bundle = new Bundle();
				bundle.putInt("VALUE_VISIBILITY", visibility);
				visibilityListener.onTileUpdated(this, TileUpdateListener.TileProperty.VISIBILITY,bundle);

			}
		}
			
	}
	
	private void sendAction(FragmentResults.FragmentResult actionId, boolean bValue) {

		if (actionListener != null) {

			Bundle bundle = new Bundle();
			bundle.putBoolean(FragmentResults.genericBooleanValue,bValue);
			actionListener.onFragmentResult(actionId.ordinal(), bundle);
		}
	}
	

	@Override
	public View getView() {

		return tileView;
	}


	@Override
	public void setHeight(int height) {
		
		
	}


	@Override
	public int getId() {

		// Cached visibility, View.VISIBLE or View.GONE, from the last refreshStatus pass.
		return visibility;
	}


	@Override
	public int getPriority() {
		
		return Tile.TileType.RUNNING_PROCESS.ordinal();
		
	}

	@Override
	public void refresh() {
		
		// register to notifications
		if (tileView == null) {
			
			LayoutInflater inflater = (LayoutInflater) App.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			tileView = inflater.inflate(R.layout.home_tile_generic_counter, null);

			applyTheme(tileView);
			
			bindViews(tileView);
			
			registerReceivers();
			
		}
		
	}

	@Override
	public void release() {
	
		Log.d(LOG_TAG, "finalizeEx");
		
		unregisterReceivers();
	}


	private void registerReceivers() {
		
		if (!registered == true) {

			Log.i(LOG_TAG, "Register to notifications");
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.syvetra.applock.MESSAGE_ITEMS_CHANGED");
			
			receiver = new GenericReceiver();
			LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(receiver, filter);
			// Registered with both the local broadcast manager and the app context so either
			// delivery path triggers refreshStatus.
			App.getAppContext().registerReceiver(receiver, filter);
			
			registered = true;
			SettingsManager manager = new SettingsManager(App.getAppContext());
			// A change to either the system-settings lock key or the app-lock active key calls
			// back into onItemChangeCallback.
			manager.addListener(PreferenceKeys.appLockLockSystemSettingsActive, this);
			manager.addListener(PreferenceKeys.appLockActive, this);

		}
		
	}
	
	private void unregisterReceivers() {
		
		if (registered == true) {

			Log.i(LOG_TAG, "Unregister to notifications");
			
			App.getAppContext().unregisterReceiver(receiver);
			LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(receiver);
			
			// dereference receiver
			receiver = null;
			
			registered = false;

		}
		
	}

	@Override
	public void onItemChangeCallback(String item, Object oldStatus, Object newStatus) {
		Log.i(LOG_TAG, "App lock settings changed, refresh status");
		refreshStatus();

	}


	public class GenericReceiver extends BroadcastReceiver {
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.i(LOG_TAG, "GenericReceiver onReceive");
			String filter = intent.getAction();
			Log.i(LOG_TAG, "GenericReceiver action: " +  filter);

			// Only the items-changed action triggers a refresh; other actions are logged.
			if (filter.compareTo("com.syvetra.applock.MESSAGE_ITEMS_CHANGED")==0)
			{
				Log.i(LOG_TAG, "App lock items changed received");
								
				refreshStatus();
				
			} else {
				Log.i(LOG_TAG, "unknown intent " + filter);
			}
		}
	}	


}
