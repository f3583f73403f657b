/*
 * Shows the installed launcher apps with their lock state and a toggle that turns the app-lock
 * function on or off. onCreateView binds the views, syncs them with LocksManager, registers a
 * local receiver and starts AppListLoadTask, which builds the list off the UI thread and then
 * creates or updates the AppListAdapter. Turning the toggle on runs a chain of checks (usage-stats
 * permission, account registration, account data, PIN). A failed check opens another screen
 * through navigationListener or a permission dialog. pendingPermissionReturn makes onResume run
 * the chain again after the user comes back from settings. Tapping a row adds or removes that
 * app's lock in LocksManager.
 */
package com.syvetra.applock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetra.license.LicenseUtils;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.IntentsUtils;
import com.syvetra.utils.PackageUtils;
import com.syvetra.utils.ProductStrings;
import com.syvetra.utils.SystemPermissions;
import com.syvetra.utils.ViewAnimations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentApplockAppList extends Fragment implements ItemCallback {
	private static final String TAG="FragmentApplockAppList";

	public static final String EXTRA_LOCK_PACKAGE_NAME = "com.syvetra.pandaav.applock.LOCK_PACKAGE_NAME";

	private View contentView=null;

	/**
	 * Points at the fragment itself so the dialog's click handler, where this is the listener, can
	 * pass the fragment to IntentsUtils.
	 */
	private FragmentApplockAppList self=null;
	/**
	 * Set by the host through onItemSelected; while it is null, launchScreen does nothing.
	 */
	private FragmentResultCallback navigationListener  = null;

    private ImageView progressBarImage=null;
    private LinearLayout progressLayout=null;
	private ListView listView=null;
	private FrameLayout greyedVeil=null;
	private SwitchCompat activationToggle=null;

	/**
	 * Read for the appLockActive and appLockLockSystemSettingsActive preferences.
	 */
	private SettingsManager settings=null;

	/**
	 * Non-null only while registered, which keeps register and unregister from running twice.
	 */
	private GenericReceiver receiver=null;

	/**
	 * True from the moment the permission dialog is shown until onResume has re-run the checks.
	 */
	private boolean pendingPermissionReturn=false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		Log.i(TAG, "onCreateView");
		
		super.onCreateView(inflater, container, savedInstanceState);

		this.self=this;
		this.settings=new SettingsManager(App.getAppContext());

		contentView=inflater.inflate(R.layout.fragment_applock_applist, container, false);

		// Views must be bound before updateLayout, which dereferences the toggle, veil and list.
		bindViews(contentView);

		// False because no toggle listener exists yet; onResume attaches it later.
		updateLayout(false);

		this.registerItemsReceiver();

		// The array passed here reaches loadApps, which does not read it.
		new AppListLoadTask(

				contentView.findViewById(R.id.app_list).getRootView()).execute(new Integer[]{0});

		applyTheme(App.getAppContext(), contentView);

		return contentView;		
	} 
	

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");

		super.onDestroyView();
		
		// Pairs with registerItemsReceiver in onCreateView, so each view lifetime holds one
		// receiver.
		this.unregisterItemsReceiver();
	}

	private void setupToggleListener() {
		if (activationToggle != null) {
			Log.i(TAG, "toggle setOnCheckedChangeListener not null");

			// Switching off applies the state at once. Switching on applies it only when every
			// check passes, in this order: usage-stats app-op granted; if a MyAccount exists but
			// the user is not registered, the my-account screen; if no MyAccount and an empty
			// email, the validate-account screen; if no PIN, the change-PIN screen. These screens
			// are launched with the activate flag, and the lock configuration is left unchanged. A
			// missing permission opens the dialog instead.
			this.activationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					Log.d(TAG, "onClick: applock functionality has been : " + (activationToggle.isChecked() ? "activated" : "deactivated"));

					// Is the toggle on?
					if (isChecked == true) {

						// Check if it has the required System Permission
						if (SystemPermissions.checkAppOpsPermission("android:get_usage_stats") == true) {

							// Is the user registered?
							if ((LicenseUtils.getInstance().hasMyAccount(App.getAppContext()) == true) &&
									(LicenseUtils.getInstance().isRegisteredUser(App.getAppContext()) == false)
									) {
								// Launch the create user screen and once finished turn on
								launchScreen(FragmentResults.FragmentResult.APP_LOCK_LAUNCH_MY_ACCOUNT, true);

							} else // Does account data exists?
								if ((LicenseUtils.getInstance().hasMyAccount(App.getAppContext()) == false) &&
										(LicenseUtils.getInstance().getEmail(App.getAppContext()).isEmpty())
										) {
									// Launch the validate account screen and once finished turn on
									launchScreen(FragmentResults.FragmentResult.LAUNCH_VALIDATE_ACCOUNT, true);
								}
								// Has a pin code no been defined?
								else if (LocksManager.hasPassword()==false) {
									// Launch the pin creation screen
									launchScreen(FragmentResults.FragmentResult.APP_LOCK_LAUNCH_CHANGE_PIN, true);
								} else {
									// Configure the applock functionality
									applyLockState(isChecked);

								}
						}
						else {
							//Permission is not granted, show the dialog to go to the settings to enable it.
							showPermissionDialog();

						}
					} else {

						// Configure the applock functionality
						applyLockState(isChecked);
					}

				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		Log.i(TAG, "onPause");

		Log.i(TAG, "toggle setOnCheckedChangeListener null");

		// Detaching here keeps the setToggleChecked calls in onResume, made before
		// setupToggleListener, from firing the check chain.
		activationToggle.setOnCheckedChangeListener(null);

	}

	@Override
	public void onResume() {
		super.onResume();
		
		// On return from Usage Access settings, onResume repeats the listener's checks and sets
		// the toggle in each branch: off while the permission is missing or a screen is launched,
		// on after applyLockState(true).
		Log.i(TAG, "onResume");

		// Are we returning from the APP Usage Access permission?
		if (this.pendingPermissionReturn == true) {
			// Set again the toggle as active thus remaining as it was when the alert dialog was shown.
			this.activationToggle.setEnabled(true);

			// Has the System Permission been granted?
			if (SystemPermissions.checkAppOpsPermission("android:get_usage_stats") == true) {

				// Is the user not registered?
				if ((LicenseUtils.getInstance().isRegisteredUser(App.getAppContext()) == false) &&
						(LicenseUtils.getInstance().hasMyAccount(App.getAppContext()) == true)
						) {
					// Turn off the toggle until the registration is completed
					setToggleChecked(false);

					// Launch the create user screen and once finished turn on
					launchScreen(FragmentResults.FragmentResult.APP_LOCK_LAUNCH_MY_ACCOUNT, true);

				}
				else // Does account data exists?
					if ((LicenseUtils.getInstance().hasMyAccount(App.getAppContext()) == false) &&
							(LicenseUtils.getInstance().getEmail(App.getAppContext()).isEmpty())
							) {
						// Turn off the toggle
						setToggleChecked(false);

						// Launch the validate account screen and once finished turn on
						launchScreen(FragmentResults.FragmentResult.LAUNCH_VALIDATE_ACCOUNT, true);
					}
					// Has a pin code no been defined?
					else if (LocksManager.hasPassword() == false) {
						// Turn off the toggle until the pin code has been defined
						setToggleChecked(false);

						// Launch the pin creation screen
						launchScreen(FragmentResults.FragmentResult.APP_LOCK_LAUNCH_CHANGE_PIN, true);
					} else {
						// Activate the Applock function
						applyLockState(true);

						// Maintain the toggle on as the previous step was activated
						setToggleChecked(true);

					}
			} else {
				// Turn off the toggle as the functionality has not permission
				setToggleChecked(false);
			}

			// Cleared only after the checks have run, so later resumes take the PIN check below
			// instead.
			this.pendingPermissionReturn=false;

			//pin protection has been removed
		} else if (LocksManager.hasPassword() == false) {
			// A removed PIN only turns the toggle off visually; LocksManager is not reconfigured
			// here.
			setToggleChecked(false);
		}

		// Attached last so none of the programmatic toggle changes above reach the listener.
		setupToggleListener();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

    private void bindViews(View parent) {
        this.progressLayout= (LinearLayout)parent.findViewById(R.id.app_listview_progressLayout);
        this.progressBarImage = (ImageView)parent.findViewById(R.id.app_listview_progressbar_custom);
        this.listView = (ListView)parent.findViewById(R.id.app_listview);
		this.greyedVeil = (FrameLayout)parent.findViewById(R.id.app_listview_greyed_veil);
		this.activationToggle = (SwitchCompat)parent.findViewById(R.id.app_list_activation_toggle);
	}

	/**
	 * Mirrors LocksManager onto the views. The toggle is enabled and the list is clickable only
	 * when the function is available, the toggle is checked when active, and the grey veil covers
	 * the list when inactive. With replaceListener the listener is removed around setToggleChecked
	 * and reinstalled, so a programmatic change, such as one coming from applyLockState inside the
	 * listener, does not run the checks again.
	 */
	private void updateLayout(boolean replaceListener) {
		Log.i(TAG, "setupLayout");
	
		LocksManager locksManager = LocksManager.getInstance();
		boolean isActive = locksManager.isActive();
		boolean isAvailable = locksManager.isAvailable();

		Log.i(TAG, "isActive " + isActive + " isAvailable " + (isAvailable));

		activationToggle.setEnabled(isAvailable);

		Log.i(TAG,"toggle setOnCheckedChangeListener null");
        if (replaceListener) {
            activationToggle.setOnCheckedChangeListener(null);
            setToggleChecked(isActive);
			setupToggleListener();
        } else {
            setToggleChecked(isActive);
        }

        this.greyedVeil.setVisibility(isActive ? View.GONE : View.VISIBLE);

		listView.setEnabled(isAvailable);

	}
	
	private void applyTheme(Context context,View parentView) {
        FontManager.applyFonts(context, parentView);
	}

	/**
	 * Also switches the switch text style between the on and off styles; if a listener is attached
	 * and the state changes, it fires.
	 */
	private void setToggleChecked(boolean checked) {
		activationToggle.setChecked(checked);
		this.activationToggle.setSwitchTextAppearance(App.getAppContext(), checked ? R.style.ApplockSwitchTextStyleOn : R.style.ApplockSwitchTextStyleOff);
	}


	/**
	 * Shows the dialog to ask for User Access permission
	 */
	private void showPermissionDialog() {
		// Show the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The title becomes the title string, a line break and the permission name in brackets;
		// for example "A" and "B" give "A\n(B)".
		String title=App.getAppContext().getString(R.string.applock_ask_permission_dialog_title) + "\n(";

		title = title + App.getAppContext().getString(R.string.applock_ask_permission_dialog_title_permission)+")";

		// Placeholders in the description are replaced through ProductStrings before display.
		builder.setMessage(ProductStrings.getInstance().replacePlaceholders(App.getAppContext().getString(R.string.applock_ask_permission_dialog_description))).setTitle(title);

		builder.setPositiveButton(R.string.applock_ask_permission_dialog_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
				// self is passed because this here is the click listener, not the fragment.
				IntentsUtils.startActivityOrSettings(self, intent, false);

				// Turn off the toggle as it must be turn off thus the application provides correct processing of the state
				setToggleChecked(false);

				// Store that a permission request has been asked to the user
				pendingPermissionReturn=true;
			}
		});
		// Back and touches outside do not close the dialog, so its only button is the way out.
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();

		// Set before the dialog shows, so any resume after this point re-runs the checks in
		// onResume; the click handler sets it again.
		pendingPermissionReturn=true;
		/* Show the dialog */
		dialog.show();
	}

	/**
	 * Configures the Applock functionality with the given configuration
	 * @param active whether the applock functionality is turned on
	 */
	private void applyLockState(boolean active) {
		// Writes the configuration to LocksManager and, when switching on, locks the Settings app
		// unless that preference is false (missing counts as true). It then enables or disables
		// the rows and redraws them if the adapter exists; the adapter is null until the load task
		// has finished. Finally it re-syncs the layout.
		LocksManager lm= LocksManager.getInstance();

		// Configure the applock functionality
		lm.setConfiguration(active);

		if (active && settings.getConfigBoolean(PreferenceKeys.appLockLockSystemSettingsActive, true)) {
			//Lock the Settings application.
			lm.lockSettingsApp();
		}

		AppListAdapter adapter = (AppListAdapter) listView.getAdapter();
		if (adapter != null) {
			adapter.setItemsEnabled(active);
			adapter.refresh(getActivity());
		}

		// Update the layout items
		updateLayout(true);
	}
		
	@Override
	public void onItemSelected(FragmentResultCallback listener) {
		// The host gives its result callback here; launchScreen reports through it.
		this.navigationListener  =listener;
	}
	
	/**
	 * Sends the enum's ordinal as the result code, with a bundle carrying
	 * activateFunctionality=true when asked for, or null otherwise.
	 */
	private void launchScreen(FragmentResults.FragmentResult value, boolean activateFunctionality) {
		// Do we have an active listener?
		if (navigationListener !=null) {
			Bundle parameter=null;

			if (activateFunctionality) {
				parameter = new Bundle();
				parameter.putBoolean(FragmentResults.activateFunctionality, true);
			}
			navigationListener.onFragmentResult(value.ordinal(), parameter);
		}
	}

	/**
	 * Runs on the load task's background thread. It queries every launcher activity, skips this
	 * app and com.android.settings, and adds one AppInfo per package; contains uses
	 * AppInfo.equals, so an app with several launcher activities appears once. The list is then
	 * sorted with AppComparator. The result is empty when there is no PackageManager or no
	 * activity matches.
	 */
	private ArrayList<AppInfo> loadAppList(){
		ArrayList<AppInfo> appList=new ArrayList<AppInfo>();

		PackageManager packageManager= PackageUtils.getPackageManager();
		if(packageManager != null) {
			//we get a list of apps which can launch
			Intent launchIntent=new Intent(Intent.ACTION_MAIN,null);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> dataList= packageManager.queryIntentActivities(launchIntent, 0);
			if(dataList != null && dataList.size() > 0){
				AppInfo item=null;
				LocksManager locksManager = LocksManager.getInstance();
				for(ResolveInfo app: dataList){
					//we hide this app and the system settings from the list
					if( app.activityInfo.packageName.equals(App.getAppContext().getPackageName())
					|| app.activityInfo.packageName.equals("com.android.settings") ) {

					}
					else {
						item=new AppInfo();
						item.packageName = app.activityInfo.packageName;

						item.label = getAppLabel(packageManager, item.packageName);

						item.locked = locksManager.isLockedByUser(item.packageName);

						if (!appList.contains(item)) {
							appList.add(item);
						}
					}
				}
			}
			Collections.sort(appList,new AppComparator());
		}

		return appList;
	}
	
	public static String getAppLabel(PackageManager pm,String packageName) {
		// Starts as the package name, which is returned when the package is not found or has no
		// label.
		String res=packageName;
		try {
			ApplicationInfo ai=pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			CharSequence data=pm.getApplicationLabel(ai);
			if(data!=null) {
				res=data.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return res;
	}

	public static Drawable getAppIcon(PackageManager pm,String packageName) {
		// Stays null when the package is not found.
		Drawable res=null;
		try {
			ApplicationInfo ai=pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			res=ai.loadIcon(pm);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return res;
	}
	

	/**
	 * Equality and natural order use the package name only; label and locked are ignored for both.
	 */
	public class AppInfo implements Comparable {
		String label;
		String packageName;
		boolean locked;
		
			
		@Override
		public int compareTo(Object another) {
			return comparePackage((AppInfo)another);
		}
		
		@Override	
		public boolean equals(Object o){
			AppInfo other=(AppInfo)o;
			return this.packageName.equals(other.packageName);
		}
		
		public int comparePackage(AppInfo another) {
			return packageName.compareTo(another.packageName);
		}

	}
	
	/**
	 * Puts locked apps before unlocked ones. Within the same lock state it compares the label, or
	 * the package name when there is none, using case-sensitive String.compareTo. For example,
	 * locked "Maps" comes before unlocked "Calendar" (-1); two unlocked apps "Zoom" and "Calendar"
	 * give a positive value, so Calendar comes first; "apple" sorts after "Zebra".
	 */
	public class AppComparator implements Comparator {

		@Override
		public int compare(Object item1, Object item2) {
			AppInfo app1= (AppInfo)item1;
			AppInfo app2= (AppInfo)item2;
			
			return compareApps(app1, app2);		
		}
		
		public int compareApps(AppInfo app1, AppInfo app2) {
			int res = 1;
			
			if (app1.locked == true && app2.locked == false)
				return -1;
			else
				if (app1.locked == false && app2.locked == true)
					return 1;
				else
				if (app1.label != null)
					res = app1.label.compareTo(
					((app2.label != null) ? app2.label : app2.packageName));
				else
					res = app1.packageName.compareTo(
							((app2.label != null) ? app2.label : app2.packageName));

			
			
			return res;
		}
	}
	
	/**
	 * Keeps its own items reference, which getCount, getView and setItemsAndRefresh use. enabled
	 * decides both isEnabled and whether rows get a click listener.
	 */
	public class AppListAdapter extends ArrayAdapter<AppInfo>{
		private static final String TAG="AppLockedListAdapter";
		private int layoutRes;
		private List<AppInfo> items = null;
		private Context context;
		private AppComparator comparator;

		private boolean enabled=true;

		public AppListAdapter(Context context, int resource, List<AppInfo> objects) {
			super(context, resource, objects);		

			this.layoutRes=resource;
			this.items=objects;
			this.context=context;

			comparator = new AppComparator();
		}

		@Override
		public int getCount() {
			int count = 0;
			
			// Counts the items field, so a list swapped in by setItemsAndRefresh is what the
			// ListView sees.
			count = items.size();
			
			return count;
		}

		@Override
		public boolean isEnabled(int position) {
			// The same value for every row; position is not used.
			return enabled;
		}

		public void setItemsEnabled(boolean enabled) {
			this.enabled=enabled;
		}

		class ViewHolder {
			ImageView icon;
			TextView name;
			ImageView lockIcon;
		}
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled view is given; its ViewHolder is stored
            // under TAG_APPLOCK_ITEM_HOLDER and read back on reuse.
            View view = convertView;
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(layoutRes, null);
                holder = new ViewHolder();

                holder.icon = (ImageView) view.findViewById(R.id.app_icon);
                holder.name = (TextView) view.findViewById(R.id.app_name);
                holder.lockIcon = (ImageView) view.findViewById(R.id.lock_icon);

                view.setTag(R.id.TAG_APPLOCK_ITEM_HOLDER, holder);
            } else {
                holder = (ViewHolder) view.getTag(R.id.TAG_APPLOCK_ITEM_HOLDER);
                if (holder==null) {
                    Log.i(TAG,"Holder NULL");
                }
            }

            AppInfo imi = items.get(position);
            if (imi != null) {
                bindView(view, holder, imi);
			}

            return view;
        }       

		/**
		 * Shows the label, or the package name when the label is null, and a red circle for locked
		 * apps or a green one otherwise.
		 */
		public void bindView(View target, ViewHolder vh, AppInfo info) {
			
			if (info.label!=null) {
				vh.name.setText(info.label);
			}
			else {
				vh.name.setText(info.packageName);
			}

			if (info.locked) {
				vh.lockIcon.setImageResource(R.drawable.circle_applock_red);
			} else {
				vh.lockIcon.setImageResource(R.drawable.circle_applock_green);
			}

			Drawable icon= PackageUtils.getAppIcon( info.packageName);

			if (icon != null)
				vh.icon.setImageDrawable(icon);

			// The row carries its current AppInfo, so the click handler reads whichever item was
			// last bound to that recycled view.
			target.setTag(R.id.TAG_APPLOCK_ITEM_INFO, info);

			if (enabled) {
				target.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.i(TAG, "onClick");
						AppInfo info = (AppInfo) view.getTag(R.id.TAG_APPLOCK_ITEM_INFO);
						Log.i(TAG, "clicked " + info.label);

						Log.i(TAG, "isLocked " + info.locked);

						// A locked app is unlocked by looking up its entry and removing it; an
						// unlocked one gets a new entry with its package name. The AppInfo flag
						// flips first so the redraw shows the new circle colour.
						if (info.locked) {

							info.locked=false;

							//remove its lock
							AppLockEntry entry=LocksManager.getInstance().findLock(info.packageName);
							LocksManager.getInstance().removeLock(entry);

							Log.i(TAG, "unlocked " + info.packageName);

							Analytics.sendEvent("Applock", "UnlockApp", info.packageName);
						}
						else {
							info.locked=true;

							AppLockEntry entry = new AppLockEntry();
							entry.setPackageName(info.packageName);

							LocksManager.getInstance().addLock(entry);
							Log.i(TAG, "locked " + info.packageName);

							Analytics.sendEvent("Applock", "LockApp", info.packageName);
						}

						// Redraws the rows without sorting again, so the tapped row stays in
						// place.
						notifyDataSetChanged();

					}
				});
			} else {
				// Cleared so a recycled row keeps no listener while items are disabled.
				target.setOnClickListener(null);
			}
		}

		/**
		 * Swaps the list and redraws on the UI thread; does nothing when the fragment has no
		 * activity.
		 */
		public void setItemsAndRefresh(Activity activity, List<AppInfo> items) {
			if (activity != null) {
				final List<AppInfo> newItems = items;

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppListAdapter.this.items = newItems;

						AppListAdapter.this.notifyDataSetChanged();
					}
				});
			}
		}

		/**
		 * Redraws on the UI thread without changing items; does nothing without an activity.
		 */
		public void refresh(Activity activity) {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppListAdapter.this.notifyDataSetChanged();
					}
				});
			}
		}
	}
	
	/**
	 * onPreExecute shows the rotating progress and hides the list; doInBackground builds the app
	 * list; onPostExecute hides the progress, shows the list and fills the adapter. Its listView
	 * field is looked up from the root view by the same id as the fragment's list.
	 */
	private class AppListLoadTask extends AsyncTask {
		View rootView=null;
		ListView listView=null;
		ArrayList<AppInfo> apps=null;
		TextView titleText;

		public AppListLoadTask(View rootView) {
			this.rootView=rootView;
			this.listView =(ListView)this.rootView.findViewById(R.id.app_listview);
		}

		@Override
		protected void onPreExecute() {

			Log.i(TAG, "RefreshAppListTask PreExecute");
			
			progressLayout.setVisibility(View.VISIBLE);
			ViewAnimations.startProgressRotation(progressBarImage);
			
			FragmentApplockAppList.this.listView.setVisibility(View.GONE);
						
		}

		@Override
		protected Object doInBackground(Object[] data) {			
			return loadApps((Integer[])data);
		}
	
		protected Integer loadApps(Integer... data)	{
			// 0 means success and 1 means loadAppList threw; in that case apps stays null.
			Integer result=0;

			try {
				Log.i(TAG, "RefreshAppListTask doInBackground start");

				apps=loadAppList();
				Log.i(TAG, "appList size "+apps.size());

			} catch (Exception e) {
				result=1;
				Log.i(TAG, "Error getting process data");
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Object data) {
			Integer result=(Integer)data;
			
			showResult(result);
		}

		protected void showResult(Integer result) {			
			Log.i(TAG, "RefreshAppListTask PostExecute");

			ViewAnimations.stopAnimation(progressBarImage);			
			
			progressLayout.setVisibility(View.GONE);

			FragmentApplockAppList.this.listView.setVisibility(View.VISIBLE);

			try {

				// With result 1 no adapter is set or updated, so the list is shown without rows.
				if (result==0 && listView!=null) {
					AppListAdapter ala=(AppListAdapter)listView.getAdapter();
					if (ala!=null) {
						// Rows are enabled from the appLockActive preference, with false when it
						// is missing.
						ala.setItemsEnabled(settings.getConfigBoolean(PreferenceKeys.appLockActive,false));
						ala.setItemsAndRefresh(getActivity(), apps);
					}
					else {

						listView.setDividerHeight(2);

						listView.setClickable(true);
						
						// The first load creates the adapter around the loaded list; later loads
						// go through setItemsAndRefresh instead.
						ala=new AppListAdapter(getActivity(),R.layout.applock_app_list_child_layout,apps);

						ala.setItemsEnabled(settings.getConfigBoolean(PreferenceKeys.appLockActive,false));

						listView.setAdapter(ala);
						
					}
				}
			} catch (Exception e) {
				// Any failure while filling the list is only logged.
				Log.i(TAG, "Can't refresh the list");
			}		
		}
	}

	/**
	 * Uses LocalBroadcastManager, so only broadcasts sent within this app's process reach the
	 * receiver.
	 */
	private void registerItemsReceiver () {
		if (receiver==null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.syvetra.applock.MESSAGE_ITEMS_CHANGED");
	
			receiver = new GenericReceiver();
			LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(receiver, intentFilter);

			Log.i(TAG, "Receiver registered");
		}	
	}

	private void unregisterItemsReceiver () {
		if (receiver != null) {
			LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(receiver);
			
			// Reset so a later registerItemsReceiver call registers again.
			receiver = null;
		}	
	}

    /**
     * When MESSAGE_ITEMS_CHANGED arrives, it enables the rows from LocksManager.isActive and
     * redraws the existing AppInfo objects without re-reading their locked flags. It then re-syncs
     * the toggle and veil through updateLayout(true), which keeps the check chain from running.
     */
    public class GenericReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "GenericReceiver onReceive");

            String action = intent.getAction();

            Log.i(TAG, "GenericReceiver action: " + action);

            if(action.compareTo("com.syvetra.applock.MESSAGE_ITEMS_CHANGED") == 0) {
                Log.i(TAG,"Whitemark changed");

                AppListAdapter adapter = (AppListAdapter) listView.getAdapter();
                if (adapter != null) {
                    adapter.setItemsEnabled(LocksManager.getInstance().isActive());
                    adapter.refresh(getActivity());
                }

                updateLayout(true);

            }
            else {
                Log.i(TAG, "unknown intent " + action);

            }

        }
    }

}
