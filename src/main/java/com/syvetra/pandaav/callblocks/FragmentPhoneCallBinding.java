/*
 * Connects the phone-call fragment layout to a FragmentPhoneCallViewModel. The constructor looks
 * up the layout's views once. After that, each rebind reads the model's viewState object and turns
 * its observable fields into view visibilities, switch checked states and a count text, and view
 * clicks are routed to view model methods. Changes travel through one dirty bitmask: setViewModel,
 * invalidateAll and the per-field change handlers set bits under the object lock, and
 * executeBindings takes and clears them, updating only the views whose inputs changed. Bits 0x1 to
 * 0x80 stand for the eight observed fields, 0x100 for the view model and 0x200 for a full rebind,
 * which also attaches the click listeners. Instances come from the static inflate and bind
 * factories, and the constructor's closing invalidateAll schedules the first bind.
 */
package com.syvetra.pandaav.callblocks;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.DynamicUtil;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.CompoundButtonBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvetra.pcop.R;
import com.syvetra.phonecallcontrol.models.PhoneCallFragmentModel;
import com.syvetra.phonecallcontrol.viewmodels.FragmentPhoneCallViewModel;

/**
 * Also serves as the click target of every OnClickListener it creates, so all clicks end in
 * _internalCallbackOnClick.
 */
public class FragmentPhoneCallBinding extends ViewDataBinding implements OnClickListener.Listener {

    /**
     * Read by executeBindings and by every click callback. While it is null, clicks do nothing and
     * all bound values fall back to their defaults: counts 0, flags false, mainState 0.
     */
    private FragmentPhoneCallViewModel viewModel;
    /**
     * Exposed to the fragment with no binding expressions attached, so their contents are filled
     * by callers, not by executeBindings.
     */
    public final ListView listPhoneCallBlocksByUser;
    public final RecyclerView listCallLogs;
    public final ExpandableListView phoneCallBlocksReportList;

    /**
     * Private views driven by this binding; each is shown or hidden by state, gets a click
     * listener, or both, and each is looked up exactly once in the constructor.
     */
    private final FrameLayout frameContainer;
    private final LinearLayout layoutVisibilityGroup;
    private final FrameLayout frameGroupTwo;
    private final Button buttonCallAction;
    private final FrameLayout frameGroupThree;
    private final LinearLayout layoutClickArea;
    private final FrameLayout frameSectionFour;
    private final Button buttonPrimary;
    private final Button buttonSecondary;
    private final Button buttonTertiary;
    private final Button buttonQuaternary;
    private final Button buttonQuinary;
    private final SwitchCompat switchFirst;
    private final Button buttonSenary;
    private final FrameLayout frameGroupEight;
    private final SwitchCompat switchSecond;
    private final LinearLayout layoutThird;
    private final FrameLayout frameGroupNine;
    private final SwitchCompat switchThird;
    private final FrameLayout frameGroupTen;
    private final TextView textViewStatus;
    private final LinearLayout layoutFourth;
    private final LinearLayout layoutFifth;
    private final Button buttonSixth;
    private final FrameLayout frameGroupEleven;
    private final Button buttonEighth;
    private final Button buttonNinth;
    private final FrameLayout frameGroupTwelve;
    private final LinearLayout layoutSixth;
    private final SwitchCompat switchFourth;
    private final LinearLayout layoutSeventh;
    private final ScrollView scrollViewContent;

    /**
     * One listener per clickable view, each holding a callback number that
     * _internalCallbackOnClick maps to a view model method, so the number and not the field name
     * decides the action; for example callActionClickListener carries 6, which calls onPurchase.
     */
    private final View.OnClickListener thirdLayoutClickListener;
    private final View.OnClickListener switchThirdClickListener;
    private final View.OnClickListener secondaryButtonClickListener;
    private final View.OnClickListener senaryButtonClickListener;
    private final View.OnClickListener primaryButtonClickListener;
    private final View.OnClickListener secondSwitchClickListener;
    private final View.OnClickListener layoutClickListener;
    private final View.OnClickListener quaternaryButtonClickListener;
    private final View.OnClickListener quinaryButtonClickListener;
    private final View.OnClickListener eighthButtonClickListener;
    private final View.OnClickListener tertiaryButtonClickListener;
    private final View.OnClickListener sixthButtonClickListener;
    private final View.OnClickListener firstSwitchClickListener;
    private final View.OnClickListener fifthLayoutClickListener;
    private final View.OnClickListener callActionClickListener;
    private final View.OnClickListener fourthSwitchClickListener;
    private final View.OnClickListener thirdFrameClickListener;
    private final View.OnClickListener twelfthFrameClickListener;
    private final View.OnClickListener fourthLayoutClickListener;
    private final View.OnClickListener ninthButtonClickListener;

    /**
     * Pending-change bitmask, read and written only inside synchronized(this). It starts as all
     * ones, but the constructor's invalidateAll replaces it with 0x200 before any bind runs.
     */
    private long mDirtyFlags = -1L;

    /**
     * The layout has no included layouts, so mapBindings gets null here.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps ids of views that carry no binding expressions to their slots in the bindings array (32
     * to 34), so mapBindings finds them by id rather than by binding tag.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.listPhoneCallBlocksByUser, 32);
        sViewsWithIds.put(R.id.phone_call_blocks_report_list, 33);
        sViewsWithIds.put(R.id.listCallLogs, 34);
    }

    /**
     * Expects a root inflated from fragment_phone_call; the bind factory checks the root tag
     * before it gets here.
     */
    public FragmentPhoneCallBinding(DataBindingComponent bindingComponent, View root) {
        // The 8 is the number of observable slots, matching the registration ids 0 to 7 used by
        // updateRegistration and onFieldChange.
        super(bindingComponent, root, 8);

        // Walks the view tree once and fills 35 slots: 0 to 31 are views tagged for binding, 32 to
        // 34 come from sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 35, sIncludes, sViewsWithIds);

        // Each cast must match the view type at that slot in the layout, otherwise a
        // ClassCastException is thrown during construction.
        this.listCallLogs = (RecyclerView) bindings[34];
        this.listPhoneCallBlocksByUser = (ListView) bindings[32];

        // Clearing the tag on each bound view, and then calling setRootTag, leaves only the root
        // tagged, so the binding can be found from the root view.
        this.frameContainer = (FrameLayout) bindings[0];
        this.frameContainer.setTag(null);
        this.layoutVisibilityGroup = (LinearLayout) bindings[1];
        this.layoutVisibilityGroup.setTag(null);
        this.frameGroupTwo = (FrameLayout) bindings[10];
        this.frameGroupTwo.setTag(null);
        this.buttonCallAction = (Button) bindings[11];
        this.buttonCallAction.setTag(null);
        this.frameGroupThree = (FrameLayout) bindings[12];
        this.frameGroupThree.setTag(null);
        this.layoutClickArea = (LinearLayout) bindings[13];
        this.layoutClickArea.setTag(null);
        this.frameSectionFour = (FrameLayout) bindings[14];
        this.frameSectionFour.setTag(null);
        this.buttonPrimary = (Button) bindings[15];
        this.buttonPrimary.setTag(null);
        this.buttonSecondary = (Button) bindings[16];
        this.buttonSecondary.setTag(null);
        this.buttonTertiary = (Button) bindings[17];
        this.buttonTertiary.setTag(null);
        this.buttonQuaternary = (Button) bindings[18];
        this.buttonQuaternary.setTag(null);
        this.buttonQuinary = (Button) bindings[19];
        this.buttonQuinary.setTag(null);
        this.switchFirst = (SwitchCompat) bindings[2];
        this.switchFirst.setTag(null);
        this.buttonSenary = (Button) bindings[20];
        this.buttonSenary.setTag(null);
        this.frameGroupEight = (FrameLayout) bindings[21];
        this.frameGroupEight.setTag(null);
        this.switchSecond = (SwitchCompat) bindings[22];
        this.switchSecond.setTag(null);
        this.layoutThird = (LinearLayout) bindings[23];
        this.layoutThird.setTag(null);
        this.frameGroupNine = (FrameLayout) bindings[24];
        this.frameGroupNine.setTag(null);
        this.switchThird = (SwitchCompat) bindings[25];
        this.switchThird.setTag(null);
        this.frameGroupTen = (FrameLayout) bindings[26];
        this.frameGroupTen.setTag(null);
        this.textViewStatus = (TextView) bindings[27];
        this.textViewStatus.setTag(null);
        this.layoutFourth = (LinearLayout) bindings[28];
        this.layoutFourth.setTag(null);
        this.layoutFifth = (LinearLayout) bindings[29];
        this.layoutFifth.setTag(null);
        this.buttonSixth = (Button) bindings[3];
        this.buttonSixth.setTag(null);
        this.frameGroupEleven = (FrameLayout) bindings[30];
        this.frameGroupEleven.setTag(null);
        this.buttonEighth = (Button) bindings[31];
        this.buttonEighth.setTag(null);
        this.buttonNinth = (Button) bindings[4];
        this.buttonNinth.setTag(null);
        this.frameGroupTwelve = (FrameLayout) bindings[5];
        this.frameGroupTwelve.setTag(null);
        this.layoutSixth = (LinearLayout) bindings[6];
        this.layoutSixth.setTag(null);
        this.switchFourth = (SwitchCompat) bindings[7];
        this.switchFourth.setTag(null);
        this.layoutSeventh = (LinearLayout) bindings[8];
        this.layoutSeventh.setTag(null);
        this.scrollViewContent = (ScrollView) bindings[9];
        this.scrollViewContent.setTag(null);
        this.phoneCallBlocksReportList = (ExpandableListView) bindings[33];
        setRootTag(root);
        // Callback numbers 1 to 20 are each used once. Every number needs a case in
        // _internalCallbackOnClick; without one, that view's click does nothing.
        this.thirdLayoutClickListener = new OnClickListener(this, 15);
        this.switchThirdClickListener = new OnClickListener(this, 16);
        this.secondaryButtonClickListener = new OnClickListener(this, 9);
        this.senaryButtonClickListener = new OnClickListener(this, 13);
        this.primaryButtonClickListener = new OnClickListener(this, 8);
        this.secondSwitchClickListener = new OnClickListener(this, 14);
        this.layoutClickListener = new OnClickListener(this, 7);
        this.quaternaryButtonClickListener = new OnClickListener(this, 11);
        this.quinaryButtonClickListener = new OnClickListener(this, 12);
        this.eighthButtonClickListener = new OnClickListener(this, 20);
        this.tertiaryButtonClickListener = new OnClickListener(this, 10);
        this.sixthButtonClickListener = new OnClickListener(this, 2);
        this.firstSwitchClickListener = new OnClickListener(this, 1);
        this.fifthLayoutClickListener = new OnClickListener(this, 19);
        this.callActionClickListener = new OnClickListener(this, 6);
        this.fourthSwitchClickListener = new OnClickListener(this, 5);
        this.thirdFrameClickListener = new OnClickListener(this, 17);
        this.twelfthFrameClickListener = new OnClickListener(this, 4);
        this.fourthLayoutClickListener = new OnClickListener(this, 18);
        this.ninthButtonClickListener = new OnClickListener(this, 3);
        // Must run after the listeners exist: it sets 0x200 and requests the first bind, and that
        // bind is where every listener is attached.
        invalidateAll();
    }

    /**
     * Replaces the mask with 0x200 rather than ORing it in. Every mask tested in executeBindings
     * contains 0x200, so the next pass recomputes every value and also reattaches the click
     * listeners.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    /**
     * True while any change bit set by the handlers or setters has not yet been consumed by
     * executeBindings.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    /**
     * Only variable id 14 is accepted, and it is cast to FragmentPhoneCallViewModel, so any other
     * type under that id throws ClassCastException. Other ids return false and change nothing.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case 14:
                setViewModel((FragmentPhoneCallViewModel) variable);
                return true;
        }
        return false;
    }

    /**
     * Stores the model before marking bit 0x100 under the lock, so the scheduled bind sees the new
     * reference. Bit 0x100 lies in every value mask, so all derived values are re-read, while the
     * listeners are not reattached because 0x200 stays clear.
     */
    public void setViewModel(FragmentPhoneCallViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    public FragmentPhoneCallViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Called when a field registered in executeBindings changes. localFieldId is the registration
     * id: 0 callLogCount, 1 loading, 2 blockCount, 3 hasContacts, 4 mainState, 5 hasBlocks, 6
     * blockState, 7 viewState. A true result tells the base class to schedule a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeBlockCount((ObservableField<Integer>) object, fieldId);
            case 1:
                return onChangeLoading((ObservableField<Boolean>) object, fieldId);
            case 2:
                return onChangeSelectedUserBlocksCount((ObservableField<Integer>) object, fieldId);
            case 3:
                return onChangeHasContacts((ObservableField<Boolean>) object, fieldId);
            case 4:
                return onChangeMainState((ObservableInt) object, fieldId);
            case 5:
                return onChangeHasBlocks((ObservableField<Boolean>) object, fieldId);
            case 6:
                return onChangeBlockState((ObservableInt) object, fieldId);
            case 7:
                return onChangeViewState((ObservableField<PhoneCallFragmentModel>) object, fieldId);
        }
        return false;
    }

    /**
     * Registered on callLogCount; bit 0x1 feeds only the status text. Only fieldId 0 marks the
     * bit; any other property id returns false, so no rebind follows.
     */
    private boolean onChangeBlockCount(ObservableField<Integer> oInt, int field) {
        switch (field) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0x2 feeds the checked state of all four switches.
     */
    private boolean onChangeLoading(ObservableField<Boolean> oBool, int field) {
        switch (field) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Registered on the view state's blockCount; bit 0x4 feeds the visibility of buttonSixth,
     * buttonNinth and frameGroupTwelve.
     */
    private boolean onChangeSelectedUserBlocksCount(ObservableField<Integer> oInt, int field) {
        switch (field) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0x8 feeds only the visibility of buttonPrimary.
     */
    private boolean onChangeHasContacts(ObservableField<Boolean> oBool, int field) {
        switch (field) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0x10 feeds every per-state section, the scroll view and frameGroupThree.
     */
    private boolean onChangeMainState(ObservableInt oInt, int field) {
        switch (field) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0x20 feeds only the visibility of buttonSecondary.
     */
    private boolean onChangeHasBlocks(ObservableField<Boolean> oBool, int field) {
        switch (field) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x20L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0x40 lies in mask 0x3d0 but not in 0x390, so a blockState change on its own recomputes
     * only frameGroupThree and leaves the other state sections untouched.
     */
    private boolean onChangeBlockState(ObservableInt oInt, int field) {
        switch (field) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x40L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0x80 lies in every value mask, because a new viewState value brings a whole new set of
     * inner fields.
     */
    private boolean onChangeViewState(ObservableField<PhoneCallFragmentModel> oPhoneCallFragmentModel, int field) {
        switch (field) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x80L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after requestRebind; computes every value first and applies them to the views at the
     * end, each group gated by its own mask.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Reading and zeroing the mask in one locked step means a change that arrives during this
        // pass sets fresh bits and causes another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        // Visibility ints follow the View constants: 0 is VISIBLE and 8 is GONE.
        int selectedBlocksVisibility = 0;
        PhoneCallFragmentModel viewStateValue = null;
        FragmentPhoneCallViewModel viewModel = this.viewModel;
        boolean loading;
        boolean isMainState6;
        int noContactsVisibility;
        int mainState6Visibility;
        int noSelectedBlocksVisibility;
        int mainState1Visibility;
        boolean isMainState2;
        int mainState7Visibility;
        int mainState3Visibility;
        int mainState;
        int mainState4Visibility;
        String blockCountText;
        int mainState9Visibility;
        int noBlocksVisibility;
        int mainState8Visibility;
        boolean isMainState8;
        int mainState5Visibility;
        boolean isMainState7;
        boolean isMainState3;
        ObservableField<PhoneCallFragmentModel> viewState;
        // 0x3ff covers all ten change bits. Each sub-block below tests its own field bit plus
        // 0x380 (viewState, view model, full rebind), since any of those can change that block's
        // input.
        if ((0x3ffL & dirtyFlags) != 0L) {
            if (viewModel != null) {
                viewState = viewModel.viewState;
            } else {
                viewState = null;
            }
            // Registration id 7 matches case 7 of onFieldChange. Registering on every pass keeps
            // the listener on whichever viewState object the model holds now.
            updateRegistration(7, viewState);
            if (viewState != null) {
                viewStateValue = viewState.get();
            }
            // Inner fields are registered through the current viewStateValue, so when viewState
            // gets a new value the listeners move to the new value's fields.
            if ((0x381L & dirtyFlags) != 0L) {
                ObservableField<Integer> blockCount;
                if (viewStateValue != null) {
                    blockCount = viewStateValue.callLogCount;
                } else {
                    blockCount = null;
                }
                updateRegistration(0, blockCount);
                // safeUnbox turns a null field or null value into 0, so a missing model shows "0";
                // a callLogCount of 12 shows "12".
                blockCountText = Integer.toString(DynamicUtil.safeUnbox(blockCount != null ? blockCount.get() : null));
            } else {
                blockCountText = null;
            }
            if ((0x382L & dirtyFlags) != 0L) {
                ObservableField<Boolean> loadingField;
                if (viewStateValue != null) {
                    loadingField = viewStateValue.loading;
                } else {
                    loadingField = null;
                }
                updateRegistration(1, loadingField);
                // A null field or null value unboxes to false, leaving every switch unchecked.
                loading = DynamicUtil.safeUnbox(loadingField != null ? loadingField.get() : null);
            } else {
                loading = false;
            }
            if ((0x384L & dirtyFlags) != 0L) {
                ObservableField<Integer> selectedUserBlocksCount;
                if (viewStateValue != null) {
                    selectedUserBlocksCount = viewStateValue.blockCount;
                } else {
                    selectedUserBlocksCount = null;
                }
                updateRegistration(2, selectedUserBlocksCount);
                int selectedCount = DynamicUtil.safeUnbox(selectedUserBlocksCount != null ? selectedUserBlocksCount.get() : null);
                // The two flags are not exact opposites. For example, a count of 3 gives 0 for
                // selectedBlocksVisibility and 8 for noSelectedBlocksVisibility, a count of 0
                // gives the reverse, and a negative count matches neither, so all three views are
                // hidden.
                boolean hasSelection = selectedCount > 0;
                boolean noSelection = selectedCount == 0;
                // Bits above 0x3ff are set only on this local copy to record which branch was
                // taken; they are never written back to mDirtyFlags.
                if ((0x384L & dirtyFlags) != 0L) {
                    if (hasSelection) {
                        dirtyFlags |= 0x20000L;
                    } else {
                        dirtyFlags |= 0x10000L;
                    }
                }
                if ((0x384L & dirtyFlags) != 0L) {
                    if (noSelection) {
                        dirtyFlags |= 0x200000L;
                    } else {
                        dirtyFlags |= 0x100000L;
                    }
                }
                selectedBlocksVisibility = hasSelection ? 0 : 8;
                noSelectedBlocksVisibility = noSelection ? 0 : 8;
            } else {
                // selectedBlocksVisibility keeps its initial 0 here, but the setters that use
                // either value are gated by 0x384 and do not run in this case.
                noSelectedBlocksVisibility = 0;
            }
            // Null field, null value and a missing model all read as false.
            if ((0x388L & dirtyFlags) != 0L) {
                ObservableField<Boolean> hasContactsField;
                if (viewStateValue != null) {
                    hasContactsField = viewStateValue.hasContacts;
                } else {
                    hasContactsField = null;
                }
                updateRegistration(3, hasContactsField);
                boolean hasContacts = DynamicUtil.safeUnbox(hasContactsField != null ? hasContactsField.get() : null);
                if ((0x388L & dirtyFlags) != 0L) {
                    if (hasContacts) {
                        dirtyFlags |= 0x80000L;
                    } else {
                        dirtyFlags |= 0x40000L;
                    }
                }
                // Example: hasContacts true gives 8, hiding buttonPrimary; false or null gives 0,
                // showing it.
                noContactsVisibility = hasContacts ? 8 : 0;
            } else {
                noContactsVisibility = 0;
            }
            // Mask 0x3d0 is 0x390 plus 0x40, so this block runs for a mainState change and also
            // for a blockState-only change.
            if ((0x3d0L & dirtyFlags) != 0L) {
                ObservableInt mainStateField;
                if (viewStateValue != null) {
                    mainStateField = viewStateValue.mainState;
                } else {
                    mainStateField = null;
                }
                updateRegistration(4, mainStateField);
                // A null mainState field gives 0, which matches no state, so every per-state
                // section is hidden and the scroll view stays visible.
                mainState = DynamicUtil.safeUnbox(Integer.valueOf(mainStateField != null ? mainStateField.get() : 0));
                // The per-state flags are computed only when mainState, viewState, the view model
                // or a full rebind changed. A blockState-only change takes the else branch and
                // leaves them false, and the code below accounts for that.
                if ((0x390L & dirtyFlags) != 0L) {
                    isMainState8 = mainState == 8;
                    isMainState3 = mainState == 3;
                    boolean isMainState9 = mainState == 9;
                    isMainState7 = mainState == 7;
                    isMainState6 = mainState == 6;
                    boolean isMainState1 = mainState == 1;
                    boolean isMainState4 = mainState == 4;
                    boolean isMainState5 = mainState == 5;
                    if ((0x390L & dirtyFlags) != 0L) {
                        if (isMainState8) {
                            dirtyFlags |= 0x800000000L;
                        } else {
                            dirtyFlags |= 0x400000000L;
                        }
                    }
                    if ((0x390L & dirtyFlags) != 0L) {
                        if (isMainState3) {
                            dirtyFlags |= 0x8000000000L;
                        } else {
                            dirtyFlags |= 0x4000000000L;
                        }
                    }
                    if ((0x100000000L & dirtyFlags) != 0L) {
                        if (isMainState3) {
                            dirtyFlags |= 0x80000000000L;
                        } else {
                            dirtyFlags |= 0x40000000000L;
                        }
                    }
                    if ((0x390L & dirtyFlags) != 0L) {
                        if (isMainState9) {
                            dirtyFlags |= 0x8000000L;
                        } else {
                            dirtyFlags |= 0x4000000L;
                        }
                    }
                    if ((0x390L & dirtyFlags) != 0L) {
                        if (isMainState7) {
                            dirtyFlags |= 0x20000000000L;
                        } else {
                            dirtyFlags |= 0x10000000000L;
                        }
                    }
                    if ((0x390L & dirtyFlags) != 0L) {
                        if (isMainState6) {
                            dirtyFlags |= 0x2000L;
                            dirtyFlags |= 0x8000L;
                        } else {
                            dirtyFlags |= 0x1000L;
                            dirtyFlags |= 0x4000L;
                        }
                    }
                    if ((0x390L & dirtyFlags) != 0L) {
                        if (isMainState1) {
                            dirtyFlags |= 0x800000L;
                        } else {
                            dirtyFlags |= 0x400000L;
                        }
                    }
                    if ((0x390L & dirtyFlags) != 0L) {
                        if (isMainState4) {
                            dirtyFlags |= 0x20000000L;
                        } else {
                            dirtyFlags |= 0x10000000L;
                        }
                    }
                    if ((0x390L & dirtyFlags) != 0L) {
                        if (isMainState5) {
                            dirtyFlags |= 0x2000000L;
                        } else {
                            dirtyFlags |= 0x1000000L;
                        }
                    }
                    // Each section is visible for exactly one state: 1 frameGroupTwo, 3
                    // frameSectionFour, 4 frameGroupEight, 5 frameGroupNine, 6
                    // layoutVisibilityGroup, 7 layoutSixth, 8 layoutSeventh, 9 frameGroupEleven.
                    // For example, mainState 4 gives 0 to frameGroupEight and 8 to the other
                    // seven.
                    mainState8Visibility = isMainState8 ? 0 : 8;
                    mainState3Visibility = isMainState3 ? 0 : 8;
                    mainState9Visibility = isMainState9 ? 0 : 8;
                    mainState7Visibility = isMainState7 ? 0 : 8;
                    mainState6Visibility = isMainState6 ? 0 : 8;
                    mainState1Visibility = isMainState1 ? 0 : 8;
                    mainState4Visibility = isMainState4 ? 0 : 8;
                    mainState5Visibility = isMainState5 ? 0 : 8;
                } else {
                    mainState7Visibility = 0;
                    mainState8Visibility = 0;
                    mainState4Visibility = 0;
                    isMainState7 = false;
                    mainState9Visibility = 0;
                    isMainState8 = false;
                    mainState5Visibility = 0;
                    mainState6Visibility = 0;
                    mainState3Visibility = 0;
                    isMainState6 = false;
                    isMainState3 = false;
                    mainState1Visibility = 0;
                }
                // Computed outside the 0x390 branch because frameGroupThree also reacts to
                // blockState. Bit 0x100000000 records "not state 2" and opens the state-3 path
                // further down.
                isMainState2 = mainState == 2;
                if ((0x3d0L & dirtyFlags) != 0L) {
                    if (isMainState2) {
                        dirtyFlags |= 0x200000000L;
                    } else {
                        dirtyFlags |= 0x100000000L;
                    }
                }
            } else {
                // With no mainState-related change, every value defaults to 0 or false; the
                // setters that would apply them are gated by the same masks and are skipped.
                mainState7Visibility = 0;
                mainState = 0;
                mainState8Visibility = 0;
                mainState4Visibility = 0;
                isMainState2 = false;
                isMainState7 = false;
                mainState9Visibility = 0;
                mainState5Visibility = 0;
                isMainState8 = false;
                mainState6Visibility = 0;
                isMainState6 = false;
                mainState3Visibility = 0;
                isMainState3 = false;
                mainState1Visibility = 0;
            }
            // Null field, null value and a missing model all read as false, which shows
            // buttonSecondary.
            if ((0x3a0L & dirtyFlags) != 0L) {
                ObservableField<Boolean> hasBlocksField;
                if (viewStateValue != null) {
                    hasBlocksField = viewStateValue.hasBlocks;
                } else {
                    hasBlocksField = null;
                }
                updateRegistration(5, hasBlocksField);
                boolean hasBlocks = DynamicUtil.safeUnbox(hasBlocksField != null ? hasBlocksField.get() : null);
                if ((0x3a0L & dirtyFlags) != 0L) {
                    if (hasBlocks) {
                        dirtyFlags |= 0x80000000L;
                    } else {
                        dirtyFlags |= 0x40000000L;
                    }
                }
                // Example: hasBlocks true gives 8, hiding buttonSecondary; false gives 0.
                noBlocksVisibility = hasBlocks ? 8 : 0;
            } else {
                noBlocksVisibility = 0;
            }
        } else {
            // Nothing changed, so every value takes its default, and every setter below is gated
            // by a mask that is also clear.
            viewState = null;
            blockCountText = null;
            mainState7Visibility = 0;
            mainState3Visibility = 0;
            isMainState6 = false;
            mainState = 0;
            viewStateValue = null;
            mainState8Visibility = 0;
            noBlocksVisibility = 0;
            isMainState7 = false;
            isMainState3 = false;
            loading = false;
            mainState9Visibility = 0;
            mainState5Visibility = 0;
            mainState1Visibility = 0;
            noSelectedBlocksVisibility = 0;
            noContactsVisibility = 0;
            mainState4Visibility = 0;
            isMainState8 = false;
            isMainState2 = false;
            mainState6Visibility = 0;
            selectedBlocksVisibility = 0;
        }
        // From here on isMainState7 means mainState is 7 or 6
        if ((0x390L & dirtyFlags) != 0L) {
            // Folding state 6 in here lets the next step treat states 6 and 7 with one flag when
            // it widens to state 8.
            if (isMainState6) {
                isMainState7 = true;
            }
            if ((0x390L & dirtyFlags) != 0L) {
                if (isMainState7) {
                    dirtyFlags |= 0x800L;
                } else {
                    dirtyFlags |= 0x400L;
                }
            }
        } else {
            isMainState7 = false;
        }
        // On a blockState-only change the 0x390 branch was skipped and left isMainState3 false, so
        // it is recomputed from mainState here. Bit 0x80000000000 then records that mainState is
        // 3, which enables the blockState read below.
        if ((0x100000000L & dirtyFlags) != 0L) {
            isMainState3 = mainState == 3;
            if ((0x390L & dirtyFlags) != 0L) {
                if (isMainState3) {
                    dirtyFlags |= 0x8000000000L;
                } else {
                    dirtyFlags |= 0x4000000000L;
                }
            }
            if ((0x100000000L & dirtyFlags) != 0L) {
                if (isMainState3) {
                    dirtyFlags |= 0x80000000000L;
                } else {
                    dirtyFlags |= 0x40000000000L;
                }
            }
        }
        // From here on isMainState8 means mainState is 8, 7 or 6
        int scrollViewVisibility;
        if ((0x390L & dirtyFlags) != 0L) {
            if (isMainState7) {
                isMainState8 = true;
            }
            if ((0x390L & dirtyFlags) != 0L) {
                if (isMainState8) {
                    dirtyFlags |= 0x2000000000L;
                } else {
                    dirtyFlags |= 0x1000000000L;
                }
            }
            // The scroll view is gone for states 6, 7 and 8 and visible for every other state,
            // including 0; mainState 7 gives 8, mainState 3 gives 0.
            scrollViewVisibility = isMainState8 ? 8 : 0;
        } else {
            scrollViewVisibility = 0;
        }
        // Frame group three is shown for mainState 2, or for mainState 3 with blockState 2
        boolean showFrameGroupThree;
        // blockState is read only when mainState is 3, so viewState and blockState are
        // re-registered here on this path alone; for any other state blockState is not read during
        // the pass.
        if ((0x80000000000L & dirtyFlags) != 0L) {
            if (viewModel != null) {
                viewState = viewModel.viewState;
            }
            updateRegistration(7, viewState);
            if (viewState != null) {
                viewStateValue = viewState.get();
            }
            ObservableInt blockStateField;
            if (viewStateValue != null) {
                blockStateField = viewStateValue.blockState;
            } else {
                blockStateField = null;
            }
            updateRegistration(6, blockStateField);
            // A null field gives 0, which is not 2, so without a model this part of the condition
            // is false.
            showFrameGroupThree = DynamicUtil.safeUnbox(Integer.valueOf(blockStateField != null ? blockStateField.get() : 0)) == 2;
        } else {
            showFrameGroupThree = false;
        }
        // Keeps the blockState result only when mainState is 3; for any other state, or when the
        // not-state-2 bit is clear, it is reset to false.
        if ((0x100000000L & dirtyFlags) != 0L) {
            if (!isMainState3) {
                showFrameGroupThree = false;
            }
        } else {
            showFrameGroupThree = false;
        }
        int frameGroupThreeVisibility;
        // Worked cases: mainState 2 shows frameGroupThree whatever blockState is; mainState 3 with
        // blockState 2 shows it; mainState 3 with blockState 1 hides it, and so does mainState 5.
        if ((0x3d0L & dirtyFlags) != 0L) {
            if (isMainState2) {
                showFrameGroupThree = true;
            }
            if ((0x3d0L & dirtyFlags) != 0L) {
                if (showFrameGroupThree) {
                    dirtyFlags |= 0x200000000000L;
                } else {
                    dirtyFlags |= 0x100000000000L;
                }
            }
            frameGroupThreeVisibility = showFrameGroupThree ? 0 : 8;
        } else {
            frameGroupThreeVisibility = 0;
        }
        // All nine visibilities come from the same mainState branch, so they are applied together
        // under its mask.
        if ((0x390L & dirtyFlags) != 0L) {
            this.layoutVisibilityGroup.setVisibility(mainState6Visibility);
            this.frameGroupTwo.setVisibility(mainState1Visibility);
            this.frameSectionFour.setVisibility(mainState3Visibility);
            this.frameGroupEight.setVisibility(mainState4Visibility);
            this.frameGroupNine.setVisibility(mainState5Visibility);
            this.frameGroupEleven.setVisibility(mainState9Visibility);
            this.layoutSixth.setVisibility(mainState7Visibility);
            this.layoutSeventh.setVisibility(mainState8Visibility);
            this.scrollViewContent.setVisibility(scrollViewVisibility);
        }
        // Listeners are attached only on a full rebind. They read this.viewModel at click time, so
        // a later setViewModel needs no reattach.
        if ((dirtyFlags & 0x200L) != 0) {
            this.buttonCallAction.setOnClickListener(callActionClickListener);
            this.layoutClickArea.setOnClickListener(layoutClickListener);
            this.buttonPrimary.setOnClickListener(primaryButtonClickListener);
            this.buttonSecondary.setOnClickListener(secondaryButtonClickListener);
            this.buttonTertiary.setOnClickListener(tertiaryButtonClickListener);
            this.buttonQuaternary.setOnClickListener(quaternaryButtonClickListener);
            this.buttonQuinary.setOnClickListener(quinaryButtonClickListener);
            this.switchFirst.setOnClickListener(firstSwitchClickListener);
            this.buttonSenary.setOnClickListener(senaryButtonClickListener);
            this.switchSecond.setOnClickListener(secondSwitchClickListener);
            this.layoutThird.setOnClickListener(thirdLayoutClickListener);
            this.switchThird.setOnClickListener(switchThirdClickListener);
            this.frameGroupTen.setOnClickListener(thirdFrameClickListener);
            this.layoutFourth.setOnClickListener(fourthLayoutClickListener);
            this.layoutFifth.setOnClickListener(fifthLayoutClickListener);
            this.buttonSixth.setOnClickListener(sixthButtonClickListener);
            this.buttonEighth.setOnClickListener(eighthButtonClickListener);
            this.buttonNinth.setOnClickListener(ninthButtonClickListener);
            this.frameGroupTwelve.setOnClickListener(twelfthFrameClickListener);
            this.switchFourth.setOnClickListener(fourthSwitchClickListener);
        }
        // The mask includes 0x40, so frameGroupThree is the only view that reacts to a
        // blockState-only change.
        if ((dirtyFlags & 0x3d0L) != 0) {
            this.frameGroupThree.setVisibility(frameGroupThreeVisibility);
        }
        // buttonPrimary's click calls blockUnknownNumber, so that action is only reachable while
        // hasContacts is false.
        if ((dirtyFlags & 0x388L) != 0) {
            this.buttonPrimary.setVisibility(noContactsVisibility);
        }
        // buttonSecondary's click calls blockHideNumber, so that action is only reachable while
        // hasBlocks is false.
        if ((dirtyFlags & 0x3a0L) != 0) {
            this.buttonSecondary.setVisibility(noBlocksVisibility);
        }
        // All four switches take the same loading value. A tap on any of them goes to changeStatus
        // (callbacks 1, 5, 14, 16), and the next loading change sets all four to the new value.
        if ((dirtyFlags & 0x382L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.switchFirst, loading);
            CompoundButtonBindingAdapter.setChecked(this.switchSecond, loading);
            CompoundButtonBindingAdapter.setChecked(this.switchThird, loading);
            CompoundButtonBindingAdapter.setChecked(this.switchFourth, loading);
        }
        // Shows callLogCount as a decimal string; without a model this is "0".
        if ((dirtyFlags & 0x381L) != 0) {
            TextViewBindingAdapter.setText(this.textViewStatus, blockCountText);
        }
        // buttonNinth and frameGroupTwelve share one visibility, which is the opposite of
        // buttonSixth's for any count of zero or more.
        if ((dirtyFlags & 0x384L) != 0) {
            this.buttonSixth.setVisibility(noSelectedBlocksVisibility);
            this.buttonNinth.setVisibility(selectedBlocksVisibility);
            this.frameGroupTwelve.setVisibility(selectedBlocksVisibility);
        }
    }

    /**
     * Maps the listeners' callback numbers to view model methods. Several numbers share a method:
     * 1, 5, 14 and 16 call changeStatus, 2 and 7 call addBlock, 15 and 19 call manageBlock, 17 and
     * 18 call showReports. A number with no case does nothing.
     */
    @Override
    public final void _internalCallbackOnClick(int _internalCallbackNumber, View _internalCallbackViewArg_0) {
        switch(_internalCallbackNumber) {
            case 15 : {
                // Each case reads the field into a local once, so the null check and the call use
                // the same reference even if setViewModel runs meanwhile; a null model drops the
                // click.
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.manageBlock();
                }
                break;
            }
            case 16 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.changeStatus();
                }
                break;
            }
            case 9 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.blockHideNumber();
                }
                break;
            }
            case 13 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.cancelAddNewBlock();
                }
                break;
            }
            case 8 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.blockUnknownNumber();
                }
                break;
            }
            case 14 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.changeStatus();
                }
                break;
            }
            case 7 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.addBlock();
                }
                break;
            }
            case 11 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.selectContact();
                }
                break;
            }
            case 12 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.addNumberFromPhoneRegistry();
                }
                break;
            }
            // Comes from buttonEighth.
            case 20 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.requestNeededPermissions();
                }
                break;
            }
            case 10 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.addNewNumber();
                }
                break;
            }
            case 2 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.addBlock();
                }
                break;
            }
            case 1 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.changeStatus();
                }
                break;
            }
            case 19 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.manageBlock();
                }
                break;
            }
            // Comes from buttonCallAction.
            case 6 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.onPurchase();
                }
                break;
            }
            case 5 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.changeStatus();
                }
                break;
            }
            case 17 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.showReports();
                }
                break;
            }
            // Comes from frameGroupTwelve, which is visible only while the view state's blockCount
            // is above zero.
            case 4 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.removeSelectedUserBlocks();
                }
                break;
            }
            case 18 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.showReports();
                }
                break;
            }
            // Comes from buttonNinth, which shares frameGroupTwelve's visibility, so it is
            // reachable only while the view state's blockCount is above zero.
            case 3 : {
                FragmentPhoneCallViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.clearSelectedUserBlocks();
                }
                break;
            }
        }
    }
    /**
     * Uses the default binding component and passes parent and attach flag through to
     * DataBindingUtil.
     */
    public static FragmentPhoneCallBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * The cast relies on DataBindingUtil returning this class for fragment_phone_call.
     */
    public static FragmentPhoneCallBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (FragmentPhoneCallBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_phone_call, root, attachToRoot, bindingComponent);
    }
    /**
     * Convenience overload with no parent, using the default component.
     */
    public static FragmentPhoneCallBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates with a null parent, so the layout's root layout params are not resolved against any
     * container, then goes through bind for the tag check.
     */
    public static FragmentPhoneCallBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.fragment_phone_call, null, false), bindingComponent);
    }
    /**
     * Binds an already inflated view using the default component.
     */
    public static FragmentPhoneCallBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static FragmentPhoneCallBinding bind(View view, DataBindingComponent bindingComponent) {
        // Rejects views not inflated from this layout before the constructor casts views by slot.
        // A wrong or missing tag throws RuntimeException with the found tag in its message.
        if (!"layout/fragment_phone_call_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentPhoneCallBinding(bindingComponent, view);
    }
}
