/*
 * Builds the app-lock settings list. It has two checkbox rows backed by boolean preferences and,
 * only when a PIN already exists, a row that asks the host to open the change-PIN flow. Each row
 * is a SettingsItem rendered by the inner SettingsListAdapter, which picks a row layout from the
 * item's ItemType and caches child views in a holder stored as the row's tag. Tapping a checkbox
 * row flips its preference and its checkbox, and the system-settings row also tells LocksManager
 * to lock or unlock the settings app. The launcher row reports APP_LOCK_LAUNCH_CHANGE_PIN through
 * the registered FragmentResultCallback.
 */
package com.syvetra.applock;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetra.pandaav.FragmentResults;
import com.syvetra.pandaav.ItemCallback;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaav.FragmentResultCallback;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class AppLockConfigFragment extends Fragment implements ItemCallback {

    //Log tag
    private static final String TAG = "FragmentApplockConfig";
    //View containing the UI
    private View rootView = null;
    private ListView listView = null;
    //Result listener
    private FragmentResultCallback listener = null;

    //Sets the result listener
    @Override
    public void onItemSelected(FragmentResultCallback listener) {
        // Until this is called, notifyListener drops every result.
        this.listener = listener;
    }


    //Empty constructor required
    public AppLockConfigFragment() {

    }

    /**
     * The item list is rebuilt on each view creation, so the change-PIN row appears once a PIN
     * exists and the view is created again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_applock_config, container, false);

        listView = rootView.findViewById(R.id.applock_settings_listView);



        //Add items
        ArrayList<SettingsItem> items = new ArrayList<SettingsItem>();
        // Insertion order fixes the row order on screen.
        items.add(new SettingsItem(SettingKey.UNLOCK_TIMER_ACTIVE, ItemType.TYPE_CHECKBOX));
        items.add(new SettingsItem(SettingKey.LOCK_SYSTEM_SETTINGS_ACTIVE, ItemType.TYPE_CHECKBOX));

        //If it has a password, add the Change Password Item
        if(LocksManager.hasPassword()) {
            items.add(new SettingsItem(SettingKey.CHANGE_PIN, ItemType.TYPE_LAUNCHER));
        }

        // Rows never use ArrayAdapter's default inflation; getView builds them from the per-type
        // row layouts in bindCheckboxItem and bindLauncherItem.
        AppLockConfigFragment.SettingsListAdapter adapter = new AppLockConfigFragment.SettingsListAdapter(getActivity(), R.layout.fragment_applock_config, items);
        listView.setAdapter(adapter);

        // Fonts are applied to the fragment layout here; list rows get their own call when they
        // are inflated, because they are created later.
        applyTheme(App.getAppContext(), rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

    private void applyTheme(Context ctx, View root) {
        FontManager.applyFonts(ctx, root);
    }

    /**
     * Sends the result's ordinal with an empty Bundle.
     */
    private void notifyListener(FragmentResults.FragmentResult opResult) {
        if (listener != null) {
            Bundle data = new Bundle();
            int result = opResult.ordinal();
            listener.onFragmentResult(result, data);
        }
    }

    /**
     * Renders SettingsItem rows with one layout and holder type per ItemType, and handles row taps
     * itself through per-row click listeners.
     */
    public class SettingsListAdapter extends ArrayAdapter {

        private static final String TAG = "AppLockedListAdapter";
        /**
         * Each adapter instance reads and writes the checkbox preferences through this manager.
         */
        SettingsManager settings = new SettingsManager(App.getAppContext());

        private List<SettingsItem> items;
        private Context context;
        private boolean itemsEnabled = true;
        private int layoutResId;

        public SettingsListAdapter(Context context, int layoutResourceId, List<SettingsItem> items) {
            super(context, layoutResourceId, items);
            this.layoutResId = layoutResourceId;
            this.items = items;
            this.context = context;
        }

        /**
         * Returning the ItemType ordinal, together with getViewTypeCount, makes ListView hand back
         * only recycled rows of the same type, so the holder casts in the bind methods match.
         */
        @Override
        public int getItemViewType(int i) { return items.get(i).type.ordinal(); }

        @Override
        public int getViewTypeCount() {
            // Ordinals returned by getItemViewType must stay below this count, which tracks the
            // number of ItemType constants.
            return ItemType.values().length;
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int i) { return getSettingItem(i); }

        public SettingsItem getSettingItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int i) { return i; }

        /**
         * A single flag enables or disables every row at once; setItemsEnabled sets it.
         */
        @Override
        public boolean isEnabled(int position) {
            return itemsEnabled;
        }

        public void setItemsEnabled(boolean enable) {
            itemsEnabled = enable;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View convertView2 = convertView;
            int itemType = getItemViewType(position);
            // Converts the ordinal back to the enum so the switch can pick the bind method.
            ItemType type = ItemType.values()[itemType];
            AppLockConfigFragment.SettingsItem settingsItem = items.get(position);


            Log.i(TAG, "getView " + position + " " + convertView + " type = " + itemType);

            switch (type) {
                case TYPE_CHECKBOX:
                    convertView2 = bindCheckboxItem(convertView2, settingsItem);
                    break;
                case TYPE_LAUNCHER:
                    convertView2 = bindLauncherItem(convertView2, settingsItem);
                    break;
            }

            return convertView2;
        }

        private void applyTheme(Context ctx, View root) {
            FontManager.applyFonts(ctx, root);
        }


        /**
         * Inflates the row and builds its holder on first use, or reuses the holder from a
         * recycled row. It then sets the texts for the item's key, attaches a fresh click listener
         * and shows the stored preference value.
         */
        private View bindCheckboxItem(View itemView, final AppLockConfigFragment.SettingsItem settingsItem) {

            String title = null;
            String summary = null;

            AppLockConfigFragment.CheckboxViewHolder holder;

            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.fragment_applock_config_checkbox_item, null);


                holder = new AppLockConfigFragment.CheckboxViewHolder();
                holder.title = itemView.findViewById(R.id.title);
                holder.summary = itemView.findViewById(R.id.summary);
                holder.checkBox = itemView.findViewById(R.id.checkbox);

                // hold view
                itemView.setTag(holder);

                //XML shape
                itemView.setBackgroundResource(R.drawable.settings_list_selector);

                applyTheme(context, itemView);
            } else {
                holder = (AppLockConfigFragment.CheckboxViewHolder) itemView.getTag();
                if (holder == null) {
                    Log.i(TAG, "Holder NULL");
                }
            }

            if (itemView != null && holder != null) {
                switch (settingsItem.key) {
                    case UNLOCK_TIMER_ACTIVE:
                        title = getString(R.string.applock_settings_enable_unlock_timer_title);
                        summary = getString(R.string.applock_settings_enable_unlock_timer_description);
                        break;
                    case LOCK_SYSTEM_SETTINGS_ACTIVE:
                        title = getString(R.string.applock_settings_lock_settings_title);
                        summary = getString(R.string.applock_settings_lock_settings_description);
                        break;
                }

                holder.title.setText(title);
                holder.summary.setText(summary);

                // The listener is replaced on every bind so that a recycled row acts for the item
                // it now shows.
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "onClick");

                        // v is the row view itself, whose tag holds the checkbox holder.
                        AppLockConfigFragment.CheckboxViewHolder vHolder = (AppLockConfigFragment.CheckboxViewHolder) v.getTag();
                        // This is the state before the tap; the stored preference and the checkbox
                        // both become its inverse.
                        boolean isChecked = vHolder.checkBox.isChecked();


                        String key = getPreferenceKey(settingsItem);

                        if (key != null) {
                            //Store the new setting state
                            settings.setConfigBool(key, !isChecked);

                            //Update the page ui state
                            vHolder.checkBox.setChecked((isChecked == true) ? false : true);

                        }

                        // Reacts to the state before the tap: if it was unchecked, the option is
                        // being turned on, so the settings app is locked; otherwise it is
                        // unlocked.
                        if(settingsItem.key == SettingKey.LOCK_SYSTEM_SETTINGS_ACTIVE) {
                            if(isChecked == false) {
                                LocksManager.getInstance().lockSettingsApp();

                            } else {
                                LocksManager.getInstance().unlockSettingsApp();
                            }
                        }


                    }
                });


                //Get the value to display
                String key = getPreferenceKey(settingsItem);

                // An unset preference shows as checked, so the first tap on a new install stores
                // false.
                boolean isChecked = settings.getConfigBoolean(key, true);
                Log.i(TAG, "display checkbox set checkbox to " + isChecked);

                holder.checkBox.setChecked(isChecked);

            }

            return itemView;
        }

        /**
         * Maps the two checkbox keys to their preference names; CHANGE_PIN maps to null, which the
         * click handler skips.
         */
        private String getPreferenceKey(final AppLockConfigFragment.SettingsItem settingsItem) {
            String key = null;


            switch (settingsItem.key) {
                case UNLOCK_TIMER_ACTIVE:
                    key = PreferenceKeys.appLockUnlockTimerActive;
                    break;

                case LOCK_SYSTEM_SETTINGS_ACTIVE:
                    key = PreferenceKeys.appLockLockSystemSettingsActive;
                    break;
            }

            return key;
        }


        /**
         * Same inflate-or-reuse pattern as bindCheckboxItem for the launcher row, whose tap sends
         * a result to the listener instead of changing a preference.
         */
        private View bindLauncherItem(View convertView, final AppLockConfigFragment.SettingsItem settingsItem) {

            String title = null;
            String summary = null;

            AppLockConfigFragment.LauncherViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


                convertView = inflater.inflate(R.layout.fragment_applock_config_launcher_item, null);


                holder = new AppLockConfigFragment.LauncherViewHolder();
                holder.title = convertView.findViewById(R.id.title);
                holder.summary = convertView.findViewById(R.id.summary);
                holder.item = settingsItem;
                holder.mainView = convertView.findViewById(R.id.mainView);

                // hold view
                convertView.setTag(holder);

                //XML shape
                convertView.setBackgroundResource(R.drawable.settings_list_selector);

                applyTheme(context, convertView);
            } else {
                holder = (AppLockConfigFragment.LauncherViewHolder) convertView.getTag();
                if (holder == null) {
                    Log.i(TAG, "Holder NULL");
                }
            }

            if (convertView != null && holder != null) {

                switch (settingsItem.key) {
                    case CHANGE_PIN:
                        title = getString(R.string.applock_settings_change_pin_title);
                        summary = getString(R.string.applock_settings_change_pin_description);
                        break;
                }

                holder.title.setText(title);
                holder.summary.setText(summary);


                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "onClick");

                        // The key is read from the holder that was stored on the row, not from the
                        // settingsItem captured by this bind.
                        AppLockConfigFragment.LauncherViewHolder vHolder = (AppLockConfigFragment.LauncherViewHolder) v.getTag();

                        switch (vHolder.item.key) {
                            case CHANGE_PIN:
                                notifyListener(FragmentResults.FragmentResult.APP_LOCK_LAUNCH_CHANGE_PIN);
                            break;
                        }
                    }
                });

            }

            return convertView;
        }


    }


    /**
     * The ordinals double as ListView view types.
     */
    private enum ItemType {
        TYPE_CHECKBOX,
        TYPE_LAUNCHER
    }

    /**
     * Data model.
     */
    private class SettingsItem {
        public SettingKey key;
        public ItemType type;

        public SettingsItem(final SettingKey aKey, final ItemType aType) {
            key = aKey;
            type = aType;
        }
    }

    /**
     * Identifies a row; getPreferenceKey and the bind methods switch on it.
     */
    private enum SettingKey {
        UNLOCK_TIMER_ACTIVE,
        LOCK_SYSTEM_SETTINGS_ACTIVE,
        CHANGE_PIN
    }


    /**
     * Cached as the tag of a checkbox row so rebinding and clicks skip the findViewById calls.
     */
    class CheckboxViewHolder {
        TextView title;
        TextView summary;
        CheckBox checkBox;
    }


    /**
     * Cached as the tag of a launcher row; item carries the key that the click handler switches
     * on.
     */
    class LauncherViewHolder {
        TextView title;
        TextView summary;
        SettingsItem item;
        View mainView;
    }

}
