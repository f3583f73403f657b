/*
 * Adapts a list of group titles and a parallel list of per-group string lists to an expandable
 * list view. Callers must set the inflater and the layout ids before the list first asks for
 * views, because getGroupView and getChildView inflate with them. Entry i of childItems must be an
 * ArrayList of strings for group i. removeChild lets code on any thread drop an entry by posting
 * the change to the UI thread.
 */
package com.syvetra.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.syvetra.pandaavapi.utils.Log;

import java.util.ArrayList;

public class GroupedListAdapter extends BaseExpandableListAdapter {

    int childLayoutId;             // .xml layout file of child items
    int groupLayoutId;             // .xml layout file of groups
    int childTextViewId;           // text view id in the child's layout file

    public Activity activity;
    public ArrayList<String> groupTitles;   // titles of groups
    /**
     * Each element is cast to ArrayList<String> when read, so any other element type fails with a
     * ClassCastException when that group is shown or counted.
     */
    public ArrayList<Object> childItems  = new ArrayList<>() ;   // names of child items under groups
    /**
     * Overwritten on each getChildView call with the list of the group being drawn.
     */
    public ArrayList<String> currentChildren;
    public LayoutInflater inflater;
    View.OnClickListener itemClickListener = null;

    public GroupedListAdapter(ArrayList<String> grTitles, ArrayList<Object> childItems) {
        this.groupTitles = grTitles;
        this.childItems = childItems;
    }

    public void setInflaterAndActivity(LayoutInflater inflater, Activity activity) {
        this.inflater = inflater;
        this.activity = activity;
    }

    public void setLayoutIds(int groupLayoutId, int childLayoutId, int childTextViewId)
    {
        this.childLayoutId = childLayoutId;
        this.groupLayoutId = groupLayoutId;
        this.childTextViewId = childTextViewId;
    }

    public void setItemClickListener(View.OnClickListener listener)
    {
        itemClickListener = listener;
    }


    /**
     * Items and ids are not exposed: getChild and getGroup return null and every id is 0, which
     * matches hasStableIds returning false.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        Log.i("pandaav","getChildView");
        currentChildren = (ArrayList<String>) childItems.get(groupPosition);

        // A recycled view is reused and only its text is reset. A new view is inflated without a
        // parent, so the layout parameters of the XML root element are not applied.
        if (convertView == null) {
            convertView = inflater.inflate(childLayoutId, null);
            Log.i("pandaav","Inflate childView position " + childPosition);
        }

        TextView tv_child = (TextView) convertView.findViewById(childTextViewId);
        Log.i("pandaav","Set childView position " + childPosition + " text " + currentChildren.get(childPosition));
        tv_child.setText(currentChildren.get(childPosition));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        return ((ArrayList<String>) childItems.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return groupTitles.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Log.i("pandaav","getGroupView");
        if (convertView == null) {
            convertView = inflater.inflate(groupLayoutId, null);
            Log.i("pandaav","Inflate groupView position " + groupPosition);
        }

        // The group layout's root must itself be a CheckedTextView, because convertView is cast
        // directly; its checked state mirrors whether the group is expanded.
        Log.i("pandaav","Set groupView position " + groupPosition + " text " + groupTitles.get(groupPosition));

        ((CheckedTextView) convertView).setText(groupTitles.get(groupPosition));
        ((CheckedTextView) convertView).setChecked(isExpanded);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * The removal and notifyDataSetChanged run together on the UI thread. childPosition is an int,
     * so remove deletes by index, not by value. The indexes are applied when the Runnable runs, so
     * an earlier pending removal in the same group shifts which item they name.
     */
    public void removeChild(Activity activity,int groupPosition, int childPosition)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("pandaav", "remove element " + ((ArrayList<String>) childItems.get(groupPosition)).get(childPosition));
                ((ArrayList<String>) childItems.get(groupPosition)).remove(childPosition);
                notifyDataSetChanged();
            }
        });

    }
}
