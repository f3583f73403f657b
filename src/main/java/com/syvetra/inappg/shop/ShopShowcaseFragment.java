/*
 * Shows the purchasable products as a vertical list of rows, each with a name built from the
 * device count and duration, an optional discount label and a price button. The caller supplies
 * items through setItems, which sorts them by their order value and draws them if the view already
 * exists; otherwise onCreateView draws them. A price button click goes to onItemSelected, which
 * disables the list and then forwards the row's index in the sorted list to the PurchaseListener.
 * Both the row text alignment and the product box visibility follow the isRtl flag.
 */
package com.syvetra.inappg.shop;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetra.inappg.SkuData;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pcop.R;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.FontManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShopShowcaseFragment 
        extends Fragment 
        implements ShowcaseListener 
{
    public static final String TAG="FragmentShopShowCase";


    /**
     * Context
     */
    private Context context=null;

    /**
     * Receives the sorted-list index of the chosen product; while it is null, clicks do nothing.
     */
    private PurchaseListener listener;
    
    /**
     * Activity
     */
    private Activity activity=null;
    private View rootView=null;
    /**
     * The same list object that was passed to setItems, sorted in place; it is null until set.
     */
    private List<SkuData> items=null;
    /**
     * Assigned in onCreateView from CommonUtils.isTablet; it selects right-aligned row text and
     * makes the product box visible.
     */
    private boolean isRtl=false;
    /**
     * Reassigned on each showContent call; onItemSelected uses its enabled state as a one-shot
     * guard against repeated purchase requests.
     */
    private LinearLayout itemsLayout=null;


    /**
     * The root view must be inflated before visibility and content are applied. Fonts are applied
     * after showContent, so the rows it added are already in the tree when FontManager.applyFonts
     * receives the root view.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, 
            ViewGroup container, 
            Bundle savedInstanceState) 
    {
        Log.d(TAG,"onCreateView: write here");
        
        //Save context and activity in this fragment for access.
        context=getActivity().getApplicationContext();
        activity=getActivity();
        
        // isRtl takes the result of the tablet check, so on tablets the rows are right-aligned and
        // the product box is visible.
        isRtl=CommonUtils.isTablet(App.getAppContext());
        
        rootView = inflater.inflate(R.layout.fragment_shop_showcase, container, false);
        
        this.updateLayoutVisibility(rootView);
        // items is still null here if setItems has not been called; showContent then logs an error
        // and returns.
        showContent(rootView, items);
        this.applyTheme(context, rootView);
                    
        return rootView;
    }
    

    public void setItems(List<SkuData> list)
    {
        this.items=list;
        // Lists with zero or one item need no sorting. Sorting also reorders the caller's list,
        // since the same reference is kept.
        if (this.items!=null && this.items.size()>1) Collections.sort(this.items, new ProductComparator());
        
        // Before onCreateView there is no view to draw into; onCreateView draws the stored items
        // later.
        if (rootView!=null)
        {
            showContent(rootView, items);
        }
    }

    public void setListener(PurchaseListener listener)
    {
    	this.listener=listener;
    }
    
    /**
     * Apply the application theme to the fragment.
     */
    private void applyTheme(Context ctx, View view)
    {
       FontManager.applyFonts(ctx, view);
    }

    /**
     * Sets the visibility of the product box layout.
     * The layout is only visible when isRtl is set.
     * @param view : root view
     */
    private void updateLayoutVisibility(View view)
    {
        view.findViewById(R.id.shop_showcase_productbox_layout).setVisibility((isRtl ? View.VISIBLE : View.GONE));
    }
    
    
    /**
     * Inflates one row per item and appends each to itemsLayout in list order, so a row's index
     * equals the item's position in items.
     */
    private void showContent(View view, List<SkuData> items)
    {
        itemsLayout=(LinearLayout)view.findViewById(R.id.shop_showcase_items_layout);
        
        // A missing layout or a null list leaves the screen unchanged except for an error log.
        if (itemsLayout==null || items==null)
        {
            Log.e(TAG,"showContent: Can't find the layout that holds the item list or null list. Do nothing");
            return;
        }
        
        for (int ind=0; ind < items.size(); ind++)
        {
            SkuData item=items.get(ind);
            // Any positive discount counts as an offer; zero or a negative value shows no offer
            // label.
            boolean isOffer=(item.getDiscount()> 0);
            boolean isLast=(ind==items.size()-1);

            // The row is inflated without a parent, so its size comes from the explicit params set
            // next: full width, and the height from the shop_item_total_height dimension.
            View comp = ((LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.shop_product, null);
            comp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)getResources().getDimension(R.dimen.shop_item_total_height)));
            
            // One params object is shared by the name and offer views, so both get the gravity
            // chosen below.
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            
            if (isRtl)  layoutParams.gravity=Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            else        layoutParams.gravity=Gravity.LEFT | Gravity.CENTER_VERTICAL;
            
            //Name
            TextView name=(TextView)comp.findViewById(R.id.shop_product_name);
            if (name!=null)
            {
                name.setLayoutParams(layoutParams);
                name.setText(this.getSkuUIName(item));
            }
            else 
            {
                Log.w(TAG,"showContent: Can't instantiate item name textView");
            }
            
            //Offer
            TextView offer=(TextView)comp.findViewById(R.id.shop_product_offer);
            if (isOffer)
            {
                if (offer!=null)
                {
                    offer.setLayoutParams(layoutParams);
                    // The discount is turned into a string and placed in the format resource; for
                    // example, a discount of 20 fills the placeholder with "20".
                    offer.setText(String.format(this.getResources().getString(R.string.shop_item_offer_text), String.valueOf(item.getDiscount())));
                }
                else 
                {
                    Log.w(TAG,"showContent: Can't instantiate item offer textView");
                }
            }
            else 
            {
                if (offer!=null)
                {
                    // GONE removes the label's space, so a row without an offer does not show an
                    // empty gap.
                    offer.setVisibility(View.GONE);
                }
            }
            
            //Purchase button
            Button purchaseButton=(Button)comp.findViewById(R.id.shop_product_purchase_button);
            if (purchaseButton!=null)
            {
                // The button label is the price string from the item's SKU details.
                purchaseButton.setText(item.getSkuDetails().getPrice());
                // Copied to a final local so that each click handler keeps its own row's index;
                // for example, the third row always reports 2.
                final int position=ind;
                purchaseButton.setOnClickListener(
                        new View.OnClickListener()
                        {
							@Override
							public void onClick(View v)
							{
								onItemSelected(position);
							}
                        }
                );
                
                if (isOffer)
                {
                    // Offer rows get a distinct button background, while other rows keep the
                    // layout's default.
                    purchaseButton.setBackgroundResource(R.drawable.button_shop_offer_selector);
                }
            }
            else
            {
                Log.w(TAG,"showContent: Can't instantiate item purchase button");
            }
            
            //Separator
            View separator=comp.findViewById(R.id.shop_product_separator_layout);
            // Only the last row hides its separator. INVISIBLE is used so the row keeps its full
            // height.
            if (separator!=null && isLast)
            {
                separator.setVisibility(View.INVISIBLE);
            }
            else 
            {
                Log.w(TAG,"showContent: Can't instantiate item separator layout");
            }
            
            
            //Add the item to the list
            itemsLayout.addView(comp);
            
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    /**
     * The index is the item's position in items after sorting, which is the order in which the
     * rows were drawn.
     */
    @Override
    public void onItemSelected(int position)
    {
    	// Nothing happens when there is no listener, or when an earlier selection has already
    	// disabled the list.
    	if (listener!=null && itemsLayout.isEnabled())
    	{
    		// Disable the list so that a selection requests only one purchase
    		itemsLayout.setEnabled(false);
    		listener.onPurchaseRequested(position);
    	}
    }

    /**
     * A raw Comparator that orders SkuData ascending by getOrder. It casts each argument, so the
     * list must hold only SkuData.
     */
    class ProductComparator implements Comparator
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareItems((SkuData)lhs,(SkuData)rhs);
        }
        
        public int compareItems (SkuData i1, SkuData i2)
        {
        	// Returns -1, 0 or 1; for example, orders 3 and 1 give 1, which places the order-1
        	// item first.
        	return (i1.getOrder()<i2.getOrder()) ? -1 : (i1.getOrder()==i2.getOrder()) ? 0 : 1;
        }
    }

    /**
     * Builds the name for a sku, giving proper format for months and devices
     *
     * @param skuData: sku data
     * @return Name for specified sku
     */
    private String getSkuUIName(SkuData skuData)
    {
        
        Log.d(TAG,"getSkuUIName: Devices: "+skuData.getDevices()+" Months:"+skuData.getMonths());
       
        // Get the number of devices
        String name = getResources().getQuantityString(R.plurals.shop_item_name_device,skuData.getDevices(),skuData.getDevices());
        
        //Get the period of time
        name +=" - ";
        
        // Whole years use the year plural: 24 months gives quantity 2, and the float division is
        // exact because the value is a multiple of 12. Values such as 18, or anything under 12
        // including 0, fall to the month plural with the raw month count.
        if (skuData.getMonths()>=12 && skuData.getMonths()%12==0) 
            name += getResources().getQuantityString(R.plurals.shop_item_name_year,(int)(skuData.getMonths()/12.0f),(int)(skuData.getMonths()/12.0f));
        else name += getResources().getQuantityString(R.plurals.shop_item_name_month,skuData.getMonths(),skuData.getMonths());
        
        Log.d(TAG,"getSkuUIName: Name composed: "+name);
        
        return name;        
    }



}
