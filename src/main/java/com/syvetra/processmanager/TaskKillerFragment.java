/*
 * Lists running processes with their CPU share and memory use and lets the user kill non-system
 * processes after confirming. Each refresh (on creation, on the refresh menu item, or after
 * toggling system processes) runs RefreshProcessListTask, which fills a list through
 * ProcessLister, adds CPU figures from /proc, adds memory figures from ActivityManager, sorts the
 * list and hands it to ProcessListAdapter. The memoryLoaded and cpuLoaded flags are shared between
 * that task and the adapter, so rows show "--" until each figure has been computed. A kill stores
 * the chosen process in selectedProcess and opens a confirmation activity, and onActivityResult
 * reads that selection back to kill the process and drop its row.
 */
package com.syvetra.processmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvetra.marketing.MarketingAnalyticsManager;
import com.syvetra.marketing.AnalyticsTracker;
import com.syvetra.pandaav.DialogFragmentActivity;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.Analytics;
import com.syvetra.utils.FontManager;
import com.syvetra.utils.PackageUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskKillerFragment extends Fragment {
    private static final String TAG = "TaskKillerFragment";

    /**
     * Cleared in the RefreshProcessListTask constructor and set from the background thread once
     * each figure is filled in; bindView reads them to choose between the number and "--".
     */
    private boolean memoryLoaded = false;
    private boolean cpuLoaded = false;
    /**
     * Set by the refresh menu item and cleared at the end of onPostExecute, so a second refresh
     * request is ignored while one is running.
     */
    private boolean refreshing = false;

    /**
     * Holds the process picked in confirmKill until onActivityResult consumes it; reset to an
     * empty name and pid 0 afterwards.
     */
    private ProcessTarget selectedProcess = null;
    private boolean animateItems = true;
    /**
     * Highest list position that has already played the slide-in animation; it is only ever
     * raised, so a row position animates at most once for the fragment's lifetime.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Captured in onCreateOptionsMenu; stays null until the menu has been created, which
     * resetSortChecks checks before use.
     */
    private Menu optionsMenu = null;
    private Context appContext = null;

    /**
     * Identifies the confirmation dialog result in onActivityResult; support-library fragments
     * accept only request codes that fit in 16 bits (at most 65535), which 30000 does.
     */
    private final int killRequestCode = 30000;

    private ProcessLister processLister = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taskkiller,
                container, false);

        appContext = App.getAppContext();
        // Enable fragment menu options
        this.setHasOptionsMenu(true);

        // Must exist before any kill button is pressed, because confirmKill writes into it rather
        // than replacing it.
        selectedProcess = new ProcessTarget();

        processLister = new ProcessLister();

        // The first load runs as soon as the view exists; the task reads its progress and list
        // views from this view, so it has to be inflated first.
        RefreshProcessListTask task = new RefreshProcessListTask(view);
        task.execute(Integer.valueOf(0));

        if (MarketingAnalyticsManager.getInstance().isEnabled()) {
            Bundle bt = new Bundle();
            bt.putString(AnalyticsTracker.UserProperty.PROPERTY_FEATURE.getLabel(), "TaskKiller");
            MarketingAnalyticsManager.getInstance().trackEvent(AnalyticsTracker.AnalyticsEvent.EVENT_VIEW_FEATURE, bt);
        }

        return view;
    }

    private void styleView(Context context, View view) {
        FontManager.applyFonts(context, view);
    }

    /**
     * Only background processes can be stopped this way, and the call needs the
     * KILL_BACKGROUND_PROCESSES permission.
     */
    private void killProcess(String processName) {
        Log.i(TAG, "Kill process "+processName);
        ActivityManager am = (ActivityManager)appContext.getSystemService(appContext.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(processName);
    }

    /**
     * Returns aggregate CPU tick counters since boot, or null when the line has too few fields or
     * the file cannot be read.
     */
    public CpuTimes readCpuTimes()
    {
        RandomAccessFile reader = null;
        CpuTimes cpuTimes = null;

        try
        {
            reader = new RandomAccessFile("/proc/stat", "r");

            // The first line is the aggregate "cpu" line; token 0 is that label, and tokens 1 to 4
            // are the user, nice, system and idle tick counts.
            String[] toks = reader.readLine().split("\\s+");

            if (toks.length > 5)
            {
                // A null return reaches computeCpu, where dereferencing it throws once any process
                // is listed; doInBackground catches that and reports error code 1.
                cpuTimes = new CpuTimes(Long.parseLong(toks[1]), Long.parseLong(toks[2]), Long.parseLong(toks[3]), Long.parseLong(toks[4]));
            }

            reader.close();
        }
        catch(IOException ex)
        {
            Log.exception(ex);
        }

        return cpuTimes;
    }

    /**
     * Reads one process's cumulative user and system ticks. It returns (0, 0) if the file cannot
     * be read, for example when the process has exited, and null if the line has 15 or fewer
     * fields.
     */
    public ProcessCpuTimes readProcessCpuTimes(int pid)
    {
        RandomAccessFile reader = null;
        ProcessCpuTimes processCpuTimes = null;

        try
        {
            reader = new RandomAccessFile("/proc/"+pid+"/stat", "r");
            String[] toks = reader.readLine().split("\\s+");

            // Fields 14 and 15 of /proc/<pid>/stat are utime and stime
            if (toks.length > 15)
            {
                processCpuTimes = new ProcessCpuTimes(Long.parseLong(toks[13]), Long.parseLong(toks[14]));
            }
            reader.close();
        }
        catch(IOException ex)
        {
            Log.exception(ex);
            // A vanished process counts as zero CPU rather than failing the whole refresh.
            processCpuTimes = new ProcessCpuTimes(0, 0);
        }
        finally
        {
            // Closes the reader again on both paths; the close inside the try already ran on
            // success, so this mainly covers the exception path.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch(IOException ex)
                {
                    Log.exception(ex);
                }
            }
        }

        return processCpuTimes;
    }

    /**
     * Fills each entry's memorySize with its private dirty memory in kilobytes, as reported by
     * ActivityManager. The boolean result is always false and the caller ignores it.
     */
    public boolean loadMemory(ArrayList<ProcessEntry> procInfo) {
        ActivityManager am = (ActivityManager)appContext.getSystemService(appContext.ACTIVITY_SERVICE);

        // getProcessMemoryInfo returns results in the same order as the pid array, so index i
        // matches procInfo entry i in both loops.
        int[] pidArray = new int[procInfo.size()];
        for(int i=0; i<procInfo.size(); i++)
        {
            pidArray[i] = procInfo.get(i).pid;
        }
        Debug.MemoryInfo[] memInfoArray = am.getProcessMemoryInfo(pidArray);
        for(int i=0; i<procInfo.size(); i++)
        {
            if (memInfoArray[i] != null)
            {
                // For example, 25600 kB here is shown by bindView as "25.60", since it divides by
                // 1000.
                procInfo.get(i).memorySize = memInfoArray[i].getTotalPrivateDirty();
            }
            else
            {
                procInfo.get(i).memorySize = 0;
            }
        }

        return false;
    }

    /**
     * Sets each entry's cpuUsage to its lifetime ticks as a percentage of the system's non-idle
     * ticks since boot. Example: utime 30 and stime 10 give 40 ticks, and with cpuTimes.total 200
     * the result is 40 / 200 * 100 = 20.0.
     */
    public boolean computeCpu(ArrayList<ProcessEntry> procInfo, CpuTimes cpuTimes) {
        boolean res = true;

        ArrayList<ProcessCpuTimes> procCpuTimes = new ArrayList<ProcessCpuTimes>();

        // Exactly one result is added per process, keeping procCpuTimes index-aligned with
        // procInfo for the loop below.
        for (ProcessEntry p: procInfo)
        {
            ProcessCpuTimes pT = readProcessCpuTimes(p.pid);

            procCpuTimes.add(pT);
        }
        Log.i(TAG, "procInfo size "+procInfo.size());
        if (procInfo.size() == procCpuTimes.size())
        {
            for (int i=0; i<procCpuTimes.size(); i++)
            {
                // A null result from readProcessCpuTimes throws here; the exception propagates to
                // doInBackground.
                long usageTicks = ((ProcessCpuTimes)procCpuTimes.get(i)).userTime + ((ProcessCpuTimes)procCpuTimes.get(i)).systemTime;
                procInfo.get(i).startTime = usageTicks;
                // Float division, so a total of 0 yields Infinity or NaN instead of throwing.
                procInfo.get(i).cpuUsage = (float) usageTicks / cpuTimes.total * 100.0;
            }
        }
        else
            res = false;

        return res;
    }

    /**
     * Called when the options menu is created, as the user first requests it.
     * Put calls here to add items to the menu that will actually appear in the
     * options menu UI.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        mi.inflate(R.menu.fragment_taskkiller_menu, menu);
        // Set initial state of "Hide system processes" option
        MenuItem trusted = menu.findItem(R.id.menu_hide_system);
        if (trusted != null) {
            if (processLister.isHideSystem())
                trusted.setTitle(R.string.show_system_procs);
            else
                trusted.setTitle(R.string.hide_system_procs);
        }
        // As the list is sorted by name by default - Then check "Sort by Name" by default
        MenuItem sortByName = menu.findItem(R.id.menu_sort_by_name);
        if (sortByName != null)
            sortByName.setChecked(true);

        // Keep a reference to the options menu - as it will be used later on
        optionsMenu = menu;
    }

    /**
     * Unchecks all three sort items; the caller must then check the chosen one, because this
     * clears it too.
     */
    private void resetSortChecks() {
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.menu_sort_by_name);
            if ((item != null) && (item.isCheckable()))
                item.setChecked(false);
            item = optionsMenu.findItem(R.id.menu_sort_by_cpu);
            if ((item != null) && (item.isCheckable()))
                item.setChecked(false);
            item = optionsMenu.findItem(R.id.menu_sort_by_mem);
            if ((item != null) && (item.isCheckable()))
                item.setChecked(false);
        }
        else
            Log.w(TAG, "resetMenuCheckeableOptions: Menu instance is null!");
    }

    /**
     * Called when a menu item is selected.
     *
     * @param item
     *            The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to proceed,
     *         true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // The task's onPostExecute clears the flag, so each refresh must run to completion
                // before another can start.
                if (!refreshing) {
                    refreshing = true;
                    RefreshProcessListTask task = new RefreshProcessListTask(getView());
                    task.execute(Integer.valueOf(0));
                }

                res = true;
                break;

            case R.id.menu_sort_by_name:
            case R.id.menu_sort_by_cpu:
            case R.id.menu_sort_by_mem:
                // Sort order: 1 = name, 2 = CPU, 3 = memory
                int order = 1;
                if (item.getItemId() == R.id.menu_sort_by_cpu)
                    order = 2;
                else if (item.getItemId() == R.id.menu_sort_by_mem)
                    order = 3;
                // The chosen order is saved before the sort is posted; sortData sorts with
                // ProcessEntry's natural ordering through Collections.sort.
                ProcessEntry.saveSortOrder(order);
                // Have to reset other "sort" menu toggles
                sortListView(getView());
                resetSortChecks();
                // Runs after resetSortChecks so the selected item ends up as the only checked sort
                // option.
                item.setChecked(true);
                res = true;
                break;

            case R.id.menu_hide_system:
                boolean hideSystem = false;
                if (processLister.isHideSystem()) {
                    item.setTitle(R.string.hide_system_procs);
                    hideSystem = false;
                }
                else {
                    item.setTitle(R.string.show_system_procs);
                    hideSystem = true;
                }
                // The lister's filter is changed first so that the refresh started below lists
                // processes with the new setting; this path does not consult or set the refreshing
                // flag.
                processLister.setHideSystem(hideSystem);
                // Force refresh
                RefreshProcessListTask task = new RefreshProcessListTask(getView());
                task.execute(Integer.valueOf(0));
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * Sort the loaded process list according to user selection
     */
    private void sortListView(View view) {
        // Does nothing before the first load, because the adapter is only attached in
        // onPostExecute.
        ListView listView = (ListView)view.findViewById(R.id.taskkiller_listview);
        if (listView != null) {
            ProcessListAdapter adapter = (ProcessListAdapter)listView.getAdapter();
            if (adapter != null)
                adapter.sortData(getActivity());
        }
    }

    /**
     * Show a confirmation dialog asking user if wants to kill process
     */
    private void confirmKill(String processName, int pid) {
        // Show confirmation dialog
        Intent intent = new Intent(appContext, DialogFragmentActivity.class);
        intent.putExtra("dialogType", "ConfirmProcessKilling");
        intent.putExtra("processName", processName);
        // Keep a reference to the selected process
        selectedProcess.processName = processName;
        // The selection is stored before the dialog opens because onActivityResult receives no
        // process data back, only the result code.
        selectedProcess.pid = pid;
        startActivityForResult(intent, killRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1001 from the confirmation activity counts as a confirmed kill; any
        // other result leaves the selection in place.
        if ((requestCode == killRequestCode) && (resultCode == 1001)) {
            if ((selectedProcess != null) && (selectedProcess.processName != null)
                    && (selectedProcess.processName.length() > 0)) {
                Log.i(TAG, "onActivityResult: Killing process "+selectedProcess.processName);

                // The row is removed locally instead of reloading the whole list.
                killProcess(selectedProcess.processName);

                // Refresh adapter
                ListView listView = (ListView)getView().findViewById(R.id.taskkiller_listview);
                if (listView != null) {
                    ProcessListAdapter adapter = (ProcessListAdapter)listView.getAdapter();
                    if (adapter != null)
                        adapter.removeProcess(getActivity(), selectedProcess);
                }

                // Clearing the selection makes a repeated result fail the length check above.
                // removeProcess has already copied the name and pid into its own entry, so
                // clearing here does not affect the pending removal.
                selectedProcess.processName = "";
                selectedProcess.pid = 0;
            }
            else
                Log.w(TAG, "onActivityResult: Confirmation of killing process but no process name!!");
        }
    }

    /**
     * Holds its own items reference, which replaceData can swap; getCount reads that reference, so
     * the displayed size follows the latest list.
     */
    public class ProcessListAdapter extends ArrayAdapter<ProcessEntry> {
        private static final String TAG = "EventListAdapter";
        private List<ProcessEntry> items;
        private Context context;
        private int layoutResId;

        public ProcessListAdapter(Context context, int layoutResourceId, List<ProcessEntry> items) {
            super(context, layoutResourceId, items);
            layoutResId = layoutResourceId;
            this.items = items;
            this.context = context;
        }

        private void styleView(Context context, View view) {
            FontManager.applyFonts(context, view);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Reuses recycled rows through a ViewHolder stored in the view tag, so fonts are applied
         * and child views looked up only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(layoutResId, null);
                Log.i(TAG, "Animation kill create view: "+position+" vid:"+view.toString());
                // Create view holder
                holder = new ViewHolder();
                holder.icon = (ImageView)view.findViewById(R.id.app_icon);
                holder.nameView = (TextView)view.findViewById(R.id.app_name);
                holder.cpuView = (TextView)view.findViewById(R.id.cpu_time);
                holder.killButton = view.findViewById(R.id.kill_button);
                holder.disabledButton = view.findViewById(R.id.task_killer_disabled_button);
                view.setTag(holder);

                styleView(context, view);
            }
            else {
                view = convertView;
                Log.i(TAG, "Animation kill already view: "+position+" vid:"+view.toString());
                // A recycled view always carries a holder set when it was inflated in the branch
                // above.
                holder = (ViewHolder)view.getTag();
                if (holder == null)
                    Log.i(TAG, "Holder NULL");
            }
            // Add data to each view holder
            ProcessEntry item = items.get(position);
            if (item != null)
                bindView(view, holder, item);
            // Animate new item from bottom
            if (animateItems && (position > lastAnimatedPosition)) {
                // Only positions beyond the last animated one slide in, so scrolling back up or
                // replacing the data does not replay the animation for rows already shown.
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_listitem_up_from_bottom);
                view.startAnimation(animation);
                lastAnimatedPosition = position;
            }
            return view;
        }

        /**
         * Formats memory and CPU with two decimals, or "--" while the running refresh has not
         * reached that stage. Because the task constructor clears both flags, rebinding old rows
         * during a refresh shows "--" for both.
         */
        private void bindView(View view, ViewHolder holder, ProcessEntry item) {
            holder.nameView.setText(item.label);
            String memory = "--";
            if (memoryLoaded)
                memory = String.format("%1$.2f", (float)item.memorySize / 1000f);
            String cpu = "--";
            if (cpuLoaded)
                cpu = String.format("%1$.2f", (item.cpuUsage));

            if (item.isService)
                holder.cpuView.setText(String.format(context.getString(R.string.serviceinfo), memory, cpu));
            else
                holder.cpuView.setText(String.format(context.getString(R.string.processinfo), memory, cpu));

            // The process name is used as a package name for the icon lookup; a name that is not
            // an installed package, such as one with a ":remote" suffix, falls back to the default
            // icon.
            try {
                PackageManager packageManager = PackageUtils.getPackageManager();
                if (packageManager != null) {
                    Drawable icon = packageManager.getApplicationIcon(item.processName);
                    holder.icon.setImageDrawable(icon);
                }
                else
                    holder.icon.setImageResource(R.drawable.default_app_icon);
            }
            catch (PackageManager.NameNotFoundException e1) {
                // Fall back to the default icon
                holder.icon.setImageResource(R.drawable.default_app_icon);
            }

            // A fresh target is attached to the button each time the row is bound, so a recycled
            // row's button always refers to its current item.
            ProcessTarget target = new ProcessTarget();
            target.processName = item.processName;
            target.pid = item.pid;
            // Keep a reference to the selected item to make easier operating with item click
            holder.killButton.setTag(target);

            // Only allow killing of non-system apps
            if (item.isSystem) {
                // System rows hide the kill button and show a disabled one instead; no click
                // listener is set for them.
                holder.killButton.setVisibility(View.GONE);
                holder.disabledButton.setVisibility(View.VISIBLE);
            }
            else {
                holder.killButton.setVisibility(View.VISIBLE);
                holder.disabledButton.setVisibility(View.GONE);

                // Ask for confirmation before killing the process
                holder.killButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the target from the clicked button's tag rather than from the
                        // enclosing item, which may belong to a different position after
                        // recycling.
                        ProcessTarget target = (ProcessTarget)view.getTag();
                        confirmKill(target.processName, target.pid);
                    }
                });
            }
        }

        /**
         * Replace current list of data items and redraw the list view
         */
        public void replaceData(Activity activity, List<ProcessEntry> procList) {
            // The swap and notification are posted to the UI thread because onPostExecute,
            // doInBackground results and the ListView must agree on the list; with a null activity
            // the data is left unchanged.
            if (activity != null) {
                final List<ProcessEntry> newItems = procList;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items = newItems;
                        notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Remove a process from the underlying list and refresh list view
         */
        public void removeProcess(Activity activity, ProcessTarget process) {
            Log.i(TAG, "delete process "+process.processName+" pid "+process.pid);
            // Builds a probe entry for List.remove, which matches through ProcessEntry.equals on
            // this name and pid; the log shows whether any row was actually removed.
            final ProcessEntry entry = new ProcessEntry();
            entry.processName = process.processName;
            entry.pid = process.pid;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "remove returned " + items.remove(entry));
                        notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Sorts elements according to "Comparable" and refreshes the view
         */
        public void sortData(Activity activity) {
            // Sorting and notifying happen together on the UI thread so the ListView never draws a
            // half-sorted list.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Collections.sort(items);
                    // Notify changes in the list
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Container with references to each item view
         */
        class ViewHolder {
            ImageView icon;
            View killButton;
            View disabledButton;
            TextView nameView;
            TextView cpuView;
        }
    }

    /**
     * A name and pid pair used both as the fragment's pending kill selection and as each kill
     * button's tag.
     */
    private class ProcessTarget {
        String processName;
        int pid;
    }

    /**
     * Runs the load in stages: onPreExecute swaps the list for a progress bar, doInBackground
     * collects and sorts the data while publishing stages 1 to 3, and onPostExecute installs the
     * result and shows the list again.
     */
    private class RefreshProcessListTask extends AsyncTask<Integer, Integer, Integer> {

        View view = null;
        ProgressBar progress1 = null;
        ListView listView = null;
        TextView progressText = null;
        ArrayList<ProcessEntry> procInfo = null;

        public RefreshProcessListTask(View view)
        {
            this.view = view;

            progress1 = (ProgressBar)  this.view.findViewById(R.id.progressBar);
            listView = (ListView) this.view.findViewById(R.id.taskkiller_listview);
            progressText = (TextView) this.view.findViewById(R.id.progress_text);

            // These run on the thread creating the task, before execute, so rows bound while it
            // runs show "--".
            memoryLoaded = false;
            cpuLoaded = false;
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG,"RefreshProcessListTask PreExecute");
            listView.setVisibility(View.GONE);
            progress1.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(R.string.loadingprocesslist);
        }

        @Override
        protected Integer doInBackground(Integer... args) {
            Integer errCode = 0;
            try
            {
                Log.i(TAG,"RefreshProcessListTask doInBackground start");

                // Filled in place by each stage; onPostExecute hands this same list to the
                // adapter.
                procInfo = new ArrayList<ProcessEntry>();

                processLister.listProcesses(procInfo);

                Log.i(TAG,"Call publishProgress 1");
                publishProgress(1);

                // Read after listing the processes, so the system totals are at least as recent as
                // the per-process counters.
                CpuTimes cpuTimes = readCpuTimes();

                computeCpu(procInfo, cpuTimes);

                // Set even if computeCpu reported a size mismatch, because its return value is not
                // checked.
                cpuLoaded = true;

                Log.i(TAG,"Call publishProgress 2");

                publishProgress(2);

                loadMemory(procInfo);

                memoryLoaded = true;

                // Sorted in the background so the first display already follows ProcessEntry's
                // ordering.
                Collections.sort(procInfo);

                Log.i(TAG,"Call publishProgress 3");
                // Stage 3 has no text of its own; the progress views are hidden in onPostExecute.
                publishProgress(3);

                Log.i(TAG,"RefreshProcessListTask doInBackground end");
            }
            catch (Exception e1)
            {
                errCode = 1;
                Log.exception(e1);

                Log.i(TAG,"Error getting process data");
            }

            return errCode;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.i(TAG,"ProgressUpdate");

            switch (progress[0]) {
                case 1:
                    progressText.setText(R.string.calculatingcpu);
                    break;
                case 2:
                    progressText.setText(R.string.calculatingmemory);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.i(TAG,"RefreshProcessListTask PostExecute");

            try
            {
                // On an error result the previous adapter data, or an empty list on the first
                // load, stays in place, but the progress views are still hidden below. The first
                // success creates the adapter and applies fonts; later successes only replace its
                // data.
                if ((result == 0) && (listView != null)) {
                    ProcessListAdapter adapter = (ProcessListAdapter)listView.getAdapter();
                    if (adapter == null) {
                        listView.setClickable(true);
                        // Create adapter for list items
                        adapter = new ProcessListAdapter(appContext, R.layout.fragment_taskkiller_list_child_layout, procInfo);
                        listView.setAdapter(adapter);
                        styleView(appContext.getApplicationContext(), view);
                    }
                    else
                        // Just replace data and list is refreshed
                        adapter.replaceData(getActivity(), procInfo);
                }

                progress1.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
            catch (Exception e2)
            {
                Log.i(TAG,"Can't refresh the list");
            }

            // Cleared outside the try so a failure while updating views cannot leave refresh
            // permanently blocked.
            refreshing = false;
        }
    }

    /**
     * Aggregate tick counters from the first line of /proc/stat.
     */
    public class CpuTimes
    {
        long user;
        long nice;
        long system;
        long idle;
        long total;

        public CpuTimes(long user, long nice, long system, long idle)
        {
            this.user = user;
            this.nice = nice;
            this.system = system;
            this.idle = idle;
            // Idle time is left out, so total is busy ticks only; for example, user 100, nice 20,
            // system 80 and idle 800 give a total of 200.
            this.total = user + nice + system;
        }
    }

    /**
     * A process's cumulative user and system ticks; computeCpu adds the two together.
     */
    public class ProcessCpuTimes
    {
        long userTime;
        long systemTime;

        public ProcessCpuTimes(long userTime, long systemTime)
        {
            this.userTime = userTime;
            this.systemTime = systemTime;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reported on every start, while the feature event in onCreateView is sent only when the
        // view is created and marketing analytics is enabled.
        Analytics.sendScreenView("Task_Killer");
    }
}
