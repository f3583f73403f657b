/*
 * Turns a list of event items into list rows for threat events (type 2) and license events (type
 * 5). Each row shows a date, area label, description and action buttons, and button clicks are
 * passed to an ItemActionListener with the row position and root view. getView inflates one layout
 * for every row and caches its child views in a ViewHolder kept as the row tag. It then hands the
 * row to bindThreatItem or bindLicenseItem by event type, and both use setActionVisibility to pick
 * the one-button or two-button action bar. setItems swaps the backing list on the UI thread.
 */
package com.syvetra.pandaav;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.pandaav.eventstore.EventItem;
import com.syvetra.pandaav.eventstore.ScanEvent;
import com.syvetra.pandaav.eventstore.ThreatEventInfo;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;

import java.util.List;

public class ActionCenterListAdapter extends ArrayAdapter<EventItem> {

    private static final String TAG = "ActionCenterListAdapter";

    /**
     * Holds the child views looked up once per inflated row so recycled rows skip findViewById; a
     * field is null when the layout lacks that id, which is why the bind methods test most of them
     * before use.
     */
    private class ViewHolder {
        ImageView pictureView;
        ImageView iconView;
        TextView textView;
        TextView dateView;
        TextView locationHeaderView;
        TextView locationView;
        TextView nameView;
        TextView areaView;
        View twoButtonsLayout;
        View excludeLayout;
        View uninstallLayout;
        View oneButtonLayout;
        Button fixButton;
    }

    private int layoutResId;
    /**
     * Read by getCount, getView and getItemViewType; setItems replaces it, so all three follow the
     * new list.
     */
    private List<EventItem> items;
    private Context context;
    private ItemActionListener  itemListener;

    // index of the last element we have animated
    private int lastAnimatedPosition = -1;
    // indicates if we want to apply the animation
    private boolean animateItems = true;

    /**
     * Chooses the threat row actions: true gives an exclude button plus uninstall/delete, false
     * gives the single fix button.
     */
    private boolean excludeEnabled  = true;

    private final int VIEW_TYPE_THREAT      = 2;
    private final int VIEW_TYPE_DEFAULT     = 0;
    private final int VIEW_TYPE_LICENSE     = 1;

    /**
     * The exclude setting is read only here, defaulting to true, so a later change to it takes
     * effect only in a newly built adapter.
     */
    public ActionCenterListAdapter(Context context, ItemActionListener listener, int layoutResId, List<EventItem> items) {
        super(context, layoutResId, items);

        this.layoutResId = layoutResId;
        this.items = items;
        this.context = context;
        itemListener = listener;

        animateItems = true;

        SettingsManager sManager = new SettingsManager(context);
        excludeEnabled = sManager.getConfigBoolean(PreferenceKeys.EXCLUDE_ENABLED, true);
    }

    // Apply styles and theme to dynamic content.
    private void applyTheme(Context context, View view) {
        // Called once per newly inflated row, not on recycled ones, so fonts are set a single time
        // per view.
        FontManager.applyFonts(context,view);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        int viewType = getItemViewType(position);
        // A null convertView means no row is available for reuse, so one is inflated and its
        // holder built; otherwise the holder stored in the tag is reused.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResId, null);

            holder = new ViewHolder();

            holder.pictureView = (ImageView)row.findViewById(R.id.IAreaPicture);
            holder.iconView = (ImageView)row.findViewById(R.id.SampleIcon);
            holder.textView = (TextView)row.findViewById(R.id.SampleText);
            holder.dateView = (TextView)row.findViewById(R.id.dateText);
            holder.locationHeaderView = (TextView) row.findViewById(R.id.locationHeader);
            holder.locationView = (TextView) row.findViewById(R.id.locationText);
            holder.nameView = (TextView) row.findViewById(R.id.DetectionName);
            holder.areaView = (TextView) row.findViewById(R.id.areaText);

            holder.twoButtonsLayout = row.findViewById(R.id.actionTwoButtonsLayout);
            holder.excludeLayout = row.findViewById(R.id.exclude_Layout);
            holder.uninstallLayout = row.findViewById(R.id.uninstall_Layout);
            holder.oneButtonLayout = row.findViewById(R.id.actionOneButtonLayout);
            holder.fixButton = (Button) row.findViewById(R.id.fixButton);

            applyTheme(context, row);

            // Storing the holder as the tag is what lets the recycling branch below find the
            // cached views again.
            row.setTag(holder);
        }
        else {
            holder = (ViewHolder)row.getTag();
            if (holder == null) {
                Log.i(TAG, "Holder NULL");
            }
        }

        // A null item, or one of any other type, skips binding, so a recycled row keeps whatever
        // its previous item showed.
        EventItem item = items.get(position);

        if (item != null) {
            // The casts assume every type 2 item is a ThreatEventInfo and every type 5 item a
            // ScanEvent.
            if (item.getType() == 2) {
                this.bindThreatItem(row, holder, (ThreatEventInfo) item, position);
            }
            else if (item.getType() == 5) {
                this.bindLicenseItem(row, holder, (ScanEvent) item, position);
            }

        }

        // Each position animates only the first time it passes the highest one shown so far:
        // scrolling from 0 to 5 animates rows 0 through 5, and scrolling back to 3 does not
        // animate again since 3 is not above 5.
        if (this.animateItems && position > this.lastAnimatedPosition) {

            row.startAnimation(
                    AnimationUtils.loadAnimation(
                            this.context, R.anim.anim_listitem_up_from_bottom));
            this.lastAnimatedPosition = position;
        }


        return row;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 or 1, below the count of 2 from getViewTypeCount; every row uses the same
        // layout, so the type only keeps threat and license rows from being recycled into each
        // other.
        int type = 0;

        EventItem item = items.get(position);

        if (item == null) {
            return type;
        }

        switch(item.getType()) {
            case 2:
                type = VIEW_TYPE_DEFAULT;
                break;
            case 5:
                type = VIEW_TYPE_LICENSE;
                break;

        }
        return type;

    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values getItemViewType can return.
        return 2;
    }


    /**
     * Binds the value to a license event item in the list
     * @param baseView The root View of the inflated resource
     * @param h Generic holders with fields for the list items
     * @param e License event data for data binding
     * @param position Position of the item in the list
     */
    private void bindLicenseItem(final View baseView, ViewHolder h, ScanEvent e, int position) {

        if(h.dateView != null)
            h.dateView.setText(CommonUtils.getRelativeTimeString(
                    App.getAppContext(), e.getTime()));

        if(h.pictureView != null)
            h.pictureView.setImageResource(R.drawable.event_license_action);


        if(h.areaView != null)
            h.areaView.setText(R.string.action_item_license);

        // These three views are hidden here and never shown again in this method.
        if (h.locationHeaderView != null) {
            h.locationHeaderView.setVisibility(View.GONE);
        }

        if (h.locationView != null) {
            h.locationView.setVisibility(View.GONE);
        }

        if (h.nameView != null) {
            h.nameView.setVisibility(View.GONE);
        }


        int info = R.string.event_license_expired_description;

        int fixInfo = -1;

        if (h.textView != null) {

            // A scan count of exactly 1 selects the expired texts and any other count the
            // not-activated ones; a count of 0 or 2, for example, shows the not-activated
            // description and fix label.
            if (e.getScanCount() == 1) {
                info = R.string.event_license_expired_description;
            }
            else {
                info = R.string.event_license_not_activated_description;
            }

            h.textView.setText(info);
        }

        if (h.iconView != null) {
            h.iconView.setImageResource(R.drawable.status_expired);
        }

        // A value of 1 shows the single fix button and hides the two-button bar.
        this.setActionVisibility(h, 1);

        if (e.getScanCount() == 1) {
            fixInfo = R.string.license_fix_expired_action;
        }
        else {
            fixInfo = R.string.license_fix_notactivated_action;
        }

        h.fixButton.setText(fixInfo);

        // The listener captures this bind's position and row, so a recycled row gets a fresh
        // listener each time it is bound.
        h.fixButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemListener != null) {
                        itemListener.fixLicense(position, baseView);
                    }
                    else {
                        Log.w(TAG, "displayLicenseIssue: No listener for fix action!");
                    }
                }
            });

    }

    private void bindThreatItem(final View baseView, ViewHolder h, ThreatEventInfo e, int position) {

        Log.d(TAG, "displayThreat: Init painting item: " + e.getPath());

        // Set Event icon

        if(h.pictureView != null) {
            h.pictureView.setImageResource(R.drawable.event_threat_history);
        }

        if(h.areaView != null) {
            h.areaView.setText(R.string.action_item_threat);
        }


        if(h.dateView != null) {
            h.dateView.setText(CommonUtils.getRelativeTimeString(App.getAppContext(), e.getTime()));
        }

        if (h.textView != null) {
            String path = e.getPath();

            // Without a path, the text after the last "/" in the threat name is used: "a/b/c.apk"
            // gives "c.apk", a name without a slash is used whole, and "a/" or an empty name
            // leaves the path null.
            if (path == null) {
                String threatName = e.getThreatName();

                if (threatName != null) {
                    int i = threatName.lastIndexOf("/");

                    if (i + 1 < threatName.length()) {
                        path = threatName.substring(i + 1);
                    }
                }
            }

            // A null path leaves only the trailer.
            path = (path != null ? path : "") + " " + this.context.getString(R.string.eventlist_header_trailer_threat);

            h.textView.setText(path);
        }

        if (h.iconView != null) {
            Drawable appIcon = null;
            // Severity 1 treats the threat name as a package identifier for its icon; any other
            // severity shows the generic file-threat drawable.
            if (e.getSeverity() == 1) {
                appIcon = DrawableProvider.getPackageIcon(e.getThreatName(), this.context);
            }
            else {
                Resources res = App.getAppContext().getResources();

                appIcon = res.getDrawable(R.drawable.sdfile_threat);
            }
            h.iconView.setImageDrawable(appIcon);

        }

        if (h.locationHeaderView != null) {
            h.locationHeaderView.setText(R.string.action_item_location);
        }

        if (h.locationView != null) {
            // The location line shows the full threat name, while the main text above shows only
            // its last segment when there is no path.
            String threatName = e.getThreatName();

            h.locationView.setText(threatName);
        }

        if (h.nameView != null) {
            String path = e.getPackageName();

            if (path != null) {
                h.nameView.setText(path);
            }
            else {
                // An empty string clears text left on a recycled row when the event has no package
                // name.
                h.nameView.setText("");
            }
        }

        if (this.excludeEnabled == true) {
            this.setActionVisibility(h, 2);

            // Exclude clicks go to whitelistIssue, while the uninstall/delete button goes to
            // deleteIssue.
            h.excludeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemListener != null) {
                        itemListener.whitelistIssue(position, baseView);
                    }
                    else {
                        Log.w(TAG, "displayThreat: No listener for exclude action!");
                    }
                }
            });

            // The uninstall view must be a Button in the layout for this cast; severity 1 is
            // labelled uninstall, 2 to 4 delete, and any other severity keeps the label from the
            // row's previous use.
            if (e.getSeverity() == 1) {
                ((Button) h.uninstallLayout).setText(R.string.uninstall_button);
            }
            else if ((e.getSeverity() == 2) ||
                    (e.getSeverity() == 3) ||
                    (e.getSeverity() == 4)) {
                ((Button) h.uninstallLayout).setText(R.string.delete_button);
            }

            h.uninstallLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemListener != null) {
                        itemListener.deleteIssue(position, baseView);
                    }
                    else {
                        Log.w(TAG, "displayThreat: No listener for uninstallation action!");
                    }
                }
            });
        }
        else {
            // Without exclude, the single fix button takes the same uninstall/delete label and the
            // deleteIssue action.
            this.setActionVisibility(h, 1);

            if (e.getSeverity() == 1) {
                h.fixButton.setText(R.string.uninstall_button);
            }
            else if ((e.getSeverity() == 2) ||
                    (e.getSeverity() == 3) ||
                    (e.getSeverity() == 4)) {
                h.fixButton.setText(R.string.delete_button);
            }

            h.fixButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemListener != null) {
                        itemListener.deleteIssue(position, baseView);
                    }
                    else {
                        Log.w(TAG, "displayThreat: No listener for uninstallation action!");
                    }
                }
            });
        }

        Log.d(TAG, "displayThreat: End painting item: " + e.getPath());

    }

    /**
     * A value of 1 shows only the one-button layout, and any other value shows only the two-button
     * layout, so at most one is visible.
     */
    private void setActionVisibility(ViewHolder h, int visible) {
        if (h.oneButtonLayout != null) {
            h.oneButtonLayout.setVisibility(visible == 1 ? View.VISIBLE : View.GONE);
        }

        if (h.twoButtonsLayout != null) {
            h.twoButtonsLayout.setVisibility(visible != 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets a new data source to the ListView and refreshes it on the UI thread.
     * @param activity Activity whose UI thread runs the update
     * @param items New list of elements
     */
    public void setItems(Activity activity, final List<EventItem> items) {
        // Both the swap and notifyDataSetChanged run on the UI thread, where the list view reads
        // the adapter, so callers may pass a list from a background thread; lastAnimatedPosition
        // is not reset, so positions already animated stay static.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // set as local list the new set of elements
                ActionCenterListAdapter.this.items = items;

                ActionCenterListAdapter.this.notifyDataSetChanged();
            }
        });
    }

}
