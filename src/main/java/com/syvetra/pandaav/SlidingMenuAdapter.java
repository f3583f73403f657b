/*
 * Builds the rows of the side navigation menu from SlidingMenuItem data. Position 0 is drawn as
 * the status header and every other position as a regular item, each with its own layout, while
 * disabled items get a placeholder layout. Inflated rows keep a ViewHolder under a tag id, so
 * recycled rows can be refilled without repeating view lookups. Each pass sets the label, text
 * style, icon, selection marker and notification badge from the item.
 */
package com.syvetra.pandaav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.FontManager;

import java.util.ArrayList;

public class SlidingMenuAdapter extends ArrayAdapter<SlidingMenuItem>
{
	/**
	 * getItemViewType returns only 0 or 1, and ListView requires every returned type to stay below
	 * this count.
	 */
	private final int VIEW_TYPE_COUNT = 2;
	private final int VIEW_TYPE_STATUS = 0 ;
	private final int VIEW_TYPE_ITEM = 1 ;

    private ArrayList<SlidingMenuItem> items;
    private Context context;

    
    /**
     * Caches a row's child views. Status rows fill only icon and label and leave the rest null, so
     * getView skips those fields.
     */
    private static class ViewHolder {
    	TextView label;
    	ImageView icon;
    	View itemSelectView;
    	View notificationLayout;
    	TextView notificationText;    	
    } 

    private void applyFonts(Context c,View v) {	FontManager.applyFonts(c, v); }
        
    public SlidingMenuAdapter(Context context, int resourceId, ArrayList<SlidingMenuItem> items) 
    {
       
    	super(context, resourceId, items);
        this.items = items;
        this.context = context;
             
    }

    // used to check which item type we are going to show in the list
    @Override
    public int getItemViewType(int position) 
    {
 
        // The type depends only on position, so the first entry gets the status layout whatever
        // item it holds.
        return (position==0) ? VIEW_TYPE_STATUS : VIEW_TYPE_ITEM;
    }
 
    @Override
    public int getViewTypeCount() 
    {
        return VIEW_TYPE_COUNT;
    }
    
    private int countHeaders(ArrayList<SlidingMenuItem> items_to_count)
    {
    	return 0;
    } 
    
    @Override
    public int getCount()
    {
    	return items.size();
    }
    
    @Override
    public long getItemId(int position)
    {
    	return position;
    }
    
    
    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View row = null;
        
        SlidingMenuItem i = items.get(position);
        
        
        if ((i!=null) && (!i.enabled))
        {
        	// NOT ENABLED ITEMS
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and never tagged with a holder; a disabled item gets a
            // fresh placeholder every time instead of reusing convertView.
            row = mInflater.inflate(R.layout.sliding_menu_item_null, null);
        }
        else
        {
            int rowType = getItemViewType(position);
            ViewHolder holder = null;
            
            if (convertView != null) {
            	holder = (ViewHolder) convertView.getTag(R.id.TAG_SLIDING_MENU_HOLDER);
            }
    
            // A convertView with no holder tag, such as a recycled placeholder row, cannot be
            // refilled, so a new row is inflated.
            if (convertView == null || holder == null) 
            {            
    
                // no view to re-use, create new
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // inflate different xml depending on rowType
                holder = new ViewHolder();
                switch (rowType) 
                {
                case VIEW_TYPE_ITEM:
                	row = mInflater.inflate(R.layout.sliding_menu_item, parent, false);
                    holder.itemSelectView = row.findViewById(R.id.sliding_menu_item_select_item);
                    holder.label = (TextView) row.findViewById(R.id.ItemText);
                    holder.icon = (ImageView) row.findViewById(R.id.ItemImage);

                    holder.notificationLayout = row.findViewById(R.id.ItemNotificationLayout);
                    holder.notificationText = (TextView) row.findViewById(R.id.ItemNotificationText);
                    
                    break;                
                case VIEW_TYPE_STATUS:
                	row = mInflater.inflate(R.layout.sliding_menu_status_item, parent, false);
                	holder.icon = (ImageView) row.findViewById(R.id.StatusImage);
                	holder.label = (TextView) row.findViewById(R.id.StatusText);
                	
                	break;
                }
            	
                row.setTag(R.id.TAG_SLIDING_MENU_HOLDER, holder);
               
                // Fonts are applied only at inflation, and recycled rows keep the fonts they
                // already have.
                applyFonts(context,row);        		
                
            } 
            else
            {
                // re-use the recycled view
                row = convertView;
            }

            if (i!=null)
            {
            	

            	if (holder.label != null)
            	{
            	
	            	if (rowType == VIEW_TYPE_STATUS)
	            	{
	            		// The status header shows its title in upper case, so the item at position
	            		// 0 needs a non-null title.
	            		holder.label.setText(i.title.toUpperCase());
	            	}
	            	else
	            	{
	            		holder.label.setText(i.title);
	            	}
	            	
	            	// Style is applied on every pass, because a recycled row may still carry the
	            	// previous item's style.
	            	holder.label.setTextAppearance(context, (i.selected ? R.style.SlidingMenuSelectedTextStyle : R.style.SlidingMenuRegularTextStyle));
	            	
            		
            	}
            	
            	if (holder.icon!=null)
            	{
            		
                   holder.icon.setImageDrawable(AppCompatDrawableManager.get().getDrawable(App.getAppContext(), i.iconRes));
            		
            	}
            	
            	
            	
            	if (holder.itemSelectView!=null)
            	{
            		if (i.selected)
            		{
            			holder.itemSelectView.setVisibility(View.VISIBLE);
            		}
            		else
            		{
            			// INVISIBLE rather than GONE keeps the marker's space, so selected and
            			// unselected rows have the same layout.
            			holder.itemSelectView.setVisibility(View.INVISIBLE);
            		}
            	}
            	
            	if (holder.notificationText!=null 
            			&& holder.notificationLayout!=null )      	
            	{
            		holder.notificationLayout.setVisibility(i.hasNotification ? View.VISIBLE : View.GONE);

            		if (i.hasNotification)
            		{
            			
            			String text;
            			
            			// Counts of 100 or more collapse to a fixed label: 99 shows "99", while
            			// 150 shows "+99".
            			if (i.notificationCount < 100)
            				text = Integer.toString(i.notificationCount);
            			else
            				text = "+99";
            			
                   		holder.notificationText.setText(text);
            			
            		}
            		
            		
            	}
            	
            }
        }
        return row;

    }

}
