/*
 * Shows a home-screen tile with the antitheft ON/OFF state while AntitheftManager reports
 * antitheft available, and hides it otherwise. refresh() inflates the check layout once, binds the
 * views and registers a receiver for antitheft-inventory broadcasts. refreshStatus() recomputes
 * visibility and status text on bind and on each broadcast, notifying the TileUpdateListener only
 * when visibility changes. Tapping the tile sends ANTITHEFT_ACTIVE_OK to the
 * FragmentResultCallback, and release() removes the receiver.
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

import com.syvetra.antitheft.AntitheftManager;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;
import com.syvetra.whitemark.WhiteMarkHelper;

public class HomeTileAntitheft implements ItemCallback, Tile {
    public final static String LOG_TAG = "HomeTileAntitheft";

	private View tileView = null;

	private View mainView = null;
	private TextView titleView = null;
	private TextView statusView = null;
	private ImageView iconView = null;
	private int previousStatus = 0;
	private boolean registered = false;
	/**
	 * Starts as GONE, so the listener hears about the first pass only if the tile becomes visible.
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

		titleView = view.findViewById(R.id.home_tile_generic_check_text);
		iconView = view.findViewById(R.id.home_tile_generic_check_icon);
		mainView = view.findViewById(R.id.home_tile_generic_check_main);
		statusView = view.findViewById(R.id.home_tile_generic_check_status_text);

		if (mainView!= null) {
			mainView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					sendAction(FragmentResults.FragmentResult.ANTITHEFT_ACTIVE_OK, true);
				}

			});
		}

		if (iconView != null) {

			iconView.setImageResource(R.drawable.home_tile_antitheft);
		}

		if (titleView != null) {

			titleView.setText(R.string.home_tile_antitheft_title);
		}

		refreshStatus();

	}


	private void refreshStatus() {

		int result ;

		WhiteMarkHelper.getInstance();
		boolean isAntitheftInstalled = AntitheftManager.getInstance().isAntitheftAvailable();
		Log.i(LOG_TAG, "HAS_ANTITHEFT status: " + isAntitheftInstalled);
		int oldVisibility = visibility;

		// The tile is shown only when antitheft is available and mainView was found; a missing
		// main view keeps it GONE even though the feature exists.
		if (isAntitheftInstalled) {

			if (mainView != null) {

				result = View.VISIBLE;		

			} else {

				result = View.GONE;
			}

			// Status text is updated only while antitheft is available; otherwise the old text
			// stays and the tile is hidden.
			if (statusView != null) {
				if (AntitheftManager.getInstance().isActive()) {

					statusView.setText("ON");

				} else {

					statusView.setText("OFF");
				}
			}

		} else {

			result = View.GONE;

		}

		if (mainView != null) {

			mainView.setVisibility(result);
		}

		// Example: the first pass with antitheft available yields VISIBLE, which differs from the
		// initial GONE, so one VISIBILITY update carrying VALUE_VISIBILITY is sent; a later
		// broadcast with no change sends nothing.
		if (oldVisibility != result) {
			visibility = result;
			if (visibilityListener != null) {

				Bundle bundle = new Bundle();
				bundle.putInt("VALUE_VISIBILITY", visibility);
				Log.i(LOG_TAG, "Notify property change");
				visibilityListener.onTileUpdated(this, TileUpdateListener.TileProperty.VISIBILITY,bundle);

			} else {
				Log.i(LOG_TAG, "Not notify property change because the listener not set");
			}

		}
		
	}

	private void sendAction(FragmentResults.FragmentResult actionId, boolean bValue) {

		if (actionListener != null) {

			Bundle bundle = new Bundle();
			bundle.putBoolean(FragmentResults.genericBooleanValue,bValue);
			// The result id is the enum ordinal, and bValue is stored under the shared boolean
			// key.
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

		return Tile.TileType.ANTITHEFT.ordinal();
	}

	@Override
	public void refresh() {

		// register to notifications
		if (tileView == null) {

			LayoutInflater inflater = (LayoutInflater) App.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			tileView = inflater.inflate(R.layout.home_tile_generic_check, null);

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
			filter.addAction("com.syvetra.antitheft.MESSAGE_ANTITHEFT_INVENTORY_CHANGED");

			receiver = new GenericReceiver();
			// Registering both locally and on the app context lets either kind of broadcast
			// trigger refreshStatus; unregisterReceivers removes both registrations and clears the
			// flag.
			LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(receiver, filter);
			App.getAppContext().registerReceiver(receiver, filter);

			registered = true;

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


	public class GenericReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {

			Log.i(LOG_TAG, "GenericReceiver onReceive");
			String filter = intent.getAction();
			Log.i(LOG_TAG, "GenericReceiver action: " +  filter);

			// Only the inventory-changed action re-reads the antitheft state; any other action is
			// just logged.
			if (filter.compareTo("com.syvetra.antitheft.MESSAGE_ANTITHEFT_INVENTORY_CHANGED")==0)
			{
				Log.i(LOG_TAG, "Antitheft changed");

				refreshStatus();

			} else {
				Log.i(LOG_TAG, "unknown intent " + filter);
			}
		}
	}

}
