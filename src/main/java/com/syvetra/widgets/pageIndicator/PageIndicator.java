/*
 * Draws a horizontal row of equal dots, one per page, and repaints the selected dot in a second
 * color on top. The dot rects are computed from the padded area whenever the size or the page
 * count changes, and onDraw only reads that list. Changes made through the PageControl methods
 * request a redraw by sending a message to the handler, which calls invalidate. selectedPage is a
 * zero-based index into the dot list.
 */
package com.syvetra.widgets.pageIndicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.syvetra.widgets.progress.R;

import java.util.ArrayList;

public class PageIndicator extends View implements PageControl{
	
	private static final String TAG = "PageIndicator";

    private int pageDefaultColor = Color.WHITE;
    private int pageSelectedColor = 0xFF422980;
    
    /**
     * The defaults give three dots with the second one selected, because selectedPage counts from
     * zero.
     */
    private int pages = 3;
    private int selectedPage = 1;
    
	private int viewHeight = 0;
	private int viewWidth = 0;
	
	private int minDimension = 0;
	
	/**
	 * Pixels reserved beside each dot, used in the radius formula and the minimum width check.
	 */
	private int pageSpacing = 5;
	/**
	 * Recomputed by calculateRadius on each layout; the value 30 applies only until then.
	 */
	private float pageRadius = 30;

	private int paddingTop = 0;
	private int paddingBottom = 0;
	private int paddingLeft = 0;
	private int paddingRight = 0;

	private Paint defaultPaint = new Paint();
	private Paint selectedPaint = new Paint();

	private RectF bounds = new RectF();
	/**
	 * One rect per page, left to right; empty when there is no room.
	 */
	private ArrayList<RectF> pageRects = new ArrayList<RectF>();

    // Handler used to perform the invalidate on the thread that created the view.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	PageIndicator.this.invalidate();
        }
    };

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
        readAttributes(typedArray);
    }
 
    
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
        
        viewWidth = width;
        viewHeight = height;

        if (width != height){
        	minDimension = Math.min(width, height);
        }else{
        	minDimension = width;
        }
        
        // Must call this method to update padding and calculate component distribution
        initPaints();
        calculateComponentDistribution();

        invalidate();
    }

    private void readAttributes(TypedArray typedArray){
        try{
            pageDefaultColor = typedArray.getColor(R.styleable.PageIndicator_pageDefaultColor,
            		pageDefaultColor);
            pageSelectedColor = typedArray.getColor(R.styleable.PageIndicator_pageSelectedColor,
            		pageSelectedColor);
            // If selectedPage falls outside the dot list, onDraw draws nothing, or only the
            // default dots when it is negative.
            pages = typedArray.getInt(R.styleable.PageIndicator_pages,
            		pages);
            selectedPage = typedArray.getInt(R.styleable.PageIndicator_selectedPage,
            		selectedPage);
             
        } finally{
            typedArray.recycle();
        }
	}
	
	private void initPaints(){
		defaultPaint.setColor(pageDefaultColor);
		defaultPaint.setAntiAlias(true);
		defaultPaint.setStyle(Paint.Style.FILL);
		defaultPaint.setDither(true);
		
		selectedPaint.setColor(pageSelectedColor);
		selectedPaint.setAntiAlias(true);
		selectedPaint.setStyle(Paint.Style.FILL);
		selectedPaint.setDither(true);
	}
	
	/**
	 * Example with no padding, a 200 by 40 area and 3 pages: the radius is min(10, 66.7 - 10) =
	 * 10, the spacing is (200 - 60) / 2 = 70, and the dots span 0 to 20, 90 to 110 and 180 to 200.
	 */
	private void calculateComponentDistribution(){
		Log.d(TAG, "calculateComponentDistribution");
		
		if (viewWidth != 0 && viewHeight != 0){

			// Get paddings and update the rect to draw according paddings
	        paddingTop = getPaddingTop();
	        paddingBottom = getPaddingBottom();
	        paddingLeft = getPaddingLeft();
	        paddingRight = getPaddingRight();

			bounds = new RectF(paddingLeft, paddingTop, viewWidth - paddingRight, viewHeight - paddingBottom);
	        
	        pageRadius = calculateRadius(pages);
	        
	        float diameter = pageRadius*2;
	        float spacing = 0;
	        if (pages > 1){
	        	// The free width is split evenly across the pages - 1 gaps.
	        	spacing = (bounds.width() - (diameter * pages))/(pages-1);
	        }else{
	        	// With one page this value goes unused, and the single dot takes the first branch
	        	// at the left edge.
	        	spacing = bounds.width();
	        }
	        
	        // Room for one dot plus pageSpacing, which is 25 pixels for a radius of 10.
	        float minimunNeededSpace = (pageRadius *2) + pageSpacing;
	        // When the width is too small, pageRects is cleared and no dots are drawn.
	        if (bounds.width() >= minimunNeededSpace){
	        	// There is enoght space
	        	
				pageRects.clear();

				for (int i=0; i<pages; i++){
			        
			        // Each dot is centered vertically, with top and bottom set at the middle of
			        // bounds minus and plus the radius.
			        float top = bounds.top + (bounds.height()/2) - pageRadius;
			        float left = bounds.left;
			        float bottom =  bounds.bottom - (bounds.height()/2) + pageRadius;
			        float right = bounds.right;
			        
			        // The first dot sits against the left edge and the last keeps its right side
			        // at bounds.right. The middle dots are placed after the previous dot's right
			        // edge.
			        if (i == 0){
			        	// First case
			        	left = bounds.left;
			        	right = left + (pageRadius*2);
			        	
			        }else if (i == pages -1){
			        	// Last case
			        	left = bounds.right - (pageRadius*2);
			        	
			        }else{
			        	// Reads the previous rect from pageRects, so the dots must be added in
			        	// order.
			        	left = pageRects.get(i-1).right + spacing;
			        	right = left + (pageRadius*2); 
			        }
			        
			        RectF aux = new RectF(left, top, right, bottom);
			        
			        pageRects.add(aux);
	
				}
	        }else {
	        	// If there is not enought space, there is no page indicator
	        	pageRects.clear();
	        	Log.e(TAG, "Not enough space for a page. Available width: " + bounds.width() + " Needed: " + minimunNeededSpace);
	        }
        } else{         	
        	Log.d(TAG, "calculateComponentDistribution: No layout sizes available. Do nothing.");
        }
	}

	private float calculateRadius(int pages){
		// The radius is the smaller of a quarter of the height and the per-page width minus twice
		// pageSpacing, so each dot is at most half as tall as the area.
		float result = Math.min(bounds.height()/4, (bounds.width()/pages) - (pageSpacing*2));
		
		Log.d(TAG, "Page calculated radius: " + result);

		return result;
	}
	

	
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.w(TAG, "Page indicator. onDraw");
		// Skips drawing before layout, or when the index reaches the dot count.
		if (pageRects.size() != 0 && selectedPage < pageRects.size()){

			// Loop for draw all default pages
			for(int i=0; i<pageRects.size(); i++){
				// All dots are drawn in the default color first so that the selected one can be
				// painted over.
				canvas.drawArc(pageRects.get(i) , 360, 360,  false, defaultPaint);
			}

			// Draw current page on top
			if (selectedPage >= 0){				
				canvas.drawArc(pageRects.get(selectedPage) , 360, 360,  false, selectedPaint);
			}
		}
	}

	@Override
	public void setCurrentPage(final int page) {
		// Only values above pages are rejected with a log. Otherwise the index is stored and a
		// redraw is requested through the handler.
		if (page > pages)			
			Log.e(TAG, page + " is larger than total pages " + pages);
		else{
			selectedPage = page;
			// Posting the redraw instead of calling invalidate lets callers use this method from a
			// thread other than the view's.
			handler.sendEmptyMessage(0);			
		}
	}

	@Override
	public void setTotalNumberOfPages(int number) {
		// The count is set first because calculateComponentDistribution reads pages; the rects are
		// rebuilt on the calling thread and then a redraw is posted.
		pages = number;

		// if current page does not exist anymore, select the latest page
		if (selectedPage >= number){
			Log.e(TAG, "Current page " + selectedPage + " is larger than the new total pages " + number);
			// For example, index 4 with a new total of 3 becomes index 2, the last dot.
			selectedPage = number-1;
		}
		
		// Update page components
		calculateComponentDistribution();
		
		// Update screen
		handler.sendEmptyMessage(0);
	}

}
