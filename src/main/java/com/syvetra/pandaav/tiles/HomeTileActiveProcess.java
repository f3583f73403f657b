/*
 * Shows a home-screen tile with the number of running processes while the task-killer whitemark
 * feature is available, and hides it otherwise. refresh() inflates the layout once, binds the
 * views and registers a receiver for whitemark-change broadcasts. Each refreshCounter() pass
 * recomputes visibility, starts a background ProcessCountTask to fill the counter, and tells the
 * TileUpdateListener only when visibility flips. Tapping the tile sends a PROCESS_LIST result to
 * the FragmentResultCallback, and release() removes the receiver.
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

import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.processmanager.ProcessEntry;
import com.syvetra.processmanager.ProcessLister;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;
import com.syvetra.whitemark.IdsWhiteMark;
import com.syvetra.whitemark.WhiteMarkHelper;

import java.util.ArrayList;

public class HomeTileActiveProcess implements ItemCallback, Tile {
    public final static String LOG_TAG = "HomeTileActiveProcess";

	private View tileView = null;

	private View mainView = null; 
	private TextView titleView = null;
	private TextView counterView = null;
	private ImageView iconView = null;
	private boolean registered = false;
	/**
	 * Starts as GONE, so the first pass with the feature available counts as a change and notifies
	 * the listener, while GONE to GONE sends nothing.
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
		
		// Any lookup can return null if the layout lacks that id, which is why each later use of
		// these fields is null-checked.
		titleView = view.findViewById(R.id.home_tile_generic_counter_text);
		iconView = view.findViewById(R.id.home_tile_generic_counter_icon);
		mainView = view.findViewById(R.id.home_tile_generic_counter_main);
		counterView = view.findViewById(R.id.home_tile_generic_counter_num);
		
		if (mainView!= null) {
			mainView.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View view) {
	
						sendAction(FragmentResults.FragmentResult.PROCESS_LIST, true);
					}
	
				});
		}
		
		if (iconView != null) {
		
			iconView.setImageResource(R.drawable.home_tile_active_process);
		}
		
		if (titleView != null) {
		
			titleView.setText(R.string.home_tile_active_process_title);
		}

		// Runs the first visibility and counter pass right after binding, so mainView is already
		// resolved when its visibility is set.
		refreshCounter();
		
	}


	private void refreshCounter() {
		
		int result ;
		
		boolean isAvailable = WhiteMarkHelper.getInstance().isAvailable(IdsWhiteMark.HAS_TASK_KILLER);
		int oldVisibility = visibility;
		
		// If Task killer feature is available, show view and show any counter 
		// indicating the number of running process
		if (isAvailable) {
			ProcessCountTask task = new ProcessCountTask();
			// The argument reaches countProcesses but is not read there; the number reaches the UI
			// through the task's count field, not through the return value.
			task.execute(0);
			
			result = View.VISIBLE;	
		} else {
			
			result = View.GONE;
		}

		if (mainView != null) {

			mainView.setVisibility(result);
		}
		
		// Notifying only on a change means repeated broadcasts with the same availability never
		// reach the listener again.
		if (oldVisibility != result) {
			
			visibility = result;
			
			if (visibilityListener != null) {
				
				Bundle bundle = new Bundle();
				bundle.putInt("VALUE_VISIBILITY", visibility);
				visibilityListener.onTileUpdated(this, TileUpdateListener.TileProperty.VISIBILITY,bundle);
				
			}
		}
			
	}
	
	/**
	 * Wraps bValue under the shared boolean key and reports the action by its enum ordinal;
	 * nothing happens if onItemSelected never set a callback.
	 */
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

		// Returns the cached visibility, View.VISIBLE or View.GONE, as last set by refreshCounter.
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
		
		// The registered flag keeps repeated calls from adding the receiver twice.
		if (!registered == true) {

			Log.i(LOG_TAG, "Register to notifications");
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.syvetra.license.MESSAGE_WHITEMARK_CHANGED");
			
			receiver = new GenericReceiver();
			// The same receiver is registered with the local broadcast manager and with the app
			// context, so the action is handled whether it is sent locally or system-wide;
			// unregisterReceivers removes both.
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
			
			if (filter.compareTo("com.syvetra.license.MESSAGE_WHITEMARK_CHANGED")==0)
			{
				Log.i(LOG_TAG, "Whitemark changed");
								
				refreshCounter();
				
			} else {
				Log.i(LOG_TAG, "unknown intent " + filter);
			}
		}
	}	
	

	
	/**
	 * Counts processes off the main thread and writes the number to counterView in onPostExecute,
	 * which runs on the UI thread.
	 */
	private class ProcessCountTask extends AsyncTask<Integer, String, Integer> {
		
		int count = 0;

		public ProcessCountTask() {

		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {

			
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Integer... params) {

			return countProcesses(params);
		}

		protected Integer countProcesses(Integer... params) {
			
			int result = 0;
			
			try {

				Log.d(LOG_TAG, "Before get list process");
				ProcessLister lister = new ProcessLister();
				ArrayList<ProcessEntry> processList = new ArrayList<ProcessEntry>();
				lister.listProcesses(processList);
				// On success the list size goes into count and result stays 0; on an exception
				// result becomes 1 and count keeps its previous value, 0 for a fresh task.
				count = processList.size(); 
				Log.d(LOG_TAG, "After get list process");

			}catch (Exception e) {
				
				result = 1;
				Log.i(LOG_TAG, "Error getting data");
			}
			
			
			return result;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {

			// The success code is passed along, but showCount displays the count field whatever
			// that code is.
			showCount(result);
		}

		protected void showCount(Integer result) {

			Log.i(LOG_TAG, "PostExecute");
			
			try {
				
				if (counterView != null) {

					// Counts up to 99 are shown as they are, and anything larger shows "+99". For
					// example, 42 shows "42" and 150 shows "+99".
					counterView.setText( count <=99?new Long(count).toString() : "+99" );
				}

			} catch (Exception e) {

				Log.i(LOG_TAG, "Can't refresh the list");
			}

		}

	}

}
