package com.syvetra.pandaav;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.syvetra.diagnosis.DiagnosisListener;
import com.syvetra.diagnosis.DiagnosisManager;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaav.eventstore.EventDao;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.EventLogProvider;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.pandaav.eventstore.ThreatEventRecord;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.PackageUtils;
import com.syvetra.wear.WearHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment in charge of showing actions to be made to fix security problems.
 *
 */
public class FragmentActionCenter extends NestedFragmentBugHelper implements
		DiagnosisListener,ItemCallback,ItemActionListener {
	private static final String LOG_TAG="FragmentActionCenter";
	/**
	 * Added to an issue's list position to form the request code for its uninstall request;
	 * handleOnActivityResult subtracts it back. For example, position 3 gives request code 10003.
	 */
	private static final int REQUEST_CODE_OFFSET=10000;
	private PendingItemsSource securityProvider;
	private ActionCenterListAdapter adapter;
	private DiagnosisManager diagnosisManager;
	private LicenseFixListener issuesListener;
	private Context appContext;
	private View rootView=null;
	private BroadcastReceiver updateReceiver;
	/**
	 * Row views of issues with a pending uninstall, keyed by list position. They let the row still
	 * be animated out when the result arrives.
	 */
	private HashMap<Integer,View> pendingViews=new HashMap<Integer,View>();
	private IdListHolder recentEventProvider=null;
	private List<EventItem> threatList;
	private Activity activity;
	
	/**
	 * Set while a delete or whitelist is under way; diagnosis update broadcasts are ignored
	 * meanwhile so the list is not reloaded mid-removal. It is cleared when the removal animation
	 * ends or when the delete does not go ahead.
	 */
	private boolean isOperationInProgress=false;
	/*
	 * True when diagnosisUpdateReceiver is registered, false when unregistered
	 */
	private boolean isReceiverRegistered=false;

	ListView listView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView: Creation of the fragment");
		rootView=inflater.inflate(R.layout.fragment_action_center, container, false);
		
		listView=(ListView)rootView.findViewById(R.id.ListViewActions);

		appContext=getActivity().getApplicationContext();
		activity=getActivity();
		
		// Initialize views
		initViews(rootView);
		
		// Load values to fill view
		loadEventList(rootView);
		
		// Receiver for updates in diagnosis.
		registerDiagnosisReceiver();
		
		return rootView;
	}

	
	/**
	 * sets recent event provider
	 */
	public void setRecentEventProvider(IdListHolder provider)
	{
		recentEventProvider=provider;
	}

	
	private void registerDiagnosisReceiver(){
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetra.diagnosis.Diagnosismanager.STATUS_UPDATED");
        
        updateReceiver = new DiagnosisUpdateReceiver();
        // Registered here and unregistered in onDestroyView, so updates arrive only while the view
        // exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,intentFilter);

        isReceiverRegistered=true;
        
        Log.i("pandaav","FragmentHistory Broadcast receiver registered");	        
        
	}
	
	private void unregisterDiagnosisReceiver(){
	    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        updateReceiver=null;
        isReceiverRegistered=false;	    
	}	
	
	private void initViews(View view){
	}

	private void loadEventList(View view) {
		// securityProvider is set only in onAttach, when the host implements PendingItemsSource.
		// Otherwise the list is never loaded.
		if (securityProvider==null){
			Log.e(LOG_TAG,"loadEventList: Security provider instance is null!!");
		}else {
			checkDeviceStatus();
		}
	}
	
	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// The guard keeps unregister from running on a receiver that is not registered.
		if (isReceiverRegistered){
			unregisterDiagnosisReceiver();
		}
		
		Log.i(LOG_TAG,"FragmentHistory Broadcast receiver unregistered");
				
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Analytics.sendScreenView("Action_Center");
	}
	
	@Override
	public void onResume(){
		super.onResume();
			
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser==true){
			// When menu is selected, scroll the recent event if exists
			int position=getRecentEventPosition();
			
			// Is only need to scroll if item is not on top
			if (position!=0){
				listView.smoothScrollToPosition(position);
			}			
		}
	}

	/**
	 * Gets the recent event position in action center history
	 * 0 is top of the history (not found)
	 */
	private int getRecentEventPosition()
	{
		int retPos=0;
		int position=0;
		Long uidSelected=0L;
		
		if (recentEventProvider!=null){
			List<Long> ids=recentEventProvider.getIds();
			if ((ids != null) && (ids.size() > 0))
			{
				// Only the first id is looked up, and an id of 0 counts as no selection.
				uidSelected=ids.get(0);
				if ((0!=uidSelected)&&(null!=threatList)){
					
					for (EventItem item:threatList){
						if (item.getTime() == uidSelected){
							retPos = position;
							break;
						}
						position++;
					}
				}
			}
		}
		
		return retPos;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
		

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try{
			// Both casts must succeed. If the host implements only one interface, both fields stay
			// null.
			securityProvider=(PendingItemsSource)activity;
			issuesListener=(LicenseFixListener)activity;
		}catch(ClassCastException e){
			Log.w(LOG_TAG, "onAttach: Host Activity doesnt implement ISecurityIssuesProvider!");
			securityProvider=null;
			issuesListener=null;
		}
	}


	/**
	 * Sets the adapter for the listview, or clears and hides the list when there are no issues.
	 */
	private void setupAndRefreshListView(View view, List<EventItem> issues){
		if ((issues==null)||(issues.isEmpty())){
			Log.d(LOG_TAG,"setupAndRefreshListviewLayout: No security items. Clearing list.");
			ListView listView=(ListView)view.findViewById(R.id.ListViewActions);
			ActionCenterListAdapter adapter=(ActionCenterListAdapter)listView.getAdapter();
			if (adapter!=null){
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
			// INVISIBLE hides the list but keeps its space in the layout.
			listView.setVisibility(View.INVISIBLE);
		}else{
			listView.setVisibility(View.VISIBLE);
			adapter=(ActionCenterListAdapter)listView.getAdapter();
			
			// The first non-empty result creates the adapter; later results reuse it through
			// setItems.
			if (adapter==null){
				adapter=(ActionCenterListAdapter)new ActionCenterListAdapter(appContext, this,
						R.layout.action_center_issue_item, issues);
				listView.setAdapter(adapter);
			}else{
				adapter.setItems(activity, issues);
			}
		}
	}

	/**
	 * Handles the result of the uninstall request launched for an issue.
	 * @param requestCode the code requested when the intent was launched (offset plus issue position).
	 * @param resultCode result code from the request.
	 * @param data the result data.
	 */
	@Override
	public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "handleOnActivityResult requestCode " + requestCode+
				" resultCode "+ resultCode+" data "+data);
		// Undoes the offset added in deleteIssue, so request code 10003 maps back to position 3.
		// The row at that position is what gets checked, so the list is expected to be in the same
		// order as when the request was made.
		final int position=requestCode-REQUEST_CODE_OFFSET;
		final ThreatEventInfo threat=getThreatFromPosition(position);
		
		if (threat==null){
			Log.e(LOG_TAG, "handleOnActivityResult: error at getting threat of position "+Integer.valueOf(position).toString());
			return;
		}
			
		boolean isPackagePresent=PackageUtils.isPackageInstalled(threat.getThreatName());
		Log.i(LOG_TAG,"handleOnActivityResult: Package is "+(isPackagePresent ?"":"not ")+"present on the device");
			
		// A package that is still installed is taken as a cancelled uninstall. Only a missing
		// package removes the event from history.
		if (isPackagePresent==false){
			// As the package is not present, remove from history!
			EventDao eventDao = EventLogProvider.getInstance(getActivity());
			// Describes the history entry to update: the package threat (severity 1) by its threat
			// name, with status 2.
			ThreatEventRecord sre=new ThreatEventRecord();
			sre.setType(2);
			sre.setSeverity(1);
			sre.setThreatName(threat.getThreatName());
			sre.setStatus(2);
			eventDao.deleteEvent(sre);
			Log.i(LOG_TAG, "handleOnActivityResult: "+threat.getThreatName()+"uninstalled");

			
			if (MarketingAnalyticsManager.getInstance().isEnabled()){
				MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_LAST_MALWARE_REMOVED_DATE,null);
				MarketingAnalyticsManager.getInstance().setUserProperty(AnalyticsTracker.UserProperty.PROPERTY_LAST_MALWARE_REMOVED_DATE.getLabel(),
						Long.valueOf(CommonUtils.getCurrentTimeSeconds()));
			}
			
			// If the row view is still held, it is animated out and the animation end removes it
			// from the list. Otherwise the list is updated directly.
			View detectionView=pendingViews.get(Integer.valueOf(position));
			if (detectionView!=null){
				animateRemoval(detectionView,position);
				pendingViews.remove(Integer.valueOf(position));
			}else{
				// Not removed however, reload the list.
				removeIssueFromList(position);
			}
			WearHelper.getInstance().sendReloadRequest();
		}
		else{
			Log.i(LOG_TAG,"handleOnActivityResult: Uninstallation cancelled");
		}
	}


	@Override
	public void onItemSelected(FragmentResultCallback listener) {
		actionListener = listener;
	}
	
	private FragmentResultCallback actionListener;
	
	private void notifyActionCenterFinish(boolean value) {
		if(actionListener != null) {
			Bundle b = new Bundle();
			b.putBoolean(FragmentResults.genericBooleanValue, value);
			// The bundle is built but not passed to the listener
			actionListener.onFragmentResult(FragmentResults.FragmentResult.ACTION_CENTER_FINISH.ordinal(), null );
		}
	}

	/**
	 * Gives back the ThreatEventInfo at particular position
	 * @param position to be fetched.
	 * @return the threat item at that position, or null if it is not a threat.
	 */
	private ThreatEventInfo getThreatFromPosition(int position){
		ThreatEventInfo scanItem=null;
		if (threatList!=null){
			
			try{
				EventItem item=threatList.get(position);
				// Only items of type 2 are returned as threats. Any other type, or an out-of-range
				// position, gives null.
				if (item.getType()==2){
					scanItem=(ThreatEventInfo)item;
				}
			}catch(Exception e){
				Log.exception(e);
				Log.e(LOG_TAG,"getThreatFromPosition: Exception raised!!");
				scanItem=null;
			}
		}else{
			Log.e(LOG_TAG, "getThreatFromPosition: No threat list available!!");
		}
		return scanItem;
	}


	/**
	 * Asks to delete infection of specified position
	 * @param position to be deleted.
	 * @param view that will reference the security item to be removed from underlying scrollview.
	 */
	@Override
	public void deleteIssue(int position, View view) {
		// From the result in position get the responsible package.
		final ThreatEventInfo scanItem=getThreatFromPosition(position);
		
		if (scanItem!=null){
			isOperationInProgress=true;
			Analytics.sendEvent("Action_Center", "Delete", scanItem.getThreatName());
			// when uninstalling this view is lost, so we create a reference here.
			pendingViews.put(Integer.valueOf(position), view);
			
			boolean isUninstalled=ActionExecutor.executeActionForResult(scanItem,appContext,this,REQUEST_CODE_OFFSET+position);
			// On success the row is removed now. Otherwise the flag is cleared and an error dialog
			// is shown, unless the threat's severity is 1.
			if(isUninstalled){
				View detectionView=pendingViews.get(Integer.valueOf(position));
				if (detectionView!=null){
					// this will call removeIssueFromList callback when animation is finished.
					this.animateRemoval(detectionView,position);
					pendingViews.remove(Integer.valueOf(position));
				}else{
					// Not removed however, reload the list to update the view.
					removeIssueFromList(position);
					isOperationInProgress=false;
				}
			}
			else{
				isOperationInProgress=false;
				if (scanItem.getSeverity()!=1){
					// Uninstall activity is not started, so we need to tell the user
					// that this uninstallation has failed somehow.
					ActionExecutor.showDeleteErrorDialog(this);
				}
				
			}
		}
	}


	@Override
	public void whitelistIssue(int position, View view) {
		final ThreatEventInfo scanItem=getThreatFromPosition(position);
		
		if (scanItem!=null){
			isOperationInProgress=true;
			Analytics.sendEvent("Action_Center", "Whitelist", scanItem.getThreatName());
			// Unlike delete, the row is animated out at once, without waiting for any result.
			ActionExecutor.executeAction(scanItem,appContext);
			this.animateRemoval(view,position);
		}
	}
	/**
	 * Removes the issue at the given position and refreshes the list.
	 */
	private void removeIssueFromList(int position){
		Log.d(LOG_TAG, "removeIssueFromList: Removing issue in position: "+Integer.valueOf(position).toString());
		// The position is checked against the list bounds. An out-of-range position removes
		// nothing but still refreshes the adapter.
		if ((threatList!=null)&&
			(threatList.isEmpty()==false)&&
			(position<threatList.size())){
			threatList.remove(position);
		}
		if ((threatList==null)||(threatList.isEmpty())){
			View view=rootView.findViewById(R.id.ListViewActions);
			view.setVisibility(View.INVISIBLE);
		}
		if (adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	
	protected void animateRemoval(final View view,final int position) {

		final Animation animation = 
				AnimationUtils.loadAnimation(view.getContext(), R.anim.issue_remove);
		// The listener is set right after starting the animation. Its onAnimationEnd removes the
		// item from the list and clears isOperationInProgress.
		view.startAnimation(animation);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// When animation finished, clear animation of the view
				view.clearAnimation();
				removeIssueFromList(position);	
				isOperationInProgress=false;
			}
		});
	}



	/**
	 * Forwards the license fix request to the host activity.
	 * @param position not used.
	 * @param view not used.
	 */
	@Override
	public void fixLicense(int position, View view) {
		if (issuesListener==null){
			Log.w(LOG_TAG, "fixLicense: No listener for this event!");
		}else{
			issuesListener.fixLicense();
		}
	}
	
	/**
	 * Checks the device for security issues.
	 */
	private void checkDeviceStatus(){
		
		if (diagnosisManager==null){
			diagnosisManager=DiagnosisManager.getInstance(appContext);
		}
		
		// Asynchronous; results come back through onResult. A false return means no check was
		// started, and the list stays as it was.
		if ((diagnosisManager.checkStatusAsync(this, false)==false)){
			Log.d(LOG_TAG, "checkDeviceStatus: Can't check status");
		}
	}
	
	/**
	 * Receives the result of the diagnosis process and refreshes the issue list.
	 * @param result of the analysis.
	 */
	@Override
	public void onResult(DiagnosisManager.DiagnosisResult result) {
		List<EventItem> issues=null;

		// SAFE empties the list. Otherwise the reported threats are used (or a new empty list when
		// there are none), and any license issue is placed first.
		if (result.status==DiagnosisManager.DiagnosisStatus.SAFE){
			threatList=null;
		}else{
			issues=new ArrayList<EventItem>();
		
			// If found infection assign its value
			if (result.issueTypes.contains(DiagnosisManager.THREATS_ISSUE_TYPE))
				issues=(List<EventItem>)(List<?>)result.threatIssues.threats;
			
			if (result.issueTypes.contains(DiagnosisManager.LICENSE_EXPIRED_ISSUE_TYPE)||
					result.issueTypes.contains(DiagnosisManager.LICENSE_NOT_VALID_ISSUE_TYPE)){
				// Inserting at 0 shifts every threat down by one. List positions and request codes
				// refer to this combined list.
				issues.add(0,result.licenseIssue.license);
			}
			threatList=issues; 
		}

		setupAndRefreshListView(rootView, threatList);
		
	}
	
	
	
	@Override
	public void onProgress(DiagnosisManager.ThreatIssues issue, Object obj) {
		
	}


	@Override
	public void onStateChanged(DiagnosisManager.LicenseIssue condition, Object param2) {
		
	}
	

    /**
     * diagnosis events receiver
     */
    public class DiagnosisUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.i(LOG_TAG, "DiagnosisUpdateReceiver onReceive");
			// This action string must match the one registered in registerDiagnosisReceiver.
			if (intent.getAction().equals("com.syvetra.diagnosis.Diagnosismanager.STATUS_UPDATED")) {

                if (false==isOperationInProgress){
	                if (rootView!=null){
	                	loadEventList(rootView);           	
	                }
	                else{
	                	Log.w(LOG_TAG,"DiagnosisUpdateReceiver Action center fragment is not loaded at this point");
	                }
                }
                else{
                	Log.i(LOG_TAG,"DiagnosisUpdateReceiver Operation in progress, ingnore intent");
                }

            }
            else{
            	Log.w(LOG_TAG,"DiagnosisUpdateReceiver invalid event");
            }
        }
    }
    
}
