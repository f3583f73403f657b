/*
 * Drives the phone call blocking screen. It owns a PhoneCallFragmentModel in viewState and picks
 * the visible sub-screen by writing ViewState ordinals into mainState, while keeping its own back
 * stack of those ordinals. doNext chooses the entry screen from the PhoneCallControl state, doStep
 * switches screens and attaches or drops the adapters each screen needs, and doBack and isReady
 * walk the stack back. Actions that need runtime permissions request them with a RequestCode and
 * resume in onRequestPermissionsResult, and picked contacts return through onActivityResult. A
 * local broadcast receiver, registered in onCreate and removed in onDestroy, reloads the lists
 * when block data changes, and three inner adapters render rows from the shared model.
 */
package com.syvetra.phonecallcontrol.viewmodels;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.databinding.ObservableArrayList;
import android.databinding.ObservableField;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.syvetra.antivirus.dialogstate.ScanDialogState;
import com.syvetra.commons.viewmodels.ViewModelBase;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.FragmentResults.FragmentResult;
import com.syvetra.pandaav.GenericDialogFragment2;
import com.syvetra.pandaav.RequestCodes.RequestCode;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaav.callblocks.CallLogItemBinding;
import com.syvetra.pandaav.callblocks.PhoneCallBlocksByUserListItemBinding;
import com.syvetra.pandaav.callblocks.PhoneCallBlocksChildItemBinding;
import com.syvetra.pandaav.callblocks.PhoneCallBlocksGroupItemBinding;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.phonecallcontrol.CallBlockManager;
import com.syvetra.phonecallcontrol.NewNumberDialogFragment;
import com.syvetra.phonecallcontrol.PhoneCallControl;
import com.syvetra.phonecallcontrol.PhoneCallControl.ChangeType;
import com.syvetra.phonecallcontrol.PhoneCallControl.NumberKind;
import com.syvetra.phonecallcontrol.PhoneCallControlProvider;
import com.syvetra.phonecallcontrol.models.BlockedContactModel;
import com.syvetra.phonecallcontrol.models.CallBlockListItemModel;
import com.syvetra.phonecallcontrol.models.PhoneCallFragmentModel;
import com.syvetra.phonecallcontrol.models.PhoneCallFragmentModel.ViewState;
import com.syvetra.utils.App;
import com.syvetra.utils.IntentsUtils;
import com.syvetra.utils.PhoneUtils;
import com.syvetra.utils.SystemPermissions;
import com.syvetra.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Most methods dereference viewState.get(), which holds nothing until onCreate sets the model, so
 * onCreate has to run before the action, result and back methods are called.
 */
public class FragmentPhoneCallViewModel extends ViewModelBase {
    private static final String TAG="FragmentPhoneCallViewModel";

    public static final String URI_PATH_KEY = "URI_PATH";
    public static final String INTENT_FLAGS_KEY = "INTENT_FLAGS";

    /**
     * Holds the model whose observable fields (mainState, blockState, the event lists, the flags
     * and counters) make up the screen state; it stays empty until onCreate sets it.
     */
    public ObservableField<PhoneCallFragmentModel> viewState = new ObservableField<>();

    /**
     * Receives the result sent by finish; while it is null, finish sends nothing.
     */
    private FragmentResultCallback callback = null;

    /**
     * The user list and call log views are located once in findViews from rootView; the report
     * list is looked up lazily in prepareBlocksReport and dropped again in
     * clearBlocksReportAdapter.
     */
    private ListView blocksListView = null;
    private RecyclerView callLogsRecyclerView = null;
    private ExpandableListView blocksReportListView = null;

    /**
     * Non-null exactly while a receiver is registered; registerReceiver and unregisterReceiver use
     * it as their guard.
     */
    private GenericReceiver phoneCallReceiver = null;

    /**
     * Screens the user can return to, stored as ViewState ordinals; doStep pushes when asked to,
     * and doBack pops and shows the new top.
     */
    Stack<Integer> backStack = new Stack<>();

    /**
     * Permissions still needed for activation, refilled by changeStatus and doNext from
     * getUnknownNumbers and requested as a group by requestNeededPermissions.
     */
    List<String> neededPermissions = new ArrayList<>();

    private Fragment fragment = null;

    private RecyclerView.LayoutManager layoutManager = null;
    /**
     * Adapters are created by doStep's prepare methods when their screen is entered and set to
     * null by the clear methods on most other steps, so a later visit builds a fresh one.
     */
    private ListBlocksAdapter blocksAdapter = null;
    private RecyclerView.Adapter callLogsAdapter = null;
    private BlocksReportAdapter blocksReportAdapter = null;

    /**
     * Layout root searched by findViews; the report list is found through fragment.getView()
     * instead.
     */
    private View rootView = null;

    /**
     * Set when the add number permissions are granted, so the add number dialog is shown on resume.
     */
    private boolean pendingAddNumber = false;

    /**
     * Only stores the references; nothing is read from the fragment or the view until onCreate.
     */
    public FragmentPhoneCallViewModel(Fragment fragment, View rootView)
    {
        this.fragment = fragment;
        this.rootView = rootView;
    }

    @Override
    public void setCallback(FragmentResultCallback callbackRef)
    {
        callback = callbackRef;
    }


    /**
     * The receiver is registered before the lists load, so a change broadcast during setup is
     * still handled. refreshLists then fills the model while no adapter exists yet, so its notify
     * calls are skipped. findViews must precede doNext because doNext ends in doStep, whose
     * prepare methods need the located views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.i(TAG,"Initialize() -> Enter");

        //Register the receiver to process the phone call changes
        registerReceiver();

        //Configure observable collection

        PhoneCallFragmentModel model = new PhoneCallFragmentModel();
        model.initialize();
        viewState.set(model);

        refreshLists(PhoneCallControl.ChangeType.ALL);

        findViews();
        doNext();

        Log.i(TAG,"Initialize() -> Exit");

    }

    /**
     * Reloads the model lists chosen by type: ALL reloads both, USER_BLOCKS only the user block
     * list, BLOCKS only the report list; any other value, null included, reloads neither and only
     * updates loading. For example a broadcast carrying USER_BLOCKS refreshes blockListEvents and
     * its counters and leaves navigationEvents and the report cache untouched.
     */
    private void refreshLists(PhoneCallControl.ChangeType type)
    {
        if (viewState != null) {



            if (ChangeType.ALL == type || ChangeType.USER_BLOCKS == type) {
                Log.i(TAG, "Update list user blocks in UI");

                // The list is cleared and refilled in place rather than replaced, so the same
                // ObservableArrayList that ListBlocksAdapter reads through getCount and getItem
                // stays the one shown.
                viewState.get().blockListEvents.clear();
                viewState.get().blockListEvents.addAll(PhoneCallControlProvider.getPhoneCallControl().getUserBlockList());
                // Recomputes hasBlocks, hasContacts and blockCount for the new contents before the
                // adapter redraws.
                updateUserBlocksList(viewState.get().blockListEvents);

                if (blocksAdapter != null) {
                    blocksAdapter.notifyDataSetChanged();
                }
            }


            if (ChangeType.ALL == type || ChangeType.BLOCKS == type) {
                Log.i(TAG, "Update list blocks in UI");

                viewState.get().navigationEvents.clear();
                // navigationEvents holds the BlockedContactModel entries that BlocksReportAdapter
                // shows as groups, one group per entry.
                viewState.get().navigationEvents.addAll(PhoneCallControlProvider.getPhoneCallControl().hasChangedCacheValues());

                // callLogCount takes the value of getMaxBlocks, the same value doNext compares
                // with zero to choose between HAS_ADDED_BLOCKS_BUT_NOT_DETECTED and
                // BLOCKS_DETECTED.
                viewState.get().callLogCount.set(Integer.valueOf(PhoneCallControlProvider.getPhoneCallControl().getMaxBlocks()));
                if (blocksReportAdapter != null) {
                    // The report adapter caches grouped child rows by group position, so the cache
                    // is emptied here; otherwise getChildrenCount would keep serving rows built
                    // from the old navigationEvents.
                    blocksReportAdapter.entries.clear();
                    blocksReportAdapter.notifyDataSetChanged();
                }
            }

            // loading mirrors isActive on every refresh, whatever type was passed.
            boolean active = PhoneCallControlProvider.getPhoneCallControl().isActive();
            Log.d(TAG, "isActivate: " + active);
            viewState.get().loading.set(active);
        }

    }

    /**
     * Rebuilds the flags and the selection counter from scratch. hasBlocks ends true only if an
     * item of kind HIDE is present, hasContacts only if an item of kind UNKNOWN is present, and
     * blockCount starts as the number of items already selected. A property callback is attached
     * to each item so blockCount follows later changes.
     */
    private void updateUserBlocksList(ObservableArrayList<CallBlockListItemModel> items)
    {
        Log.i(TAG,"updateUserBlocksListData -> ENTER with list count "+items.size());

        // Reset first, so an empty list or one with no HIDE or UNKNOWN item leaves both flags
        // false and the counter at zero.
        viewState.get().hasBlocks.set(false);
        viewState.get().hasContacts.set(false);
        viewState.get().blockCount.set(0);

        for (CallBlockListItemModel item: items)
        {


            Log.i(TAG,"updateUserBlocksListData -> Item. Type: "+item.getType()+" Name:"+item.name + " Number:"+item.number);
            // Item types are stored as NumberKind ordinals, so they are compared against ordinal()
            // rather than the enum constants.
            if (item.getType() == NumberKind.HIDE.ordinal())
            {
                Log.i(TAG, "onPropertyChanged -> The item is hide numbers");
                viewState.get().hasBlocks.set(true);
            }
            if (item.getType() == NumberKind.UNKNOWN.ordinal())
            {
                Log.i(TAG, "onPropertyChanged -> The item is unknown numbers");
                viewState.get().hasContacts.set(true);
            }


            // The callback reacts to one property id only and ignores the rest. A selected item
            // adds one to blockCount and a deselected one subtracts one, never going below zero.
            // For example with two selected rows blockCount is 2; deselecting both gives 0, and a
            // further deselect event leaves it at 0.
            item.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int propertyId) {

                    //Id of the selected property
                    if (15 == propertyId) {
                        Log.i(TAG, "onPropertyChanged -> Selected status change");

                        //Convenience conversion...
                        CallBlockListItemModel model = (CallBlockListItemModel) sender;
                        if (model != null) {

                            Log.i(TAG, "onPropertyChanged -> numSelectedBlocks before change: " + viewState.get().blockCount.get());

                            if (model.isSelected()) {
                                viewState.get().blockCount.set(Integer.valueOf(viewState.get().blockCount.get().intValue() + 1));
                            } else if (viewState.get().blockCount.get().intValue() > 0) {
                                viewState.get().blockCount.set(Integer.valueOf(viewState.get().blockCount.get().intValue() - 1));
                            }

                            Log.i(TAG, "onPropertyChanged -> numSelectedBlocks: " + viewState.get().blockCount.get());

                        }
                    }
                }
            });

            // Counts the item if it is already selected when loaded.
            if (item.isSelected())
                viewState.get().blockCount.set(Integer.valueOf(viewState.get().blockCount.get().intValue() + 1));
        }

        Log.i(TAG,"updateUserBlocksListData -> EXIT");
    }

    /**
     * Undoes onCreate in reverse order: the receiver goes first, so no broadcast can reach
     * refreshLists after the model is released.
     */
    @Override
    public void onDestroy() {

        Log.i(TAG,"Finalize() -> Enter");

        //Unregister the receiver
        unregisterReceiver();

        if (viewState != null)
            viewState.get().release();

        Log.i(TAG,"Finalize() -> Exit");
    }

    /**
     * Only PhoneCall_NewContactCode is handled here; it comes back from the contact picker started
     * by addContact.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG,"onActivityResult() -> Enter with: "+requestCode);

        if (requestCode == RequestCode.PhoneCall_NewContactCode.ordinal()) {

            if (resultCode != Activity.RESULT_CANCELED) {
                // Declared outside the try so the finally block can close it whatever happens
                // inside.
                Cursor cursor = null;
                try {

                    Uri contactUri = data.getData();
                    // Querying the picked Uri with no projection returns every column, which
                    // logCursor then writes to the log.
                    cursor = fragment.getContext().getContentResolver().query(contactUri, null, null, null, null);

                    // logCursor walks every row and leaves the cursor past the last one, which is
                    // why moveToFirst is called again before the columns are read.
                    logCursor(cursor);

                    if (cursor != null) {
                        cursor.moveToFirst();
                        final String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        final String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        final String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        // The thumbnail Uri is preferred; when it is null or empty the full photo
                        // Uri is read instead, which may also be null.
                        String contactPhoto = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                        if ((contactPhoto == null) || (contactPhoto.isEmpty())) {
                            contactPhoto = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                        }

                        Log.i(TAG, "onActivityResult() -> Get number from intent data: " + number + " displayName:" + contactName);

                        //Add the number if not empty
                        if ((number != null) && (!number.isEmpty()))
                        {
                            final CallBlockListItemModel item = new CallBlockListItemModel(contactID, number, contactName, contactPhoto);
                            // A false result from addBlockedNumber is shown to the user as an
                            // existing entry; analytics are sent only for an actual addition and
                            // only while marketing analytics are enabled.
                            if (!PhoneCallControlProvider.getPhoneCallControl().addBlockedNumber(item)) {
                                showContactExists();
                            }
                            else {
                                if (MarketingAnalyticsManager.getInstance().isEnabled()) {
                                    Bundle bundle = new Bundle();

                                    bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_PHONE_CALL_TYPE.getLabel(), AnalyticsTracker.CallerIdType.TYPE_CONTACT.getLabel());

                                    MarketingAnalyticsManager.getInstance().trackEvent(
                                            AnalyticsTracker.AnalyticsEvent.EVENT_PHONE_CONTROL_ADD_BLOCK, bundle);
                                }
                            }
                        }
                    }

                } catch (final Exception e) {
                    Log.exception(e);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }

            // Every non-cancelled result leads to the user block list, whether or not a number was
            // actually added.
            if (resultCode != Activity.RESULT_CANCELED)
                doStep(PhoneCallFragmentModel.ViewState.LIST_BLOCKED_BY_USER_LIST, true);
        }
    }

    /**
     * Debug helper that logs every column of every row; a column whose value cannot be read as a
     * string is logged and skipped without stopping the loop.
     */
    private void logCursor(Cursor cursor)
    {
        if (cursor != null) {
            Log.i(TAG, "onActivityResult() -> Main cursor count: " + cursor.getColumnCount());
            cursor.moveToFirst();

            while ((cursor != null) && (!cursor.isAfterLast())) {
                Log.i(TAG, "onActivityResult() -> Column count: " + cursor.getColumnCount());

                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    try {
                        Log.i(TAG, "onActivityResult() -> Cursor expanded " + i + " ColumnName: " + cursor.getColumnName(i) + " ColumnValue: " + cursor.getString(i));
                    }
                    catch (Exception e) {
                        Log.exception(e);
                    }
                }
                cursor.moveToNext();

            }
        }
    }

    /**
     * Results from child fragments are only logged; nothing here reacts to them.
     */
    @Override
    public void onFragmentResult(int requestCode, Bundle extras)
    {
        Log.i(TAG,"onFragmentResult() -> Enter with: "+requestCode);

    }

    /**
     * Each request code resumes the action that asked for the permissions. When allGranted reports
     * false the action is dropped, except for activation, which re-notifies loading so its
     * observers read the unchanged value again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults)
    {
        Log.i(TAG,"onRequestPermissionsResult() -> Enter with request code: "+requestCode);

        //Evaluate the result
        if (requestCode == RequestCode.PhoneCall_AskPermissionToBlockUnknownNumbersCode.ordinal()) {
            if (SystemPermissions.allGranted(grantResults)) {
                blockUnknownNumbers();
            }
        }
        else if (requestCode == RequestCode.PhoneCall_AskPermissionToBlockHideNumbersCode.ordinal()) {
            if (SystemPermissions.allGranted(grantResults)) {
                blockHideNumbers();
            }
        }
        else if (requestCode == RequestCode.PhoneCall_AskPermissionToSelectContactCode.ordinal()) {
            if (SystemPermissions.allGranted(grantResults)) {
                addContact();
            }
        }
        else if (requestCode == RequestCode.PhoneCall_AskNeedPermission.ordinal()) {
            if (SystemPermissions.allGranted(grantResults)) {
                doNext();
            }
        }
        else if (requestCode == RequestCode.PhoneCall_AskPermissionToSelectContactFromLogRegistryCode.ordinal()) {
            if (SystemPermissions.allGranted(grantResults)) {
                addNumberFromCallLogInternal();
            }
        }
        else  if (requestCode == RequestCode.PhoneCall_AskNeedPermissionToActivate.ordinal())
        {
            if (SystemPermissions.allGranted(grantResults)) {
                // Toggles activation now that the permissions are granted, completing the step
                // that changeStatus deferred.
                CallBlockManager.getInstance().setActivated(CallBlockManager.getInstance().isActivated() ? false : true);
            }
            else {
                viewState.get().loading.notifyChange();
            }
        }
        else  if (requestCode == RequestCode.PhoneCall_AskPermissionToAddNewNumber.ordinal())
        {
            if (SystemPermissions.allGranted(grantResults)) {
                pendingAddNumber = true;
            }
        }
    }

    /**
     * Ends the screen through finish with the shop flag set, so the result bundle carries
     * launchShop and the referral label.
     */
    public void onPurchase(){
        Log.i(TAG,"onPurchase");

        finish(FragmentResult.PHONE_CALL_CONTROL_FINISH, true);
    }

    /**
     * Shows the ways to add a block; doStep keeps the user list and call log adapters while
     * ADD_NEW_BLOCK is shown.
     */
    public void addBlock(){
        Log.i(TAG,"addBlock");
        doStep(PhoneCallFragmentModel.ViewState.ADD_NEW_BLOCK, true);
    }



    /**
     * Blocking all unknown numbers needs phone state and contacts access. When the check reports
     * PERMISSION_DENIED they are requested, and blockUnknownNumbers runs from
     * onRequestPermissionsResult after a full grant; otherwise it runs at once.
     */
    public void blockUnknownNumber()
    {
        Log.i(TAG,"blockUnknownNumber");

        String[] neededPermissions = new String[2];
        neededPermissions[0] = Manifest.permission.READ_PHONE_STATE;
        neededPermissions[1] = Manifest.permission.READ_CONTACTS;

        if (SystemPermissions.checkPermissions(App.getAppContext(),neededPermissions) == PackageManager.PERMISSION_DENIED){
            SystemPermissions.requestFragmentPermissions(fragment,
                    neededPermissions,
                    RequestCode.PhoneCall_AskPermissionToBlockUnknownNumbersCode.ordinal(),
                    true);
        }
        else {
            blockUnknownNumbers();
        }
    }



    /**
     * Same pattern with phone state only; on a full grant the result handler calls
     * blockHideNumbers.
     */
    public void blockHideNumber()
    {
        Log.i(TAG,"blockHideNumber");

        String[] neededPermissions = new String[1];
        neededPermissions[0] = Manifest.permission.READ_PHONE_STATE;

        if (SystemPermissions.checkPermissions(App.getAppContext(),neededPermissions) == PackageManager.PERMISSION_DENIED){
            SystemPermissions.requestFragmentPermissions(fragment,
                    neededPermissions,
                    RequestCode.PhoneCall_AskPermissionToBlockHideNumbersCode.ordinal(),
                    true);
        }
        else {
            blockHideNumbers();
        }
    }

    /**
     * Same pattern with phone state and contacts, but a grant sets pendingAddNumber, so the dialog
     * opens from onResume rather than from the result handler.
     */
    public void addNewNumber()
    {
        Log.i(TAG,"addNewNumber");

        String[] neededPermissions = new String[2];
        neededPermissions[0] = Manifest.permission.READ_PHONE_STATE;
        neededPermissions[1] = Manifest.permission.READ_CONTACTS;

        if (SystemPermissions.checkPermissions(App.getAppContext(),neededPermissions) == PackageManager.PERMISSION_DENIED){
            SystemPermissions.requestFragmentPermissions(fragment,
                    neededPermissions,
                    RequestCode.PhoneCall_AskPermissionToAddNewNumber.ordinal(),
                    true);
        }
        else {
            showAddNumberDialog();
        }
    }

    /**
     * Shows the add number dialog.
     */
    private void showAddNumberDialog() {

        // Shown through the activity's fragment manager; the callback registered right after show
        // decides where the user lands when the dialog reports a result.
        NewNumberDialogFragment dialog = new NewNumberDialogFragment();
        dialog.setCancelable(true);
        dialog.setStyle(dialog.STYLE_NO_TITLE,0);
        dialog.show(fragment.getActivity().getSupportFragmentManager(),"add new number");
        dialog.onItemSelected(new FragmentResultCallback () {
            @Override
            public void onFragmentResult(int requestCode, Bundle bundle) {

                // If at least one user block exists afterwards the user list is shown; otherwise
                // doBack returns to the previous screen, for example from ADD_NEW_BLOCK back to
                // NO_BLOCKS.
                if (PhoneCallControlProvider.getPhoneCallControl().getUserBlockCount() > 0)
                    doStep(ViewState.LIST_BLOCKED_BY_USER_LIST, true);
                else
                    doBack();
            }
        });
    }

    /**
     * Same permission pattern as the other add actions; once contacts and phone state are granted,
     * addContact opens the contact picker.
     */
    public void selectContact()
    {
        String[] neededPermissions = new String[2];
        neededPermissions[0] = Manifest.permission.READ_PHONE_STATE;
        neededPermissions[1] = Manifest.permission.READ_CONTACTS;

        if (SystemPermissions.checkPermissions(App.getAppContext(),neededPermissions) == PackageManager.PERMISSION_DENIED){
            SystemPermissions.requestFragmentPermissions(fragment,
                    neededPermissions,
                    RequestCode.PhoneCall_AskPermissionToSelectContactCode.ordinal(),
                    true);
        }
        else {
            addContact();
        }
    }

    /**
     * Requests the whole neededPermissions list under PhoneCall_AskNeedPermission. A full grant
     * re-runs doNext, which reads the list again and can move on from IS_NEED_ACCEPT_PERMISSIONS.
     * When the check does not report PERMISSION_DENIED, doNext runs at once.
     */
    public void requestNeededPermissions()
    {
        if (SystemPermissions.checkPermissions(App.getAppContext(), neededPermissions.toArray(new String[neededPermissions.size()])) == PackageManager.PERMISSION_DENIED) {
            SystemPermissions.requestFragmentPermissions(fragment,
                    neededPermissions.toArray(new String[neededPermissions.size()]),
                    RequestCode.PhoneCall_AskNeedPermission.ordinal(),
                    true);
        }
        else {
            doNext();
        }

    }

    /**
     * Flips CallBlockManager activation. Turning it on first fetches the permission list from
     * getUnknownNumbers; when that list is non-empty, the flip is deferred to
     * onRequestPermissionsResult and happens only after a full grant. Turning it off never asks
     * and flips at once.
     */
    public void changeStatus()
    {
        boolean active = CallBlockManager.getInstance().isActivated();

        boolean doIt = true;

        //Only check the permissions when activating
        if (!active) {
            // The fetched list also replaces the field, so a later requestNeededPermissions asks
            // for the same permissions.
            neededPermissions = PhoneCallControlProvider.getPhoneCallControl().getUnknownNumbers();
            if (neededPermissions.size() > 0) {

                Log.i(TAG, "Its neccessary ask permissions to activate. Move changeStatus from " + active + " to " + (!active));

                SystemPermissions.requestFragmentPermissions(fragment,
                        neededPermissions.toArray(new String[neededPermissions.size()]),
                        RequestCode.PhoneCall_AskNeedPermissionToActivate.ordinal(),
                        true);
                doIt = false;
            }
        }

        if (doIt) {
            Log.i(TAG, "changeStatus from " + active + " to " + (!active));
            CallBlockManager.getInstance().setActivated(active ? false : true);
        }
        else
        {
            Log.i(TAG, "NOT changeStatus from " + active);
        }

    }

    /**
     * The picker runs over phone rows, so onActivityResult can read CONTACT_ID, NUMBER and
     * DISPLAY_NAME from the picked row.
     */
    private void addContact()
    {
        Log.i(TAG,"addContact");

        Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

        IntentsUtils.startActivitySecure(fragment,
                contactIntent,
                RequestCode.PhoneCall_NewContactCode.ordinal(),
                false);
    }

    /**
     * Reached directly or after the call log permissions are granted; the call log itself is
     * loaded when doStep creates LogsCallAdapter.
     */
    private void addNumberFromCallLogInternal()
    {
        Log.i(TAG,"addNumberFromPhoneRegistryInternal");

        doStep(PhoneCallFragmentModel.ViewState.CALL_LOGS_LIST, true);

    }

    /**
     * Reading the call log needs READ_CALL_LOG on top of phone state and contacts; a full grant
     * resumes in addNumberFromCallLogInternal.
     */
    public void addNumberFromPhoneRegistry()
    {
        Log.i(TAG,"addNumberFromPhoneRegistry");

        String[] neededPermissions = new String[3];
        neededPermissions[0] = Manifest.permission.READ_PHONE_STATE;
        neededPermissions[1] = Manifest.permission.READ_CALL_LOG;
        neededPermissions[2] = Manifest.permission.READ_CONTACTS;

        if (SystemPermissions.checkPermissions(App.getAppContext(),neededPermissions) == PackageManager.PERMISSION_DENIED){
            SystemPermissions.requestFragmentPermissions(fragment,
                    neededPermissions,
                    RequestCode.PhoneCall_AskPermissionToSelectContactFromLogRegistryCode.ordinal(),
                    true);
        }
        else {
            addNumberFromCallLogInternal();
        }

    }

    /**
     * Uses the same stack walk as the system back, so a cancelled add returns to whichever screen
     * opened it.
     */
    public void cancelAddNewBlock(){
        Log.i(TAG,"calcelAddNewBlock");
        doBack();
    }

    /**
     * Pushed like the other steps; reaching the user list can also reset the back stack, see
     * doStep.
     */
    public void manageBlock(){
        Log.i(TAG,"manageBlock");
        doStep(PhoneCallFragmentModel.ViewState.LIST_BLOCKED_BY_USER_LIST, true);
    }

    /**
     * Entering the report builds a fresh report adapter and drops the user list and call log
     * adapters.
     */
    public void showReports(){
        Log.i(TAG,"showReports");
        doStep(PhoneCallFragmentModel.ViewState.BLOCKS_REPORT, true);
    }

    /**
     * Selected items are collected first and removed in one call. The count is read before
     * removal, so when every item was selected the difference is zero and doNext picks the next
     * screen. For example 3 items with 3 selected give 3 - 3 = 0, while 2 selected give 1 and keep
     * the list screen.
     */
    public void removeSelectedUserBlocks(){
        List<CallBlockListItemModel> itemsToRemove = new ArrayList<>();

        Log.i(TAG,"removeSelectedUserBlocks");

        for (CallBlockListItemModel item: viewState.get().blockListEvents)
        {
            if (item.isSelected()) {
                itemsToRemove.add(item);
            }
        }

        int count = viewState.get().blockListEvents.size();

        PhoneCallControlProvider.getPhoneCallControl().removeBlockedNumbers(itemsToRemove);

        //Implies everything has been deleted
        if (count - itemsToRemove.size() <= 0)
            doNext();
    }

    /**
     * blockCount is not reset here; it follows the deselections through the property callbacks
     * registered in updateUserBlocksList.
     */
    public synchronized void clearSelectedUserBlocks(){
        Log.i(TAG,"removeSelectedUserBlocks");

        for (CallBlockListItemModel item: viewState.get().blockListEvents)
        {
            //Unselect the item
            item.setSelected(false);
        }

    }

    /**
     * Once this entry of kind HIDE is in the user list, updateUserBlocksList sets hasBlocks.
     */
    private void blockHideNumbers()
    {
        //Special item that blocks the hidden numbers
        final CallBlockListItemModel item = new CallBlockListItemModel(PhoneCallControl.NumberKind.HIDE.ordinal(),
                "PRIVATE_NUMBER",
                App.getAppContext().getResources().getString(R.string.phone_call_control_manage_user_blocks_hide_numbers));
        // Analytics are recorded only when addBlockedNumber reports a new entry; the user list is
        // shown either way, and unlike the contact path no already-exists dialog appears.
        if (PhoneCallControlProvider.getPhoneCallControl().addBlockedNumber(item))
        {
            if (MarketingAnalyticsManager.getInstance().isEnabled()) {
                Bundle bundle = new Bundle();

                bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_PHONE_CALL_TYPE.getLabel(), AnalyticsTracker.CallerIdType.TYPE_HIDE.getLabel());

                MarketingAnalyticsManager.getInstance().trackEvent(
                        AnalyticsTracker.AnalyticsEvent.EVENT_PHONE_CONTROL_ADD_BLOCK, bundle);
            }
        }


        doStep(PhoneCallFragmentModel.ViewState.LIST_BLOCKED_BY_USER_LIST,true);
    }

    /**
     * Same flow as blockHideNumbers with an entry of kind UNKNOWN; when it is in the list,
     * updateUserBlocksList sets hasContacts.
     */
    private void blockUnknownNumbers()
    {
        final CallBlockListItemModel item = new CallBlockListItemModel(PhoneCallControl.NumberKind.UNKNOWN.ordinal(),
              "UNKNONWN_NUMBERS",
              App.getAppContext().getResources().getString(R.string.phone_call_control_add_block_all_unknown_numbers));
        if (PhoneCallControlProvider.getPhoneCallControl().addBlockedNumber(item))
        {
            if (MarketingAnalyticsManager.getInstance().isEnabled()) {
                Bundle bundle = new Bundle();

              bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_PHONE_CALL_TYPE.getLabel(), AnalyticsTracker.CallerIdType.TYPE_UNKNOWN.getLabel());

              MarketingAnalyticsManager.getInstance().trackEvent(
                      AnalyticsTracker.AnalyticsEvent.EVENT_PHONE_CONTROL_ADD_BLOCK, bundle);
            }
        }

        doStep(PhoneCallFragmentModel.ViewState.LIST_BLOCKED_BY_USER_LIST, true);
    }

    /**
     * Builds the adapter once per visit; it stays until doStep clears it. If findViews found no
     * list view, nothing is built.
     */
    private void prepareListBlocksByUser()
    {
        Log.i(TAG,"prepareListBlocksByUser");

        if (blocksListView != null) {
            if (blocksAdapter == null) {
                //Add list of items
                blocksAdapter = new ListBlocksAdapter(PhoneCallControlProvider.getPhoneCallControl().getUserBlockList());
                blocksListView.setAdapter(blocksAdapter);
            }
        }
    }

    /**
     * Creating LogsCallAdapter reloads the call log into callLogEvents, so each new visit to
     * CALL_LOGS_LIST reads the log again.
     */
    private void prepareCallLogs()
    {
        if (callLogsRecyclerView != null) {
            if (callLogsAdapter == null) {
                //Add list of items
                callLogsAdapter = new LogsCallAdapter();
                callLogsRecyclerView.setAdapter(callLogsAdapter);
            }
        }
    }

    /**
     * Either view may be missing from the layout; later uses check for null before touching it.
     */
    private void findViews()
    {
        if (rootView != null) {
            blocksListView = (ListView) rootView.findViewById(R.id.listPhoneCallBlocksByUser);

            callLogsRecyclerView = (RecyclerView) rootView.findViewById(R.id.listCallLogs);
            if (callLogsRecyclerView != null) {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                callLogsRecyclerView.setHasFixedSize(true);

                // use a linear layout manager
                layoutManager = new LinearLayoutManager(App.getAppContext());
                callLogsRecyclerView.setLayoutManager(layoutManager);
            }
        }
    }

    /**
     * The view reference doubles as the "already prepared" marker. clearBlocksReportAdapter resets
     * it, so the next visit to BLOCKS_REPORT builds a new adapter with an empty cache.
     */
    private void prepareBlocksReport()
    {
        if (blocksReportListView == null) {
            blocksReportListView = (ExpandableListView)fragment.getView().findViewById(R.id.phone_call_blocks_report_list);

            if (blocksReportListView != null) {
                // Removes the default expand arrow; the adapter stores the expanded state in each
                // group model's selected flag instead.
                blocksReportListView.setGroupIndicator(null);
                blocksReportListView.setClickable(true);

                blocksReportAdapter = new BlocksReportAdapter();

                blocksReportListView.setAdapter(blocksReportAdapter);
            }

        }

    }

    /**
     * Picks the entry screen in this order: PURCHASE when purchasable; NO_BLOCKS when the user has
     * no blocks; otherwise IS_NEED_ACCEPT_PERMISSIONS if blocking is active and permissions are
     * still missing, else HAS_ADDED_BLOCKS_BUT_NOT_DETECTED when getMaxBlocks is 0, or
     * BLOCKS_DETECTED. For example 2 user blocks, active, no missing permissions and getMaxBlocks
     * of 5 give BLOCKS_DETECTED.
     */
    private void doNext()
    {
        Log.i(TAG,"doNext -> ENTER");

        viewState.get().mainState.set(viewState.get().mainState.get());

        if (PhoneCallControlProvider.getPhoneCallControl().isPurchasable())
        {
            Log.i(TAG,"doNext -> Set purchase status");

            doStep(PhoneCallFragmentModel.ViewState.PURCHASE, true);
        }
        //No user items
        else if (PhoneCallControlProvider.getPhoneCallControl().getUserBlockCount() == 0)
        {
            Log.i(TAG,"doNext -> No block items status");

            doStep(PhoneCallFragmentModel.ViewState.NO_BLOCKS, true);
        }
        //User items
        else if (PhoneCallControlProvider.getPhoneCallControl().getUserBlockCount() > 0)
        {
            Log.i(TAG,"doNext -> No block items status");

            boolean needPermissions = false;

            //When active, the needed permissions may not have been accepted yet
            if (PhoneCallControlProvider.getPhoneCallControl().isActive()) {

                // Permissions are checked only while active, and the assignment refreshes
                // neededPermissions so requestNeededPermissions asks for exactly this list.
                needPermissions = ((neededPermissions = PhoneCallControlProvider.getPhoneCallControl().getUnknownNumbers()).size() > 0);

            }

            //Permissions has to be requested
            if (needPermissions)
            {
                // This step is not pushed, so the back stack keeps its earlier screens.
                doStep(PhoneCallFragmentModel.ViewState.IS_NEED_ACCEPT_PERMISSIONS, false);
            }
            else if (PhoneCallControlProvider.getPhoneCallControl().getMaxBlocks() == 0) {
                doStep(PhoneCallFragmentModel.ViewState.HAS_ADDED_BLOCKS_BUT_NOT_DETECTED, true);
            }
            else{
                doStep(PhoneCallFragmentModel.ViewState.BLOCKS_DETECTED, true);

            }

        }
    }

    /**
     * Switches to nextStep in three stages: attach or drop each screen's adapter, update the back
     * stack when add2BackStack is set, then copy the old mainState into blockState and set the new
     * one. The user list and call log adapters are kept while ADD_NEW_BLOCK is shown; the report
     * adapter is dropped on every step other than BLOCKS_REPORT.
     */
    private void doStep(PhoneCallFragmentModel.ViewState nextStep, boolean add2BackStack)
    {
        Log.i(TAG,"doStep with nextStep: "+nextStep + " previousStep: " + PhoneCallFragmentModel.ViewState.values()[viewState.get().mainState.get()]);

        if (nextStep == PhoneCallFragmentModel.ViewState.BLOCKS_REPORT)
            prepareBlocksReport();
        else
            clearBlocksReportAdapter();


        if (nextStep == PhoneCallFragmentModel.ViewState.LIST_BLOCKED_BY_USER_LIST)
            prepareListBlocksByUser();
        else if (nextStep != PhoneCallFragmentModel.ViewState.ADD_NEW_BLOCK)
            clearListAdapter();

        if (nextStep == PhoneCallFragmentModel.ViewState.CALL_LOGS_LIST)
            prepareCallLogs();
        else if (nextStep != PhoneCallFragmentModel.ViewState.ADD_NEW_BLOCK)
            clearCallLogsAdapter();


        if (add2BackStack) {
            //Always delete when the user back to the first page with
            //values
            if (nextStep == PhoneCallFragmentModel.ViewState.LIST_BLOCKED_BY_USER_LIST) {

                //Not need to go back!!!
                if ((backStack.size() > 1) && (backStack.contains(PhoneCallFragmentModel.ViewState.NO_BLOCKS.ordinal()))) {
                    // Reaching the user list with NO_BLOCKS still below it means the first block
                    // was just added from the empty screen, so the stack is reset and
                    // setConfiguration(true) is applied. For example [NO_BLOCKS, ADD_NEW_BLOCK] is
                    // emptied here and then holds only LIST_BLOCKED_BY_USER_LIST after the push
                    // below.
                    backStack.clear();

                    //Activate phone call block because the first block was added
                    Log.d(TAG, "Activate phone call block because the user add the first block. From " + PhoneCallControlProvider.getPhoneCallControl().isConfigEnabled() + " To true");
                    PhoneCallControlProvider.getPhoneCallControl().setConfiguration(true);
                }

                //Always delete this option from the backstack
                backStack.remove(Integer.valueOf(ViewState.ADD_NEW_BLOCK.ordinal()));
                // With the add screens removed, back from the user list skips them. For example
                // [BLOCKS_DETECTED, LIST_BLOCKED_BY_USER_LIST, ADD_NEW_BLOCK] becomes
                // [BLOCKS_DETECTED, LIST_BLOCKED_BY_USER_LIST], and the push below is then skipped
                // as a duplicate.
                backStack.remove(Integer.valueOf(ViewState.CALL_LOGS_LIST.ordinal()));

            }

            //When the user initialize the screen, clean the backstack
            if ((nextStep == PhoneCallFragmentModel.ViewState.NO_BLOCKS) ||
                    (nextStep == PhoneCallFragmentModel.ViewState.HAS_ADDED_BLOCKS_BUT_NOT_DETECTED) ||
                    (nextStep == PhoneCallFragmentModel.ViewState.IS_NEED_ACCEPT_PERMISSIONS)) {
                //Clean stack
                backStack.clear();
            }

            //In case not-initialize, avoid duplicate steps
            if (backStack.size() > 0) {
                // The same screen is never pushed twice in a row, so repeating one action leaves
                // one entry; lastElement is unboxed for the comparison.
                if (nextStep.ordinal() != backStack.lastElement()) {
                    backStack.push(nextStep.ordinal());
                }
                else
                    Log.d(TAG, "The last step is the same. Not add to backstack");
            }
            else
                backStack.push(nextStep.ordinal());
        }

        // blockState keeps the screen being left; isReady treats any value other than UNKNOWN as a
        // screen to go back to.
        viewState.get().blockState.set(viewState.get().mainState.get());
        viewState.get().mainState.set(nextStep.ordinal());
    }

    /**
     * Detaches the adapter but keeps the list view reference, so prepareListBlocksByUser can
     * attach a new adapter to the same view.
     */
    private void clearListAdapter()
    {
        if (blocksListView != null) {
            blocksListView.setAdapter(null);
        }
        if (blocksAdapter != null) {
            blocksAdapter = null;
        }
    }

    /**
     * Same as clearListAdapter for the call log view; the next visit creates a new adapter, which
     * reloads the call log.
     */
    private void clearCallLogsAdapter()
    {
        if (callLogsRecyclerView != null) {
            callLogsRecyclerView.setAdapter((RecyclerView.Adapter)null);
        }
        if (callLogsAdapter != null) {
            callLogsAdapter= null;
        }
    }

    /**
     * Also drops the view reference, which makes prepareBlocksReport look the list up again and
     * build a new adapter on the next visit.
     */
    private void clearBlocksReportAdapter()
    {
        if (blocksReportListView != null) {
            blocksReportListView.setAdapter((ExpandableListAdapter)null);
            blocksReportListView = null;
        }
        if (blocksReportAdapter != null) {
            blocksReportAdapter = null;
        }
    }

    /**
     * Pops the current screen, shows the new top without pushing it again, then points blockState
     * at the entry below that top, or UNKNOWN when there is none. Returns true only when an entry
     * was left to show; with one or no entries both states become UNKNOWN and false is returned.
     * For example [NO_BLOCKS, ADD_NEW_BLOCK] shows NO_BLOCKS, sets blockState to UNKNOWN and
     * returns true.
     */
    private boolean doBack()
    {
        boolean processed = false;

        Log.i(TAG,"doBack -> To: "+viewState.get().blockState.get());

        if (backStack.size() > 0) {

            if ((backStack.pop() != null) && (backStack.size() > 0)) {

                //Show last but dont by including in the back stack
                doStep(PhoneCallFragmentModel.ViewState.values()[backStack.lastElement()], false);

                //Just get the last step
                if (backStack.size() > 1) {
                    //Get the the previous step and set as previous
                    Integer previousState = backStack.get(backStack.size() - 2);

                    // Overrides the blockState that doStep just wrote; for example [A, B, C]
                    // popped to [A, B] shows B and sets blockState to A.
                    if (previousState != null) {
                        viewState.get().blockState.set(previousState);
                    }
                    else
                        viewState.get().blockState.set(PhoneCallFragmentModel.ViewState.UNKNOWN.ordinal());

                    processed = true;

                }
                else {
                    viewState.get().blockState.set(PhoneCallFragmentModel.ViewState.UNKNOWN.ordinal());
                    processed = true;
                }

            } else {
                Log.i(TAG, "No previous and current screen");
                viewState.get().blockState.set(PhoneCallFragmentModel.ViewState.UNKNOWN.ordinal());
                viewState.get().mainState.set(PhoneCallFragmentModel.ViewState.UNKNOWN.ordinal());
            }

        }
        else
        {
            Log.i(TAG,"No previous stack to pop");
            viewState.get().blockState.set(PhoneCallFragmentModel.ViewState.UNKNOWN.ordinal());
            viewState.get().mainState.set(PhoneCallFragmentModel.ViewState.UNKNOWN.ordinal());
        }

        Log.i(TAG,"doBack -> Set current with: "+viewState.get().mainState.get());
        Log.i(TAG,"doBack -> Set previous with: "+viewState.get().blockState.get());

        return processed;
    }

    /**
     * Sends res to the callback with genericBooleanValue set to true; with launchShop the bundle
     * also carries the shop flag and the fixed referral label.
     */
    private void finish(FragmentResult res, boolean launchShop)
    {
        if (callback != null) {

            Bundle bundle = new Bundle();
            bundle.putBoolean(FragmentResults.genericBooleanValue, true);

            if (launchShop)
            {
              Log.d(TAG, "onFinish: Shop has to be launched. Referral: Phone Call Control");
              bundle.putBoolean(FragmentResults.launchShop, true);
              bundle.putString(FragmentResults.launchShopReferral, "Phone Call Control");
            }

            callback.onFragmentResult(res.ordinal(), bundle);
        }
    }

    /**
     * The null check makes this safe to call twice. unregisterReceiver nulls the field, so the
     * receiver can be registered again later.
     */
    private synchronized void registerReceiver()
    {
        if (phoneCallReceiver == null)
        {
            //Configure the filter
            IntentFilter intentFilter = new IntentFilter();
            // Only this action is listened for; GenericReceiver compares it again before
            // refreshing.
            intentFilter.addAction("com.syvetra.phonecall.MESSAGE_PHONE_CALL_CHANGED");

            //Instance a new generic receiver
            phoneCallReceiver = new GenericReceiver();

            //Register the receiver now!!!!
            LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(phoneCallReceiver, intentFilter);

            Log.i(TAG,"Receiver registered");
        }
    }

    /**
     * Nulling the field lets registerReceiver register a new receiver later and makes a second
     * call here do nothing.
     */
    private synchronized void unregisterReceiver()
    {
        //In case receiver no null, unregister the receiver
        if (phoneCallReceiver != null)
        {
            Log.i(TAG,"unregisterReceivers registered");

            LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(phoneCallReceiver);
            phoneCallReceiver = null;
        }
    }

    /**
     * Takes a back step while blockState names a previous screen and returns doBack's result; when
     * blockState is UNKNOWN it returns false and leaves the screens as they are.
     */
    @Override
    public boolean isReady()
    {
        boolean processed = false;

        if (viewState.get().blockState.get() != ViewState.UNKNOWN.ordinal())
            processed = doBack();

        return processed;
    }

    @Override
    public void onResume()
    {
        // The flag is cleared after the dialog is shown, so one grant opens it once.
        if (pendingAddNumber)
        {
            showAddNumberDialog();
            pendingAddNumber = false;
        }
    }

    /**
     * Message dialog with one primary button and no secondary button, shown when addBlockedNumber
     * rejects a number from the contact picker or the call log.
     */
    private void showContactExists()
    {
        ScanDialogState scanDialogState = new ScanDialogState();

        scanDialogState.primaryButtonVisible.set(true);
        scanDialogState.secondaryButtonVisible.set(false);
        scanDialogState.iconRes.set(R.drawable.issue_transparent);
        scanDialogState.primaryButtonText.set(App.getInstance().getResources().getString(R.string.phone_call_contact_already_exist_button));
        scanDialogState.messageText.set(App.getInstance().getResources().getString(R.string.phone_call_contact_already_exist_description));

        // The local name hides the fragment field, which is why the field is reached through
        // this.fragment below.
        GenericDialogFragment2 fragment = new GenericDialogFragment2();
        fragment.configure(scanDialogState,null);

        fragment.show(this.fragment.getActivity().getSupportFragmentManager(), "contact already exists");
    }

    /**
     * Passes the change type from each matching broadcast to refreshLists.
     */
    public class GenericReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

             Log.i(TAG,"GenericReceiver onReceive");

            String action = intent.getAction();

            Log.i(TAG,"GenericReceiver action: "+action);

            if ( action.compareTo("com.syvetra.phonecall.MESSAGE_PHONE_CALL_CHANGED") == 0)
            {
                Log.i(TAG,"Phone call manager changed");

                // Without extras every list is reloaded; with extras but no CHANGE_TYPE entry the
                // value becomes null, and refreshLists then only updates loading.
                ChangeType type = ChangeType.ALL;

                //Get the changed from the intent
                Bundle data = intent.getExtras();
                if (data != null)
                {
                    Log.i(TAG,"Intent has extras. Extract change type");
                    type = (ChangeType)data.getSerializable("CHANGE_TYPE");

                    Log.i(TAG,"Intent has extras. Extract get: "+type);
                }
                else
                {
                    Log.i(TAG,"Intent NOT has extras");
                }

                refreshLists(type);
            }
            else
            {
                Log.i(TAG,"unknown intent "+action);
            }
        }
    }

    /**
     * Row adapter for the user block list. Rows come from blockListEvents through getCount and
     * getItem, so the in-place reload in refreshLists appears after notifyDataSetChanged. A tap
     * toggles selection only while something is already selected, a long press toggles it when no
     * swipe is in progress, and a fully opened swipe removes the block.
     */
    public class ListBlocksAdapter extends ArraySwipeAdapter<CallBlockListItemModel> {

        /**
         * True from the start of a swipe open until the swipe closes or the finger lifts; long
         * presses in that time do not toggle selection.
         */
        private boolean swiping = false;

        public ListBlocksAdapter(List<CallBlockListItemModel> objects) {
            super(App.getAppContext(), 0, objects);
            Log.i(TAG,"ListBlocksAdapter::ListBlocksByUserAdapter -> ENTER");
        }

        //Returns the id of the swipe layout
        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Same id as the SwipeLayout that getView looks up in each row.
            return R.id.phoneCallUserBlocksSwipeLayout;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            Log.i(TAG, "ListBlocksAdapter::getView -> Create view with position: " + position);

            // New rows get their binding, swipe listener and click handlers set up once; recycled
            // rows in the else branch are only rebound to the item at their new position.
            if (convertView == null) {

                //Create the view from binding model item
                PhoneCallBlocksByUserListItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                        R.layout.fragment_phone_call_blocks_by_user_list_item, parent, false);

                //Set the matching event in the view model
                binding.setItem(viewState.get().blockListEvents.get(position));

                //Get swipe view and associate the onopen and onclose callback
                SwipeLayout swipeLayout = (SwipeLayout) binding.getRoot().findViewById(R.id.phoneCallUserBlocksSwipeLayout);
                if (swipeLayout != null) {

                    //TODO: See if there is a way to get the view model item without tag
                    swipeLayout.setTag(viewState.get().blockListEvents.get(position));

                    // onStartOpen sets swiping, onClose and onHandRelease clear it, and onOpen is
                    // the only callback that changes data; the others only log.
                    swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                        @Override
                        public void onStartOpen(SwipeLayout layout) {
                            swiping = true;

                            PhoneCallBlocksByUserListItemBinding binding = (PhoneCallBlocksByUserListItemBinding) layout.getTag();

                            if ((binding != null) && (binding.getItem() != null)) {
                                Log.i(TAG, "ListBlocksAdapter::onStartOpen -> Number: " + binding.getItem().getNumber() + " Name: " + binding.getItem().getName());
                            } else
                                Log.i(TAG, "ListBlocksAdapter::onStartClose -> ENTER");
                        }

                        @Override
                        public void onOpen(SwipeLayout layout) {
                            Log.i(TAG, "ListBlocksAdapter::onOpen -> ENTER");

                            PhoneCallBlocksByUserListItemBinding binding = (PhoneCallBlocksByUserListItemBinding) layout.getTag();

                            if ((binding != null) && (binding.getItem() != null)) {
                                Log.i(TAG, "ListBlocksAdapter::onOpen -> Number: " + binding.getItem().getNumber() + " Name: " + binding.getItem().getName());

                                // count is read before removal, so a value of 1 means the last
                                // item was removed and doNext picks the next screen, NO_BLOCKS
                                // unless the control is purchasable.
                                int count = viewState.get().blockListEvents.size();

                                //Remove from the phone call manager, by that invalidate and at the end
                                //update the user blocks
                                PhoneCallControlProvider.getPhoneCallControl().removeBlockedNumber(binding.getItem());

                                //If the removed item was the last one
                                if (count <= 1)
                                    doNext();
                            }
                        }

                        @Override
                        public void onStartClose(SwipeLayout layout) {

                            PhoneCallBlocksByUserListItemBinding binding = (PhoneCallBlocksByUserListItemBinding) layout.getTag();

                            if ((binding != null) && (binding.getItem() != null)) {
                                Log.i(TAG, "ListBlocksAdapter::onStartClose -> Number: " + binding.getItem().getNumber() + " Name: " + binding.getItem().getName());
                            } else
                                Log.i(TAG, "ListBlocksAdapter::onStartClose -> ENTER");
                        }

                        @Override
                        public void onClose(SwipeLayout layout) {
                            //Close.
                            swiping = false;

                            PhoneCallBlocksByUserListItemBinding binding = (PhoneCallBlocksByUserListItemBinding) layout.getTag();

                            if ((binding != null) && (binding.getItem() != null)) {
                                Log.i(TAG, "ListBlocksAdapter::onClose -> Number: " + binding.getItem().getNumber() + " Name: " + binding.getItem().getName());
                            } else
                                Log.i(TAG, "ListBlocksAdapter::onClose -> ENTER");
                        }

                        @Override
                        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset)
                        {
                            PhoneCallBlocksByUserListItemBinding binding = (PhoneCallBlocksByUserListItemBinding) layout.getTag();

                            if ((binding != null) && (binding.getItem() != null)) {
                                Log.i(TAG, "ListBlocksAdapter::onUpdate -> Number: " + binding.getItem().getNumber() + " Name: " + binding.getItem().getName());
                            } else
                                Log.i(TAG, "ListBlocksAdapter::onUpdate -> ENTER");
                        }

                        @Override
                        public void onHandRelease(SwipeLayout layout, float xVelocity, float yVelocity) {
                            //Finger released
                            swiping = false;

                            PhoneCallBlocksByUserListItemBinding binding = (PhoneCallBlocksByUserListItemBinding) layout.getTag();

                            if ((binding != null) && (binding.getItem() != null))
                                Log.i(TAG, "ListBlocksAdapter::onHandRelease -> Number: " + binding.getItem().getNumber() + " Name: " + binding.getItem().getName());
                            else
                                Log.i(TAG, "ListBlocksAdapter::onHandRelease -> ENTER");
                        }
                    });
                    swipeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i(TAG, "ListBlocksAdapter::ViewHolder::onClick -> ENTER");

                            // With nothing selected a tap does nothing, so selection starts with a
                            // long press; after that, taps toggle further rows.
                            if (FragmentPhoneCallViewModel.this.viewState.get().blockCount.get().intValue() > 0)
                                toggleBlockStatus(view);

                            Log.i(TAG, "ListBlocksAdapter::ViewHolder::onClick -> EXIT");
                        }
                    });
                    swipeLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            Log.i(TAG, "ListBlocksAdapter::ViewHolder::onLongClick -> ENTER");

                            // Returning true consumes the long press, so no click is delivered for
                            // the same touch.
                            if (!swiping)
                                toggleBlockStatus(view);
                            else
                                Log.i(TAG, "ListBlocksAdapter::ViewHolder::onLongClick -> Is swiping, no change status");

                            Log.i(TAG, "ListBlocksAdapter::ViewHolder::onLongClick -> EXIT");

                            return true;
                        }
                    });
                }

                // store the holder with the view.
                binding.getRoot().setTag(binding);

                // The recycled branch below reads the binding back from this root's tag.
                convertView = binding.getRoot();
            }
            else {
                Log.i(TAG, "ListBlocksAdapter::onHandRelease -> Already exists view");

                PhoneCallBlocksByUserListItemBinding binding = (PhoneCallBlocksByUserListItemBinding) convertView.getTag();

                if (binding != null) {

                    Log.i(TAG, "ListBlocksAdapter::onHandRelease -> set viewmodel");

                    binding.setItem(viewState.get().blockListEvents.get(position));

                    SwipeLayout swipeLayout = (SwipeLayout) binding.getRoot().findViewById(R.id.phoneCallUserBlocksSwipeLayout);
                    if (swipeLayout != null) {
                        // Closes without animation, so a reused row never shows the previous row's
                        // open swipe.
                        swipeLayout.close(false);
                    }

                }

            }

            return convertView;
        }

        @Override
        public void openItem(int position) {
            super.openItem(position);

            Log.i(TAG,"ListBlocksAdapter::openItem -> Open item "+ position);

        }

        @Override
        public int getCount() {
            // Counts blockListEvents, not the list passed to the constructor.
            Log.i(TAG,"ListBlocksAdapter::getCount -> Return with "+viewState.get().blockListEvents.size());
            return viewState.get().blockListEvents.size();
        }

        @Override
        public Object getItem(int position) {

            Log.i(TAG,"ListBlocksAdapter::getItem -> Call item with position "+position);
            return viewState.get().blockListEvents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so a row's id shifts when an item above it is removed.
            return position;
        }


        /**
         * Flips the item's selected state; the callback added in updateUserBlocksList then adjusts
         * blockCount.
         */
        private void toggleBlockStatus(View v)
        {
            PhoneCallBlocksByUserListItemBinding binding = (PhoneCallBlocksByUserListItemBinding)v.getTag();
            if (binding != null)
            {
                boolean selected = binding.getItem().isSelected();

                binding.getItem().setSelected(!selected);
            }
        }


    }


    /**
     * Expandable report of blocked calls with one group per BlockedContactModel in
     * navigationEvents; each group's children gather the caller's block times by formatted date.
     * The child rows are built lazily in getChildrenCount and cached in entries by group position,
     * and refreshLists clears that cache when the report data changes.
     */
    public class BlocksReportAdapter extends BaseExpandableListAdapter {


        /**
         * One child row: a formatted date as title and that day's times, one "- time" line each,
         * as details.
         */
        private class ReportEntry {
            private String title = null;
            private String details = null;

            public ReportEntry()
            {

            }
            public ReportEntry(String title, String details)
            {
                this.title = title;
                this.details = details;
            }
            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getDetails() {
                return details;
            }

            public void setDetails(String details) {
                this.details = details;
            }
        }



        BlocksReportAdapter self = null;
        /**
         * Maps group position to its built child rows; filled by getChildrenCount and read by
         * getChildView.
         */
        HashMap<Integer, ArrayList<ReportEntry>> entries = null;



        public BlocksReportAdapter()
        {
            entries = new HashMap<>();

            Log.i(TAG,"BlocksReportExpandableListAdapter()");

            self = this;
        }


        @Override
        public Object getChild(int groupPosition, int childPosition) {

            Log.i(TAG,"BlocksReportExpandableListAdapter -> getChild with groupPosition: "+groupPosition + " childPosition" + childPosition);

            // Returns the raw block timestamp at childPosition from the group's model.
            return viewState.get().navigationEvents.get(groupPosition).getBlockDates().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {

            Log.i(TAG,"BlocksReportExpandableListAdapter -> getChildId with groupPosition: "+groupPosition + " childPosition" + childPosition);

            return 0;
        }

        //Called each time the child will be shown on the screen
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            Log.i(TAG,"BlocksReportExpandableListAdapter -> getChildView with groupPosition: "+groupPosition + " childPosition" + childPosition);

            // Child views depend on the cache: if getChildrenCount has not built this group's
            // rows, or childPosition is out of range, a new row is left unbound and a recycled row
            // keeps its old text.
            if (convertView == null) {
                Log.i(TAG, "BlocksReportExpandableListAdapter -> getChildView. Create view with groupPosition: "+groupPosition + " childPosition" + childPosition );

                //Create the view from binding model item
                PhoneCallBlocksChildItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                        R.layout.fragment_phone_call_blocks_child_item, parent, false);

                ArrayList<ReportEntry> entriesPerBlock = entries.get(groupPosition);
                if ((entriesPerBlock != null) && (entriesPerBlock.size() > childPosition)) {

                    ReportEntry entry = entriesPerBlock.get(childPosition);

                    //Set the matching event in the view model
                    binding.setTitle(entry.getTitle());
                    binding.setDetails(entry.getDetails());

                }

                convertView = binding.getRoot();
            }
            else {
                Log.i(TAG, "BlocksReportExpandableListAdapter -> getChildView. Return cache view with groupPosition: " + groupPosition+ " childPosition" + childPosition);

                // getBinding returns the binding attached when the view was inflated through
                // DataBindingUtil.
                PhoneCallBlocksChildItemBinding binding = DataBindingUtil.getBinding(convertView);
                ArrayList<ReportEntry> entriesPerBlock = entries.get(groupPosition);
                if ((binding != null) && (entriesPerBlock != null) && (entriesPerBlock.size() > childPosition)) {
                    ReportEntry entry = entriesPerBlock.get(childPosition);
                    binding.setTitle(entry.getTitle());
                    binding.setDetails(entry.getDetails());
                }
            }

            return convertView;
        }

        /**
         * Builds and caches the group's child rows on first use. Block dates are taken as seconds
         * and multiplied by 1000 for the formatters, and consecutive dates that format to the same
         * day share one row. For example blocks at 10:00 and 11:30 on one day and 09:15 the next
         * day give two rows: the first day with "- 10:00\n- 11:30\n", the next with "- 09:15\n". A
         * row closes only when the formatted date changes, so a day that reappears after another
         * day gets a second row.
         */
        @Override
        public int getChildrenCount(int groupPosition) {

            Log.i(TAG,"BlocksReportExpandableListAdapter -> getChildrenCount with groupPosition: "+groupPosition);

            ArrayList<ReportEntry> entriesPerBlocks = entries.get(groupPosition);
            if (entriesPerBlocks == null) {
                String date = "";
                String times = "";

                entriesPerBlocks = new ArrayList<ReportEntry>();
                for (Long item : viewState.get().navigationEvents.get(groupPosition).getBlockDates()) {
                    String itemFormattedDate = TimeUtils.formatDate(android.text.format.DateFormat.getLongDateFormat(App.getAppContext()), item*1000);
                    String itemFormattedTime = TimeUtils.formatDate(android.text.format.DateFormat.getTimeFormat(App.getAppContext()), item*1000);

                    //Group the times by date
                    if (!itemFormattedDate.contentEquals(date))
                    {
                        // A row is written only when an earlier date is open, so the first
                        // timestamp just opens the first day.
                        if ((date != null) && (!date.isEmpty()))
                        {
                            entriesPerBlocks.add(new ReportEntry(date, times));
                            times = "";
                        }

                        date = itemFormattedDate;
                    }

                    times += "- "+ itemFormattedTime + "\n";

                }
                // Writes the last open day; a group with no block dates leaves date empty and
                // yields zero children.
                if ((date != null) && (!date.isEmpty()))
                    entriesPerBlocks.add(new ReportEntry(date, times));

                entries.put(groupPosition, entriesPerBlocks);
            }
            else {
                Log.i(TAG,"BlocksReportExpandableListAdapter -> getChildrenCount. Return from cache with groupPosition: "+groupPosition);
            }
            Log.i(TAG,"BlocksReportExpandableListAdapter -> getChildrenCount EXIT");

            return entriesPerBlocks.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            Log.i(TAG,"BlocksReportExpandableListAdapter -> getGroup with groupPosition: "+groupPosition);
            return viewState.get().navigationEvents.get(groupPosition);
        }

        /**
         * Group count and group items come straight from navigationEvents, so the reload in
         * refreshLists followed by notifyDataSetChanged changes the groups.
         */
        @Override
        public int getGroupCount() {
            Log.i(TAG,"BlocksReportExpandableListAdapter -> getGroupCount");
            return viewState.get().navigationEvents.size();
        }


        /**
         * Stores the collapsed state in the model's selected flag; onGroupExpanded sets it back to
         * true.
         */
        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            Log.i(TAG,"BlocksReportExpandableListAdapter -> onGroupCollapsed with groupPosition: "+groupPosition);

            //Collapse the group
            BlockedContactModel model = viewState.get().navigationEvents.get(groupPosition);
            if (model != null)
                model.setSelected(false);
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            Log.i(TAG,"BlocksReportExpandableListAdapter -> onGroupExpanded with groupPosition: "+groupPosition);

            //Expand the group
            BlockedContactModel model = viewState.get().navigationEvents.get(groupPosition);
            if (model != null)
                model.setSelected(true);
        }

        /**
         * Ids are not stable here (hasStableIds returns false), and every group and child reports
         * 0.
         */
        @Override
        public long getGroupId(int groupPosition) {
            Log.i(TAG,"BlocksReportExpandableListAdapter -> getGroupId with groupPosition: "+groupPosition);
            return 0;
        }

        /**
         * Group rows bind the BlockedContactModel directly; a recycled row is rebound to the model
         * at its new position.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            Log.i(TAG,"BlocksReportExpandableListAdapter -> getGroupView with groupPosition: "+groupPosition + " isExpanded: " +isExpanded);

            if (convertView == null) {
                Log.i(TAG, "BlocksReportExpandableListAdapter -> getGroupView. Create view with groupPosition: "+groupPosition + " isExpanded: " +isExpanded );

                //Create the view from binding model item
                PhoneCallBlocksGroupItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                        R.layout.fragment_phone_call_blocks_group_item, parent, false);


                //Set the matching event in the view model
                binding.setItem(viewState.get().navigationEvents.get(groupPosition));

                convertView = binding.getRoot();
            }
            else {
                Log.i(TAG, "BlocksReportExpandableListAdapter -> getGroupView. Return cache view with groupPosition: " + groupPosition+ " isExpanded: " +isExpanded);

                PhoneCallBlocksGroupItemBinding binding = DataBindingUtil.getBinding(convertView);
                if (binding != null)
                    binding.setItem(viewState.get().navigationEvents.get(groupPosition));
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }


        private String buildTimeText(int groupPosition)
        {
            String text = "";

            for (Long item : viewState.get().navigationEvents.get(groupPosition).getBlockDates())
            {
                String itemText = TimeUtils.formatDate(android.text.format.DateFormat.getTimeFormat(App.getAppContext()), item*1000);
                text += "- "+ itemText + "\n";
            }

            return text;
        }

    }

    /**
     * Recycler adapter for the device call log; tapping a row blocks that caller and then shows
     * the user block list.
     */
    public class LogsCallAdapter extends
            RecyclerView.Adapter<LogsCallAdapter.LogViewHolder> {



        public class LogViewHolder extends RecyclerView.ViewHolder {

            private CallLogItemBinding binding;

            /**
             * The click listener is attached once per holder and reads the call currently bound
             * through binding.getCall(), so it follows the row through recycling.
             */
            public LogViewHolder(CallLogItemBinding binding) {
                super(binding.getRoot());

                this.binding = binding;

                // Define click listener for the ViewHolder's View.
                binding.getRoot().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.i(TAG, "LogsCallAdapter::onClick -> ENTER");

                        if (binding.getCall() != null) {
                        // The three-argument form used for the special entries is reused with kind
                        // NUMBER, the call's nickname in the second slot and its name in the
                        // third. A rejected addition shows the already-exists dialog, and the user
                        // list is shown in both cases.
                        final CallBlockListItemModel item = new CallBlockListItemModel(PhoneCallControl.NumberKind.NUMBER.ordinal(),
                                binding.getCall().getNickname(),binding.getCall().getName());

                            if (PhoneCallControlProvider.getPhoneCallControl().addBlockedNumber(item)) {

                                if (MarketingAnalyticsManager.getInstance().isEnabled()) {
                                    Bundle bundle = new Bundle();

                                    bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_PHONE_CALL_TYPE.getLabel(), AnalyticsTracker.CallerIdType.TYPE_REGISTRY.getLabel());

                                    MarketingAnalyticsManager.getInstance().trackEvent(
                                            AnalyticsTracker.AnalyticsEvent.EVENT_PHONE_CONTROL_ADD_BLOCK, bundle);
                                }

                            }
                            else {
                                showContactExists();
                            }

                            doStep(PhoneCallFragmentModel.ViewState.LIST_BLOCKED_BY_USER_LIST, true);

                        }

                        Log.i(TAG, "LogsCallAdapter::onClick -> EXIT");
                    }
                });
            }
        }

        /**
         * Takes the call log when the adapter is created; nothing in this class reloads it while
         * the adapter is attached, and a new visit to CALL_LOGS_LIST creates a new adapter that
         * reads it again.
         */
        public LogsCallAdapter()
        {
            Log.i(TAG,"LogsCallAdapter -> ENTER");

            viewState.get().callLogEvents.clear();
            viewState.get().callLogEvents.addAll(PhoneUtils.getCallLogs(fragment.getContext()));

        }

        // Create new views (invoked by the layout manager)
        @Override
        public LogViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            Log.i(TAG,"LogsCallAdapter:onCreateViewHolder -> ENTER");
            //Create the view from binding model item
            CallLogItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(viewGroup.getContext()),
                    R.layout.fragment_call_logs_list_item, viewGroup, false);

            //Get the holder from binding instance
            return new LogViewHolder(binding);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(LogViewHolder viewHolder, final int position) {


            Log.d(TAG, "LogsCallAdapter:onBindViewHolder -> ENTER");

            // Binds by position from callLogEvents, the same list getItemCount measures, so
            // positions stay within its size.
            if (viewState.get().callLogEvents != null) {
                viewHolder.binding.setCall(viewState.get().callLogEvents.get(position));
            }

        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            Log.v(TAG, "LogsCallAdapter:getItemCount -> ENTER");
            return viewState.get().callLogEvents.size();
        }
    }

}
