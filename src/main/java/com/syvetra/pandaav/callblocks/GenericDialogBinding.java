/*
 * Binds one dialog layout to a BaseScreen view model, whose resultData field holds a
 * ScanDialogState of observable fields. Construction locates the views and calls invalidateAll,
 * which marks everything dirty and asks for a rebind. Each state field is registered under its own
 * id, and a change to it sets one bit in dirtyFlags through onFieldChange. executeBindings then
 * clears the pending bits, reads only the fields the bits select, derives visibilities, texts and
 * colors, and writes only to the affected views. Clicks go through six numbered callbacks into
 * _internalCallbackOnClick, and text edits in the two inputs go to the view model through the two
 * nested listener classes.
 */
package com.syvetra.pandaav.callblocks;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.DynamicUtil;
import android.databinding.InverseBindingListener;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.support.v7.widget.AppCompatImageView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetra.pcop.R;
import com.syvetra.antivirus.dialogstate.ScanDialogState;
import com.syvetra.ui.base.BaseScreen;
import com.syvetra.utils.ImageViewBindings;

/**
 * Bits 0 to 26 of dirtyFlags each stand for one observable field id, bit 27 for the view model and
 * bit 28 for a full refresh. Bits above 28 only appear on the local copy inside executeBindings,
 * where they record which derived branch was chosen. Every dirtyFlags and dirtyFlagsExtra access
 * outside executeBindings' view writes happens under synchronized(this), so field callbacks and
 * binding passes on other threads see one consistent mask.
 */
public class GenericDialogBinding extends ViewDataBinding implements OnClickListener.Listener {

    /**
     * No layouts are included into this one, so mapBindings gets no include table.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots in the bindings array for views found by id rather than by binding
     * tag; only genericLayout is found this way.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slot 20 is the last of the 21 slots passed to mapBindings, after the tagged views in
        // slots 0 to 19.
        sViewsWithIds.put(R.id.genericLayout, 20);
    }

    /**
     * Set through setViewModel or setVariable; may be null, and every reader checks for null
     * before use.
     */
    private BaseScreen viewModel;
    /**
     * Created once on the first pass that has a view model, then reused, with only its view model
     * swapped on later passes.
     */
    private PrimaryInputListener primaryInputListener;
    private SecondaryInputListener secondaryInputListener;

    /**
     * Starts at -1 but the constructor's invalidateAll overwrites it before any pass can read it.
     */
    private long dirtyFlags = -1L;

    /**
     * Holds branch markers for derived values; the field itself is only ever reset, while
     * executeBindings sets bits on its local copy.
     */
    private long dirtyFlagsExtra = -1L;

    /**
     * The only public view, found by id in slot 20; no binding expression writes to it.
     */
    public final LinearLayout genericLayout;
    /**
     * Slots 0 to 19 hold the views that binding expressions write to; executeBindings is the only
     * writer, and only when their dirty bits are set.
     */
    private final FrameLayout rootFrame;
    private final LinearLayout progressLayout;
    private final LinearLayout buttonLayout;
    private final Button positiveButton;
    private final Button negativeButton;
    private final LinearLayout labelButtonLayout;
    private final FrameLayout positiveButtonFrame;
    private final TextView positiveLabel;
    private final FrameLayout negativeButtonFrame;
    private final TextView negativeLabel;
    private final FrameLayout cancelButtonFrame;
    private final TextView cancelLabel;
    private final TextView titleText;
    private final ImageView iconImage;
    private final LinearLayout messageLayout;
    private final AppCompatImageView messageIcon;
    private final TextView subtitleText;
    private final LinearLayout inputLayout;
    private final EditText primaryInput;
    private final EditText secondaryInput;

    /**
     * The six click callbacks carry ids 1 to 6 and all call back into _internalCallbackOnClick;
     * they are built once in the constructor and attached on a full refresh.
     */
    private final View.OnClickListener negativeLabelCallback;

    private final View.OnClickListener cancelFrameCallback;

    private final View.OnClickListener positiveFrameCallback;

    private final View.OnClickListener negativeFrameCallback;

    private final View.OnClickListener positiveButtonCallback;

    private final View.OnClickListener negativeButtonCallback;

    /**
     * Takes a root view already inflated from this layout; bind checks the root's tag before
     * calling here.
     */
    public GenericDialogBinding(DataBindingComponent bindingComponent, View root) {
        // The count 27 matches the field ids 0 to 26 that onFieldChange dispatches and that
        // executeBindings passes to updateRegistration.
        super(bindingComponent, root, 27);
        // Walks the view tree once and returns the 21 views in slot order; the casts below assume
        // the layout puts these view types in these slots, so a layout change that moves a view
        // fails here with a ClassCastException.
        final Object[] bindings = mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds);
        this.genericLayout = (LinearLayout) bindings[20];
        this.rootFrame = (FrameLayout) bindings[0];
        // Each view's binding tag was only needed for mapBindings to find it, so it is cleared and
        // the tag is left free for other uses.
        this.rootFrame.setTag(null);
        this.progressLayout = (LinearLayout) bindings[1];
        this.progressLayout.setTag(null);
        this.buttonLayout = (LinearLayout) bindings[10];
        this.buttonLayout.setTag(null);
        this.positiveButton = (Button) bindings[11];
        this.positiveButton.setTag(null);
        this.negativeButton = (Button) bindings[12];
        this.negativeButton.setTag(null);
        this.labelButtonLayout = (LinearLayout) bindings[13];
        this.labelButtonLayout.setTag(null);
        this.positiveButtonFrame = (FrameLayout) bindings[14];
        this.positiveButtonFrame.setTag(null);
        this.positiveLabel = (TextView) bindings[15];
        this.positiveLabel.setTag(null);
        this.negativeButtonFrame = (FrameLayout) bindings[16];
        this.negativeButtonFrame.setTag(null);
        this.negativeLabel = (TextView) bindings[17];
        this.negativeLabel.setTag(null);
        this.cancelButtonFrame = (FrameLayout) bindings[18];
        this.cancelButtonFrame.setTag(null);
        this.cancelLabel = (TextView) bindings[19];
        this.cancelLabel.setTag(null);
        this.titleText = (TextView) bindings[2];
        this.titleText.setTag(null);
        this.iconImage = (ImageView) bindings[3];
        this.iconImage.setTag(null);
        this.messageLayout = (LinearLayout) bindings[4];
        this.messageLayout.setTag(null);
        this.messageIcon = (AppCompatImageView) bindings[5];
        this.messageIcon.setTag(null);
        this.subtitleText = (TextView) bindings[6];
        this.subtitleText.setTag(null);
        this.inputLayout = (LinearLayout) bindings[7];
        this.inputLayout.setTag(null);
        this.primaryInput = (EditText) bindings[8];
        this.primaryInput.setTag(null);
        this.secondaryInput = (EditText) bindings[9];
        this.secondaryInput.setTag(null);
        // Stores this binding on the root so that later lookups from the root view find it again.
        setRootTag(root);
        // listeners
        this.negativeLabelCallback = new OnClickListener(this, 5);
        // Each id picks a branch in _internalCallbackOnClick, so an id and its view must stay
        // paired: 1 positive button, 2 negative button, 3 positive frame, 4 negative frame, 5
        // negative label, 6 cancel frame.
        this.cancelFrameCallback = new OnClickListener(this, 6);
        this.positiveFrameCallback = new OnClickListener(this, 3);
        this.negativeFrameCallback = new OnClickListener(this, 4);
        this.positiveButtonCallback = new OnClickListener(this, 1);
        this.negativeButtonCallback = new OnClickListener(this, 2);
        // Runs last so that every view and callback is in place before the first pass can touch
        // them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x10000000L;
            dirtyFlagsExtra = 0x0L;
        }
        // Only schedules a pass; the views keep their old values until executeBindings runs.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0 || dirtyFlagsExtra != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        switch (variableId) {
            case 14:
                setViewModel((BaseScreen) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    /**
     * Assigning null is allowed: the next pass then finds no resultData, so every state value
     * falls back to null, false or 0 and the text watchers are installed without a handler.
     */
    public void setViewModel(BaseScreen viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            // Bit 27 is in every section mask, so a new view model rereads its whole state, and it
            // is also in the mask that reinstalls the text watchers with listeners pointing at the
            // new model.
            dirtyFlags |= 0x8000000L;
        }
        // Tells anyone observing this binding that variable 14 changed, before the rebind is
        // requested.
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    /**
     * Returns the value last set, with no copy and no null check.
     */
    public BaseScreen getViewModel() {
        return viewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeModelValue((ObservableField<Object>) object, fieldId);
            case 1:
                return onChangeModelVisible((ObservableField<Boolean>) object, fieldId);
            case 2:
                return onChangeModelEnabled((ObservableField<Boolean>) object, fieldId);
            case 3:
                return onChangeModelEditable((ObservableField<Boolean>) object, fieldId);
            case 4:
                return onChangeModelTextColor((ObservableField<Integer>) object, fieldId);
            case 5:
                return onChangeModelUpperTitle((ObservableField<String>) object, fieldId);
            case 6:
                return onChangeModelSubtitle((ObservableField<String>) object, fieldId);
            case 7:
                return onChangeModelChecked((ObservableField<Boolean>) object, fieldId);
            case 8:
                return onChangeModelHint((ObservableField<String>) object, fieldId);
            case 9:
                return onChangeModelUpperHint((ObservableField<String>) object, fieldId);
            case 10:
                return onChangeModelPressed((ObservableField<Boolean>) object, fieldId);
            case 11:
                return onChangeModelSecondaryText((ObservableField<String>) object, fieldId);
            case 12:
                return onChangeModelDeleteEnabled((ObservableField<Boolean>) object, fieldId);
            case 13:
                return onChangeModelIconColor((ObservableField<Integer>) object, fieldId);
            case 14:
                return onChangeModelLocked((ObservableField<Boolean>) object, fieldId);
            case 15:
                return onChangeModelCounter((ObservableField<Integer>) object, fieldId);
            case 16:
                return onChangeModelUpperText((ObservableField<String>) object, fieldId);
            case 17:
                return onChangeModelActive((ObservableField<Boolean>) object, fieldId);
            case 18:
                return onChangeModelCount((ObservableField<Integer>) object, fieldId);
            case 19:
                return onChangeModelStatus((ObservableField<Integer>) object, fieldId);
            case 20:
                return onChangeModelDescription((ObservableField<String>) object, fieldId);
            case 21:
                return onChangeModelEditEnabled((ObservableField<Boolean>) object, fieldId);
            case 22:
                return onChangeModelInputText((ObservableField<String>) object, fieldId);
            case 23:
                return onChangeModelLabelText((ObservableField<String>) object, fieldId);
            case 24:
                return onChangeModelIcon((ObservableField<ScanDialogState>) object, fieldId);
            case 25:
                return onChangeModelBadge((ObservableField<Boolean>) object, fieldId);
            case 26:
                return onChangeModelDismissible((ObservableField<Boolean>) object, fieldId);
            default:
                return false;
        }
    }

    /**
     * Field id 0 is registered for the state's appIcon, so bit 0x1 refreshes the messageIcon
     * source. ObservableField notifies with property id 0 for any set, so only that id counts and
     * any other property id is reported as no change.
     */
    private boolean onChangeModelValue(ObservableField<Object> modelValue, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x1L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 1 is registered for the state's dismissable; bit 0x2 refreshes titleText's
     * visibility.
     */
    private boolean onChangeModelVisible(ObservableField<Boolean> modelVisible, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x2L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 2 is registered for errorVisible; bit 0x4 refreshes the label button row, the
     * cancel frame and, together with primaryButtonVisible, the buttonLayout visibility.
     */
    private boolean onChangeModelEnabled(ObservableField<Boolean> modelEnabled, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x4L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 3 is registered for emailVisible; bit 0x8 refreshes primaryInput's visibility and,
     * together with passwordVisible, inputLayout's visibility.
     */
    private boolean onChangeModelEditable(ObservableField<Boolean> modelEditable, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x8L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 4 is registered for dialogStyle; bit 0x10 recomputes the positive button and
     * positive label text colors.
     */
    private boolean onChangeModelTextColor(ObservableField<Integer> modelTextColor, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x10L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 5 is registered for primaryButtonText; bit 0x20 rewrites the upper-cased text on
     * positiveButton and positiveLabel.
     */
    private boolean onChangeModelUpperTitle(ObservableField<String> modelUpperTitle, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x20L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 6 is registered for messageText; bit 0x40 rewrites subtitleText.
     */
    private boolean onChangeModelSubtitle(ObservableField<String> modelSubtitle, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x40L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 7 is registered for inputVisible; bit 0x80 updates whether secondaryInput is
     * enabled.
     */
    private boolean onChangeModelChecked(ObservableField<Boolean> modelChecked, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x80L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 8 is registered for progressText; bit 0x100 rewrites titleText's text.
     */
    private boolean onChangeModelHint(ObservableField<String> modelHint, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x100L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 9 is registered for secondaryButtonText; bit 0x200 rewrites the upper-cased text on
     * negativeButton and negativeLabel.
     */
    private boolean onChangeModelUpperHint(ObservableField<String> modelUpperHint, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x200L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 10 is registered for closeButtonVisible; bit 0x400 updates whether positiveButton
     * is enabled.
     */
    private boolean onChangeModelPressed(ObservableField<Boolean> modelPressed, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x400L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 11 is registered for passwordHint; bit 0x800 rewrites secondaryInput's hint.
     */
    private boolean onChangeModelSecondaryText(ObservableField<String> modelSecondaryText, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x800L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 12 is registered for primaryButtonVisible; bit 0x1000 refreshes the positive button
     * and its frame, and also buttonLayout because that visibility also depends on it.
     */
    private boolean onChangeModelDeleteEnabled(ObservableField<Boolean> modelDeleteEnabled, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x1000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 13 is registered for iconRes, which is only read when appIcon is null; bit 0x2000
     * is part of the icon mask so a new resource still reaches messageIcon.
     */
    private boolean onChangeModelIconColor(ObservableField<Integer> modelIconColor, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x2000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 14 is registered for secondaryButtonVisible; bit 0x4000 refreshes negativeButton
     * and negativeButtonFrame visibility.
     */
    private boolean onChangeModelLocked(ObservableField<Boolean> modelLocked, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x4000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 15 is registered for maxLines; bit 0x8000 recomputes cancelLabel's text color.
     */
    private boolean onChangeModelCounter(ObservableField<Integer> modelCounter, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x8000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 16 is registered for extraText; bit 0x10000 rewrites the upper-cased cancelLabel
     * text.
     */
    private boolean onChangeModelUpperText(ObservableField<String> modelUpperText, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x10000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 17 is registered for contentVisible; bit 0x20000 updates whether negativeButton is
     * enabled.
     */
    private boolean onChangeModelActive(ObservableField<Boolean> modelActive, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x20000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 18 is registered for minIconSizeDp; bit 0x40000 reapplies primaryInput's input
     * type.
     */
    private boolean onChangeModelCount(ObservableField<Integer> modelCount, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x40000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 19 is registered for contentGravity; bit 0x80000 recomputes the negative button and
     * negative label text colors.
     */
    private boolean onChangeModelStatus(ObservableField<Integer> modelStatus, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x80000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 20 is registered for emailText; bit 0x100000 rewrites primaryInput's text.
     */
    private boolean onChangeModelDescription(ObservableField<String> modelDescription, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x100000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 21 is registered for passwordVisible; bit 0x200000 refreshes secondaryInput's
     * visibility and, with emailVisible, inputLayout's visibility.
     */
    private boolean onChangeModelEditEnabled(ObservableField<Boolean> modelEditEnabled, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x200000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 22 is registered for emailHint; bit 0x400000 rewrites primaryInput's hint.
     */
    private boolean onChangeModelInputText(ObservableField<String> modelInputText, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x400000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 23 is registered for passwordText; bit 0x800000 rewrites secondaryInput's text.
     */
    private boolean onChangeModelLabelText(ObservableField<String> modelLabelText, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x800000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 24 is registered for the view model's resultData, which holds the whole state
     * object. Bit 0x1000000 is in every section mask, so replacing the state rereads every field
     * and registers on the new state's fields.
     */
    private boolean onChangeModelIcon(ObservableField<ScanDialogState> modelIcon, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x1000000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 25 is registered for inputEnabled; bit 0x2000000 (part of mask 0x1b000000) updates
     * whether primaryInput is enabled.
     */
    private boolean onChangeModelBadge(ObservableField<Boolean> modelBadge, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x2000000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Field id 26 is registered for progressVisible; bit 0x4000000 (part of mask 0x1d000000) swaps
     * the progress and message layouts and restarts the icon animation call.
     */
    private boolean onChangeModelDismissible(ObservableField<Boolean> modelDismissible, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x4000000L;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        long dirtyFlagsExtra;
        // Copies and clears both masks in one locked step; a change that lands after this sets
        // fresh bits and triggers another pass rather than being lost. All later bit setting is on
        // the local copies.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
            dirtyFlagsExtra = this.dirtyFlagsExtra;
            this.dirtyFlagsExtra = 0L;
        }
        // Every value defaults to null, false or 0, which is also what a null view model, null
        // state or null field produces after safeUnbox.
        Integer contentGravityValue = null;
        String primaryButtonTextUpper = null;
        Boolean passwordVisibleValue = null;
        boolean emailHidden = false;
        boolean appIconMissing = false;
        Integer maxLinesValue = null;
        Object appIconValue = null;
        ScanDialogState state = null;
        int primaryInputVisibility = 0;
        ObservableField<Integer> maxLines = null;
        int labelButtonVisibility = 0;
        int dialogStyleInt = 0;
        int titleVisibility = 0;
        ObservableField<Integer> contentGravity = null;
        Boolean errorVisibleValue = null;
        ObservableField<ScanDialogState> resultData = null;
        BaseScreen viewModel = this.viewModel;
        boolean inputEnabledValue = false;
        String passwordHintValue = null;
        boolean maxLinesIsZero = false;
        String emailHintValue = null;
        boolean contentVisibleValue = false;
        boolean inputVisibleValue = false;
        boolean contentGravityIsZero = false;
        int messageLayoutVisibility = 0;
        String passwordTextValue = null;
        String emailTextValue = null;
        int minIconSizeDpValue = 0;
        String secondaryButtonTextUpper = null;
        int primaryButtonVisibility = 0;
        boolean primaryButtonShown = false;
        String messageTextValue = null;
        int secondaryInputVisibility = 0;
        boolean dialogStyleIsZero = false;
        Integer dialogStyleValue = null;
        int secondaryButtonVisibility = 0;
        boolean progressVisibleValue = false;
        boolean closeButtonVisibleValue = false;
        SecondaryInputListener secondaryListener = null;
        PrimaryInputListener primaryListener = null;
        String extraTextUpper = null;
        String progressTextValue = null;
        int progressLayoutVisibility = 0;
        ObservableField<Boolean> errorVisible = null;
        ObservableField<Integer> dialogStyle = null;
        ObservableField<Boolean> passwordVisible = null;
        int maxLinesInt = 0;
        int contentGravityInt = 0;

        // Bits 0 to 28 cover all field ids, the view model and a full refresh; the branch markers
        // above bit 28 cannot be set yet at this point.
        if ((dirtyFlags & 0x1fffffffL) != 0L) {
            // Mask 0x18000000 means the view model changed or a full refresh was asked for; only
            // then are the listeners pointed at the current model.
            if ((dirtyFlags & 0x18000000L) != 0L && viewModel != null) {
                if (primaryInputListener == null) {
                    primaryInputListener = new PrimaryInputListener();
                }
                // setValue returns the listener itself here because viewModel is non-null; with no
                // view model both listeners stay null and the watchers below get no handler.
                primaryListener = primaryInputListener.setValue(viewModel);
                if (secondaryInputListener == null) {
                    secondaryInputListener = new SecondaryInputListener();
                }
                secondaryListener = secondaryInputListener.setValue(viewModel);
            }
            // resultData is read on every pass so that it can be registered as field 24 even when
            // only an inner field changed.
            if (viewModel != null) {
                resultData = viewModel.resultData;
            }
            // Registering null removes any earlier registration for id 24, so a dropped state
            // stops notifying this binding.
            updateRegistration(24, resultData);
            if (resultData != null) {
                state = resultData.get();
            }

            // Mask 0x19002001 is appIcon (bit 0), iconRes (bit 13), resultData, view model and
            // full refresh, so the icon is recomputed when either candidate source changes.
            if ((dirtyFlags & 0x19002001L) != 0L) {
                ObservableField<Object> appIcon = state != null ? state.appIcon : null;
                updateRegistration(0, appIcon);
                if (appIcon != null) {
                    appIconValue = appIcon.get();
                }
                // A null or missing appIcon selects the fallback path: bit 0x1000000000 on the
                // local mask makes the second phase read iconRes.
                appIconMissing = appIconValue == null;
                if ((dirtyFlags & 0x19002001L) != 0L) {
                    if (appIconMissing) {
                        dirtyFlags |= 0x1000000000L;
                    } else {
                        dirtyFlags |= 0x800000000L;
                    }
                }
            }

            // Mask 0x19000002 adds only the dismissable field to the always-present resultData,
            // view model and refresh bits; the same pattern holds for each single-field section
            // below.
            if ((dirtyFlags & 0x19000002L) != 0L) {
                ObservableField<Boolean> dismissable = state != null ? state.dismissable : null;
                updateRegistration(1, dismissable);
                // safeUnbox turns a null Boolean into false, so a state without this field hides
                // the title.
                boolean dismissableValue = DynamicUtil.safeUnbox(dismissable != null ? dismissable.get() : null);
                if ((dirtyFlags & 0x19000002L) != 0L) {
                    if (dismissableValue) {
                        dirtyFlagsExtra |= 0x1000L;
                    } else {
                        dirtyFlagsExtra |= 0x800L;
                    }
                }
                // For example dismissable true gives VISIBLE and false or null gives GONE.
                titleVisibility = dismissableValue ? View.VISIBLE : View.GONE;
            }

            // This value drives the label button row directly and is read again in the second
            // phase to decide buttonLayout.
            if ((dirtyFlags & 0x19000004L) != 0L) {
                if (state != null) {
                    errorVisible = state.errorVisible;
                }
                updateRegistration(2, errorVisible);
                if (errorVisible != null) {
                    errorVisibleValue = errorVisible.get();
                }
                boolean errorShown = DynamicUtil.safeUnbox(errorVisibleValue);
                if ((dirtyFlags & 0x19000004L) != 0L) {
                    if (errorShown) {
                        dirtyFlagsExtra |= 0x4L;
                    } else {
                        dirtyFlagsExtra |= 0x2L;
                    }
                }
                // The label button row and cancel frame share this one visibility.
                labelButtonVisibility = errorShown ? View.VISIBLE : View.GONE;
            }

            // Mask 0x19200008 also includes passwordVisible (bit 21) because emailHidden feeds the
            // combined inputLayout visibility.
            if ((dirtyFlags & 0x19200008L) != 0L) {
                ObservableField<Boolean> emailVisible = state != null ? state.emailVisible : null;
                updateRegistration(3, emailVisible);
                boolean emailShown = DynamicUtil.safeUnbox(emailVisible != null ? emailVisible.get() : null);
                // The narrower mask 0x19000008 leaves out the password bit, since primaryInput's
                // own visibility depends on emailVisible alone.
                if ((dirtyFlags & 0x19000008L) != 0L) {
                    if (emailShown) {
                        dirtyFlags |= 0x40000000000000L;
                    } else {
                        dirtyFlags |= 0x20000000000000L;
                    }
                }
                // When emailHidden is true, extra bit 0x400 makes the second phase read
                // passwordVisible to decide inputLayout.
                emailHidden = !emailShown;
                if ((dirtyFlags & 0x19200008L) != 0L) {
                    if (emailHidden) {
                        dirtyFlagsExtra |= 0x400L;
                    } else {
                        dirtyFlagsExtra |= 0x200L;
                    }
                }
                if ((dirtyFlags & 0x19000008L) != 0L) {
                    primaryInputVisibility = emailShown ? View.VISIBLE : View.GONE;
                }
            }

            // dialogStyle picks the positive button and label colors; 0 is decided here and other
            // values need the second phase.
            if ((dirtyFlags & 0x19000010L) != 0L) {
                if (state != null) {
                    dialogStyle = state.dialogStyle;
                }
                updateRegistration(4, dialogStyle);
                if (dialogStyle != null) {
                    dialogStyleValue = dialogStyle.get();
                }
                // A null style unboxes to 0 and so takes the zero branch.
                dialogStyleInt = DynamicUtil.safeUnbox(dialogStyleValue);
                // A non-zero style sets bits 0x20000000000 and 0x800000000000000, which ask the
                // second phase to test whether the style is 1 for the label and the button.
                dialogStyleIsZero = dialogStyleInt == 0;
                if ((dirtyFlags & 0x19000010L) != 0L) {
                    if (dialogStyleIsZero) {
                        dirtyFlags = dirtyFlags | 0x40000000000L | 0x1000000000000000L;
                    } else {
                        dirtyFlags = dirtyFlags | 0x20000000000L | 0x800000000000000L;
                    }
                }
            }

            // primaryButtonText is upper-cased with the default locale; a null text stays null and
            // clears the button text.
            if ((dirtyFlags & 0x19000020L) != 0L) {
                ObservableField<String> primaryButtonText = state != null ? state.primaryButtonText : null;
                updateRegistration(5, primaryButtonText);
                String primaryButtonTextValue = primaryButtonText != null ? primaryButtonText.get() : null;
                if (primaryButtonTextValue != null) {
                    primaryButtonTextUpper = primaryButtonTextValue.toUpperCase();
                }
            }

            if ((dirtyFlags & 0x19000040L) != 0L) {
                ObservableField<String> messageText = state != null ? state.messageText : null;
                updateRegistration(6, messageText);
                if (messageText != null) {
                    messageTextValue = messageText.get();
                }
            }

            // inputVisible controls only whether secondaryInput is enabled, not its visibility.
            if ((dirtyFlags & 0x19000080L) != 0L) {
                ObservableField<Boolean> inputVisible = state != null ? state.inputVisible : null;
                updateRegistration(7, inputVisible);
                inputVisibleValue = DynamicUtil.safeUnbox(inputVisible != null ? inputVisible.get() : null);
            }

            if ((dirtyFlags & 0x19000100L) != 0L) {
                ObservableField<String> progressText = state != null ? state.progressText : null;
                updateRegistration(8, progressText);
                if (progressText != null) {
                    progressTextValue = progressText.get();
                }
            }

            // Upper-cased like the primary text, so null leaves the negative button and label
            // blank.
            if ((dirtyFlags & 0x19000200L) != 0L) {
                ObservableField<String> secondaryButtonText = state != null ? state.secondaryButtonText : null;
                updateRegistration(9, secondaryButtonText);
                String secondaryButtonTextValue = secondaryButtonText != null ? secondaryButtonText.get() : null;
                if (secondaryButtonTextValue != null) {
                    secondaryButtonTextUpper = secondaryButtonTextValue.toUpperCase();
                }
            }

            // closeButtonVisible only enables or disables positiveButton; its visibility comes
            // from primaryButtonVisible.
            if ((dirtyFlags & 0x19000400L) != 0L) {
                ObservableField<Boolean> closeButtonVisible = state != null ? state.closeButtonVisible : null;
                updateRegistration(10, closeButtonVisible);
                closeButtonVisibleValue = DynamicUtil.safeUnbox(closeButtonVisible != null ? closeButtonVisible.get() : null);
            }

            if ((dirtyFlags & 0x19000800L) != 0L) {
                ObservableField<String> passwordHint = state != null ? state.passwordHint : null;
                updateRegistration(11, passwordHint);
                if (passwordHint != null) {
                    passwordHintValue = passwordHint.get();
                }
            }

            // Mask 0x19001004 includes errorVisible (bit 2) because buttonLayout's visibility
            // combines both flags.
            if ((dirtyFlags & 0x19001004L) != 0L) {
                ObservableField<Boolean> primaryButtonVisible = state != null ? state.primaryButtonVisible : null;
                updateRegistration(12, primaryButtonVisible);
                boolean primaryButtonVisibleValue = DynamicUtil.safeUnbox(primaryButtonVisible != null ? primaryButtonVisible.get() : null);
                if ((dirtyFlags & 0x19001000L) != 0L) {
                    if (primaryButtonVisibleValue) {
                        dirtyFlagsExtra |= 0x10000L;
                    } else {
                        dirtyFlagsExtra |= 0x8000L;
                    }
                }
                // A true value sets bit 0x1000000000000 so that the second phase reads
                // errorVisible; when false, buttonLayout is hidden without needing it.
                primaryButtonShown = primaryButtonVisibleValue;
                if ((dirtyFlags & 0x19001004L) != 0L) {
                    if (primaryButtonShown) {
                        dirtyFlags |= 0x1000000000000L;
                    } else {
                        dirtyFlags |= 0x800000000000L;
                    }
                }
                if ((dirtyFlags & 0x19001000L) != 0L) {
                    primaryButtonVisibility = primaryButtonVisibleValue ? View.VISIBLE : View.GONE;
                }
            }

            // The negative button and its frame share this one visibility.
            if ((dirtyFlags & 0x19004000L) != 0L) {
                ObservableField<Boolean> secondaryButtonVisible = state != null ? state.secondaryButtonVisible : null;
                updateRegistration(14, secondaryButtonVisible);
                boolean secondaryButtonVisibleValue = DynamicUtil.safeUnbox(secondaryButtonVisible != null ? secondaryButtonVisible.get() : null);
                if ((dirtyFlags & 0x19004000L) != 0L) {
                    if (secondaryButtonVisibleValue) {
                        dirtyFlagsExtra |= 0x4000L;
                    } else {
                        dirtyFlagsExtra |= 0x2000L;
                    }
                }
                secondaryButtonVisibility = secondaryButtonVisibleValue ? View.VISIBLE : View.GONE;
            }

            // maxLines picks cancelLabel's color; 0 is settled here and a non-zero value sets bit
            // 0x8000000000 for the second phase.
            if ((dirtyFlags & 0x19008000L) != 0L) {
                if (state != null) {
                    maxLines = state.maxLines;
                }
                updateRegistration(15, maxLines);
                if (maxLines != null) {
                    maxLinesValue = maxLines.get();
                }
                maxLinesInt = DynamicUtil.safeUnbox(maxLinesValue);
                maxLinesIsZero = maxLinesInt == 0;
                if ((dirtyFlags & 0x19008000L) != 0L) {
                    if (maxLinesIsZero) {
                        dirtyFlags |= 0x10000000000L;
                    } else {
                        dirtyFlags |= 0x8000000000L;
                    }
                }
            }

            // Upper-cased cancelLabel text; null clears it.
            if ((dirtyFlags & 0x19010000L) != 0L) {
                ObservableField<String> extraText = state != null ? state.extraText : null;
                updateRegistration(16, extraText);
                String extraTextValue = extraText != null ? extraText.get() : null;
                if (extraTextValue != null) {
                    extraTextUpper = extraTextValue.toUpperCase();
                }
            }

            if ((dirtyFlags & 0x19020000L) != 0L) {
                ObservableField<Boolean> contentVisible = state != null ? state.contentVisible : null;
                updateRegistration(17, contentVisible);
                contentVisibleValue = DynamicUtil.safeUnbox(contentVisible != null ? contentVisible.get() : null);
            }

            // The integer is passed unchanged as primaryInput's input type; a null value unboxes
            // to 0.
            if ((dirtyFlags & 0x19040000L) != 0L) {
                ObservableField<Integer> minIconSizeDp = state != null ? state.minIconSizeDp : null;
                updateRegistration(18, minIconSizeDp);
                minIconSizeDpValue = DynamicUtil.safeUnbox(minIconSizeDp != null ? minIconSizeDp.get() : null);
            }

            // contentGravity picks the negative button and label colors; 0 is settled here and a
            // non-zero value sets bits 0x2000000000 and 0x200000000000000 for the second phase.
            if ((dirtyFlags & 0x19080000L) != 0L) {
                if (state != null) {
                    contentGravity = state.contentGravity;
                }
                updateRegistration(19, contentGravity);
                if (contentGravity != null) {
                    contentGravityValue = contentGravity.get();
                }
                contentGravityInt = DynamicUtil.safeUnbox(contentGravityValue);
                contentGravityIsZero = contentGravityInt == 0;
                if ((dirtyFlags & 0x19080000L) != 0L) {
                    if (contentGravityIsZero) {
                        dirtyFlags = 0x4000000000L | dirtyFlags | 0x400000000000000L;
                    } else {
                        dirtyFlags = 0x2000000000L | dirtyFlags | 0x200000000000000L;
                    }
                }
            }

            if ((dirtyFlags & 0x19100000L) != 0L) {
                ObservableField<String> emailText = state != null ? state.emailText : null;
                updateRegistration(20, emailText);
                if (emailText != null) {
                    emailTextValue = emailText.get();
                }
            }

            // passwordVisible sets secondaryInput's visibility and also feeds the combined
            // inputLayout decision.
            if ((dirtyFlags & 0x19200000L) != 0L) {
                if (state != null) {
                    passwordVisible = state.passwordVisible;
                }
                updateRegistration(21, passwordVisible);
                if (passwordVisible != null) {
                    passwordVisibleValue = passwordVisible.get();
                }
                boolean passwordShown = DynamicUtil.safeUnbox(passwordVisibleValue);
                if ((dirtyFlags & 0x19200000L) != 0L) {
                    if (passwordShown) {
                        dirtyFlagsExtra = 0x40000L | dirtyFlagsExtra;
                    } else {
                        dirtyFlagsExtra = 0x20000L | dirtyFlagsExtra;
                    }
                }
                secondaryInputVisibility = passwordShown ? View.VISIBLE : View.GONE;
            }

            // emailHint becomes primaryInput's hint; null clears it.
            if ((dirtyFlags & 0x19400000L) != 0L) {
                ObservableField<String> emailHint = state != null ? state.emailHint : null;
                updateRegistration(22, emailHint);
                if (emailHint != null) {
                    emailHintValue = emailHint.get();
                }
            }

            if ((dirtyFlags & 0x19800000L) != 0L) {
                ObservableField<String> passwordText = state != null ? state.passwordText : null;
                updateRegistration(23, passwordText);
                if (passwordText != null) {
                    passwordTextValue = passwordText.get();
                }
            }

            // Mask 0x1b000000 is inputEnabled (bit 25) plus resultData, view model and refresh.
            if ((dirtyFlags & 0x1b000000L) != 0L) {
                ObservableField<Boolean> inputEnabled = state != null ? state.inputEnabled : null;
                updateRegistration(25, inputEnabled);
                inputEnabledValue = DynamicUtil.safeUnbox(inputEnabled != null ? inputEnabled.get() : null);
            }

            // Mask 0x1d000000 is progressVisible (bit 26) plus the same three shared bits.
            if ((dirtyFlags & 0x1d000000L) != 0L) {
                ObservableField<Boolean> progressVisible = state != null ? state.progressVisible : null;
                updateRegistration(26, progressVisible);
                progressVisibleValue = DynamicUtil.safeUnbox(progressVisible != null ? progressVisible.get() : null);
                if ((dirtyFlags & 0x1d000000L) != 0L) {
                    if (progressVisibleValue) {
                        dirtyFlags = 0x100000000000L | dirtyFlags;
                        dirtyFlagsExtra |= 0x40L;
                    } else {
                        dirtyFlags = 0x80000000000L | dirtyFlags;
                        dirtyFlagsExtra |= 0x20L;
                    }
                }
                // The two layouts always take opposite states: progress true shows the progress
                // layout and hides the message layout, and false does the reverse.
                progressLayoutVisibility = progressVisibleValue ? View.VISIBLE : View.GONE;
                messageLayoutVisibility = progressVisibleValue ? View.GONE : View.VISIBLE;
            }
        }

        // These hold the second-phase results and keep their defaults when the branch that would
        // set them is not taken.
        boolean maxLinesIsOne = false;
        boolean contentGravityIsOne = false;
        boolean dialogStyleIsOne = false;
        Object fallbackIcon = null;
        boolean buttonsShown = false;
        boolean inputLayoutHidden = false;
        // values only needed by the dependent branches selected above
        if ((dirtyFlags & 0xa0102b000000000L) != 0L || (dirtyFlagsExtra & 0x400L) != 0L) {
            // Entered only when a first-phase branch marker asks for another field; the state is
            // fetched again because the first phase may have been skipped.
            if (viewModel != null) {
                resultData = viewModel.resultData;
            }
            updateRegistration(24, resultData);
            if (resultData != null) {
                state = resultData.get();
            }
            // Only reached when primaryButtonVisible is true; for example errorVisible true then
            // gives buttonsShown false and hides buttonLayout.
            if ((dirtyFlags & 0x1000000000000L) != 0L) {
                if (state != null) {
                    errorVisible = state.errorVisible;
                }
                updateRegistration(2, errorVisible);
                boolean errorShown = DynamicUtil.safeUnbox(errorVisible != null ? errorVisible.get() : errorVisibleValue);
                if ((dirtyFlags & 0x19000004L) != 0L) {
                    if (errorShown) {
                        dirtyFlagsExtra |= 0x4L;
                    } else {
                        dirtyFlagsExtra |= 0x2L;
                    }
                }
                buttonsShown = !errorShown;
            }
            // Reached only for a non-zero style; each of the two markers decides whether the
            // button or the label still needs a style-2 test.
            if ((dirtyFlags & 0x800020000000000L) != 0L) {
                if (state != null) {
                    dialogStyle = state.dialogStyle;
                }
                updateRegistration(4, dialogStyle);
                dialogStyleInt = DynamicUtil.safeUnbox(dialogStyle != null ? dialogStyle.get() : dialogStyleValue);
                // Style 1 is resolved straight to generic_positive further down; any other
                // non-zero value sets bit 0x2000000000000000 or 0x8000000000000000 for the style-2
                // test.
                dialogStyleIsOne = dialogStyleInt == 1;
                if ((dirtyFlags & 0x800000000000000L) != 0L) {
                    if (dialogStyleIsOne) {
                        dirtyFlags |= 0x4000000000000000L;
                    } else {
                        dirtyFlags |= 0x2000000000000000L;
                    }
                }
                if ((dirtyFlags & 0x20000000000L) != 0L) {
                    if (dialogStyleIsOne) {
                        dirtyFlagsExtra |= 0x1L;
                    } else {
                        dirtyFlags |= 0x8000000000000000L;
                    }
                }
            }
            Integer iconResValue = null;
            // Bit 0x1000000000 was set only when appIcon was null, so iconRes is registered and
            // read only while it is actually the source.
            if ((dirtyFlags & 0x1000000000L) != 0L) {
                ObservableField<Integer> iconRes = state != null ? state.iconRes : null;
                updateRegistration(13, iconRes);
                if (iconRes != null) {
                    iconResValue = iconRes.get();
                }
            }
            // Reached for non-zero maxLines; the value 1 ends at generic_positive, and any other
            // value sets bit 0x2000000000000 so maxLines 2 can be tested.
            if ((dirtyFlags & 0x8000000000L) != 0L) {
                if (state != null) {
                    maxLines = state.maxLines;
                }
                updateRegistration(15, maxLines);
                maxLinesInt = DynamicUtil.safeUnbox(maxLines != null ? maxLines.get() : maxLinesValue);
                maxLinesIsOne = maxLinesInt == 1;
                if ((dirtyFlags & 0x8000000000L) != 0L) {
                    if (maxLinesIsOne) {
                        dirtyFlags |= 0x4000000000000L;
                    } else {
                        dirtyFlags |= 0x2000000000000L;
                    }
                }
            }
            // Two markers, one for the label and one for the button; a gravity of 1 resolves to
            // generic_positive and any other value sets a marker for the value-2 test.
            if ((dirtyFlags & 0x200002000000000L) != 0L) {
                if (state != null) {
                    contentGravity = state.contentGravity;
                }
                updateRegistration(19, contentGravity);
                contentGravityInt = DynamicUtil.safeUnbox(contentGravity != null ? contentGravity.get() : contentGravityValue);
                contentGravityIsOne = contentGravityInt == 1;
                if ((dirtyFlags & 0x2000000000L) != 0L) {
                    if (contentGravityIsOne) {
                        dirtyFlags = 0x100000000L | dirtyFlags;
                    } else {
                        dirtyFlags = 0x80000000L | dirtyFlags;
                    }
                }
                if ((dirtyFlags & 0x200000000000000L) != 0L) {
                    if (contentGravityIsOne) {
                        dirtyFlags |= 0x100000000000000L;
                    } else {
                        dirtyFlags |= 0x80000000000000L;
                    }
                }
            }
            // Reached only when email is hidden; the input area then depends on the password field
            // alone.
            if ((dirtyFlagsExtra & 0x400L) != 0L) {
                if (state != null) {
                    passwordVisible = state.passwordVisible;
                }
                updateRegistration(21, passwordVisible);
                boolean passwordShown = DynamicUtil.safeUnbox(passwordVisible != null ? passwordVisible.get() : passwordVisibleValue);
                if ((dirtyFlags & 0x19200000L) != 0L) {
                    if (passwordShown) {
                        dirtyFlagsExtra = 0x40000L | dirtyFlagsExtra;
                    } else {
                        dirtyFlagsExtra = 0x20000L | dirtyFlagsExtra;
                    }
                }
                // With email hidden, inputLayout stays visible only if the password field is
                // shown.
                inputLayoutHidden = !passwordShown;
            }
            // Null unless the app icon was missing and iconRes held a value.
            fallbackIcon = iconResValue;
        }

        // the app icon is shown when present, otherwise the icon resource
        Object iconSource = (dirtyFlags & 0x19002001L) != 0L ? (!appIconMissing ? appIconValue : fallbackIcon) : null;

        int buttonLayoutVisibility;
        // Combines the two flags: for example primaryButtonVisible true and errorVisible false
        // gives VISIBLE, and any other pair gives GONE.
        if ((dirtyFlags & 0x19001004L) != 0L) {
            // When the primary button is hidden, buttonsShown was never computed, and it is forced
            // to false here so buttonLayout hides.
            if (!primaryButtonShown) {
                buttonsShown = false;
            }
            if ((dirtyFlags & 0x19001004L) != 0L) {
                if (buttonsShown) {
                    dirtyFlags |= 0x10000000000000L;
                } else {
                    dirtyFlags |= 0x8000000000000L;
                }
            }
            buttonLayoutVisibility = buttonsShown ? View.VISIBLE : View.GONE;
        } else {
            // The 0 is never written to a view, since the write below uses the same mask.
            buttonLayoutVisibility = 0;
        }

        int inputLayoutVisibility;
        if ((dirtyFlags & 0x19200008L) != 0L) {
            // A visible email field always keeps inputLayout visible, whatever the password field
            // says.
            if (!emailHidden) {
                inputLayoutHidden = false;
            }
            if ((dirtyFlags & 0x19200008L) != 0L) {
                if (inputLayoutHidden) {
                    dirtyFlags |= 0x400000000L;
                } else {
                    dirtyFlags |= 0x200000000L;
                }
            }
            // For example email hidden and password hidden gives GONE; email hidden and password
            // shown gives VISIBLE.
            inputLayoutVisibility = inputLayoutHidden ? View.GONE : View.VISIBLE;
        } else {
            inputLayoutVisibility = 0;
        }

        // The cancelLabel color rule is 0 gives font_whitemark, 1 gives generic_positive, 2 gives
        // generic_negative and any other value gives generic_neutral; this block handles the
        // values other than 0 and 1.
        int cancelLabelStyleColor;
        if ((dirtyFlags & 0x2000000000000L) != 0L) {
            boolean maxLinesIsTwo = maxLinesInt == 2;
            if ((dirtyFlags & 0x2000000000000L) != 0L) {
                if (maxLinesIsTwo) {
                    dirtyFlagsExtra |= 0x10L;
                } else {
                    dirtyFlagsExtra |= 0x8L;
                }
            }
            // For example maxLines 5 fails the test for 2 and so yields generic_neutral.
            cancelLabelStyleColor = maxLinesIsTwo
                    ? getColorFromResource(cancelLabel, R.color.generic_negative)
                    : getColorFromResource(cancelLabel, R.color.generic_neutral);
        } else {
            cancelLabelStyleColor = 0;
        }

        int negativeButtonStyleColor;
        int negativeLabelStyleColor;
        // Bits 0x80000000000000 and 0x80000000 are the button and label markers left by the second
        // phase when gravity was neither 0 nor 1.
        if ((dirtyFlags & 0x80000080000000L) != 0L) {
            boolean contentGravityIsTwo = contentGravityInt == 2;
            if ((dirtyFlags & 0x80000000000000L) != 0L) {
                if (contentGravityIsTwo) {
                    dirtyFlags = 0x40000000L | dirtyFlags;
                } else {
                    dirtyFlags = 0x20000000L | dirtyFlags;
                }
            }
            if ((dirtyFlags & 0x80000000L) != 0L) {
                if (contentGravityIsTwo) {
                    dirtyFlagsExtra = 0x100000L | dirtyFlagsExtra;
                } else {
                    dirtyFlagsExtra = 0x80000L | dirtyFlagsExtra;
                }
            }
            // For example contentGravity 2 gives generic_negative on negativeButton, and 3 gives
            // generic_neutral.
            negativeButtonStyleColor = (dirtyFlags & 0x80000000000000L) != 0L
                    ? contentGravityIsTwo
                            ? getColorFromResource(negativeButton, R.color.generic_negative)
                            : getColorFromResource(negativeButton, R.color.generic_neutral)
                    : 0;
            if ((dirtyFlags & 0x80000000L) != 0L) {
                negativeLabelStyleColor = contentGravityIsTwo
                        ? getColorFromResource(negativeLabel, R.color.generic_negative)
                        : getColorFromResource(negativeLabel, R.color.generic_neutral);
            } else {
                negativeLabelStyleColor = 0;
            }
        } else {
            negativeButtonStyleColor = 0;
            negativeLabelStyleColor = 0;
        }

        int positiveLabelStyleColor;
        int positiveButtonStyleColor;
        // Bits 0x8000000000000000 and 0x2000000000000000 mark the label and the button when
        // dialogStyle was neither 0 nor 1.
        if ((dirtyFlags & 0xa000000000000000L) != 0L) {
            boolean dialogStyleIsTwo = dialogStyleInt == 2;
            if ((dirtyFlags & 0x8000000000000000L) != 0L) {
                if (dialogStyleIsTwo) {
                    dirtyFlags = 0x400000000000L | dirtyFlags;
                } else {
                    dirtyFlags = 0x200000000000L | dirtyFlags;
                }
            }
            if ((dirtyFlags & 0x2000000000000000L) != 0L) {
                if (dialogStyleIsTwo) {
                    dirtyFlagsExtra |= 0x100L;
                } else {
                    dirtyFlagsExtra |= 0x80L;
                }
            }
            // The positive label and button follow the same rule as cancelLabel, keyed by
            // dialogStyle: 2 gives generic_negative, other values generic_neutral.
            positiveLabelStyleColor = (dirtyFlags & 0x8000000000000000L) != 0L
                    ? dialogStyleIsTwo
                            ? getColorFromResource(positiveLabel, R.color.generic_negative)
                            : getColorFromResource(positiveLabel, R.color.generic_neutral)
                    : 0;
            if ((dirtyFlags & 0x2000000000000000L) != 0L) {
                positiveButtonStyleColor = dialogStyleIsTwo
                        ? getColorFromResource(positiveButton, R.color.generic_negative)
                        : getColorFromResource(positiveButton, R.color.generic_neutral);
            } else {
                positiveButtonStyleColor = 0;
            }
        } else {
            positiveLabelStyleColor = 0;
            positiveButtonStyleColor = 0;
        }

        // A gravity of 1 resolves to generic_positive here; otherwise the value-2 color computed
        // above is used.
        int negativeLabelStateColor = (dirtyFlags & 0x2000000000L) != 0L
                ? contentGravityIsOne ? getColorFromResource(negativeLabel, R.color.generic_positive) : negativeLabelStyleColor
                : 0;
        // maxLines 1 gives generic_positive, otherwise the value-2 color from above.
        int cancelLabelStateColor = (dirtyFlags & 0x8000000000L) != 0L
                ? maxLinesIsOne ? getColorFromResource(cancelLabel, R.color.generic_positive) : cancelLabelStyleColor
                : 0;
        int negativeButtonStateColor = (dirtyFlags & 0x200000000000000L) != 0L
                ? contentGravityIsOne ? getColorFromResource(negativeButton, R.color.generic_positive) : negativeButtonStyleColor
                : 0;
        // dialogStyle 1 gives generic_positive on positiveButton; otherwise the style-2 color is
        // passed on.
        int positiveButtonStateColor = (dirtyFlags & 0x800000000000000L) != 0L
                ? dialogStyleIsOne ? getColorFromResource(positiveButton, R.color.generic_positive) : positiveButtonStyleColor
                : 0;
        int positiveLabelStateColor = (dirtyFlags & 0x20000000000L) != 0L
                ? dialogStyleIsOne ? getColorFromResource(positiveLabel, R.color.generic_positive) : positiveLabelStyleColor
                : 0;

        int negativeLabelTextColor;
        int negativeButtonTextColor;
        // Zero is checked last but wins: gravity 0, or null, gives font_whitemark regardless of
        // the other branches.
        if ((dirtyFlags & 0x19080000L) != 0L) {
            negativeLabelTextColor = contentGravityIsZero ? getColorFromResource(negativeLabel, R.color.font_whitemark) : negativeLabelStateColor;
            negativeButtonTextColor = contentGravityIsZero ? getColorFromResource(negativeButton, R.color.font_whitemark) : negativeButtonStateColor;
        } else {
            negativeButtonTextColor = 0;
            negativeLabelTextColor = 0;
        }
        // For example maxLines 0 gives font_whitemark, 1 gives generic_positive, 2 gives
        // generic_negative and 7 gives generic_neutral.
        int cancelLabelTextColor = (dirtyFlags & 0x19008000L) != 0L
                ? maxLinesIsZero ? getColorFromResource(cancelLabel, R.color.font_whitemark) : cancelLabelStateColor
                : 0;
        int positiveLabelTextColor;
        int positiveButtonTextColor;
        // dialogStyle 0 gives font_whitemark on both positive views; otherwise each takes its
        // state color.
        if ((dirtyFlags & 0x19000010L) != 0L) {
            positiveLabelTextColor = dialogStyleIsZero ? getColorFromResource(positiveLabel, R.color.font_whitemark) : positiveLabelStateColor;
            positiveButtonTextColor = dialogStyleIsZero ? getColorFromResource(positiveButton, R.color.font_whitemark) : positiveButtonStateColor;
        } else {
            positiveButtonTextColor = 0;
            positiveLabelTextColor = 0;
        }

        // From here on every write is guarded by the same mask as its read in the first phase, so
        // unchanged views are left alone.
        if ((dirtyFlags & 0x1d000000L) != 0L) {
            this.progressLayout.setVisibility(progressLayoutVisibility);
            // Called with the same flag that decides the progress layout, on every pass that
            // touches progressVisible.
            ScanDialogState.animateProgress(this.iconImage, progressVisibleValue);
            this.messageLayout.setVisibility(messageLayoutVisibility);
        }
        if ((dirtyFlags & 0x19001004L) != 0L) {
            this.buttonLayout.setVisibility(buttonLayoutVisibility);
        }
        // Only a full refresh carries bit 28, so listeners are attached once after construction
        // and again on any later invalidateAll, not on a view model change.
        if ((dirtyFlags & 0x10000000L) != 0L) {
            this.positiveButton.setOnClickListener(this.positiveButtonCallback);
            this.negativeButton.setOnClickListener(this.negativeButtonCallback);
            this.positiveButtonFrame.setOnClickListener(this.positiveFrameCallback);
            this.negativeButtonFrame.setOnClickListener(this.negativeFrameCallback);
            this.negativeLabel.setOnClickListener(this.negativeLabelCallback);
            this.cancelButtonFrame.setOnClickListener(this.cancelFrameCallback);
        }
        // positiveButton is enabled by closeButtonVisible, while its visibility is set from
        // primaryButtonVisible just below.
        if ((dirtyFlags & 0x19000400L) != 0L) {
            this.positiveButton.setEnabled(closeButtonVisibleValue);
        }
        // The positive button and its frame share one visibility.
        if ((dirtyFlags & 0x19001000L) != 0L) {
            this.positiveButton.setVisibility(primaryButtonVisibility);
            this.positiveButtonFrame.setVisibility(primaryButtonVisibility);
        }
        if ((dirtyFlags & 0x19000010L) != 0L) {
            this.positiveButton.setTextColor(positiveButtonTextColor);
            this.positiveLabel.setTextColor(positiveLabelTextColor);
        }
        // Both positive views show the same upper-cased text.
        if ((dirtyFlags & 0x19000020L) != 0L) {
            TextViewBindingAdapter.setText(this.positiveButton, primaryButtonTextUpper);
            TextViewBindingAdapter.setText(this.positiveLabel, primaryButtonTextUpper);
        }
        // negativeButton is enabled by contentVisible.
        if ((dirtyFlags & 0x19020000L) != 0L) {
            this.negativeButton.setEnabled(contentVisibleValue);
        }
        if ((dirtyFlags & 0x19004000L) != 0L) {
            this.negativeButton.setVisibility(secondaryButtonVisibility);
            this.negativeButtonFrame.setVisibility(secondaryButtonVisibility);
        }
        if ((dirtyFlags & 0x19080000L) != 0L) {
            this.negativeButton.setTextColor(negativeButtonTextColor);
            this.negativeLabel.setTextColor(negativeLabelTextColor);
        }
        if ((dirtyFlags & 0x19000200L) != 0L) {
            TextViewBindingAdapter.setText(this.negativeButton, secondaryButtonTextUpper);
            TextViewBindingAdapter.setText(this.negativeLabel, secondaryButtonTextUpper);
        }
        // The label row and the cancel frame follow errorVisible.
        if ((dirtyFlags & 0x19000004L) != 0L) {
            this.labelButtonLayout.setVisibility(labelButtonVisibility);
            this.cancelButtonFrame.setVisibility(labelButtonVisibility);
        }
        if ((dirtyFlags & 0x19008000L) != 0L) {
            this.cancelLabel.setTextColor(cancelLabelTextColor);
        }
        if ((dirtyFlags & 0x19010000L) != 0L) {
            TextViewBindingAdapter.setText(this.cancelLabel, extraTextUpper);
        }
        // titleText shows progressText, while its visibility comes from dismissable.
        if ((dirtyFlags & 0x19000100L) != 0L) {
            TextViewBindingAdapter.setText(this.titleText, progressTextValue);
        }
        if ((dirtyFlags & 0x19000002L) != 0L) {
            this.titleText.setVisibility(titleVisibility);
        }
        // iconSource is the app icon when present, else the iconRes value, else null.
        if ((dirtyFlags & 0x19002001L) != 0L) {
            ImageViewBindings.setSrcFromObject(this.messageIcon, iconSource);
        }
        if ((dirtyFlags & 0x19000040L) != 0L) {
            TextViewBindingAdapter.setText(this.subtitleText, messageTextValue);
        }
        if ((dirtyFlags & 0x19200008L) != 0L) {
            this.inputLayout.setVisibility(inputLayoutVisibility);
        }
        if ((dirtyFlags & 0x19400000L) != 0L) {
            this.primaryInput.setHint(emailHintValue);
        }
        // The input type is applied only when getBuildSdkInt() passes this check.
        if ((dirtyFlags & 0x19040000L) != 0L && getBuildSdkInt() >= 3) {
            this.primaryInput.setInputType(minIconSizeDpValue);
        }
        if ((dirtyFlags & 0x19000008L) != 0L) {
            this.primaryInput.setVisibility(primaryInputVisibility);
        }
        if ((dirtyFlags & 0x1b000000L) != 0L) {
            this.primaryInput.setEnabled(inputEnabledValue);
        }
        if ((dirtyFlags & 0x19100000L) != 0L) {
            TextViewBindingAdapter.setText(this.primaryInput, emailTextValue);
        }
        // Reinstalled only when the view model changed or on a full refresh, so each input keeps
        // one watcher bound to the current model.
        if ((dirtyFlags & 0x18000000L) != 0L) {
            // Only the on-change handler is set; with no view model both handlers are null and
            // edits reach nothing.
            TextViewBindingAdapter.setTextWatcher(this.primaryInput, (TextViewBindingAdapter.BeforeTextChanged) null, primaryListener, (TextViewBindingAdapter.AfterTextChanged) null, (InverseBindingListener) null);
            TextViewBindingAdapter.setTextWatcher(this.secondaryInput, (TextViewBindingAdapter.BeforeTextChanged) null, secondaryListener, (TextViewBindingAdapter.AfterTextChanged) null, (InverseBindingListener) null);
        }
        if ((dirtyFlags & 0x19000800L) != 0L) {
            this.secondaryInput.setHint(passwordHintValue);
        }
        if ((dirtyFlags & 0x19200000L) != 0L) {
            this.secondaryInput.setVisibility(secondaryInputVisibility);
        }
        // secondaryInput's enabled state comes from inputVisible, not from inputEnabled, which
        // drives primaryInput.
        if ((dirtyFlags & 0x19000080L) != 0L) {
            this.secondaryInput.setEnabled(inputVisibleValue);
        }
        if ((dirtyFlags & 0x19800000L) != 0L) {
            TextViewBindingAdapter.setText(this.secondaryInput, passwordTextValue);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int callbackId, View viewArg0) {
        // Every branch reads the current view model at click time, so a click after setViewModel
        // reaches the new model, and a click with no model does nothing.
        switch (callbackId) {
            // Ids 1 and 3, the positive button and the positive frame, both call onPause.
            case 1: {
                BaseScreen viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.onPause();
                }
                break;
            }
            // Ids 2, 4 and 5, the negative button, the negative frame and the negative label, all
            // call onResume.
            case 2: {
                BaseScreen viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.onResume();
                }
                break;
            }
            case 3: {
                BaseScreen viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.onPause();
                }
                break;
            }
            case 4: {
                BaseScreen viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.onResume();
                }
                break;
            }
            case 5: {
                BaseScreen viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.onResume();
                }
                break;
            }
            // Id 6, the cancel frame, calls onDestroy.
            case 6: {
                BaseScreen viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.onDestroy();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Uses the default binding component and goes through DataBindingUtil, which builds this class
     * through bind after the layout is inflated.
     */
    public static GenericDialogBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The cast holds only because this layout maps to this binding class; the new view is attached
     * to root when attachToRoot is true.
     */
    public static GenericDialogBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (GenericDialogBinding) DataBindingUtil.inflate(inflater, R.layout.activity_generic_dialog, root, attachToRoot, bindingComponent);
    }

    public static GenericDialogBinding inflate(android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates with no parent, so layout parameters from a parent are not applied, then binds the
     * new root.
     */
    public static GenericDialogBinding inflate(android.view.LayoutInflater inflater, DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.activity_generic_dialog, null, false), bindingComponent);
    }

    public static GenericDialogBinding bind(android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The root's tag must be the layout tag string; any other view, including one from a different
     * layout, is rejected with a RuntimeException before construction.
     */
    public static GenericDialogBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        if (!"layout/activity_generic_dialog_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GenericDialogBinding(bindingComponent, view);
    }

    /**
     * Forwards edits in secondaryInput to the view model's onTextChanging with the same arguments.
     */
    public static class SecondaryInputListener implements TextViewBindingAdapter.OnTextChanged {
        private BaseScreen viewModel;

        /**
         * Returns null for a null model so the caller installs no handler; otherwise returns this
         * same instance with the new model.
         */
        public SecondaryInputListener setValue(BaseScreen viewModel) {
            this.viewModel = viewModel;
            return (viewModel == null) ? null : this;
        }

        /**
         * Dereferences the stored model without a check; it is only installed after setValue
         * returned non-null.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            this.viewModel.onTextChanging(s, start, before, count);
        }
    }

    /**
     * Forwards edits in primaryInput to the view model's onTextChangingBefore with the same
     * arguments.
     */
    public static class PrimaryInputListener implements TextViewBindingAdapter.OnTextChanged {
        private BaseScreen viewModel;

        /**
         * Same contract as the secondary listener: null model gives null, otherwise this instance
         * is reused.
         */
        public PrimaryInputListener setValue(BaseScreen viewModel) {
            this.viewModel = viewModel;
            return (viewModel == null) ? null : this;
        }

        /**
         * Called by the text watcher on each change, with the start index, the replaced length and
         * the new length.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            this.viewModel.onTextChangingBefore(s, start, before, count);
        }
    }

}
