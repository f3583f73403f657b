/*
 * Draws a 3 by 4 keypad of circles holding the digits 1 to 9, 0 and a remove icon, and reports
 * taps on them. Each resize reads the padding, sizes the circles and the font, and rebuilds a list
 * of KeyboardItem objects. onDraw and onTouchEvent then both walk that same list, so what is drawn
 * and what is hit tested come from the same rects. initPaints has to run before
 * calculateComponentDistribution, because the latter only lowers the textPaint size that the
 * former resets. A tap on a digit goes to the number listener, and a tap on the icon goes to the
 * remove listener, each with a short vibration.
 */
package com.syvetra.widgets.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.syvetra.widgets.progress.R;

import java.util.ArrayList;

public class Keyboard extends View {
	/**
	 * Starting font size in pixels. Fitting only ever lowers the size from here, so digits are
	 * never drawn larger than this.
	 */
	private static final int TEXT_SIZE = 300;

	private static final String TAG = "Keyboard";
	
	private int fontNumberColor = Color.WHITE;
	private int backgroundCircleColor = 0x33020202;
	private int circleStrokeColor = 0xFFFFFFFF;
	/**
	 * Zero means 1 or 2 pixels are picked by screen size at the first layout; once set, the value
	 * is kept.
	 */
	private int strokeWidth = 0;
	/**
	 * Zero selects the automatic margin, which is 8% of the smaller grid cell.
	 */
	private int circleMargin = 0;
	/**
	 * Subtracted from circleRadius to get both the digit box and the icon size; zero selects 50%
	 * or 60% of circleRadius.
	 */
	private int circleTextSize = 0;
	private boolean autoCircleMargin = false;
	private boolean autoCircleTextSize = false;
	
	private int viewHeight = 0;
	private int viewWidth = 0;
	/**
	 * Side length in pixels of each item's square rect, which the circle fills. For example, it is
	 * 84 for 100 pixel cells with an 8 pixel margin.
	 */
	private int circleRadius = 0;
	/**
	 * Column pitch: circleRadius plus the margin on both sides.
	 */
	private int itemSize = 0;
	
	private int paddingTop = 0;
	private int paddingBottom = 0;
	private int paddingLeft = 0;
	private int paddingRight = 0;

	
	private RectF bounds = new RectF();	
	/**
	 * Rebuilt on each layout and shared by onDraw and onTouchEvent.
	 */
	private ArrayList<KeyboardItem> items = new ArrayList<>();
	
	/**
	 * Scratch rect that fitTextSize reuses to measure glyphs.
	 */
	private Rect textBounds = new Rect();
	
	private Paint fillPaint = new Paint();	
	private Paint strokePaint = new Paint();
	private Paint textPaint = new Paint();

	/**
	 * Masked screen size class; SMALL selects the thinner stroke and the smaller text ratio.
	 */
	private int screenSize = Configuration.SCREENLAYOUT_SIZE_LARGE;
	
	public Keyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
        // readAttributes recycles the array, so it must not be used after that call.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Keyboard);
        readAttributes(typedArray);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Until the first layout the list is empty, and touches go straight to View.
		if (items.size() != 0) {
			boolean find = false;
			// The search stops at the first item whose rect contains the touch point.
			for (int i = 0; i < items.size() && !find; i++) {
				if (items.get(i).getRect().contains(event.getX(), event
						.getY())) {
					find = true;
					if (items.get(i).isNumberItem()){
						Log.d(TAG, "onTouchEvent: Touch in number "
								+ items.get(i).getNumber());
						if (numberListener != null) {
							Log.d(TAG, "onTouchEvent: Notify to client");
							// Vibration happens only when a listener is set, so a tap nobody
							// handles gives no feedback.
							Vibrator v = (Vibrator) getContext()
									.getSystemService(Context.VIBRATOR_SERVICE);
							v.vibrate(50);
							numberListener.onNumberClick(items.get(i).getNumber());
						} else {
							Log.d(TAG, "onTouchEvent: NO client to notify");
						}
					}else{
						Log.d(TAG, "onTouchEvent: Touch in remove number");
						if (removeNumberListener != null) {
							Log.d(TAG, "onTouchEvent: Notify to client");
							Vibrator v = (Vibrator) getContext()
									.getSystemService(Context.VIBRATOR_SERVICE);
							v.vibrate(50);
							removeNumberListener
									.onRemoveNumberClick();
						} else {
							Log.d(TAG, "onTouchEvent: NO client to notify");
						}						
					}
				}
			}
		}
		// View's own result is returned whether or not a key matched.
		return super.onTouchEvent(event);
	}
	
	/**
	 * Copies each styled value into its field and keeps the field's default when the attribute is
	 * absent; dimensions are truncated to whole pixels.
	 */
	private void readAttributes(TypedArray typedArray){
        try{
            fontNumberColor = typedArray.getColor(R.styleable.Keyboard_fontNumberColor,
            		fontNumberColor);
            
            backgroundCircleColor = typedArray.getColor(R.styleable.Keyboard_backgroundCircleColor,
            		backgroundCircleColor);
            
            circleStrokeColor = typedArray.getColor(R.styleable.Keyboard_circleStrokeColor,
            		circleStrokeColor);

            strokeWidth = (int)typedArray.getDimension(R.styleable.Keyboard_circleStrokeSize,
            		strokeWidth);

            circleMargin = (int)typedArray.getDimension(R.styleable.Keyboard_circleMargin,
            		circleMargin);

            circleTextSize = (int)typedArray.getDimension(R.styleable.Keyboard_circleText,
            		circleTextSize);
        } finally{
            // Recycled in finally so the array is returned even if a lookup throws.
            typedArray.recycle();
        }
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
        
        viewWidth = width;
        viewHeight = height;

        // Read before layout because the automatic text ratio and the stroke width depend on it.
        updateScreenSize();
        
        // Must call this method to update padding and calculate component distribution
        initPaints();
        calculateComponentDistribution();

        invalidate();
    }

    private void updateScreenSize(){
    	// Keeps only the size bits of screenLayout, such as SMALL, NORMAL, LARGE or XLARGE.
    	screenSize = getResources().getConfiguration().screenLayout &
                 Configuration.SCREENLAYOUT_SIZE_MASK;
    }
    
	/**
	 * Resets the colors and puts textPaint back to TEXT_SIZE. strokeWidth may still be zero here
	 * until calculateComponentDistribution sets it.
	 */
	private void initPaints(){
		fillPaint.setColor(backgroundCircleColor);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setDither(true);
		
		strokePaint.setColor(circleStrokeColor);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);

		textPaint.setColor(fontNumberColor);
		textPaint.setTextSize(TEXT_SIZE);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT); 

		
	}
	
	/**
	 * Returns a copy of p whose size has been lowered until the text's glyph bounds are smaller
	 * than containerSize in both height and width; p itself is not changed. Each failing pass cuts
	 * 20 when the size is above 100, then another 10 if it is still above 50 (300 becomes 270),
	 * and otherwise 5. If the size would reach zero or below, the loop stops and the last valid
	 * size stays. A containerSize of zero or less returns the copy unchanged.
	 */
	private Paint fitTextSize(Paint p, String text, int containerSize){
		Log.d(TAG, "calculateTextSizeFromRect: with size: " + containerSize + " and text " + text);
        float currentTextSize = p.getTextSize();

        Paint newTextPaint = new Paint(p);

       	if (newTextPaint != null && containerSize > 0){
        	boolean fit = false;

			// Calculate text width
        	while (!fit){
        		
        		// Measures into the shared textBounds field and overwrites the previous digit's
        		// result.
        		newTextPaint.getTextBounds(text, 0, text.length(), textBounds);
		        if (textBounds != null){

					int textHeight = textBounds.bottom - textBounds.top;
		        	int textWidth = textBounds.right - textBounds.left;
		        	
		        	// The text size could be calculated using a point between 
		        	// right and left bounds, but that case cause that digits could 
		        	// have marked different text sizes
		        	textBounds = normalizeRect(textBounds);
		
		        	Log.d(TAG, "calculateTextSizeFromRect: fix bounds with: " + textBounds.toString() + " compare with " + containerSize);
		        					
					// The comparison is strict, so text exactly as tall as the container still
					// gets shrunk.
					if ((textHeight<containerSize) && (textWidth<containerSize)){
						// Rect available. Text fit
						Log.d(TAG, "calculateTextSizeFromRect: Text size is enough: " + currentTextSize);
						fit = true;
					}else{

						// Text does not fit. Hint a new text size
						if (currentTextSize > 100){
							currentTextSize -= 20;
						}
	
						if (currentTextSize > 50){
							currentTextSize -= 10;
						}else{
							currentTextSize -= 5;
						}
					
						if (currentTextSize>0){
							Log.d(TAG, "calculateTextSizeFromRect: Text size NOT enough, decrement value to " + currentTextSize);							
							newTextPaint.setTextSize(currentTextSize);
						}else {
							// Invalid values
							Log.d(TAG, "calculateTextSizeFromRect: Error. Container size or text size is invalid");
							fit = true;
						}
		        	}
		        }
        	}
        }
        return(newTextPaint);
	}
	
	/**
	 * Splits the padded area into 3 columns by 4 rows and builds one item per key. Example for a
	 * 300 by 400 area: cells are 100 by 100, the automatic margin is 8, circleRadius is 84,
	 * itemSize is 100, and circleTextSize outside small screens is (int)(84 * 0.6) = 50.
	 */
	private void calculateComponentDistribution(){
		Log.d(TAG, "calculateComponentDistribution");
		
		// When either size is zero the layout is skipped and the items are left as they were.
		if (viewWidth != 0 && viewHeight != 0){

			// Get paddings and update the rect to draw according paddings
	        paddingTop = getPaddingTop();
	        paddingBottom = getPaddingBottom();
	        paddingLeft = getPaddingLeft();
	        paddingRight = getPaddingRight();

			bounds = new RectF(paddingLeft, paddingTop, viewWidth - paddingRight, viewHeight - paddingBottom);
	
	        int drawHeight = Math.round(bounds.bottom - bounds.top);
	        int drawWidth = Math.round(bounds.right- bounds.left);
			
	        // Note: The total gridViews always will be 12
	        int heightBlock = Math.round(((bounds.bottom- bounds.top) / 4f));
	        int widthBlock = Math.round(((bounds.right- bounds.left) / 3f));
			
	        // The automatic margin is recalculated on every size change, as is circleTextSize
	        // below. An automatic strokeWidth is stored in the field and reused.
	        if (circleMargin == 0 || autoCircleMargin){
	        	// Automatic calculation
	        	autoCircleMargin = true;
	        	circleMargin = (int)(Math.min(heightBlock,  widthBlock)*0.08);
			}
	        
	        // Each grid item would have an scaled circle based 
	        // on number of grid items. This scaled is -2 * circleMargin
			// the circle margin allows to generate a margin in 
			// Normal screen and medium. In large makes the circle bigger
			// for optimize space
	        int newHeightBlockAux = heightBlock - (circleMargin * 2);
	        int newWidthBlockAux = widthBlock - (circleMargin * 2);

	        // Circle radius should be equal
	        if (newHeightBlockAux != newWidthBlockAux){
	        	circleRadius = Math.min(newHeightBlockAux, newWidthBlockAux);
	        }else{
	        	circleRadius = newHeightBlockAux;
	        }
			
	        itemSize = circleRadius + (circleMargin * 2);
	        if (circleTextSize == 0 || autoCircleTextSize){
	        	autoCircleTextSize = true;
				if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL){
					// Automatic calculation
					circleTextSize = (int)(circleRadius * 0.5);
				}else{
					// Automatic calculation
					circleTextSize = (int)(circleRadius * 0.6);
				}   		
			}    		
	        if (strokeWidth == 0){
				if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL){
					// Automatic calculation
					strokeWidth = 1;
				}else{
					// Automatic calculation
					strokeWidth = 2;
				}       		
		    }
	        
	        strokePaint.setStrokeWidth(strokeWidth);
	        
	        // Centers the three columns horizontally. With itemSize 100 in a 300 pixel wide area,
	        // the offset is just paddingLeft.
	        int leftOffset = paddingLeft + (drawWidth - (itemSize*3)) / 2;
			int topOffset = (drawHeight - (itemSize*3)) / 2;
									
			// Clears the old items so that a resize does not duplicate keys.
			items.clear();
			
	        // Fresh paint at TEXT_SIZE. Each digit's result is fed back in, so the size can only
	        // go down from one digit to the next.
	        Paint testPaint = new Paint();
	        testPaint.setColor(fontNumberColor);        	
	        testPaint.setTextSize(TEXT_SIZE);
			testPaint.setAntiAlias(true);
			
        	
	      	// 1. Analyze what the bigger text size is and distribute the rects
			for (int i=0; i<10; i++){
				testPaint = fitTextSize(testPaint, Integer.toString(i), circleRadius - circleTextSize);
			 	if (testPaint.getTextSize() < textPaint.getTextSize()){
			 		Log.d(TAG, "calculateComponentDistribution: Text size " + testPaint.getTextSize() + 
			 				" for " + Integer.toString(i) + "is less than" + textPaint.getTextSize());
				 	textPaint.setTextSize(testPaint.getTextSize());
			 	}
			}
			
			// 2. Add each item with the correct position
			for (int i=0; i<4; i++){

				RectF itemRect = new RectF();
				// Row i starts at paddingTop plus i cells and is centered in its cell: (100 - 84)
				// / 2 = 8 pixels in the example.
				itemRect.top = paddingTop + (heightBlock*i) + ((heightBlock - circleRadius)/2);
				itemRect.bottom = itemRect.top + circleRadius;
				// j runs from 1 to 3 so that 3i + j numbers the slots 1 to 12 in reading order.
				for (int j=1; j<4; j++){
					KeyboardItem item = new KeyboardItem();

					// Columns step by itemSize from leftOffset, so neighboring circles are 2 *
					// circleMargin apart.
					itemRect.left = ((j-1) * itemSize) + leftOffset;
					itemRect.right = itemRect.left + circleRadius;
					
					
					if (i == 3 && j == 0){
						// This item will be skipped
						Log.d(TAG, "calculateComponentDistribution: Skip item");
					}else{

				        // The rect is copied because itemRect is reused for the next column.
				        item.setRect(new RectF(itemRect));
				        
						// Row 3 gives the numbers 10, 11 and 12: the empty slot, the digit 0 and
						// the remove key.
						int itemNumber = (i * 3) + j;
						if (itemNumber <=9){
							item.setNumber(itemNumber);
							item.setNumberItem(true);
							
						}else if (itemNumber == 11){
							item.setNumber(0);
							item.setNumberItem(true);
						}else if (itemNumber == 10){
							// The bottom-left position stays empty
							continue;
						}else{
							item.setNumberItem(false);
							item.setRemoveItem(true);
							// Each layout decodes the remove icon again for the new item.
							item.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.remove_letter));
						}
						
						Log.d(TAG, "calculateComponentDistribution: Add item with number " + item.getNumber()
								+ " and rect " + item.getRect().toString());
						items.add(item);
					}
				}
			}
        }else{
        	
			Log.d(TAG, "calculateComponentDistribution: No layout sizes available. Do nothing.");
        	
        }
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.w(TAG, "onDraw");
		if (items.size() != 0){
			
			for (int i=0; i<items.size(); i++){
				
				RectF itemRect = items.get(i).getRect();
				int number = items.get(i).getNumber();
				boolean isNumberItem = items.get(i).isNumberItem();
				boolean isRemoveItem = items.get(i).isRemoveItem();
				Bitmap icon = items.get(i).getIcon();
				if (itemRect != null){
					
					Log.d(TAG, "onDraw: Draw item with number " + number
							+ " and rect " + itemRect.toString());

					// A 360 degree sweep draws the full oval inscribed in the square rect. The
					// fill goes first so the outline stays on top.
					canvas.drawArc(itemRect , 360, 360,  false, fillPaint);
					
					canvas.drawArc(itemRect , 360, 360,  false, strokePaint);
					
					if (isNumberItem){
						String currentLabel = Integer.toString(number);
				       	
				       	Rect textBound = new Rect();
				        textPaint.getTextBounds(currentLabel, 0, currentLabel.length(), textBound);
				        
				    	// The text size could be calculated using a point between 
						// right and left bounds, but that case cause that digits could 
				        // have marked different text sizes.
				        textBound = normalizeRect(textBound);
	
						// Width comes from measureText, which is the advance width; height comes
						// from the glyph bounds.
						float textWidth = textPaint.measureText(currentLabel);
	
			        	float textHeight = textBound.height();
			        	
			        	// For example, left 8, width 84 and text width 40 give x = 30. The
			        	// baseline is top + height/2 + textHeight/2, so top 8, height 84 and 30
			        	// pixel tall text give 65, which centers digits that sit on the baseline.
			        	float textX = itemRect.left + ((itemRect.width()-textWidth)/2) ;
	
			        	// The correct position included the current descend.
			        	// Include what the position would be if the chart
			        	// was size 0.
						float textY = itemRect.top + (itemRect.height()/2) - (textHeight/2) +
								textHeight;
	
						Log.d(TAG, "onDraw: Draw text with number " + number
								+ " and x " + textX + " and y " + textY 
								+ " and text size " + textPaint.getTextSize() + " and text bounds " + textBound);
						
						canvas.drawText(currentLabel, textX, textY, textPaint);
					}else{
						
						if (isRemoveItem && icon != null){
							
							// Calculate the bitmap sizes according the margin
							int scaledWidth = Math.round(itemRect.width() - circleTextSize);
							int scaledHeight = Math.round(itemRect.height() - circleTextSize);
							
							// The icon is shrunk by circleTextSize and inset by half of it, so 84
							// - 50 = 34 pixels, placed 25 pixels in. createScaledBitmap rejects
							// sizes of zero or less, so circleTextSize must stay below the rect
							// side.
							float positionX = itemRect.left + circleTextSize/2;
							float positionY = itemRect.top + circleTextSize/2;
							Bitmap result = Bitmap.createScaledBitmap(icon, scaledWidth, scaledHeight, true);
				        	canvas.drawBitmap(result , positionX, positionY , null);
						}
					}
				}
			}
		}
	}
	
    /**
     * Public and read on every tap; null means taps are only logged.
     */
    public OnNumberClickListener numberListener;
    public OnRemoveNumberClickListener removeNumberListener;
    
    /**
     * Receives the tapped key's digit, from 0 to 9.
     */
    public interface OnNumberClickListener{
		public abstract void onNumberClick(int number); 
	}

	/**
	 * Called when the remove key in the bottom-right slot is tapped.
	 */
	public interface OnRemoveNumberClickListener{
		public abstract void onRemoveNumberClick(); 
	}

    /**
     * onNumberClick(int number) will be called from onTouchEvent method.
     * @param listener listener to notify
     */
    public void setOnNumberClickListener(OnNumberClickListener listener){
        // Instance of the input listener to be used later.
    	numberListener = listener;
    }

    /**
     * onRemoveNumberClick() will be called from onTouchEvent method.
     * @param listener listener to notify
     */
    public void setOnRemoveNumberClickListener(OnRemoveNumberClickListener listener){
        // Instance of the input listener to be used later.
    	this.removeNumberListener = listener;
    }
    
	/**
	 * Moves rect to the origin while keeping its width and height, mutating and returning the same
	 * instance. For example, (2, -30, 22, 0) becomes (0, 0, 20, 30).
	 */
	private Rect normalizeRect(Rect rect){
		
		int newHeight = rect.bottom - rect.top;
		int newWidth = rect.right - rect.left;
		
		rect.left = 0;
		rect.right = newWidth;
		rect.top = 0;
		rect.bottom = newHeight;
		
		return rect;
	}
};
