/*
 * Binds one call-log row to a call model, filling in the caller name or number, a second number
 * line, the elapsed time, and either the caller's avatar or a fallback icon. Setting the call, or
 * a change to one of its observed properties, ORs a bit into dirtyFlags and requests a rebind.
 * executeBindings later snapshots and clears those bits and refreshes only the views whose bit
 * group is set. Bit 0x1 means the whole call changed, 0x20 means everything is invalid, and 0x2 to
 * 0x10 each track one property. The static inflate and bind helpers create instances from the
 * list-item layout.
 */
package com.syvetra.pandaav.callblocks;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.syvetra.pcop.R;
import com.syvetra.phonecallcontrol.models.CallLogItemModel;
import com.syvetra.utils.ImageViewBindings;

public class CallLogItemBinding extends ViewDataBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * The constructor's invalidateAll replaces this starting value with 0x20. Access happens only
     * under this object's lock, so updates that arrive while executeBindings runs are not lost.
     */
    private long dirtyFlags = -1;
    private final LinearLayout rootLayout;
    private final ImageView iconView;
    private final RoundedImageView avatarView;
    private final TextView nameText;
    private final TextView numberText;
    private final TextView dateText;


    /**
     * May be null; every getter read is then skipped, which leaves the texts empty and shows the
     * fallback icon.
     */
    private CallLogItemModel call;

    public CallLogItemBinding(DataBindingComponent bindingComponent, View root) {
        // The 1 is the number of observed field slots; slot 0 holds the call model, as
        // updateRegistration and onFieldChange use it.
        super(bindingComponent, root, 1);
        // Collects the layout's six views by index 0 to 5, in the order the fields below are
        // assigned.
        Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.rootLayout = ((LinearLayout) bindings[0]);
        this.rootLayout.setTag(null);
        this.iconView = ((ImageView) bindings[1]);
        this.iconView.setTag(null);
        this.avatarView = ((RoundedImageView) bindings[2]);
        this.avatarView.setTag(null);
        this.nameText = ((TextView) bindings[3]);
        this.nameText.setTag(null);
        this.numberText = ((TextView) bindings[4]);
        this.numberText.setTag(null);
        this.dateText = ((TextView) bindings[5]);
        this.dateText.setTag(null);

        setRootTag(root);
        // Marks everything dirty so the first pass fills every view even before a call is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than ORs: 0x20 is in every group mask used by executeBindings, so all
            // views refresh.
            dirtyFlags = 0x20l;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        switch (variableId) {
            // 14 is this binding's id for the call variable, the same id setCall passes to
            // notifyPropertyChanged; any other id is rejected with false.
            case 14 :
                setCall((CallLogItemModel) variable);
                variableSet = true;
                break;
            default:
                variableSet = false;
        }
        return variableSet;
    }

    public void setCall(CallLogItemModel call) {
        // Moves the property observer from the old model to the new one under slot 0, so later
        // changes to this model reach onFieldChange.
        updateRegistration(0, call);
        this.call = call;
        synchronized(this) {
            // 0x1 is in every group mask, so a new call refreshes all views.
            dirtyFlags |= 0x1l;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }
    public CallLogItemModel getCall() {
        return call;
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0 is registered, so any other slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeCall((CallLogItemModel) object, fieldId);
        }
        return false;
    }
    // Maps the changed property of the call model to its dirty flag
    private boolean onChangeCall(CallLogItemModel object, int fieldId) {
        // Field id 0 means all properties changed and maps to the whole-call bit 0x1; ids 3, 7, 11
        // and 12 map to the time, image, name and number bits 0x10, 0x2, 0x4 and 0x8, matching the
        // masks in executeBindings.
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1l;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    dirtyFlags |= 0x10l;
            }
            return true;
        }
        else if (fieldId == 7) {
            synchronized(this) {
                    dirtyFlags |= 0x2l;
            }
            return true;
        }
        else if (fieldId == 11) {
            synchronized(this) {
                    dirtyFlags |= 0x4l;
            }
            return true;
        }
        else if (fieldId == 12) {
            synchronized(this) {
                    dirtyFlags |= 0x8l;
            }
            return true;
        }
        // Unknown property ids leave the flags untouched.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Snapshot and clear under the lock, so a change arriving during this pass sets new bits
        // in the field for the next pass. The local copy also takes in-pass bits above 0x20 that
        // only steer this method and are never stored back.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        int avatarVisibility = 0;
        boolean hasCallerImage = false;
        Drawable avatarDrawable = null;
        boolean numberNotNull = false;
        CallLogItemModel call = this.call;
        String displayName = null;
        int iconVisibility;
        String time;
        boolean nameNotNull;
        Drawable callerImage;
        String number;
        // Group masks: 0x29 is the number (0x8), 0x31 the time (0x10), 0x23 the image (0x2) and
        // 0x2d the name and number line (0x4, 0x8); each one also includes 0x1 and 0x20.
        if ((dirtyFlags & 0x3fl) != 0) {
            if ((dirtyFlags & 0x29l) != 0 && call != null) {
                number = call.getNickname();
            } else {
                number = null;
            }
            if ((dirtyFlags & 0x31l) != 0 && call != null) {
                time = call.getElapsedTime();
            } else {
                time = null;
            }
            if ((dirtyFlags & 0x23l) != 0) {
                // With an image, the avatar shows it and the icon is hidden; without one, the icon
                // shows and the avatar is hidden.
                callerImage = (call != null) ? call.getImage() : null;
                hasCallerImage = callerImage != null;
                boolean noCallerImage = callerImage == null;
                if ((dirtyFlags & 0x23l) != 0) {
                    dirtyFlags |= hasCallerImage ? (0x80l | 0x2000l) : (0x40l | 0x1000l);
                }
                if ((dirtyFlags & 0x23l) != 0) {
                    dirtyFlags |= noCallerImage ? 0x200000l : 0x100000l;
                }
                avatarVisibility = hasCallerImage ? View.VISIBLE : View.GONE;
                iconVisibility = noCallerImage ? View.VISIBLE : View.GONE;
            } else {
                callerImage = null;
                iconVisibility = 0;
            }
            if ((dirtyFlags & 0x2dl) != 0) {
                if (call != null) {
                    displayName = call.getName();
                }
                nameNotNull = displayName != null;
                if ((dirtyFlags & 0x2dl) != 0) {
                    // 0x80000 records a non-null name so that its length is checked below.
                    dirtyFlags |= nameNotNull ? 0x80000l : 0x40000l;
                }
            } else {
                nameNotNull = false;
            }
        } else {
            iconVisibility = 0;
            avatarVisibility = 0;
            callerImage = null;
            hasCallerImage = false;
            time = null;
            number = null;
            nameNotNull = false;
        }
        // Without a caller image the avatar falls back to the default drawable
        if ((dirtyFlags & 0x23l) != 0) {
            avatarDrawable = hasCallerImage ? callerImage : getDrawableFromResource(this.avatarView, R.drawable.error_activate);
        }
        boolean nameNotEmpty;
        if ((dirtyFlags & 0x80000l) != 0) {
            // A null name counts as length 0, so both a null and an empty name give false.
            nameNotEmpty = ((displayName != null) ? displayName.length() : 0) > 0;
        } else {
            nameNotEmpty = false;
        }
        if ((dirtyFlags & 0x2dl) != 0) {
            if (!nameNotNull) {
                nameNotEmpty = false;
            }
            if ((dirtyFlags & 0x2dl) != 0) {
                dirtyFlags |= nameNotEmpty ? (0x8000l | 0x20000l) : (0x4000l | 0x10000l);
            }
        } else {
            nameNotEmpty = false;
        }
        // Always reached when the name group is dirty, because either 0x8000 or 0x10000 was just
        // set; the nickname's null check runs only when a non-empty name exists.
        if ((dirtyFlags & 0x18000l) != 0) {
            if (call != null) {
                number = call.getNickname();
            }
            if ((dirtyFlags & 0x8000l) != 0) {
                numberNotNull = number != null;
            }
        }
        // The name text shows the number when there is no name
        if ((dirtyFlags & 0x2dl) != 0) {
            if (!nameNotEmpty) {
                // Without a name, the number moves into the name text, so the second line is
                // treated as having nothing to show.
                numberNotNull = false;
            }
            if (!nameNotEmpty) {
                displayName = number;
            }
            if ((dirtyFlags & 0x2dl) != 0) {
                // Example: name "Ann" with number "555" sets 0x200, giving numberNotEmpty true and
                // a visible second line; with no name, the name text reads "555" and the second
                // line is hidden.
                dirtyFlags |= numberNotNull ? 0x200l : 0x100l;
            }
        } else {
            displayName = null;
            numberNotNull = false;
        }
        boolean numberNotEmpty;
        if ((dirtyFlags & 0x200l) != 0) {
            if (call != null) {
                number = call.getNickname();
            }
            numberNotEmpty = ((number != null) ? number.length() : 0) > 0;
        } else {
            numberNotEmpty = false;
        }
        int numberVisibility;
        if ((dirtyFlags & 0x2dl) != 0) {
            if (!numberNotNull) {
                numberNotEmpty = false;
            }
            if ((dirtyFlags & 0x2dl) != 0) {
                dirtyFlags |= numberNotEmpty ? 0x800l : 0x400l;
            }
            numberVisibility = numberNotEmpty ? View.VISIBLE : View.GONE;
        } else {
            numberVisibility = 0;
        }
        // batch finished

        if ((dirtyFlags & 0x23l) != 0) {
            this.iconView.setVisibility(iconVisibility);
            this.avatarView.setVisibility(avatarVisibility);
            ImageViewBindings.setSrcFromDrawable(this.avatarView, avatarDrawable);
        }
        if ((dirtyFlags & 0x2dl) != 0) {
            TextViewBindingAdapter.setText(this.nameText, displayName);
            // Set with the name group because the second line's visibility depends on whether a
            // name exists.
            this.numberText.setVisibility(numberVisibility);
        }
        if ((dirtyFlags & 0x29l) != 0) {
            TextViewBindingAdapter.setText(this.numberText, number);
        }
        if ((dirtyFlags & 0x31l) != 0) {
            TextViewBindingAdapter.setText(this.dateText, time);
        }
    }

    // Inflate the layout
    public static CallLogItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static CallLogItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (CallLogItemBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_call_logs_list_item, root, attachToRoot, bindingComponent);
    }

    public static CallLogItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static CallLogItemBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates without a parent, so no parent layout params apply; bind then checks the root
        // tag.
        return bind(inflater.inflate(R.layout.fragment_call_logs_list_item, null, false), bindingComponent);
    }


    public static CallLogItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static CallLogItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only views inflated from this layout carry this tag; any other view, including one with
        // no tag, throws a RuntimeException that names the tag found.
        if (!"layout/fragment_call_logs_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new CallLogItemBinding(bindingComponent, view);
    }


}
