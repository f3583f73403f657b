/*
 * Draws a bar chart as an Android view, with an optional bottom graph whose bars hang down from a
 * separator line. It can also draw an x axis line, a label under each bar, value text on each bar
 * and icons in a left-hand column. layoutBars turns the BarItem list and the view size into a
 * GraphLayout of precomputed rectangles, lines, labels and text sizes. onDraw only replays that
 * layout, scaling bar heights and values by animationProgress when animated is set. layoutBars
 * runs from onSizeChanged, and from setBars once a size is known, and skips work unless the size
 * or the bars changed. Touches are hit-tested against each BarItem's path written during layout,
 * and startAnimation drives redraws through a Handler.
 */
package com.syvetra.widgets.holographlibrary;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvetra.widgets.progress.R;

import java.util.ArrayList;

public class BarGraph extends View {

	public static final String TAG = "BarGraph";
	
	private static final int DEFAULT_VALUE_TEXT_SIZE = 30;
	private static final int DEFAULT_AXIS_LABEL_TEXT_SIZE = 15;
	private static final float LABEL_SCALE = 1.6f;

	/**
	 * Horizontal axis line in view pixels; labelTextSize holds the one fitted size used by every
	 * axis label, since label entries carry no size of their own.
	 */
	private class AxisLine {
		int startX;
		int startY;
		int endX;
		int endY;
		int color;
		float strokeWidth;
		float labelTextSize;
	}

	private class SeparatorLine {
		int startX;
		int startY;
		int endX;
		int endY;
		int color;
		float strokeWidth;
	}

	private class AxisLabel {
		int color;
		String text;
		int x;
		int y;
	}

	/**
	 * Bar corners in view pixels, with top above bottom; for bottom bars top is the fixed edge
	 * under the separator and bottom moves with the value.
	 */
	private class BarRect {
		int top;
		int left;
		int bottom;
		int right;
		int fillColor;
		int highlightColor;
	}

	/**
	 * value is kept beside text because the animated draw prints value scaled by progress instead
	 * of text; height is the bar height for top labels and the text height for bottom labels.
	 */
	private class ValueLabel {
		String text;
		int value;
		int color;
		int x;
		int y;
		int height;
	}

	private class BarEntry {
		BarRect topBar;
		BarRect bottomBar;
		AxisLabel axisLabel;
		ValueLabel topValueLabel;
		ValueLabel bottomValueLabel;
	}

	/**
	 * Scaled icons and the column position both share; bottomIconY is set only when the bottom
	 * graph is shown.
	 */
	private class IconSet {
		Bitmap topIcon;
		Bitmap bottomIcon;
		int iconX;
		int topIconY;
		int bottomIconY;
		int reserved;
	}

	/**
	 * Everything onDraw needs, rebuilt from scratch on each layout pass; members whose feature is
	 * off (axisLine, separatorLine, icons, bottom bar parts) stay null, so drawing guards them
	 * with the same flags.
	 */
	private class GraphLayout {
		AxisLine axisLine;
		ArrayList<BarEntry> bars;
		SeparatorLine separatorLine;
		boolean showSeparator;
		float valueTextSize;
		IconSet icons;
	}

	/**
	 * IF_EXISTS shows the bottom graph only when some bar has a bottom value above zero, as
	 * decided in isBottomGraphVisible.
	 */
	public enum DrawBottomMode {
		NEVER, ALWAYS, IF_EXISTS
	}

	/**
	 * index is the bar's position in the list given to setBars.
	 */
	public interface OnBarClickListener {
		public void onBarClicked(int index);
	}


	private ArrayList<BarItem> bars = new ArrayList<BarItem>();

	/**
	 * Shared by layout and drawing; layout leaves its text size changed, so each draw step sets
	 * size and color before use.
	 */
	private Paint paint = new Paint();

	/**
	 * Scratch rectangle reused per bar in both layout and draw, so its contents are only
	 * meaningful right after it is set.
	 */
	private Rect barRect = new Rect();

	private Rect textBounds = new Rect();

	private int axisColor;

	private boolean showAxis;

	private boolean showAxisLabel;

	private boolean showBarText;

	private boolean showPopup;

	private int separatorColor = Color.BLACK;

	private OnBarClickListener barClickListener;

	/**
	 * Index of the bar hit by ACTION_DOWN, or -1 while nothing is pressed.
	 */
	private int selectedBar = -1;

	private int yAxisLabelValue = 1;
	/**
	 * Pixel paddings set by computePaddings from the multipliers and display density; layoutBars
	 * then overwrites sidePadding to center the bars.
	 */
	private int sidePadding, bottomPadding, barPadding, labelPadding,
			valueTextBottomPadding, valueTextTopPadding,
			separatorTopPadding, axisLineTopPadding;
	private int axisWidth;
	private int separatorWidth;

	private int orientation;

	private DrawBottomMode drawBottom = DrawBottomMode.IF_EXISTS;
	/**
	 * Share of the height above the x axis given to the bottom graph.
	 */
	private float bottomGraphRatio = 0.3f;
	/**
	 * Share of the view width given to the left icon column when showYAxisLabel is set.
	 */
	private float yAxisSizeRatio = 0.1f;
	private boolean showYAxisLabel = true;

	private Rect yAxisRect = new Rect();
	private Rect xAxisRect = new Rect();
	private Rect topGraphRect = new Rect();
	private Rect bottomGraphRect = new Rect();

	private int topGraphLabelIcon = 0;
	private int bottomGraphLabelIcon = 0;		

	/**
	 * Size from the last onSizeChanged; zero until the first one, which is how setBars knows it
	 * can lay out at once.
	 */
	private int lastHeight = 0;
	private int lastWidth = 0;

	@SuppressWarnings("unused")
	private int pendingOffset = 0;

	private int valueTextFontSize = DEFAULT_VALUE_TEXT_SIZE;
	private int axisLabelFontSize = DEFAULT_AXIS_LABEL_TEXT_SIZE;

	/**
	 * Decided on each layout pass by isBottomGraphVisible and read by both layout and draw.
	 */
	private boolean showBottomGraph;

	// multipliers
	private int barPaddingMultiplier = 7;
	/**
	 * Multipliers are in dp; computePaddings multiplies each by density, so 7 on a density-2
	 * screen gives 14 pixels.
	 */
	private int sidePaddingMultiplier = 7;
	private int bottomPaddingMultiplier = 30;
	private int valueTextBottomPaddingMultiplier = 7;
	private int labelPaddingMultiplier = 3;
	private int yAxisLabelSizePercent = 60; // percentage from yAxisRect width
	private int valueTextTopPaddingMultiplier = 7;
	private int separatorTopPaddingMultiplier = 2;
	private int axisLineTopPaddingMultiplier = 10;

	/**
	 * Forces the next layoutBars to run even when the size has not changed.
	 */
	private boolean barsChanged = false;

	private GraphLayout graphLayout;

	private int iconSize = 0;

	/**
	 * Only this constructor reads the XML attributes; the other two delegate to it.
	 */
	public BarGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	public BarGraph(Context context) {
		this(context, null);
	}

	public BarGraph(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setShowAxis(boolean showAxis) {
		this.showAxis = showAxis;
	}

	public void setShowAxisLabel(boolean showAxisLabel) {
		this.showAxisLabel = showAxisLabel;
	}

	public void setShowBarText(boolean showBarText) {
		this.showBarText = showBarText;
	}

	public void setShowPopup(boolean showPopup) {
		this.showPopup = showPopup;
	}

	/**
	 * The list is kept by reference. Layout runs right away only when a size is known; otherwise
	 * onSizeChanged does it. Note layoutBars takes height first.
	 */
	public void setBars(ArrayList<BarItem> points) {
		this.bars = points;
		barsChanged = true;
		if (lastHeight != 0 && lastWidth != 0) {
			layoutBars(lastHeight, lastWidth);
			postInvalidate();
		}
	}

	public ArrayList<BarItem> getBars() {
		return bars;
	}

	public void setAxisColor(int color) {
		this.axisColor = color;
	}

	public void setSeparatorColor(int color) {
		this.separatorColor = color;
	}

	/**
	 * Reads the XML attributes with the defaults shown, such as a light gray axis and 2-pixel axis
	 * and separator strokes; the TypedArray is recycled once read.
	 */
	private void readAttributes(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.BarGraph);
		orientation = a.getInt(R.styleable.BarGraph_android_orientation, 1);
		axisColor = a.getColor(R.styleable.BarGraph_barAxisColor,
				Color.LTGRAY);
		showAxis = a.getBoolean(R.styleable.BarGraph_barShowAxis, true);
		showAxisLabel = a.getBoolean(R.styleable.BarGraph_barShowAxisLabel,
				true);
		showBarText = a.getBoolean(R.styleable.BarGraph_barShowText, true);
		showPopup = a.getBoolean(R.styleable.BarGraph_barShowPopup, true);
		separatorColor = a.getColor(R.styleable.BarGraph_separatorColor, Color.BLACK);
		axisWidth = a.getDimensionPixelSize(R.styleable.BarGraph_barAxisWidth, 2);
		separatorWidth = a.getDimensionPixelSize(R.styleable.BarGraph_separatorWidth, 2);
		iconSize = a.getDimensionPixelSize(R.styleable.BarGraph_iconSize, 0); // 0 = autosize
		a.recycle();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// layoutBars runs before lastWidth and lastHeight are updated, so its changed-size check
		// compares against the previous size.
		layoutBars(h, w);

		lastWidth = w;
		lastHeight = h;

		invalidate();
	}

	/**
	 * Compute paddings based on screen density
	 */
	private void computePaddings(float dp) {
		sidePadding = (int) (sidePaddingMultiplier * dp);
		bottomPadding = (int) (bottomPaddingMultiplier * dp);
		barPadding = (int) (barPaddingMultiplier * dp);
		labelPadding = (int) (labelPaddingMultiplier * dp);
		valueTextBottomPadding = (int) (valueTextBottomPaddingMultiplier * dp);
		valueTextTopPadding = (int) (valueTextTopPaddingMultiplier * dp);
		separatorTopPadding = (int) (separatorTopPaddingMultiplier  * dp);
		axisLineTopPadding = (int) (axisLineTopPaddingMultiplier * dp);
	}

	/**
	 * Compute the bottom axis line, a horizontal line at the top of the
	 * x axis area.
	 */
	private void buildAxisLines(float dp) {
		// The line is built when either the axis or its labels are on, because fitAxisLabelSize
		// stores the label text size in axisLine.
		if (!showAxis && !showAxisLabel) {
			return; 
		}
		
		AxisLine bottomAxis = new AxisLine();
		bottomAxis.color = axisColor;
		bottomAxis.strokeWidth = axisWidth;

		bottomAxis.startX = xAxisRect.left;
		// The line sits axisLineTopPadding below the top of the x axis strip, leaving the labels
		// near the strip's bottom edge.
		bottomAxis.startY = xAxisRect.top + axisLineTopPadding;
		bottomAxis.endX = xAxisRect.right;
		bottomAxis.endY = xAxisRect.top + axisLineTopPadding;

		graphLayout.axisLine = bottomAxis;
	}

	private void buildSeparatorLine(float dp) {
		// Built only with the bottom graph; computeMaxBarHeight, loadIcons and the bar loop read
		// separatorLine under the same condition, so this must run before them.
		if (!showBottomGraph) return;

		SeparatorLine separator = new SeparatorLine();
		separator.color = separatorColor;
		separator.strokeWidth = separatorWidth;
		separator.startX = bottomGraphRect.left;
		separator.startY = bottomGraphRect.top + separatorTopPadding;
		separator.endX = bottomGraphRect.right;
		separator.endY = bottomGraphRect.top + separatorTopPadding;
		graphLayout.separatorLine = separator;
	}

	/**
	 * Compute the maximum heights possible for the bars in top and bottom
	 * graphs respectively
	 */
	private int computeMaxBarHeight(Rect graph, float sp, float dp,
			boolean isBottom) {
		// Starts from the full rectangle height; a top graph from 0 to 517 gives 517 before text
		// space is removed.
		int maxHeight = Math.abs(graph.top - graph.bottom);
		if (isBottom && showBottomGraph) {
			// Bottom bars begin below the separator stroke plus its padding on both sides, so that
			// band is not available for bar height.
			maxHeight -= (int) graphLayout.separatorLine.strokeWidth + separatorTopPadding * 2;
		}
		if (showBarText) {
			paint.setTextSize(valueTextFontSize * sp);
			// The height of one glyph at the full value text size sets the space reserved for
			// value text.
			paint.getTextBounds("$", 0, 1, textBounds); 
			maxHeight -= Math.abs(textBounds.top - textBounds.bottom) + valueTextBottomPadding;
			// The top graph always reserves the top padding; the bottom graph reserves it only
			// when the x axis strip is empty.
			if (isBottom && showBottomGraph) {
				if (!showAxis && !showAxisLabel) {
					maxHeight -= valueTextTopPadding;						
				}
			} else {
				maxHeight -= valueTextTopPadding;
			}
		}
		return maxHeight;
	}

	/**
	 * Fit the size of the text for the axis label (the label under each bar)
	 * and in graphLayout set the axisLine.labelTextSize with the value
	 */
	private void fitAxisLabelSize(int barWidth, float sp) {
		if (!showAxisLabel) return;

		// compute axis label sizes
		paint.setTextSize(axisLabelFontSize * sp);
		for (BarItem bar: bars) {
			float textWidth = paint.measureText(bar.getLabel());
			// Shrinks the font 1px at a time until this label fits inside the bar minus
			// labelPadding on each side, or the font reaches 1px. The size carries over to the
			// next bar, so the result is the size that fits the widest label.
			while (barWidth - labelPadding * 2 < (int) textWidth && paint.getTextSize() > 1.0f) {
				paint.setTextSize(paint.getTextSize() - 1.0f);
				textWidth = paint.measureText(bar.getLabel());
			}
		}
		// axisLine is non-null here: buildAxisLines returns early only when both axis and labels
		// are off.
		this.graphLayout.axisLine.labelTextSize = paint.getTextSize();
	}

	/**
	 * Fit the size of the value displayed on top of each bar.
	 */
	private void fitValueLabelSize(int barWidth, float sp) {
		if (!showBarText) return;

		paint.setTextSize(valueTextFontSize * sp);
		for (BarItem bar: bars) {
			float textWidth = paint.measureText(bar.getValueString());
			// Same shrinking as the axis labels, but against the full bar width. The final size
			// fits every value string, or is 1px.
			while (barWidth < textWidth && paint.getTextSize() > 1.0f) {
				paint.setTextSize(paint.getTextSize() - 1.0f);
				textWidth = paint.measureText(bar.getValueString());
			}
		}
		graphLayout.valueTextSize = paint.getTextSize();
	}

	private void loadIcons() {
		// The icon column exists only with showYAxisLabel; otherwise icons stays null and onDraw
		// never reads it.
		if (!this.showYAxisLabel) return;

		this.graphLayout.icons = new IconSet();
		// Any failure while decoding or scaling is printed and swallowed; icons already assigned
		// stay set, the rest stay null, and onDraw checks for null before drawing.
		try {
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			p.setDither(true);
			int iconSize;
			if (this.iconSize > 0) {
				iconSize = this.iconSize;
			} else {
				// Autosize: a 100-pixel column with the default 60 percent gives 60 by 60 icons.
				iconSize = (int) ((yAxisRect.right - yAxisRect.left) * (yAxisLabelSizePercent / 100f ));
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap image = BitmapFactory.decodeResource(getContext().getResources(), this.topGraphLabelIcon,
					options);
			// The decoded bitmap is only a source for the scaled copy and is recycled right after,
			// unless scaling returned that same bitmap.
			this.graphLayout.icons.topIcon = Bitmap.createScaledBitmap(image, iconSize, iconSize, true);
			if (this.graphLayout.icons.topIcon != image) image.recycle();
			image = BitmapFactory.decodeResource(getContext().getResources(), this.bottomGraphLabelIcon,
					options);
			this.graphLayout.icons.bottomIcon = Bitmap.createScaledBitmap(image, iconSize, iconSize, true);
			if (this.graphLayout.icons.bottomIcon != image) image.recycle();
			// Icons start 30% into the column; the top icon sits 5 pixels above the top graph's
			// bottom edge, the bottom one 5 pixels below where bottom bars begin.
			this.graphLayout.icons.iconX = yAxisRect.left + (int) ((yAxisRect.right - yAxisRect.left) * 0.3f);
			if (showBottomGraph) {
				this.graphLayout.icons.topIconY = topGraphRect.bottom - iconSize - 5;
				this.graphLayout.icons.bottomIconY = bottomGraphRect.top + (int) graphLayout.separatorLine.strokeWidth + separatorTopPadding * 2 + 5;
			} else {
				this.graphLayout.icons.topIconY = topGraphRect.bottom - iconSize - 5;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing for a null or empty list; otherwise builds a new GraphLayout when the guard
	 * below allows it.
	 */
	public void layoutBars(int height, int width) {
		if ((null == bars) || (bars.size() <= 0)){
			return;
		}

		// relayout only on the first size, on a size change or when the bars changed
		if (!((lastWidth == 0 && lastHeight == 0 && height != 0 && width != 0) || 
				( width != 0 && height != 0 && !(width == lastWidth && height == lastHeight)) ||
				barsChanged))  {
			return;
		}

		// do layout
		int barWidth = 0;

		// Order matters below: paddings before rectangles, rectangles before lines, separator
		// before heights and icons, text sizes before the bar loop.
		barsChanged = false;
		graphLayout = new GraphLayout();

		Resources r = getContext().getResources();
		// dp scales paddings, sp scales text sizes and the axis label offset.
		float dp = r.getDisplayMetrics().density;
		float sp = r.getDisplayMetrics().scaledDensity;

		computePaddings(dp);
		showBottomGraph = isBottomGraphVisible();
		graphLayout.showSeparator = showBottomGraph;

		// Bars split the width right of the icon column, and sidePadding is recomputed to share
		// the leftover pixels. Example: width 1000, ratio 0.1, density 2 gives 900 usable, 5 bars
		// of (900 - 28) / 5 = 174, then sidePadding (900 - 870) / 2 = 15.
		if (showYAxisLabel) {
			int ylabelWidth = (int) (getWidth() * (1 - yAxisSizeRatio));
			barWidth = (ylabelWidth - sidePadding * 2) / bars.size();
			sidePadding = (ylabelWidth - bars.size() * barWidth) / 2;
		} else {
			barWidth = (getWidth() - sidePadding * 2) / bars.size();
			sidePadding = (getWidth() - bars.size() * barWidth) / 2;
		}

		layoutRects(width, height);

		buildAxisLines(dp);
		buildSeparatorLine(dp);

		int maxTopBarHeight = computeMaxBarHeight(topGraphRect, sp, dp, false);
		int maxBottomBarHeight = showBottomGraph ? computeMaxBarHeight(
				bottomGraphRect, sp, dp, true) : 0;

		int highestTopValue = 0;
		int highestBottomValue = 0;

		int i = 0;
		for (BarItem item: bars) {
			if (item.getValue() > highestTopValue) highestTopValue = item.getValue();
			if (item.getBottomValue() > highestBottomValue) highestBottomValue = item.getBottomValue();

			i++;
		}

		if (highestTopValue == 0) highestTopValue = 1; //	never alow division by 0
		if (highestBottomValue == 0) highestBottomValue = 1;

		// Text is fitted to barWidth, the full slot, while each drawn bar is narrower by
		// barPadding on each side.
		fitAxisLabelSize(barWidth, sp);					
		fitValueLabelSize(barWidth, sp);					
		loadIcons();

		i = 0;
		graphLayout.bars = new ArrayList<BarEntry>();
		for (BarItem item: bars) {
			// allocate bar entry
			BarEntry barEntry = new BarEntry();

			AxisLabel axisLabel = new AxisLabel();
			BarRect topBar = new BarRect();
			ValueLabel topValueLabel = new ValueLabel();
			barEntry.topBar = topBar;
			barEntry.axisLabel = axisLabel;
			barEntry.topValueLabel = topValueLabel;

			if (showBottomGraph) {
				BarRect bottomBar = new BarRect();
				ValueLabel bottomValueLabel = new ValueLabel();
				barEntry.bottomBar = bottomBar;
				barEntry.bottomValueLabel = bottomValueLabel;
			}

			graphLayout.bars.add(barEntry);

			// layout top bar
			int left = topGraphRect.left + barWidth * i + barPadding;
			// Slot i starts barWidth * i from the graph's left; left 116, barWidth 174, barPadding
			// 14 and i = 2 give left 478 and right 478 + 174 - 28 = 624.
			int right = left + barWidth - barPadding * 2;
			int bottom = topGraphRect.bottom; 
			// Height is proportional to the highest top value: maxTopBarHeight 400 and a value of
			// 50 out of 200 give a 100-pixel bar with top at bottom - 100.
			int top = bottom - (int) (maxTopBarHeight * ((float) item.getValue() / highestTopValue));
			barRect.set(left, top, right, bottom);
			// The item's path and region are rewritten to this bar so onTouchEvent can hit-test
			// it; only the top bar takes part in touches.
			Path p = item.getPath(); 
			p.reset();
			p.addRect(left, top, right, bottom, Path.Direction.CW);
			item.getRegion().set(left, top, right, bottom);

			topBar.top = top; topBar.bottom = bottom; topBar.left = left; topBar.right = right;
			topBar.fillColor = item.getColor();
			topBar.highlightColor = item.getHighlightColor();

			if (showBarText) {
				topValueLabel.color = item.getValueColor();
				paint.getTextBounds(item.getValueString(), 0, 1, textBounds);
				paint.setTextSize(graphLayout.valueTextSize);
				float textWidth = paint.measureText(item.getValueString());
				// The value label is centered over the bar and its baseline sits
				// valueTextBottomPadding above the bar top.
				topValueLabel.x = (int) ((barRect.left + barRect.right) / 2 - textWidth / 2f);
				topValueLabel.y = barRect.top - valueTextBottomPadding; // offset
				topValueLabel.height = Math.abs(barRect.top - barRect.bottom);
				topValueLabel.text = item.getValueString();
				topValueLabel.value = item.getValue();
			}

			// layout bottom bar
			if (showBottomGraph) {
				int bleft = bottomGraphRect.left + barWidth * i + barPadding;
				int bright = bleft + barWidth - barPadding * 2;
				// Bottom bars hang from just under the separator band, so btop is fixed and
				// bbottom grows with the bottom value.
				int btop = bottomGraphRect.top + (int) graphLayout.separatorLine.strokeWidth + separatorTopPadding * 2; 
				int bbottom = btop + (int) (maxBottomBarHeight * ((float) item.getBottomValue() / highestBottomValue));
				barRect.set(bleft, btop, bright, bbottom);
				p = item.getBottomPath(); 
				p.reset();
				p.addRect(bleft, btop, bright, bbottom, Path.Direction.CW);
				item.getBottomRegion().set(bleft, btop, bright, bbottom);

				BarRect bottomBar = barEntry.bottomBar; 

				bottomBar.top = btop; bottomBar.bottom = bbottom; bottomBar.left = bleft; bottomBar.right = bright;
				bottomBar.fillColor = item.getBottomColor(); 
				bottomBar.highlightColor = item.getHighlightColor();

				if (showBarText) {
					ValueLabel bottomValueLabel = barEntry.bottomValueLabel;
					bottomValueLabel.color = item.getBottomValueColor();
					// Bounds of the first character, measured at the value text size set for the
					// top label just above, give the text height that pushes the baseline below
					// the bar end.
					paint.getTextBounds(item.getBottomValueString(), 0, 1, textBounds);
					paint.setTextSize(graphLayout.valueTextSize);
					float textWidth = paint.measureText(item.getBottomValueString());
					bottomValueLabel.x = (int) ((barRect.left + barRect.right) / 2 - textWidth / 2f);
					bottomValueLabel.y = barRect.bottom + valueTextBottomPadding + Math.abs(textBounds.top - textBounds.bottom);
					bottomValueLabel.height = Math.abs(textBounds.top - textBounds.bottom);
					bottomValueLabel.text = item.getBottomValueString();
					bottomValueLabel.value = item.getBottomValue();
				} 

			}

			if (showAxisLabel) {
				axisLabel.color = item.getLabelColor();
				axisLabel.text = item.getLabel();
				// barRect holds this bar's last rectangle, top or bottom, which share left and
				// right, so the label centers under the bar; its baseline is 3 sp above the view's
				// bottom.
				paint.setTextSize(graphLayout.axisLine.labelTextSize);
				float textWidth = paint.measureText(axisLabel.text);
				axisLabel.x = (int) ((barRect.left + barRect.right) / 2 - textWidth / 2f);
				axisLabel.y = (int) (xAxisRect.bottom - 3*sp);
			}

			i++;
		} 
	}

	/**
	 * ALWAYS forces it on, NEVER leaves it off, and IF_EXISTS turns it on at the first bar with a
	 * positive bottom value; zero or negative bottom values keep it hidden.
	 */
	private boolean isBottomGraphVisible() {
		boolean visible = drawBottom.equals(DrawBottomMode.ALWAYS) ? true : false;
		if (drawBottom.equals(DrawBottomMode.IF_EXISTS)) {
			for (BarItem bar: bars) {
				if (bar.getBottomValue() > 0) {
					visible = true;
					break;
				}
			}
		}
		return visible;
	}

	/**
	 * Splits the view into an icon column at the left, an x axis strip along the bottom, and above
	 * it the bottom graph and then the top graph. Example: 1000 by 800, density 2, sidePadding 15:
	 * column 15 to 115 and 0 to 740, axis strip 740 to 800, bottom graph 518 to 739 at the default
	 * ratio, top graph 0 to 517.
	 */
	private void layoutRects(int width, int height) {		

		yAxisRect = new Rect();
		
		xAxisRect = new Rect();
		
		
		topGraphRect = new Rect();
		bottomGraphRect = new Rect();

		if (showYAxisLabel) {
			yAxisRect.set(sidePadding, 
					0, 
					(int) (width * yAxisSizeRatio) + sidePadding, 
					(showAxis || showAxisLabel) ? height - bottomPadding : height);
		} else {
			// Without the icon column this rectangle has zero width, so the graphs start at
			// sidePadding.
			yAxisRect.set(sidePadding, 
					0, 
					sidePadding, 
					(showAxis || showAxisLabel) ? height - bottomPadding : height);
		}
		
		if (showAxis || showAxisLabel) {
			xAxisRect.set(yAxisRect.right + 1, 
					height - bottomPadding, 
					width - sidePadding, 
					height);			
		} else {
			// With neither axis nor labels the strip has zero height at the view's bottom edge.
			xAxisRect.set(yAxisRect.right, 
					height, 
					width - sidePadding, 
					height);			
		}


		// bottom graph sits right above the x axis; the top graph fills the space above it
		if (showBottomGraph) {
			// The bottom graph starts at (1 - bottomGraphRatio) of the height above the axis
			// strip; when the strip is empty it reaches the view's bottom.
			bottomGraphRect.set(yAxisRect.right + 1, 
					(int) (xAxisRect.top * (1 - bottomGraphRatio)), 
					width - sidePadding, 
					(xAxisRect.top != height) ? xAxisRect.top - 1 : height);
		} else {
			// Without a bottom graph this rectangle collapses onto the axis strip's top, so the
			// top graph takes all the height.
			bottomGraphRect.set(yAxisRect.right, 
					xAxisRect.top, 
					width - sidePadding, 
					xAxisRect.top);			
		}
		
		topGraphRect.set(yAxisRect.right + 1, 
				0, 
				width - sidePadding,
				bottomGraphRect.top - 1);
		
		

	}

	private void drawAxes(Canvas canvas) {
		paint.setColor(Color.CYAN);
		canvas.drawRect(yAxisRect, paint);
		paint.setColor(Color.YELLOW);
		canvas.drawRect(xAxisRect, paint);
		paint.setColor(Color.GREEN);
		canvas.drawRect(topGraphRect, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(topGraphRect.left, topGraphRect.top, topGraphRect.right, topGraphRect.top + valueTextTopPadding, paint);
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(bottomGraphRect, paint);
		paint.setColor(Color.MAGENTA);
		canvas.drawRect(bottomGraphRect.left, bottomGraphRect.bottom - valueTextTopPadding, bottomGraphRect.right, bottomGraphRect.bottom, paint);
	}

	/**
	 * Draws only from graphLayout, so nothing appears before the first successful layout.
	 */
	@Override
	public void onDraw(Canvas canvas) {

		if ((null == bars) || (bars.size() <= 0)){
			return;
		}

		if (graphLayout == null) return;

		canvas.drawColor(Color.TRANSPARENT);

		// The axis line is drawn only with showAxis, though it is also built when only labels are
		// on.
		if (showAxis) {
			paint.setColor(graphLayout.axisLine.color);
			paint.setStrokeWidth(graphLayout.axisLine.strokeWidth);
			paint.setAntiAlias(true);
			canvas.drawLine(graphLayout.axisLine.startX, 
					graphLayout.axisLine.startY, 
					graphLayout.axisLine.endX, 
					graphLayout.axisLine.endY, paint);
		}

		if (showBottomGraph) {
			paint.setColor(graphLayout.separatorLine.color);
			paint.setStrokeWidth(graphLayout.separatorLine.strokeWidth);
			paint.setAntiAlias(true);
			canvas.drawLine(graphLayout.separatorLine.startX, 
					graphLayout.separatorLine.startY, 
					graphLayout.separatorLine.endX, 
					graphLayout.separatorLine.endY, paint);
		}

		// icons exists whenever showYAxisLabel was set at layout time; a failed decode leaves a
		// null bitmap, which is skipped.
		if (showYAxisLabel) {
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			if (graphLayout.icons.topIcon != null) {
				canvas.drawBitmap(graphLayout.icons.topIcon, 
					graphLayout.icons.iconX, graphLayout.icons.topIconY, paint);
			}
			if (showBottomGraph) {
				if (graphLayout.icons.bottomIcon != null) {
					canvas.drawBitmap(graphLayout.icons.bottomIcon, 
							graphLayout.icons.iconX,	graphLayout.icons.bottomIconY, paint);
				}
			}

		}

		int i = 0;
		int ytop = 0;
		int ybottom = 0;
		for (BarEntry barEntry: graphLayout.bars) {
			i++;
			// Top bar
			if (!this.animated) {
				barRect.set(barEntry.topBar.left, 
						barEntry.topBar.top, 
						barEntry.topBar.right, 
						barEntry.topBar.bottom);
				paint.setColor(barEntry.topBar.fillColor);
				canvas.drawRect(barRect, paint);
				if (showBottomGraph) {
					barRect.set(barEntry.bottomBar.left, 
							barEntry.bottomBar.top, 
							barEntry.bottomBar.right, 
							barEntry.bottomBar.bottom);
					paint.setColor(barEntry.bottomBar.fillColor);					
					canvas.drawRect(barRect, paint);
				}
			} else { // animated
				// Top bars grow upward from their bottom edge: a 100-pixel bar at progress 0.5 is
				// drawn from bottom - 50.
				ytop = barEntry.topBar.bottom - 
				(int) ((barEntry.topBar.bottom - barEntry.topBar.top) * this.animationProgress);
				barRect.set(barEntry.topBar.left, 
						ytop,
						barEntry.topBar.right, 
						barEntry.topBar.bottom);
				paint.setColor(barEntry.topBar.fillColor);
				canvas.drawRect(barRect, paint);
				if (showBottomGraph) {
					// Bottom bars grow downward from their fixed top under the separator.
					ybottom = barEntry.bottomBar.top + 
					(int) ((barEntry.bottomBar.bottom - barEntry.bottomBar.top) * this.animationProgress);
					barRect.set(barEntry.bottomBar.left, 
							barEntry.bottomBar.top, 
							barEntry.bottomBar.right, 
							ybottom);
					paint.setColor(barEntry.bottomBar.fillColor);					
					canvas.drawRect(barRect, paint);
				}


			}
			// Axis label
			if (showAxisLabel) {
				paint.setColor(barEntry.axisLabel.color); 
				paint.setTextSize(this.graphLayout.axisLine.labelTextSize);
				if (this.textTypeface != null) paint.setTypeface(this.textTypeface);
				canvas.drawText(barEntry.axisLabel.text, barEntry.axisLabel.x, barEntry.axisLabel.y, paint);
			}

			if (showBarText) { // value label						
				paint.setTextSize(this.graphLayout.valueTextSize);
				// top value label
				paint.setColor(barEntry.topValueLabel.color);
				if (this.textTypeface != null) paint.setTypeface(this.textTypeface);
				if (!this.animated) {
					canvas.drawText(barEntry.topValueLabel.text, barEntry.topValueLabel.x, barEntry.topValueLabel.y, paint);
				} else { // animated
					// The animated value is the stored value scaled by progress and truncated,
					// drawn above ytop so it follows the growing bar.
					canvas.drawText(String.valueOf((int) (barEntry.topValueLabel.value * this.animationProgress)), 
							barEntry.topValueLabel.x, 
							ytop - valueTextBottomPadding, 
							paint);
				}
				// bottom value label
				if (showBottomGraph) {
					paint.setTextSize(this.graphLayout.valueTextSize);
					paint.setColor(barEntry.bottomValueLabel.color); 
					if (this.textTypeface != null) paint.setTypeface(this.textTypeface);

					if (!this.animated) {
						canvas.drawText(barEntry.bottomValueLabel.text, 
								barEntry.bottomValueLabel.x,	
								barEntry.bottomValueLabel.y,	
								paint);
					} else {
						// The bottom value follows the growing bar end, offset by the text height
						// stored during layout.
						canvas.drawText(String.valueOf((int) (barEntry.bottomValueLabel.value * this.animationProgress)), 
								barEntry.bottomValueLabel.x,	
								ybottom + valueTextBottomPadding + barEntry.bottomValueLabel.height,	
								paint);
					}
				}
			}

		}
	}

	/**
	 * Only clickable views consume touches; returning true keeps the later move and up events
	 * coming.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isClickable()) {
			final int action = ev.getAction();
			// Find index of element that was touched
			int i = 0;
			Point point = new Point();
			point.x = (int) ev.getX();
			point.y = (int) ev.getY();

			Region r = new Region();
			for (BarItem item: bars) {
				// The path is clipped to the item's bounding region from layout, giving the area a
				// touch must fall in.
				r.setPath(item.getPath(), item.getRegion());
				switch(ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// DOWN only records the hit bar; if bars overlapped, the last containing one
					// would win.
					if (r.contains(point.x, point.y)) {
						selectedBar = i;
						postInvalidate();
					}
					break;
				case MotionEvent.ACTION_UP:
					// The click fires only when the up event lands on the same bar the down event
					// hit.
					if (i == selectedBar) {
						if (null != barClickListener && r.contains(point.x, point.y)) {
							barClickListener.onBarClicked(selectedBar);
						}
					}
					break;
				}
				i++;
			}
	
			// Selection is cleared on every up or cancel, after any listener call.
			if ( (MotionEvent.ACTION_UP == action) || (MotionEvent.ACTION_CANCEL == action) ) {
				selectedBar = -1;
				postInvalidate();
			}
			return true;
		} else {			
			return false;
		}
	}

	public void setOnBarClickedListener(OnBarClickListener listener) {
		barClickListener = listener;
	}

	public void setValueTextFontSize(int value) {
		this.valueTextFontSize = value;
	}

	public int getValueTextFontSize() {
		return this.valueTextFontSize;
	}

	public void setAxisLabelFontSize(int value) {
		this.axisLabelFontSize = value;
	}

	public int getAxisLabelFontSize() {
		return this.axisLabelFontSize;
	}

	private enum AnimationState {
		SHOWN, ANIMATING
	}

	private AnimationState animationState = AnimationState.SHOWN;

	private boolean animating = false;

	private int animationSteps = 0;

	// One display frame at 60 Hz, so that each step's redraw is drawn before the next one.
	private int frameDelay = 16;

	private float animationProgress = 0;

	private float animationStep = 0;

	/**
	 * Resets progress to 0 and advances it by 1/steps per message after the first delay; steps of
	 * 0 or less do nothing. Drawing shows it only while animated is set.
	 */
	public void startAnimation(int steps, long delay) {
		if (steps > 0) {

			animating = true;
			animationProgress = 0;
			animationSteps = steps;
			animationStep = 1 / (float)steps;

			animationHandler.sendEmptyMessageDelayed(0, delay);
		}
	}

	/**
	 * Created with the no-argument constructor, so it runs on the thread that built the view and
	 * can call invalidate directly.
	 */
	private Handler animationHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			invalidate();
			// Each message invalidates, then advances. With steps 2, progress goes 0.5, 1.0, then
			// 1.5 clamps to 1 and animationSteps drops to 1, ending the run; one more message is
			// still posted and only redraws. Larger counts repeat the clamp, one decrement per
			// message, until the count reaches 1.
			if (animating) {
				animationState = AnimationState.ANIMATING;
				animationProgress += animationStep;
				if (animationProgress > 1){
					animationProgress = 1;
					animationSteps--;

					if (animationSteps <= 1) {
						animationState = AnimationState.SHOWN;
						animationSteps = 0;
						animating = false;
					}
				}

				animationHandler.sendEmptyMessageDelayed(0, frameDelay);
			}

		}
	};

	/**
	 * Read on every draw; changing it neither starts nor stops the handler.
	 */
	private boolean animated = false;

	private Typeface textTypeface = null;

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public boolean getAnimated() {
		return this.animated;
	}

	/**
	 * Multiplier setters only store values; paddings are recomputed from them on the next layout
	 * pass.
	 */
	public void setBarPaddingMultiplier(int value) {
		this.barPaddingMultiplier = value;
	}
	public int getBarPaddingMultiplier() {
		return this.barPaddingMultiplier;
	}

	public void setSidePaddingMultiplier(int value) {
		this.sidePaddingMultiplier = value;
	}
	public int getSidePaddingMultiplier() {
		return this.sidePaddingMultiplier;
	}
	
	public void setBottomPaddingMultiplier(int value) {
		this.bottomPaddingMultiplier = value;
	}
	public int getBottomPaddingMultiplier() {
		return this.bottomPaddingMultiplier;
	}
	
	public void setValueTextBottomPaddingMultiplier(int value) {
		this.valueTextBottomPaddingMultiplier = value;
	}
	public int getValueTextBottomPaddingMultiplier() {
		return this.valueTextBottomPaddingMultiplier;
	}
	
	public void setValueTextTopPaddingMultiplier(int value) {
		this.valueTextTopPaddingMultiplier = value;
	}
	public int getValueTextTopPaddingMultiplier() {
		return this.valueTextTopPaddingMultiplier;
	}

	
	public void setLabelPaddingMultiplier(int value) {
		this.labelPaddingMultiplier = value;
	}
	public int getLabelPaddingMultiplier() {
		return this.labelPaddingMultiplier;
	}

	/**
	 * Values above 100 are ignored; loadIcons uses this only when the iconSize attribute is 0.
	 */
	public void setYAxisLabelSizePercent(int value) {
		if (value <= 100) this.yAxisLabelSizePercent = value;
	}
	
	public int getYAxisLabelSizePercent() {
		return this.yAxisLabelSizePercent;
	}

	public void setTextTypeface(Typeface typeface) {
		this.textTypeface = typeface;
	}
	public Typeface getTextTypeface() {
		return this.textTypeface;
	}

	/**
	 * Takes effect on the next layout pass, which runs only after a size or bar change.
	 */
	public void setDrawBottom(DrawBottomMode drawBottom) {
		this.drawBottom = drawBottom;
	}
	public DrawBottomMode getDrawBottom() {
		return this.drawBottom;
	}

	public void setBottomGraphRatio(float bottomGraphRatio) {
		this.bottomGraphRatio = bottomGraphRatio;
	}
	public float getBottomGraphRatio() {
		return this.bottomGraphRatio;
	}

	public void setShowYAxisLabel(boolean yAxisLabel) {
		this.showYAxisLabel = yAxisLabel;
		this.yAxisLabelValue = yAxisLabel ? 1 : 0;
	}

	public boolean getShowYAxisLabel() {
		return this.showYAxisLabel;
	}

	public void setYAxisSizeRatio(float yAxisRatio) {
		this.yAxisSizeRatio = yAxisRatio;
	}

	public float getYAxisSizeRatio() {
		return this.yAxisSizeRatio;
	}

	public void setAxisLineTopPaddingMultiplier(int axisLineTopPaddingMultiplier) {
		this.axisLineTopPaddingMultiplier = axisLineTopPaddingMultiplier;
	}
	public int getAxisLineTopPaddingMultiplier() {
		return this.axisLineTopPaddingMultiplier;
	}

	/**
	 * Drawable resource id that loadIcons decodes on the next layout pass.
	 */
	public void setTopGraphLabelIcon(int value) {
		this.topGraphLabelIcon = value;
	}

	public int getTopGraphLabelIcon() {
		return this.topGraphLabelIcon;
	}

	public void setBottomGraphLabelIcon(int value) {
		this.bottomGraphLabelIcon = value;
	}

	public int getBottomGraphLabelIcon() {
		return this.bottomGraphLabelIcon;
	}

}
