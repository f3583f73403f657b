package com.syvetra.phonecallcontrol.models;

import android.databinding.ObservableArrayList;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;

import com.syvetra.commons.listeners.LifecycleListener;

/**
 * Observable state for the phone call screen. The lifecycle callbacks do nothing; initialize and
 * release reset and empty it.
 */
public class PhoneCallFragmentModel implements LifecycleListener {

    /**
     * Held as ordinals in mainState and blockState, so reordering constants changes what stored
     * ints mean.
     */
    public enum ViewState {
        UNKNOWN,
        PURCHASE,
        NO_BLOCKS,
        ADD_NEW_BLOCK,
        HAS_ADDED_BLOCKS_BUT_NOT_DETECTED,
        BLOCKS_DETECTED,
        LIST_BLOCKED_BY_USER_LIST,
        BLOCKS_REPORT,
        CALL_LOGS_LIST,
        IS_NEED_ACCEPT_PERMISSIONS
    }

    private static final String TAG = "FragmentPhoneCallModel";

    public ObservableInt mainState = new ObservableInt(ViewState.UNKNOWN.ordinal());
    public ObservableInt blockState = new ObservableInt(ViewState.UNKNOWN.ordinal());

    /**
     * Initialised to false or 0 so bindings never read null before the first update.
     */
    public final ObservableField<Boolean> loading = new ObservableField<>(false);
    public final ObservableField<Integer> blockCount = new ObservableField<>(0);
    public final ObservableField<Boolean> hasBlocks = new ObservableField<>(false);
    public final ObservableField<Boolean> hasContacts = new ObservableField<>(false);
    public final ObservableField<Integer> callLogCount = new ObservableField<>(0);

    /**
     * navigationEvents holds blocked contacts, blockListEvents holds block entries, and
     * callLogEvents holds call log rows.
     */
    public final ObservableArrayList<BlockedContactModel> navigationEvents = new ObservableArrayList<>();
    public final ObservableArrayList<CallBlockListItemModel> blockListEvents = new ObservableArrayList<>();
    public final ObservableArrayList<CallLogItemModel> callLogEvents = new ObservableArrayList<>();

    /**
     * Puts the screen state back to UNKNOWN with empty lists, before the view model loads data.
     */
    public void initialize() {
        mainState.set(ViewState.UNKNOWN.ordinal());
        blockState.set(ViewState.UNKNOWN.ordinal());
        navigationEvents.clear();
        blockListEvents.clear();
        callLogEvents.clear();
    }

    /**
     * Drops the listed items, and with them the selection callbacks the view model put on them.
     */
    public void release() {
        navigationEvents.clear();
        blockListEvents.clear();
        callLogEvents.clear();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }
}
