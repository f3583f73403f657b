package com.syvetra.pandaav.callblocks;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.DynamicUtil;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.CompoundButtonBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetra.pcop.R;
import com.syvetra.rss.RssFragment;

/**
 * Binds the RSS screen to its RssFragment: the activation switch calls back into the fragment, and
 * the last-check line shows the fragment's text while hasLastCheck is true. Dirty bits: 0x1 is
 * lastCheckText, 0x2 is hasLastCheck, 0x4 is a new feed, and 0x8 means everything.
 */
public class RssFragmentBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // The refresh layout and the list are located by id, in the slots after the bound views.
        sViewsWithIds.put(R.id.swipeRefresh, 3);
        sViewsWithIds.put(R.id.rssListView, 4);
    }

    /**
     * Starts at -1 so hasPendingBindings is true until invalidateAll replaces it with 0x8.
     */
    private long dirtyFlags = -1;
    private final LinearLayout rootLayout;
    public final SwitchCompat activationToggle;
    private final TextView lastCheckText;
    public final SwipeRefreshLayout swipeRefresh;
    public final ListView rssListView;

    private RssFragment feed;
    private OnCheckedChangeListenerImpl feedOnRssSwitchChangedListener;

    public RssFragmentBinding(DataBindingComponent bindingComponent, View root) {
        // Two observed field slots: 0 holds feed.lastCheckText and 1 holds feed.hasLastCheck.
        super(bindingComponent, root, 2);
        Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.rootLayout = ((LinearLayout) bindings[0]);
        this.rootLayout.setTag(null);
        this.activationToggle = ((SwitchCompat) bindings[1]);
        this.activationToggle.setTag(null);
        this.lastCheckText = ((TextView) bindings[2]);
        this.lastCheckText.setTag(null);
        // Located by id rather than by binding tag, so their tags are not cleared.
        this.swipeRefresh = ((SwipeRefreshLayout) bindings[3]);
        this.rssListView = ((ListView) bindings[4]);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x8 lies inside every mask in executeBindings, so the next pass rewrites all views.
            dirtyFlags = 0x8l;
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
            // 14 is the only variable this layout accepts. Any other id returns false.
            case 14 :
                setFeed((RssFragment) variable);
                break;
            default:
                variableSet = false;
        }
        return variableSet;
    }

    public void setFeed(RssFragment feed) {
        this.feed = feed;
        synchronized(this) {
            dirtyFlags |= 0x4l;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    public RssFragment getFeed() {
        return feed;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeLastCheckText((ObservableField<String>) object, fieldId);
            case 1 :
                return onChangeHasLastCheck((ObservableField<Boolean>) object, fieldId);
        }
        return false;
    }

    private boolean onChangeLastCheckText(ObservableField<String> lastCheckText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x1l;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeHasLastCheck(ObservableField<Boolean> hasLastCheck, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x2l;
            }
            return true;
        }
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
        RssFragment feed = this.feed;
        String lastCheckTextValue = null;
        int lastCheckVisibility = 0;
        OnCheckedChangeListenerImpl switchListener = null;

        // 0xd = 0x8|0x4|0x1 for the text, 0xe = 0x8|0x4|0x2 for its visibility, 0xc for the
        // switch listener.
        if ((dirtyFlags & 0xfl) != 0) {
            if ((dirtyFlags & 0xdl) != 0) {
                ObservableField<String> lastCheckTextField = (feed != null) ? feed.getLastCheckText() : null;
                // Slot 0 follows the field of the current feed, or is dropped without one.
                updateRegistration(0, lastCheckTextField);
                if (lastCheckTextField != null) {
                    lastCheckTextValue = lastCheckTextField.get();
                }
            }
            if ((dirtyFlags & 0xel) != 0) {
                ObservableField<Boolean> hasLastCheckField = (feed != null) ? feed.getHasLastCheck() : null;
                updateRegistration(1, hasLastCheckField);
                // A null value unboxes to false and hides the line (GONE, 8).
                boolean hasLastCheck = DynamicUtil.safeUnbox(hasLastCheckField != null ? hasLastCheckField.get() : null);
                lastCheckVisibility = hasLastCheck ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 0xcl) != 0 && feed != null) {
                if (this.feedOnRssSwitchChangedListener == null) {
                    this.feedOnRssSwitchChangedListener = new OnCheckedChangeListenerImpl();
                }
                switchListener = this.feedOnRssSwitchChangedListener.setValue(feed);
            }
        }
        // batch finished

        if ((dirtyFlags & 0xcl) != 0) {
            CompoundButtonBindingAdapter.setListeners(this.activationToggle, switchListener, null);
        }
        if ((dirtyFlags & 0xdl) != 0) {
            TextViewBindingAdapter.setText(this.lastCheckText, lastCheckTextValue);
        }
        if ((dirtyFlags & 0xel) != 0) {
            this.lastCheckText.setVisibility(lastCheckVisibility);
        }
    }

    /**
     * Forwards the switch to RssFragment.onRssSwitchChanged. A null feed leaves no listener.
     */
    public static class OnCheckedChangeListenerImpl implements CompoundButton.OnCheckedChangeListener {
        private RssFragment value;

        public OnCheckedChangeListenerImpl setValue(RssFragment value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            this.value.onRssSwitchChanged(compoundButton, b);
        }
    }

    // Inflate the layout
    public static RssFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static RssFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (RssFragmentBinding)DataBindingUtil.inflate(inflater, R.layout.fragment_rss, root, attachToRoot, bindingComponent);
    }

    public static RssFragmentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static RssFragmentBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.fragment_rss, null, false), bindingComponent);
    }

    public static RssFragmentBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static RssFragmentBinding bind(View view, DataBindingComponent bindingComponent) {
        // Data binding tags the layout root with this string, so any other view is rejected with
        // an exception.
        if (!"layout/fragment_rss_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new RssFragmentBinding(bindingComponent, view);
    }
}
