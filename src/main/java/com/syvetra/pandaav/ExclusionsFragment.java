/*
 * Lists the engine's package and file exclusions and lets the user remove one after confirming in
 * a dialog. onCreateView loads the exclusions into one list, which the fragment and its
 * ExclusionsListAdapter share by reference, then shows either the list or an empty-state message.
 * A row's remove button starts a dialog activity for result, using REQUEST_CODE_BASE plus the row
 * position as the request code, and keeps the row view in pendingViews. onActivityResult turns the
 * code back into the position and, on the confirming result, removes that entry, first animating
 * the row when its view was kept.
 */
package com.syvetra.pandaav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetra.engine.EngineFactory;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.pandaavapi.commons.IExclusionsManager;
import com.syvetra.pandaavapi.commons.IExclusionsManagerEx;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.PackageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExclusionsFragment extends Fragment implements ItemCallback
{
    private static final String TAG = "ExclusionsFragment";
    // Base number for the request codes started from the list rows; the row position is added to it.
    private final int REQUEST_CODE_BASE = 20000;

    /**
     * Set through onItemSelected; notifyFinished reports to it only when it is set.
     */
    private FragmentResultCallback listener;
    /**
     * Null until loadExclusions runs; the adapter holds this same list object, so removeItem's
     * changes reach it.
     */
    private ArrayList<ExclusionsFragment.Exclusion> exclusions = null;
    private View rootView = null;

    /**
     * Stays null when the list was empty at setup, because the adapter is then never created.
     */
    private ExclusionsFragment.ExclusionsListAdapter adapter = null;

    /**
     * path holds a package name for package exclusions and a file path for file exclusions, as
     * getView reads it.
     */
    private class Exclusion
    {
        String path;
        IExclusionsManager.eExclusionTypes exclusionType;
        public Exclusion(String path, IExclusionsManager.eExclusionTypes exclusionType)
        {
            this.path = path;
            this.exclusionType = exclusionType;
        }
    }

    /**
     * Row view per position whose removal dialog is open, used to animate that row once removal is
     * confirmed.
     */
    private HashMap<Integer, View> pendingViews = new HashMap<Integer, View>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Assigned to the field before setupList runs, because setEmptyState reads rootView from
        // the field.
        rootView = inflater.inflate(R.layout.fragment_exclusions, container, false);

        initViews(rootView);

        setupList(rootView);

        applyStyle(getActivity().getApplicationContext(), rootView);

        if (MarketingAnalyticsManager.getInstance().isEnabled() == true) {
            // Report the viewing of this feature
            Bundle bundle = new Bundle();
            bundle.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "Exclusions");
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE,
                    bundle);
        }

        return rootView;
    }

    private void initViews(View rootView)
    {
    }

    private void applyStyle(Context context, View view)
    {
        FontManager.applyFonts(context, view);
    }

    /**
     * Reports ACTION_CENTER_FINISH, by its ordinal, to the registered listener; does nothing when
     * none is set.
     */
    private void notifyFinished(boolean complete)
    {
        // Let the activity know that it should end
        if (listener != null)
        {
            Bundle result = new Bundle();
            result.putBoolean(FragmentResults.genericBooleanValue, complete);
            listener.onFragmentResult(
                    FragmentResults.FragmentResult.ACTION_CENTER_FINISH.ordinal(), null);
        }
    }


    /**
     * The message and the list are always in opposite states: true shows the message and hides the
     * list, false does the reverse.
     */
    private void setEmptyState(boolean bEmpty)
    {
        // Message
        int visibleMessage = bEmpty ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.exclusions_message).setVisibility(visibleMessage);


        int invisibleList = bEmpty ? View.GONE : View.VISIBLE;
        rootView.findViewById(R.id.exclusions_list).setVisibility(invisibleList);
    }

    private void setupList(View rootView)
    {
        Activity act =  getActivity();

        // Must run first, because the emptiness check below reads the list it builds.
        loadExclusions();

        boolean isEmpty = exclusions.isEmpty();
        setEmptyState(isEmpty);

        // Fill the exclusions list
        if (isEmpty == false)
        {
            ListView lv = (ListView) rootView.findViewById(R.id.exclusions_list);

            lv.setVisibility(View.VISIBLE);
            // On a first setup the ListView has no adapter yet; on a later call the existing
            // adapter is given the new list.
            adapter = (ExclusionsListAdapter) lv.getAdapter();
            if (adapter == null)
            {
                adapter = new ExclusionsListAdapter(act, R.layout.fragment_exclusions_item, exclusions);
                lv.setAdapter(adapter);
            }
            else
            {
                adapter.refreshList(getActivity(), exclusions);
            }
        }

    }

    /**
     * Rows show an app label and icon for package exclusions or the raw path for file exclusions,
     * with a remove button that opens the confirmation dialog.
     */
    public class ExclusionsListAdapter extends ArrayAdapter<ExclusionsFragment.Exclusion>
    {
        private static final String TAG = "ExclusionsListAdapter";

        /**
         * Carries the row's path and type on the remove button, so the click handler reads the
         * data of the row the button currently shows.
         */
        public class ExclusionTag
        {
            IExclusionsManager.eExclusionTypes exclusionType;
            String packageName;
        }

        private int layoutId;
        /**
         * The same list object the fragment holds, until refreshList replaces the reference.
         */
        private List<ExclusionsFragment.Exclusion> exclusions;
        private Context context;

        public ExclusionsListAdapter(Context c, int layoutResourceId, List<ExclusionsFragment.Exclusion> data)
        {
            super(c, layoutResourceId, data);
            layoutId = layoutResourceId;
            exclusions = data;
            context = c;
        }

        @Override
        public int getCount()
        {
            return exclusions.size();
        }

        private class ItemHolder
        {
            ImageView icon;
            TextView nameLabel;
            Button removeButton;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ItemHolder holder = null;
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutId, null);
                holder = new ItemHolder();

                holder.icon = (ImageView) convertView.findViewById(R.id.exclusion_icon);
                holder.nameLabel = (TextView) convertView.findViewById(R.id.exclusion_name);
                holder.removeButton = (Button) convertView.findViewById(R.id.remove_exclusion_button);

                convertView.setTag(R.id.TAG_EXCLUSIONLIST_HOLDER, holder);

                applyStyle(context, convertView);
            }
            else
            {
                holder = (ItemHolder) convertView.getTag(R.id.TAG_EXCLUSIONLIST_HOLDER);

                if (holder == null)
                    Log.i(TAG, "Holder NULL");
            }

            ExclusionsFragment.Exclusion ex = exclusions.get(position);

            if (ex != null)
            {
                ExclusionTag tag = new ExclusionTag();
                tag.packageName = ex.path;

                // The label comes from the package manager when it can be read; a null manager or
                // label falls back to the raw path, and an unknown package falls back to the path
                // with the default icon.
                if (ex.exclusionType == IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_PACKAGE)
                {
                    try
                    {
                        PackageManager packageManager = PackageUtils.getPackageManager();

                        if (packageManager != null)
                        {
                            ApplicationInfo ai = packageManager.getApplicationInfo(ex.path, PackageManager.GET_META_DATA);

                            CharSequence label = packageManager.getApplicationLabel(ai);

                            if (label != null)
                            {
                                holder.nameLabel.setText(label.toString());
                            }
                            else
                            {
                                holder.nameLabel.setText(ex.path);
                            }
                        }
                        else
                        {
                            holder.nameLabel.setText(ex.path);
                        }

                        Drawable draw = null;
                        draw = DrawableProvider.getPackageIcon(ex.path, context);

                        holder.icon.setImageDrawable(draw);
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        //If the name is not found set the default icon and the package name.
                        holder.nameLabel.setText(ex.path);
                        holder.icon.setImageResource(R.drawable.default_app_icon);
                    }
                }
                else if (ex.exclusionType == IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_FILE)
                {
                    holder.nameLabel.setText(ex.path);
                    holder.icon.setImageResource(R.drawable.default_app_icon);
                }

                tag.exclusionType = ex.exclusionType;
                // Tag and click listener are set again on every bind, so a recycled button acts on
                // the row it now shows.
                holder.removeButton.setTag(R.id.TAG_EXCLUSIONLIST_DATA, tag);

                // Captured so the click can store it in pendingViews and a confirmed removal can
                // animate this row.
                final View rowView = convertView;
                holder.removeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ExclusionTag tag = (ExclusionTag) v.getTag(R.id.TAG_EXCLUSIONLIST_DATA);
                        Log.i(TAG, "clicked on child in adapter exclusion " + tag.packageName);

                        Intent intent = new Intent(getActivity(), DialogFragmentActivity.class);
                        intent.putExtra("dialogType","RemoveFromWhitelistDialogFragment");
                        intent.putExtra("packageName", tag.packageName);
                        intent.putExtra("exclusionType", tag.exclusionType.toString());

                        // Keyed by the same position that is encoded in the request code below, so
                        // onActivityResult can find the row.
                        pendingViews.put(position, rowView);

                        // Called on the fragment, so the result comes back to this fragment's
                        // onActivityResult. Example: row 3 starts the dialog with code 20003.
                        startActivityForResult(intent, REQUEST_CODE_BASE + position);
                    }

                });

            }

            return convertView;
        }

        public void refreshList(Activity activity, final List<ExclusionsFragment.Exclusion> exclusions)
        {
            Log.i(TAG, "Refresh list");
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Only the reference is swapped, followed by notifyDataSetChanged on the UI
                    // thread.
                    ExclusionsListAdapter.this.exclusions = exclusions;
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Builds a fresh list on each call: package exclusions first, then file exclusions, so package
     * rows always come before file rows. A null source list adds nothing.
     */
    public void loadExclusions()
    {
        exclusions = new ArrayList<Exclusion>();
        IExclusionsManagerEx exlManager = EngineFactory.getExclusionsManager(getActivity());
        // Packages
        addExclusions(
                exlManager.getPackageExclusions(false),
                IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_PACKAGE,
                exclusions);

        // Files
        addExclusions(
                exlManager.getFileExclusions(false),
                IExclusionsManager.eExclusionTypes.EXCLUSION_TYPE_FILE,
                exclusions);
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
    {
        // Undoes the offset added in the click handler: code 20003 gives row 3.
        final int ROW_POSITION = requestCode - REQUEST_CODE_BASE;
        Log.i(TAG, "onActivityResult: Called with requestCode " + requestCode + " resultCode " + resultCode);

        // A position at or past the end of the list, for example after the list has shrunk, is
        // logged and ignored.
        if (exclusions.size() <= ROW_POSITION) {
            Log.e(TAG, "onActivityResult: error dealing with list position " + Integer.valueOf(ROW_POSITION).toString());
            return;
        }

        // 1001 is handled as the confirming answer and 1000 as the declining one, matching the
        // button names in the log lines.
        if (resultCode == 1001) {
            Log.i(TAG,"Pressed YES button");


                // A kept view animates out and is removed afterwards; without one the entry is
                // removed at once.
                View v = pendingViews.get(ROW_POSITION);
                if(null != v)// if convert view is ready on the screen, do animation
                {
                    animateRemoval(v, ROW_POSITION);
                    pendingViews.remove(ROW_POSITION);
                }
                else //convert view is not on the screen, can remove item directly
                    removeItem(ROW_POSITION);
        } else if (resultCode == 1000) {
            Log.i(TAG,"Pressed NO button");
        }


    }

    /**
     * Removes by index from the shared list, switches to the empty state when that was the last
     * entry, and tells the adapter to redraw.
     */
    private void removeItem(final int ROW_POSITION) {
        Log.d(TAG, "removeItemFromList: Removing item in position: " + Integer.valueOf(ROW_POSITION).toString());

        if(exclusions != null && !exclusions.isEmpty())
        {
            exclusions.remove(ROW_POSITION);
        }

        // Set to the empty state if last item has been deleted
        if (exclusions.isEmpty() == true)
        {
            setEmptyState(true);
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();

    }

    protected void animateRemoval(View viewToRemove, final int ROW_POSITION)
    {
        Log.d(TAG, "removeItemFromListAnim: Animation to remove item in position: " + Integer.valueOf(ROW_POSITION).toString());

        Animation animation = AnimationUtils.loadAnimation(viewToRemove.getContext(), R.anim.issue_remove);
        final View view = viewToRemove;

        viewToRemove.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The entry leaves the list only when the animation ends; clearAnimation first
                // resets the view, which the ListView may reuse for another row.
                view.clearAnimation();
                removeItem(ROW_POSITION);
            }
        });
    }


    @Override
    public void onItemSelected(FragmentResultCallback listener) {
        // Registers the callback that notifyFinished reports to.
        this.listener = listener;
    }

    // Report the screen view
    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendScreenView("Exclusions");
    }

    /***********************************************************************************************
     * Helper private methods
     **********************************************************************************************/
    /**
     * Helper method to add an exclusion of certain type to a exclusions list
     */
    private void addExclusions(ArrayList<String> src, IExclusionsManager.eExclusionTypes type, ArrayList<Exclusion> dst)
    {
        // Each path becomes one Exclusion of the given type, appended in source order; duplicate
        // paths are kept.
        if (src == null)
        {
            Log.d(TAG, "addExclusionsWithType: source list is null");
            return;
        }

        for (String path : src)
        {
            dst.add(new Exclusion(path, type));
        }
    }
}
