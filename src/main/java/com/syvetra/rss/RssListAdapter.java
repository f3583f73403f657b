/*
 * Adapts the filtered RSS items to list rows and, when ads are enabled and at least two items
 * remain, adds one ad row at position 2. The constructor and refresh both filter by the "show only
 * unread" setting into an observable list. getCount and getItemViewType account for the extra row,
 * and getView maps positions back to item indices by skipping it. A single banner is created per
 * adapter and moved into each newly inflated ad row. A click opens the item link and a long click
 * toggles its read state, both through ModuleInit, which saves and notifies listeners.
 */
package com.syvetra.rss;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.databinding.ObservableArrayList;
import android.databinding.ObservableList;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Vibrator;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.syvetra.firebase.AdMobManager;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class RssListAdapter extends ArrayAdapter<RssItem> {

    private static final String TAG = "RssSwipeListAdapter";
    private LayoutInflater inflater;
    // Views
    class ItemViewHolder {
        ImageView contentImage;
        ImageView criticalImage;
        TextView titleText;
        TextView summaryText;
        TextView dateView;
        LinearLayout contentLayout;
        ImageView readIcon;

    }
    /**
     * Holds the text view of the last-check date row.
     */
    class DateViewHolder {
        TextView dateText;

    }

    private Context context = null;
    /**
     * The filtered items actually shown; separate from the unfiltered list given to the
     * ArrayAdapter superclass.
     */
    private ObservableList<RssItem> items = new ObservableArrayList<RssItem>();

    /**
     * Kept across getView calls, so the ad is created once and reused in whichever ad row is
     * current.
     */
    private AdView adView;

    private final int VIEW_TYPE_DATE = 0;
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_AD = 2;
    private final int VIEW_TYPE_AD_ALT = 2;
    /**
     * Matches the type values 0 to 2, so the list keeps separate recycle pools for each kind of
     * row.
     */
    private final int VIEW_TYPE_COUNT = 3;
    /**
     * Serves both as the adapter position of the ad row and as the minimum item count for showing
     * an ad.
     */
    private final int VIEW_TYPE_SPARE = 2;
    /**
     * Recomputed after every filtering, because it changes getCount and the position mapping.
     */
    private boolean hasAd = false;

    public ObservableList<RssItem> getItems() {
        return items;
    }

    public ObservableList<RssItem> getDisplayItems() {
        return items;
    }

    /**
     * Only position 2 is the ad type, and only when hasAd is set; every other position is an item
     * row.
     */
    @Override
    public int getItemViewType(int position) {
        int result = VIEW_TYPE_ITEM;

        if (hasAd == true && position == VIEW_TYPE_SPARE) {

            result = VIEW_TYPE_AD;

        }

        return result;

    }

    @Override
    public int getViewTypeCount() {

        return VIEW_TYPE_COUNT;

    }

    /**
     * The superclass receives the unfiltered list while the displayed items come from filterItems.
     * hasAd is decided after filtering: five items, four of them read, with only-unread on leaves
     * one, so there is no ad.
     */
    public RssListAdapter(Context context, int textViewResourceId,
        List<RssItem> newItems) {
        super(context, textViewResourceId, newItems);
        this.context = context;
        List<RssItem> filteredList = filterItems(newItems);

        items.addAll(filteredList);

        hasAd = (AdMobManager.getInstance().isEnabled()&&(items.size() >= VIEW_TYPE_SPARE));

    }

    @Override
    public int getCount() {
        // Adds one position for the ad row, so five items with an ad give a count of 6.
        return (hasAd ? items.size()+1 : items.size());
    }

    @Override
    public View getView(final int position, View convertView,
        ViewGroup parent) {

        ItemViewHolder itemHolder = null;
        DateViewHolder dateHolder = null;

        switch (getItemViewType(position)) {

            case VIEW_TYPE_ITEM:

                // A new row is inflated only when there is no recycled one; the per-type recycle
                // pools ensure a recycled item row carries an ItemViewHolder tag.
                if (convertView == null) {
                    convertView = ((LayoutInflater) context
                        .getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.fragment_rss_item, null);
                    itemHolder = new ItemViewHolder();
                    itemHolder.contentImage = (ImageView) convertView.findViewById(R.id.rss_item_content_image);
                    itemHolder.criticalImage = (ImageView) convertView.findViewById(R.id.rss_item_critical_image);
                    itemHolder.titleText = (TextView) convertView.findViewById(R.id.rss_item_content_text_title);
                    itemHolder.summaryText = (TextView) convertView.findViewById(R.id.rss_item_content_text_summary);
                    itemHolder.dateView = (TextView) convertView.findViewById(R.id.rss_item_header_datetime);
                    itemHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.rss_item_content_layout);
                    itemHolder.readIcon = (ImageView)convertView.findViewById(R.id.rss_item_header_read_icon);

                    convertView.setTag(itemHolder);

                    // Fonts are applied only at inflation, since recycled rows keep them.
                    setupView(context, convertView);

                }
                else {

                    itemHolder = (ItemViewHolder) convertView.getTag();

                }

                break;

            case VIEW_TYPE_DATE:

                if (convertView == null) {
                    convertView = ((LayoutInflater) context
                        .getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.fragment_rss_date, null);

                    dateHolder = new DateViewHolder();
                    dateHolder.dateText = (TextView) convertView.findViewById(R.id.rss_item_last_check_date);

                    convertView.setTag(dateHolder);

                }
                else {

                    dateHolder = (DateViewHolder) convertView.getTag();

                }

                break;

            case VIEW_TYPE_AD:

                // The ad row is inflated anew each time and the recycled view is ignored, so the
                // shared banner moves into the new container.
                convertView = ((LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.fragment_rss_ad, null);

                if (convertView!= null) {

                    LinearLayout menuLayout = (LinearLayout)convertView.findViewById(R.id.rss_ad_main_layout);
                    if (menuLayout != null) {

                        if (adView == null) {

                            // It's the first time so hide to
                            // prevent a flick
                            menuLayout.setVisibility(View.GONE);

                            // Tablets get a leaderboard-sized banner, other devices a large
                            // banner.
                            if(CommonUtils.isTablet(App.getAppContext()) == true) {

                                adView = AdMobManager.getInstance().createBanner(
                                    PreferenceKeys.admobIdsBannerRssList,
                                    AdSize.LEADERBOARD);

                            }
                            else {

                                adView = AdMobManager.getInstance().createBanner(
                                    PreferenceKeys.admobIdsBannerRssList,
                                    AdSize.LARGE_BANNER);

                            }

                            if(adView != null) {
                                // The container stays hidden until an ad loads, then the layout
                                // holding the banner at that moment is shown.
                                adView.setAdListener(new AdListener() {

                                    @Override
                                    public void onAdLoaded() {
                                        super.onAdLoaded();

                                        // Now show the ad
                                        LinearLayout menuLayout = (LinearLayout)adView.getParent();
                                        if (menuLayout != null) {
                                            menuLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }
                        else {
                            // Check if has another parent
                            LinearLayout parentLayout = (LinearLayout)adView.getParent();
                            // A view can have only one parent, so the banner is detached from the
                            // earlier row first; otherwise addView would throw
                            // IllegalStateException.
                            if(parentLayout != null) {
                                // If so, remove ad
                                parentLayout.removeView(adView);
                            }
                        }
                        if(adView != null) {
                            menuLayout.addView(adView);
                        }
                    }
                }

                break;
        }

        if(dateHolder != null) {
            // Fills the date row with ModuleInit's last check time, formatted by CommonUtils.
            dateHolder.dateText.setText(String.format(context.getString(R.string.rss_last_check_date),
                CommonUtils.formatDateTime(ModuleInit.getInstance().getLastCheckDate())));
        }

        if(itemHolder != null) {
            RssItem currentItem = null;
            // With an ad, positions from 2 up shift back by one: with five items, position 3 shows
            // items[2] and position 1 shows items[1].
            if(hasAd) {
                if (position >= VIEW_TYPE_SPARE) {
                    currentItem = items.get(position - 1);
                } else {
                    currentItem = items.get(position);
                }
            }
            else {
                currentItem = items.get(position);
            }

            // Title and description are rendered as HTML.
            itemHolder.titleText.setText(Html.fromHtml(currentItem.getTitle()));
            itemHolder.summaryText.setText(Html.fromHtml(currentItem.getDescription()));
            // Publication time is converted from milliseconds to seconds for the relative time
            // string.
            itemHolder.dateView.setText(CommonUtils.getRelativeTimeString(App.getAppContext(),currentItem.getPubDate().getTimeInMillis()/1000));
            itemHolder.contentImage.setImageBitmap(currentItem.getThumbnail());

            // Read items show title and summary in gray, unread ones in black.
            int titleColor = App.getAppContext().getResources().getColor((currentItem.isRead() ? R.color.gray : R.color.black));
            int summaryColor = App.getAppContext().getResources().getColor((currentItem.isRead() ? R.color.gray : R.color.black));

            itemHolder.titleText.setTextColor(titleColor);
            itemHolder.summaryText.setTextColor(summaryColor);

            if(currentItem.isCritical() == true) {
                itemHolder.criticalImage.setVisibility(View.VISIBLE);
            }
            else {
                itemHolder.criticalImage.setVisibility(View.GONE);
            }
            // Both images are grayed or restored on every bind, so a recycled row does not keep
            // the previous item's look.
            applyReadFilter(currentItem, itemHolder.contentImage);
            applyReadFilter(currentItem, itemHolder.criticalImage);

            // Final copy so the click listener refers to this row's item.
            final RssItem clickedItem = currentItem;
            itemHolder.contentLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    clickedItem.getLink();
                    Uri uri = Uri.parse(clickedItem.getLink());
                    Log.i(TAG, "Uri " + uri);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The link opens only if an activity can handle it; only then is the item
                    // marked read and the click reported to analytics.
                    if (CommonUtils.hasActivityForIntent(App.getAppContext(), intent)) {

                        App.getAppContext().startActivity(intent);
                        ModuleInit.getInstance().setItemRead(clickedItem, true);
                        Analytics.sendEvent("RSS News", "Post clicked", clickedItem.getLink());

                    } else {

                        Log.e(TAG, "news onClick: No handler for the intent!");

                    }

                    LinearLayout layout = (LinearLayout) view.getParent();

                }
            });

            // Long click
            final RssItem longClickedItem = currentItem;
            // Toggles the item's read state through ModuleInit, which saves and notifies
            // listeners. It finds the holder through the tag of the content layout's parent and
            // updates the read icon. Returning true consumes the long press, so the click listener
            // does not also fire.
            itemHolder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    Log.i(TAG, "onLongClick");

                    ModuleInit.getInstance().setItemRead(longClickedItem,!longClickedItem.isRead());

                    LinearLayout currentLayout = (LinearLayout)view.getParent();
                    ItemViewHolder holder = (ItemViewHolder)currentLayout.getTag();
                    if(holder != null) {
                        Log.i(TAG, "set read visibility to "+longClickedItem.isRead());
                        holder.readIcon.setVisibility((longClickedItem.isRead() ? View.VISIBLE : View.INVISIBLE));
                    }

                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    // A 100 ms vibration confirms the toggle.
                    v.vibrate(100);

                    return true;
                }

            });


            // Reset on every bind, so a recycled row never shows a read icon left from another
            // item.
            itemHolder.readIcon.setVisibility(View.INVISIBLE);

           }

        return convertView;
    }

    /**
     * Read items get a zero-saturation color filter that grays the image; unread ones have the
     * filter cleared, which matters for recycled image views.
     */
    private void applyReadFilter(RssItem item, ImageView image) {

        if(item != null && image != null) {

            if (item.isRead()) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                image.setColorFilter(cf);
            } else {
                image.clearColorFilter();
            }

        }

    }

    private void setupView(Context context, View view) {
        FontManager.applyFonts(context,
            view);
    }

    /**
     * The list change and notifyDataSetChanged run on the UI thread, as adapter data must change
     * there. A null activity means no refresh, and the filter setting is read again on each call.
     */
    public void refresh(Activity activity, final List<RssItem> listItems) {

        Log.i(TAG, "Refresh list");

        if(activity != null) {

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    items.clear();
                    items.addAll(filterItems(listItems));
                    hasAd = (AdMobManager.getInstance().isEnabled()&&(items.size() >= VIEW_TYPE_SPARE));

                    notifyDataSetChanged();
                }

            });

        }
    }

    /**
     * Always returns a new list, empty for null input. With only-unread off every item passes;
     * with it on only unread items pass.
     */
    private List<RssItem> filterItems(List<RssItem> listItems) {

        List<RssItem> result = new ArrayList<>();

        if((listItems != null)) {

            boolean showOnlyUnread =
                new SettingsManager(App.getAppContext())
                    .getConfigBoolean(
                        PreferenceKeys.rssShowOnlyUnread,
                        false);

            for (RssItem item : listItems) {

                if ((showOnlyUnread == false) ||
                    (showOnlyUnread == true) && (item.isRead() == false)) {

                    result.add(item);

                }

            }

        }

        return result;
    }
    /**
     * Loads the blink animator and plays it on the given view; the position argument is not read.
     */
    protected void blinkItem(View view, int position) {
        Log.d(TAG, "blinkAnim: Animation to blink");
        AnimatorSet animSet = (AnimatorSet) AnimatorInflater.loadAnimator(view.getContext(), R.animator.anim_listitem_blink_read);
        animSet.setTarget(view);
        animSet.start();
    }
}
