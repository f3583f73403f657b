package com.syvetra.pandaav.callblocks;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetra.pcop.R;

/**
 * Binds one child row of the blocks report: a title and a details line. Dirty bits: 0x1 is the
 * title, 0x2 the details, and 0x4 means everything.
 */
public class PhoneCallBlocksChildItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Starts at -1 so hasPendingBindings is true until invalidateAll replaces it with 0x4.
     */
    private long dirtyFlags = -1;
    private final LinearLayout rootLayout;
    private final TextView titleText;
    private final TextView detailsText;

    private String title;
    private String details;

    public PhoneCallBlocksChildItemBinding(DataBindingComponent bindingComponent, View root) {
        // No observed fields: both variables are plain strings.
        super(bindingComponent, root, 0);
        Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.rootLayout = ((LinearLayout) bindings[0]);
        this.rootLayout.setTag(null);
        this.titleText = ((TextView) bindings[1]);
        this.titleText.setTag(null);
        this.detailsText = ((TextView) bindings[2]);
        this.detailsText.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x4l;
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
            // 13 is the title and 5 the details. Any other id returns false.
            case 13 :
                setTitle((String) variable);
                break;
            case 5 :
                setDetails((String) variable);
                break;
            default:
                variableSet = false;
        }
        return variableSet;
    }

    public void setTitle(String title) {
        this.title = title;
        synchronized(this) {
            dirtyFlags |= 0x1l;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }

    public String getTitle() {
        return title;
    }

    public void setDetails(String details) {
        this.details = details;
        synchronized(this) {
            dirtyFlags |= 0x2l;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    public String getDetails() {
        return details;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so no field change can arrive.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshots and clears the flags under the lock, so changes that arrive mid-pass set fresh
        // bits for the next pass.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String title = this.title;
        String details = this.details;

        if ((dirtyFlags & 0x5l) != 0) {
            TextViewBindingAdapter.setText(this.titleText, title);
        }
        if ((dirtyFlags & 0x6l) != 0) {
            TextViewBindingAdapter.setText(this.detailsText, details);
        }
    }

    // Inflate the layout
    public static PhoneCallBlocksChildItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static PhoneCallBlocksChildItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (PhoneCallBlocksChildItemBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_phone_call_blocks_child_item, root, attachToRoot, bindingComponent);
    }

    public static PhoneCallBlocksChildItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static PhoneCallBlocksChildItemBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.fragment_phone_call_blocks_child_item, null, false), bindingComponent);
    }

    public static PhoneCallBlocksChildItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static PhoneCallBlocksChildItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // Data binding tags the layout root with this string, so any other view is rejected with
        // an exception.
        if (!"layout/fragment_phone_call_blocks_child_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new PhoneCallBlocksChildItemBinding(bindingComponent, view);
    }
}
