/*
 * Shows a list of ShowcaseItem entries in a RecyclerView and picks one of three row layouts from
 * each item's button type. getItemViewType returns the ordinal of the item's ButtonType,
 * onCreateViewHolder maps that ordinal to a layout and holder, and onBindViewHolder copies the
 * item's text, colours and icon into the holder. It also stores the item itself as the tag of the
 * clickable view. The holders' click listeners read that tag back and cast it to the matching
 * TileCallbacks interface, so each item must implement the interface for its button type.
 * refreshItems swaps the list and notifies the RecyclerView on the main thread.
 */
package com.syvetra.pandaav.tiles;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays showcase items with zero, one or two buttons.
 */
public class ShowcaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "ShopItemsAdapter";
    /**
     * Backing list, replaced as a whole by refreshItems; getItemCount calls size() on it, so it
     * must be non-null by the time the RecyclerView queries the adapter.
     */
    private List<ShowcaseItem> items;
    /**
     * Highest position animateItem has slid in; it starts at -1 so that position 0 counts as new.
     */
    private int lastAnimatedPosition = -1;
    private ItemCallback callbacks = null;
    
    private enum ViewType {
        TYPE_NO_BUTTONS,
        TYPE_ONE_BUTTON,
        TYPE_TWO_BUTTONS
    }
    
    public ShowcaseAdapter(List<ShowcaseItem> items, ItemCallback callbacks) {
        this.items = items;
        this.callbacks = callbacks;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType is a ButtonType ordinal from getItemViewType; a value matching none of the
        // three cases leaves vh null.
        RecyclerView.ViewHolder vh = null;
        if (viewType == ShowcaseItem.ButtonType.TYPE_NO_BUTTONS.ordinal()) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.action_showcase_item_no_buttons, viewGroup, false);
            vh = new NoButtonViewHolder(v, callbacks);
        } else if (viewType == ShowcaseItem.ButtonType.TYPE_ONE_BUTTON.ordinal()) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.action_showcase_item_one_button, viewGroup, false);
            vh = new OneButtonViewHolder(v, callbacks);
        } else if (viewType == ShowcaseItem.ButtonType.TYPE_TWO_BUTTONS.ordinal()) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.action_showcase_item_two_buttons, viewGroup, false);
            vh = new TwoButtonViewHolder(v, callbacks);
        } 
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Each cast below relies on getItemViewType having read this same item's button type, so
        // the holder was created for that type.
        ShowcaseItem item = items.get(position);
        switch (item.getButtonType()) {
            case TYPE_NO_BUTTONS: {
                NoButtonViewHolder vh = (NoButtonViewHolder) viewHolder;
                vh.titleView.setText(item.getTitle());
                vh.titleView.setTextColor(item.getTitleColor());
                vh.descriptionView.setText(item.getDescription());
                vh.descriptionView.setTextColor(item.getDescriptionColor());
                vh.iconView.setImageDrawable(item.getIcon());
                // With no buttons the whole row is the click target, so the item is tagged on
                // itemView, where NoButtonViewHolder's listener reads it.
                vh.itemView.setTag(item);
                break;
            }
            
            case TYPE_ONE_BUTTON: {
                OneButtonViewHolder vh = (OneButtonViewHolder) viewHolder;
                vh.titleView.setText(item.getTitle());
                vh.titleView.setTextColor(item.getTitleColor());
                vh.descriptionView.setText(item.getDescription());
                vh.descriptionView.setTextColor(item.getDescriptionColor());
                vh.iconView.setImageDrawable(item.getIcon());
                // The button text comes from a string resource id on the item, resolved through
                // the application context.
                vh.oneButton.setText(App.getAppContext().getString(item.getButtonOneTextResId()));
                // The tag lets OneButtonViewHolder.onClick reach this item as a
                // SingleButtonCallback.
                vh.oneButton.setTag(item);
                // Set the button background when one is provided
                if (item.getPriority() != 0) vh.oneButton.setBackgroundResource(item.getPriority());
                break;
            }
            
            case TYPE_TWO_BUTTONS: {
                TwoButtonViewHolder vh = (TwoButtonViewHolder) viewHolder;
                vh.titleView.setText(item.getTitle());
                vh.titleView.setTextColor(item.getTitleColor());
                vh.descriptionView.setText(item.getDescription());
                vh.descriptionView.setTextColor(item.getDescriptionColor());
                vh.iconView.setImageDrawable(item.getIcon());
                vh.firstButton.setText(App.getAppContext().getString(item.getButtonOneTextResId()));
                vh.secondButton.setText(App.getAppContext().getString(item.getButtonTwoTextResId()));
                // Both buttons carry the same item; the listener on each button picks the action,
                // onAction for the first and onSecondClick for the second.
                vh.firstButton.setTag(item);
                vh.secondButton.setTag(item);
                // Set the buttons backgrounds when provided
                if (item.getPriority() != 0) vh.firstButton.setBackgroundResource(item.getPriority());
                // The second button's background resource comes from getWeight(), while the first
                // button's comes from getPriority().
                if (item.getWeight() != 0) vh.secondButton.setBackgroundResource(item.getWeight());
                break;
            }
            
            default: {
                break;
            }
        }
        
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the enum ordinal ties the view types to ButtonType's declaration order, which
        // onCreateViewHolder compares against.
        return items.get(position).getButtonType().ordinal();
    }

    public static class TwoButtonViewHolder extends RecyclerView.ViewHolder {
        /**
         * Held through a WeakReference, so the holder does not keep the callback alive.
         */
        private WeakReference<ItemCallback> callbackRef = null;
        public TextView titleView;
        public TextView descriptionView;
        public ImageView iconView;
        public Button firstButton;
        public Button secondButton;

        public TwoButtonViewHolder(View itemView, ItemCallback callback) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.ItemTitleText);
            descriptionView = (TextView) itemView.findViewById(R.id.ItemDescriptionText);
            iconView = (ImageView) itemView.findViewById(R.id.ItemIcon);
            
            firstButton = (Button) itemView.findViewById(R.id.two_button_first);
            // The click reads the item bound to this button from its tag; a missing tag is logged
            // and nothing is called.
            firstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Throws ClassCastException if the bound item does not implement
                    // TwoButtonCallback.
                    TileCallbacks.TwoButtonCallback cb = (TileCallbacks.TwoButtonCallback) v.getTag();
                    if (cb != null) {
                        cb.onAction();
                    } else {
                        Log.i(TAG, "Error, no two buttons interface");
                    }
                }
            });
            
            secondButton = (Button) itemView.findViewById(R.id.two_button_second);
            secondButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TileCallbacks.TwoButtonCallback cb = (TileCallbacks.TwoButtonCallback) v.getTag();
                    if (cb != null) {
                        cb.onSecondClick();
                    } else {
                        Log.i(TAG, "Error, no two buttons interface");
                    }
                }
            });
            
            callbackRef = new WeakReference<ItemCallback>(callback);
        }
    }

    public static class OneButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Button oneButton;
        public Button extraButton;
        private WeakReference<ItemCallback> callbackRef = null;
        public TextView titleView;
        public TextView descriptionView;
        public ImageView iconView;

        public OneButtonViewHolder(View itemView, ItemCallback callback) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.ItemTitleText);
            descriptionView = (TextView) itemView.findViewById(R.id.ItemDescriptionText);
            iconView = (ImageView) itemView.findViewById(R.id.ItemIcon);
            oneButton = (Button) itemView.findViewById(R.id.one_button);
            // The holder itself is the listener, so clicks go to its onClick below.
            oneButton.setOnClickListener(this);
            callbackRef = new WeakReference<ItemCallback>(callback);
        }

        @Override
        public void onClick(View v) {
            // Throws ClassCastException if the tagged item does not implement
            // SingleButtonCallback.
            TileCallbacks.SingleButtonCallback cb = (TileCallbacks.SingleButtonCallback) v.getTag();
            if (cb != null) {
                cb.onAction();
            } else {
                Log.i(TAG, "Error, no one button interface");
            }
        }
    }

    public static class NoButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private WeakReference<ItemCallback> callbackRef = null;
        public TextView titleView;
        public TextView descriptionView;
        public ImageView iconView;
        public Button firstButton;
        public Button secondButton;

        public NoButtonViewHolder(View itemView, ItemCallback callback) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.ItemTitleText);
            descriptionView = (TextView) itemView.findViewById(R.id.ItemDescriptionText);
            iconView = (ImageView) itemView.findViewById(R.id.ItemIcon);
            // The whole row is clickable, matching onBindViewHolder, which tags itemView for this
            // type.
            itemView.setOnClickListener(this);
            callbackRef = new WeakReference<ItemCallback>(callback);
        }
    
        @Override
        public void onClick(View v) {
            // Throws ClassCastException if the tagged item does not implement ActionCallback.
            TileCallbacks.ActionCallback cb = (TileCallbacks.ActionCallback) v.getTag();
            if (cb != null) {
                cb.onAction();
            } else {
                Log.i(TAG, "Error, no buttons interface missing");
            }            
        }
        
    }

    /**
     * Slides a view in from the left only when its position lies beyond every position already
     * animated, so each position animates at most once and scrolling back shows earlier rows
     * without animation.
     */
    private void animateItem(View v, int position) {
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(App.getAppContext(), android.R.anim.slide_in_left);
            v.startAnimation(animation);
            lastAnimatedPosition = position;
        }
    }
    
    public void refreshItems(final List<ShowcaseItem> items) {
        Log.i(TAG, "Refresh list");
        // Posting to the main looper lets callers use any thread, while the list swap and
        // notifyDataSetChanged run on the UI thread as RecyclerView expects.
        Handler h = new Handler(App.getAppContext().getMainLooper());
        
        // Update the list on the main thread
        boolean result = h.post(new Runnable() {
            @Override
            public void run() {
                
                try {
                    // items is captured as final so the runnable sees the list that was passed in;
                    // the adapter keeps that reference, not a copy.
                    ShowcaseAdapter.this.items = items;
                    ShowcaseAdapter.this.notifyDataSetChanged();
                    
                } catch (Exception ex) {
                    // Exceptions are logged and not rethrown, so a failed refresh does not
                    // propagate out of the main-thread runnable.
                    Log.exception(ex);
                }
            }
        });
        
        Log.i(TAG, "list refreshed " + result);
    }
}
