/*
 * Draws a circular progress control on an Android View and runs it as a state machine over
 * ProgressState. onSizeChanged and setupBoundsCircularStyle derive all rectangles, centres and
 * radii into shared fields, and the draw methods read those fields together with paints built from
 * XML attributes in the constructor. Two Handlers drive timing: preparationHandler steps the grow
 * and fade animations one message at a time and advances the state, while invalidationHandler only
 * requests a redraw. Callers choose a WorkingMode, call start, feed setProgress and end with
 * showMessage, which shows a message in the ok or not-ok colour and fades it in when progress was
 * running; touches inside the inner circle reach onButtonClick and go out through the
 * EventsListener.
 */
package com.syvetra.widgets.progress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ProgressWidget extends View implements ProgressView {

    private static final String TAG = "ProgressWidget";

    /**
     * Drawing states read by onDraw and advanced by preparationHandler and the public calls. With
     * PLAY_BUTTON the usual path is INITIALIZING, READY, STARTING, RUNNING, STOPPING, FINISHED;
     * SCANNING skips straight to STARTING.
     */
    public enum ProgressState {
        CREATED,
        INITIALIZING,
        RUNNING,
        FINISHED,
        READY,
        STARTING,
        STOPPING
    }

    private int height = 0;
    private int width = 0;

    /**
     * Side of the square the circles are fitted into: the smaller of width and height, minus twice
     * internalPadding when a spinner drawable is set.
     */
    private int componentSize = 0;

    // base this on the "100%" text
    private int textSize = 20;
    private int textColor = Color.WHITE;

    private int paddingTop = 0;
    private int paddingBottom = 0;
    private int paddingLeft = 0;
    private int paddingRight = 0;

    // Set once the preparation handler loop has been kicked off from onDraw
    private boolean started = false;

    /**
     * Drawn at the spinner position while RUNNING; spinAlternativeDrawable is used instead when
     * alternativeColor is set and it exists.
     */
    private Drawable spinDrawable = null;
    private Drawable spinAlternativeDrawable = null;
    private int spinWidth = 0;
    private int spinHeight = 0;
    /**
     * Spinner size actually used for bounds: the drawable's intrinsic size, overridden per axis by
     * spinWidth or spinHeight when those are non-zero.
     */
    private int realSpinWidth = 0;
    private int realSpinHeight = 0;

    private Paint textPaint = new Paint();
    private Paint percentPaint = new Paint();
    private Paint actionPaint = new Paint();

    private RectF centerRect = new RectF();
    private float centerX = 0;
    private float centerY = 0;

    /**
     * Progress in degrees, 0 to 360 for 0 to 100 percent; getProgress converts this back rather
     * than returning progress.
     */
    private int angle = 0;
    private int progress = 0;

    // Vars related to rim, the inner preloading circle and the outer preloading circle
    private int rimSeparation = 5;
    private int innerRimColor = Color.WHITE;
    private Paint innerRimPaint = new Paint();
    private RectF innerRect = new RectF();
    private float circleRadius = 0.0f;// radius of the circle formed by the rim
    private int rimWidth = 20;
    /**
     * Equal to rimWidth once bounds are set up; innerRect sits this far plus rimSeparation inside
     * outerRect.
     */
    private int innerRimInset = 0;

    // outer rim
    private int outerRimColor = Color.WHITE;
    private Paint outerRimPaint = new Paint();
    // outherRect surrounds rim
    private RectF outerRect = new RectF();
    private float outerRadius = 0.0f;
    private int outerRimWidth = 10;
    private int outerRimStroke = 0;
    /**
     * Final alpha of the outer rim while RUNNING and the end value of the outer rim fade-in.
     */
    private int outerRimAlpha = 128;

    private float innerRadius = 0.0f;

    private Paint backgroundPaint = new Paint();
    private int circleColor = Color.WHITE;
    private int okColor = 0xFF5BBB71;
    private int notOkColor = 0xFFEE403D;
    /**
     * Alpha reapplied to backgroundPaint after every colour change, because Paint.setColor also
     * replaces the alpha.
     */
    private int backgroundAlpha = 64;

    /**
     * Extra inset on each side that keeps a spinner larger than the rim gap from being clipped by
     * the view edge.
     */
    private float internalPadding = 0.0f;
    private RectF textRect = new RectF();
    private int textMargin = 0;

    /**
     * Chooses the alternative spinner drawable and the not-ok finish colours.
     */
    private boolean alternativeColor = false;

    // Button
    private String message = "";

    /**
     * Selects the drawing and animation path; MESSAGE_DISPLAY bypasses the state machine in onDraw
     * entirely.
     */
    private WorkingMode workingMode = WorkingMode.PLAY_BUTTON;

    private RectF actionButtonRect = new RectF();

    private EventsListener eventsListener = null;

    /**
     * Bitmaps keyed by drawable resource id; null after releaseDrawables, which drawActionButton
     * treats as nothing to draw.
     */
    private Map<Integer, Bitmap> bitmaps;

    // Progress state
    private ProgressState progressState = ProgressState.READY;

    // Used in animations
    private float rimCenterX;
    private float rimCenterY;
    private float backgroundCenterX;
    private float backgroundCenterY;
    private float textBaselineY;
    private float percentBaselineY;
    /**
     * Start and end radii for the grow animations; the maxima are reset to circleRadius and
     * outerRadius whenever bounds are recomputed.
     */
    private float innerRadiusStart = 0.0f;
    private float innerRadiusMax = 0.0f;
    private float outerRadiusStart = 0.0f;
    private float outerRadiusMax = 0.0f;
    /**
     * Delay between animation messages; at 0 each frame is queued right after the previous one.
     */
    private int delayMs = 0;
    private float innerAnimRadius = 0.0f;
    private float outerAnimRadius = 0.0f;
    private int outerAnimAlpha = 0;
    /**
     * Durations handed to AnimationTimingHelper for the inner grow, outer grow and finish fade.
     */
    private int innerGrowDuration = 300;
    private int outerGrowDuration = 700;
    private int finishDuration = 1500;
    /**
     * finishAnim runs from 0 to this target; finishAnimProgress is then read as a percentage by
     * the fade methods.
     */
    private int finishTarget = 100;
    /**
     * Current fade percentage used for background and text alpha while STOPPING; held at 100 once
     * finished.
     */
    private int finishAnimProgress = 0;

    /**
     * Per-run animation helpers, created lazily by preparationHandler on the first frame of each
     * phase and cleared by start so a new run restarts them.
     */
    private AnimationTimingHelper innerRimAnim = null;
    private AnimationTimingHelper outerRimAnim = null;
    private AnimationTimingHelper finishAnim = null;

    /**
     * Sub-phases of the SCANNING start-up: grow the inner rim, then the outer rim, then switch to
     * RUNNING.
     */
    private enum ScanRim {
        innerRim,
        outherRim,
        ended
    }

    /**
     * Null until preparationHandler begins the SCANNING start-up; start resets it so the sequence
     * begins at innerRim again.
     */
    private ScanRim scanRim = null;

    // Spinner angle in degrees and its increment per frame
    private long spinDegrees = 0;
    private long spinDegreesDelta = 2;

    private AnimationTimingHelper outerAlphaAnim;

    /**
     * Reads XML attributes before setupPaints, so the paints are built from the attribute values
     * rather than the field defaults.
     */
    public ProgressWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // R.styleable.ProgressWidget selects which attributes are read; readStyleAttributes
        // recycles the TypedArray when done.
        readStyleAttributes(context.obtainStyledAttributes(attrs, R.styleable.ProgressWidget));

        // Overrides the READY initial value; with CREATED nothing is drawn until a mode is set or
        // start is called.
        progressState = ProgressState.CREATED;
        setupPaints();

        setupDrawables();
        ColorUtils.log(TAG, "Constructor: Set progress state " + progressState.name());
    }

    public ProgressState getProgressState() {

        return progressState;
    }

    /**
     * Recomputes every size-dependent field whenever the view is laid out at a new size. Example:
     * w=400, h=300 gives componentSize 300; a 60 px tall spinner with rimSeparation 5 and
     * outerRimWidth 10 gives internalPadding 30-15=15, so componentSize becomes 270.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        ColorUtils.log(TAG, "onSizeChanged w " + w + " h " + h + " oldw " + oldw + " oldh " + oldh);
        // The spinner size has to be known before componentSize, because it decides how much room
        // is reserved around the rims.
        if (spinDrawable != null) {

            realSpinWidth = spinDrawable.getIntrinsicWidth();
            realSpinHeight = spinDrawable.getIntrinsicHeight();
            if (spinWidth != 0) {

                realSpinWidth = spinWidth;
            }
            if (spinHeight != 0) {
                realSpinHeight = spinHeight;
            }
        }

        width = w;
        height = h;

        // Picks the smaller side, so the circle always fits a non-square view.
        componentSize = (w != h)?(w <= h) ? w : h:w;

        ColorUtils.log(TAG, "initial component size " + componentSize);
        // A spinner centred on the rim sticks out by half its size; only the part beyond the rim
        // gap plus the outer rim width is reserved as padding.
        if (spinDrawable != null) {

            float internalPaddingHeight = 0.0f;
            float internalPaddingWidth = 0.0f;
            // Integer division, so a 61 px spinner counts as 30. Padding stays 0 when half the
            // spinner fits within rimSeparation+outerRimWidth.
            if (realSpinHeight/2 > (rimSeparation+outerRimWidth)) {
                internalPaddingHeight = realSpinHeight/2-rimSeparation-outerRimWidth;
            }
            if (realSpinWidth/2 > (rimSeparation+outerRimWidth)) {
                internalPaddingWidth = realSpinWidth/2-rimSeparation-outerRimWidth;
            }
            internalPadding = Math.max(internalPaddingHeight, internalPaddingWidth);
            // Both sides lose the padding, hence the factor of two.
            componentSize = (int)(componentSize - (internalPadding * 2));
            ColorUtils.log(TAG, "mComponent_size " + componentSize +
                        " mRealSpinHeight " + realSpinHeight +
                        " mRimSeparation " + rimSeparation +
                        " mRealSpinWidth " + realSpinWidth +
                        " mOutherRimWidth " + outerRimWidth +
                        " mInnerRimWidth " + rimWidth +
                        " internalPaddingHeight " + internalPaddingHeight +
                        " internalPaddingWidth " + internalPaddingWidth
            );

        }

        // The rectangles must exist before correctTextWidth, since it measures against textRect.
        setupBoundsCircularStyle();

        // Scales the text so that "100%" fills the width of the text area inside the inner rim.
        correctTextWidth(Math.round(textRect.width()));
        // Recalculate required values
        invalidate();
    }

    /**
     * Decodes the action icon shown in READY state, releasing any earlier bitmaps first so a
     * second call does not keep two copies alive.
     */
    @SuppressLint("UseSparseArrays")
    private void setupDrawables() {

        ColorUtils.log(TAG, "setupDrawables: Setup drawables.");
        // Recycling the old bitmaps before replacing the map frees their pixel memory instead of
        // leaving it to the garbage collector.
        if (bitmaps != null) {
            ColorUtils.log(TAG, "setupDrawables: Not null. Release first.");
            releaseDrawables();
        }
        bitmaps = new HashMap<>();

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.action_icon);
        bitmaps.put(R.drawable.action_icon,bitmap);
    }

    /**
     * Recycles every stored bitmap and drops the map; stop relies on this to free the action icon.
     */
    private void releaseDrawables() {

        ColorUtils.log(TAG, "setupDrawables: Release drawables.");
        if (bitmaps == null) {

            ColorUtils.log(TAG, "Bitmaps store null");
        } else {

            for(Map.Entry<Integer, Bitmap> bitmapEntry : bitmaps.entrySet()) {

                Bitmap bitmap = bitmapEntry.getValue();
                if (bitmap != null) {
                    // A recycled bitmap can no longer be drawn, so the map is cleared and nulled
                    // at once to keep drawActionButton from reaching it.
                    bitmap.recycle();
                }
            }

            bitmaps.clear();
            bitmaps = null;
        }
    }

    /**
     * Each read falls back to the current field value, so an attribute missing from XML keeps the
     * default declared above.
     */
    private void readStyleAttributes(TypedArray attributes) {
        try {

            // getDimension returns float pixels already scaled for density; the int cast truncates
            // them, e.g. 7.8 becomes 7.
            rimSeparation = (int)attributes.getDimension(R.styleable.ProgressWidget_rimSeparation, rimSeparation);
            rimWidth = (int)attributes.getDimension(R.styleable.ProgressWidget_innerRimWidth, rimWidth);
            innerRimColor = attributes.getColor(R.styleable.ProgressWidget_innerRimColor, innerRimColor);
            outerRimWidth = (int)attributes.getDimension(R.styleable.ProgressWidget_outherRimWidth, outerRimWidth);
            outerRimColor = attributes.getColor(R.styleable.ProgressWidget_outherRimColor, outerRimColor);
            circleColor = attributes.getColor(R.styleable.ProgressWidget_backgroundColor, circleColor);
            okColor = attributes.getColor(R.styleable.ProgressWidget_backgroundColorOk, okColor);
            notOkColor = attributes.getColor(R.styleable.ProgressWidget_backgroundColorNotOk, notOkColor);
            backgroundAlpha = (int)attributes.getDimension(R.styleable.ProgressWidget_backgroundAlpha, backgroundAlpha);

            // Spinner drawables have no fallback and stay null when not set in XML, in which case
            // drawSpinner draws nothing and no internalPadding is reserved.
            spinDrawable = attributes.getDrawable(R.styleable.ProgressWidget_spinDrawable);
            spinAlternativeDrawable = attributes.getDrawable(R.styleable.ProgressWidget_spinAlternativeDrawable);

            spinWidth = (int)attributes.getDimension(R.styleable.ProgressWidget_spinWidth, 0);
            spinHeight = (int)attributes.getDimension(R.styleable.ProgressWidget_spinHeight, 0);

            spinDegreesDelta = (int)attributes.getDimension(R.styleable.ProgressWidget_spinDegreesDelta, spinDegreesDelta);

            textColor = attributes.getColor(R.styleable.ProgressWidget_android_textColor, textColor);
            textSize = (int)attributes.getDimension(R.styleable.ProgressWidget_android_textSize, textSize);
            textMargin = (int)attributes.getDimension(R.styleable.ProgressWidget_textMargin, textMargin);



            } finally {

                // The TypedArray must be returned to the system exactly once; finally ensures this
                // even if a read throws.
                attributes.recycle();
            }
        }

    /**
     * Builds every paint from the current field values; it must run after readStyleAttributes, and
     * later colour setters on the fields do not reach paints already built.
     */
    private void setupPaints() {

        // The asset font is loaded only at runtime; in the layout editor the paints keep the
        // default typeface.
        if (!isInEditMode()) {
            Typeface font = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Bold.ttf");

            textPaint.setTypeface(font);
            percentPaint.setTypeface(font);
        }

        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        percentPaint.setColor(textColor);
        percentPaint.setStyle(Paint.Style.FILL);
        percentPaint.setAntiAlias(true);
        // The "%" sign is half the size of the number; correctTextWidth keeps this ratio when it
        // resizes.
        percentPaint.setTextSize(textSize / 2);

        backgroundPaint.setColor(circleColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setDither(true);
        // Alpha is set after the colour, since setColor would overwrite it with the colour's own
        // alpha.
        backgroundPaint.setAlpha(backgroundAlpha);

        innerRimPaint.setColor(innerRimColor);
        innerRimPaint.setAntiAlias(true);
        innerRimPaint.setStyle(Paint.Style.STROKE);
        innerRimPaint.setStrokeWidth(rimWidth);
        innerRimPaint.setDither(true);

        outerRimPaint.setColor(outerRimColor);
        outerRimPaint.setAntiAlias(true);
        outerRimPaint.setStyle(Paint.Style.STROKE);
        outerRimPaint.setStrokeWidth(outerRimWidth);
        outerRimPaint.setDither(true);

        actionPaint.setAntiAlias(true);
        actionPaint.setFilterBitmap(true);
        actionPaint.setDither(true);
    }

    /**
     * Linear search for the text size at which "100%" is as wide as desired, on a copy of
     * textPaint so the live paint changes only once. If "100%" measures 40 px at size 20 and
     * desired is 180, the size climbs until the text is at least 180 px wide and then steps back
     * by one.
     */
    private void correctTextWidth(int desired) {

        ColorUtils.log(TAG, "correctTextWidth desired " + desired);

        Rect bounds = new Rect();
        String sample_text = "100%";
        // Measuring on a copy keeps the trial sizes from leaking into textPaint if the loop stops
        // early.
        Paint tempPaint = new Paint(textPaint);

        // Make sure progress text does not apear bigger than desired
        int size = textSize;
        tempPaint.setTextSize(size);
        tempPaint.getTextBounds(sample_text,0,sample_text.length(), bounds);
        // When the width already equals desired, neither branch runs and the paints keep textSize.
        if (bounds.width() > desired) {

            while (bounds.width() > desired) {

                size = size - 1;
                tempPaint.setTextSize(size);
                tempPaint.getTextBounds(sample_text,0,sample_text.length(), bounds);
            }
            // The loop stops at the first size that fits; adding one returns to the last size that
            // was still wider than desired.
            size = size + 1;
            ColorUtils.log(TAG, "correctTextWidth set mTextPaint size to " + size);
            textPaint.setTextSize(size);
            percentPaint.setTextSize(size / 2);
        } else if (bounds.width() < desired) {

            while (bounds.width() < desired) {

                size = size + 1;
                tempPaint.setTextSize(size);
                tempPaint.getTextBounds(sample_text,0,sample_text.length(), bounds);
            }
            // The loop stops at the first size that is at least as wide; stepping back gives the
            // largest size that was narrower.
            size = size - 1;
            ColorUtils.log(TAG, "correctTextWidth set mTextPaint size to " + size);
            textPaint.setTextSize(size);
            percentPaint.setTextSize(size / 2);
        }
    }

    /**
     * Lays out every drawing rectangle from componentSize, centred in the view, and resets the
     * animation radii to match. With width 400, height 300, componentSize 270, no padding, outer
     * rim 10, separation 5 and rim width 20, outerRect is 75..325 by 25..275, innerRect 100..300,
     * circleRadius 90, outerRadius 120 and the centre (200, 150).
     */
    private void setupBoundsCircularStyle() {

        ColorUtils.log(TAG, "setupBoundsCircularStyle");
        // Offsets centre the square in a non-square view; componentSize is never larger than
        // either side, so they are not negative.
        int xOffset = (width-componentSize)/2;
        int yOffset = (height-componentSize)/2;

        ColorUtils.log(TAG, "xOffset " + xOffset + " yOffset " + yOffset);

        // These getters are overridden below to return the same fields, so the values come from
        // the padding setters rather than from the View's own padding.
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();

        // outerRect is inset by the full outer stroke width so the stroke, drawn centred on the
        // circle, stays inside the square.
        outerRimStroke = outerRimWidth;

        float tempLeft =   paddingLeft +outerRimStroke+xOffset;
        float tempTop =  paddingTop +outerRimStroke+yOffset;
        float tempRight = componentSize -outerRimStroke- paddingRight +xOffset;
        float tempBottom = componentSize -outerRimStroke- paddingBottom +yOffset;

        // Outer rim rectangle, the other rectangles are derived from it
        outerRect = new RectF(tempLeft,
                tempTop,
                tempRight,
                tempBottom);

        // innerRect sits the separation plus one inner stroke width inside outerRect, leaving the
        // gap between the two rims.
        innerRimInset = rimWidth;
        tempLeft = outerRect.left+rimSeparation+ innerRimInset;
        tempTop = outerRect.top+rimSeparation+ innerRimInset;
        tempRight = outerRect.right-rimSeparation- innerRimInset;
        tempBottom = outerRect.bottom-rimSeparation- innerRimInset;

        // Control rim rectangle
        innerRect = new RectF(tempLeft,
                tempTop,
                tempRight,
                tempBottom);

        // The text area is innerRect shrunk by textMargin on every side; only its width is used,
        // by correctTextWidth.
        tempLeft = innerRect.left + textMargin;
        tempTop = innerRect.top + textMargin;
        tempRight = innerRect.right - textMargin;
        tempBottom = innerRect.bottom - textMargin;
        textRect = new RectF(tempLeft,
                tempTop,
                tempRight,
                tempBottom);

        // centerRect is the padded square without rim insets, so its centre is the shared centre
        // of every circle.
        tempLeft =   paddingLeft+xOffset;
        tempTop =  paddingTop+yOffset;
        tempRight = xOffset+(componentSize- paddingRight);
        tempBottom = yOffset+(componentSize- paddingBottom);

        centerRect = new RectF(tempLeft, tempTop, tempRight, tempBottom);

        centerX = ((centerRect.right-centerRect.left)/2)+centerRect.left;
        centerY = ((centerRect.bottom-centerRect.top)/2)+centerRect.top;

        // The rim stroke is centred on the radius, so half the stroke width is taken off each
        // side: (200-20)/2 = 90.
        circleRadius = (innerRect.width()-rimWidth)/2;

        rimCenterX = centerX;
        rimCenterY = centerY;

        // Same rule for the outer rim: (250-10)/2 = 120.
        outerRadius = (outerRect.width()-outerRimWidth)/2;

        ColorUtils.log(TAG, "centerX " + centerX + " center Y " + centerY);
        ColorUtils.log(TAG, "mInnerRimRadius " + circleRadius + " mOutherRimRadius " + outerRadius);

        // The background circle fills to circleRadius, which is the middle of the inner rim
        // stroke.
        backgroundCenterX = centerX;
        backgroundCenterY = centerY;
        innerRadius = circleRadius;
        innerRadiusStart = 0.0f;
        innerRadiusMax = circleRadius;
        outerRadiusStart = 0.0f;
        outerRadiusMax = outerRadius;
        innerAnimRadius = innerRadiusStart;
        outerAnimRadius = outerRadiusStart;

        // The action icon is a square 0.9 of the inner radius wide, centred; radius 90 gives 81
        // px, and 81/2 truncates to 40, so the rect spans 80 px.
        int actionHeightWidth = (int)(circleRadius*0.9f);
        tempLeft = centerX - actionHeightWidth / 2;
        tempTop = centerY - actionHeightWidth / 2;
        tempRight = centerX + actionHeightWidth / 2;
        tempBottom = centerY + actionHeightWidth / 2;
        actionButtonRect = new RectF(tempLeft, tempTop, tempRight, tempBottom);
    }

    /**
     * Returns the point at the given angle on the circle inscribed in rect, measured from the
     * positive x axis and centred on the view centre; the coordinates are truncated to ints.
     */
    private Point pointOnCircle(RectF rect, float degrees,
                                @SuppressWarnings("unused") float shiftDown) {

        Point point = new Point();
        float radius = rect.width()/2;

        // Multiplies by pi/180 to turn degrees into radians for Math.cos and Math.sin.
        double angle =  degrees * 0.017453292519;
        point.x = (int) (radius * Math.cos(angle));
        point.y = (int) (radius * Math.sin(angle));

        point.x = (int) (point.x + centerX);
        point.y = (int) (point.y + centerY);

        return point;
    }

    /**
     * Draws the layers for the current mode and state. Only the RUNNING branch invalidates itself;
     * every other state is redrawn when a handler message or a public call asks for it.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The first draw starts the preparationHandler chain, so the grow animations cannot begin
        // before the view has been laid out and sized.
        if (!started) {

            preparationHandler.sendEmptyMessageDelayed(0, delayMs);
            started = true;
        }
        ColorUtils.log(TAG, "onDraw progressState " + progressState.name());

        // Select what style of progress widget should be displayed
        if (workingMode == WorkingMode.MESSAGE_DISPLAY) {

            drawBackground(canvas);
            drawInnerRim(canvas, false);
            drawMessage(canvas);
            return;
        }

        // Draw
        if (progressState == ProgressState.CREATED) {

            ColorUtils.log(TAG, "onDraw CREATED");
        }
        else if (progressState == ProgressState.INITIALIZING) {

            drawBackground(canvas);
            drawInnerRim(canvas, true);
        }
        else if (progressState == ProgressState.READY) {

            ColorUtils.log(TAG, "onDraw READY");
            drawBackground(canvas);
            drawInnerRim(canvas, false);
            drawActionButton(canvas);
        }
        else if (progressState == ProgressState.STARTING) {

            drawBackground(canvas);
            if (workingMode.equals(WorkingMode.PLAY_BUTTON)) {

                drawInnerRim(canvas, false);
            } else {

                drawInnerRim(canvas, true);
            }
            drawOuterRim(canvas, true);
        }
        else if (progressState == ProgressState.RUNNING) {

            // With a delta of 2 the angle runs 358, 360, then 362 is reset to 0; onDraw is the
            // only place the spinner advances, one step per frame.
            spinDegrees += spinDegreesDelta;
            if (spinDegrees > 360) {

                spinDegrees = 0;
            }
            drawBackground(canvas);
            drawInnerRim(canvas, false);
            drawOuterRim(canvas, false);
            drawPercentage(canvas);
            drawSpinner(canvas);
            // Keeps RUNNING redrawing each frame so the spinner turns; the preparationHandler
            // chain has ended by the time this state is reached.
            invalidate();
        }
        else if (progressState == ProgressState.STOPPING) {

            // The background alpha follows the finish animation, while the inner rim stays fully
            // visible.
            drawBackgroundFaded(canvas, true);
            drawInnerRim(canvas, false);
            drawMessageFaded(canvas, true);
        }
        else if (progressState == ProgressState.FINISHED) {

            drawBackground(canvas);
            drawInnerRim(canvas, false);
            drawMessage(canvas);
        }
    }

    /**
     * Scales the background alpha by finishAnimProgress percent: alpha 64 at 50 percent gives 32.
     * The change stays on the shared paint, so FINISHED draws with whatever alpha the last fade
     * frame left, which is full alpha at 100.
     */
    private void drawBackgroundFaded(Canvas canvas, boolean faded) {

        if (faded) {
            // Multiplying before dividing keeps integer precision; the reverse order would yield 0
            // for any progress below 100.
            backgroundPaint.setAlpha((backgroundAlpha*finishAnimProgress/100));
        }
        drawBackground(canvas);
    }

    private void drawBackground(Canvas canvas) {

        ColorUtils.log(TAG, "Draw background circle centerX " + backgroundCenterX
                + " centerY " + backgroundCenterY + " radius " + innerRadius);
        canvas.drawCircle(backgroundCenterX, backgroundCenterY, innerRadius, backgroundPaint);
    }

    /**
     * Uses the growing radius during the grow animation and the final circleRadius otherwise.
     */
    private void drawInnerRim(Canvas canvas, boolean animate) {

        ColorUtils.log(TAG, "Draw inner rim centerX " + centerX
                + " centerY " + centerY + " radius " + (animate?innerAnimRadius:circleRadius));
        canvas.drawCircle(centerX, centerY, (animate?innerAnimRadius:circleRadius), innerRimPaint);
    }

    /**
     * Draws the outer rim at its animated radius and alpha while growing, or at full radius and
     * outerRimAlpha once running.
     */
    private void drawOuterRim(Canvas canvas, boolean animate) {

        ColorUtils.log(TAG, "Draw outher rim centerX " + rimCenterX
                + " centerY " + rimCenterY + " radius " + (animate?outerAnimRadius:outerRadius));
        // The paint is shared, so the alpha is set on every call to keep one state's alpha from
        // leaking into the other.
        if (animate) {

            outerRimPaint.setAlpha(outerAnimAlpha);
        } else {

            outerRimPaint.setAlpha(outerRimAlpha);
        }
        canvas.drawCircle(rimCenterX, rimCenterY, (animate?outerAnimRadius:outerRadius), outerRimPaint);
    }

    /**
     * Places the spinner on the outer edge of the inner rim stroke at spinDegrees, counted
     * clockwise from the top of the circle.
     */
    private void drawSpinner(Canvas canvas) {

        if ((spinDrawable != null) || (spinAlternativeDrawable != null)){
            // The rim stroke spans circleRadius plus and minus half its width; 90 + 20/2 puts the
            // spinner 100 px from the centre, on the outer edge.
            float radius = circleRadius+(rimWidth/2);
            // Subtracting 90 turns 0 degrees into the top of the circle, because screen y grows
            // downward; at 0 degrees with centre (200, 150) and radius 100 the spinner is at (200,
            // 50).
            int x = (int) (centerX + radius * Math.cos(((spinDegrees-90) * Math.PI) / 180));
            int y = (int) (centerY + radius * Math.sin(((spinDegrees-90) * Math.PI) / 180));
            // Falls back to the normal drawable when alternativeColor is set but no alternative
            // drawable exists.
            if ((alternativeColor) && (spinAlternativeDrawable != null)) {

                spinAlternativeDrawable.setBounds(x - (realSpinWidth / 2),
                        y - (realSpinHeight / 2),
                        x + (realSpinWidth / 2),
                        y + (realSpinHeight / 2));
                spinAlternativeDrawable.draw(canvas);
            } else if (spinDrawable != null) {

                spinDrawable.setBounds(x - (realSpinWidth / 2),
                                       y - (realSpinHeight / 2),
                                       x + (realSpinWidth / 2),
                                       y + (realSpinHeight / 2));
                spinDrawable.draw(canvas);
            }
        }
    }

    /**
     * Draws the action icon stretched into actionButtonRect; skipped without error once the
     * bitmaps have been released.
     */
    private void drawActionButton(Canvas canvas) {

        if (bitmaps != null) {

            Bitmap bitmap = bitmaps.get(R.drawable.action_icon);
            if (bitmap != null) {

                canvas.drawBitmap(bitmap, null, actionButtonRect, actionPaint);

            } else {

                ColorUtils.log(TAG, "drawActionButton. Required bitmap not found");
            }
        }
    }

    /**
     * Draws the progress number centred on the view, with a half-size "%" placed to its right.
     */
    private void drawPercentage(Canvas canvas) {

        String progressString = Integer.toString(progress);
        float progressWidth = textPaint.measureText(progressString);
        String percentageString = "%";
        float percentageWidth = percentPaint.measureText(percentageString);
        // ascent is negative, so descent-ascent is the line height; half of it minus descent is
        // the baseline offset that centres the glyphs vertically on centerY.
        textBaselineY = textPaint.descent() - textPaint.ascent();
        textBaselineY = (textBaselineY / 2) - textPaint.descent()+centerY;
        percentBaselineY = percentPaint.descent() - percentPaint.ascent();
        // The doubled offset moves the smaller "%" baseline further down than centring alone
        // would.
        percentBaselineY = ((percentBaselineY / 2) - percentPaint.descent()) * 2 + centerY;

        // The number starts half of the combined width left of centre so the number and "%"
        // together sit roughly centred.
        canvas.drawText(progressString, centerX - (progressWidth+percentageWidth)/2, textBaselineY, textPaint);
        canvas.drawText(percentageString, centerX + progressWidth/ 2, percentBaselineY, percentPaint);
    }

    /**
     * Fades the message text in with the finish animation: 50 percent gives alpha 50*255/100 =
     * 127. When not fading, the alpha is restored to opaque.
     */
    private void drawMessageFaded(Canvas canvas, boolean faded) {
        if (faded) {
            // The alpha stays on textPaint, so later drawMessage calls reuse it; it ends at 255
            // once progress reaches 100.
            textPaint.setAlpha((finishAnimProgress*255/100));
        } else {
            textPaint.setAlpha(255);
        }
        drawMessage(canvas);
    }

    /**
     * Draws the message centred on the view centre, both horizontally and vertically.
     */
    private void drawMessage(Canvas canvas) {

        float messageWidth = textPaint.measureText(message);

        textBaselineY = textPaint.descent() - textPaint.ascent();
        textBaselineY = (textBaselineY / 2) - textPaint.descent()+centerY;

        float x = centerX - messageWidth / 2;

        canvas.drawText(message, x, textBaselineY, textPaint);
    }

    /**
     * Reacts only to the first touch of a gesture, and only when it lands inside the inner circle.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only handle ACTION_DOWN
        if (event.getAction() != MotionEvent.ACTION_DOWN) {

            return false;
        }
        // Check is click happened circle
        if (isInsideCircle(event.getX(), event.getY())) {

            onButtonClick();
        }
        // Returning false for ACTION_DOWN means the view receives no further events from the
        // gesture, which is all this view needs.
        return false;
    }

    /**
     * Sets the mode and its starting state but neither redraws nor schedules animation frames;
     * start does both.
     */
    @Override
    public void setMode(WorkingMode mode) {

        ColorUtils.log(TAG, "initialize " + mode.name());
        workingMode = mode;

        // Select what style of progress widget should be displayed
        switch (workingMode) {

            case PLAY_BUTTON:

                progressState = ProgressState.INITIALIZING;
                ColorUtils.log(TAG, "setWidgetStyle: Set progress state " + progressState.name());
                break;
            case SCANNING:

                progressState = ProgressState.STARTING;
                ColorUtils.log(TAG, "setWidgetStyle: Set progress state " + progressState.name());
                break;
            case MESSAGE_DISPLAY:
                break;
        }
    }

    /**
     * Synchronized because it is public and changes progressState, which the handlers also read.
     * Without a listener every click is ignored.
     */
    public synchronized void onButtonClick() {

        ColorUtils.log(TAG, "onButtonClick");

        // Drop events if events listener is not set
        if (eventsListener != null) {

            // In PLAY_BUTTON the click drives the state machine; in any other mode it only
            // notifies the listener.
            if (workingMode == WorkingMode.PLAY_BUTTON){

                // A click on a CREATED widget starts the inner rim grow at once.
                if (progressState == ProgressState.CREATED) {

                    progressState = ProgressState.INITIALIZING;
                    ColorUtils.log(TAG, "onButtonClick: Set progress state " + progressState.name());
                    // Prepare inner preloading rim
                    preparationHandler.sendEmptyMessageDelayed(0,0);

                }

                if (progressState == ProgressState.RUNNING) {

                    eventsListener.onAnimationStart();
                }

                else if (progressState == ProgressState.READY) {

                    // The move to STARTING happens only when the listener's isCancelled returns
                    // true; otherwise the widget stays READY.
                    if (eventsListener.isCancelled()) {

                        // Prepare to start progress
                        progressState = ProgressState.STARTING;
                        ColorUtils.log(TAG, "onButtonClick: Set progress state " + progressState.name());
                        preparationHandler.sendEmptyMessageDelayed(0,0);
                    }
                }

                else if ((progressState == ProgressState.RUNNING) ||
                    (progressState == ProgressState.FINISHED)) {

                    eventsListener.onAnimationStart();
                }

                invalidate();
            } else {

                // Other modes leave the state untouched and forward every click to the listener.
                eventsListener.onAnimationStart();
            }
        }
    }

    /**
     * Tests whether the touch is within circleRadius of the centre, trying cheap checks before the
     * exact squared distance. With radius 90, dx=60 and dy=50: 110 exceeds 90, both fall within
     * 90, and 3600+2500 = 6100 is within 8100, so the touch is inside.
     */
    private boolean isInsideCircle(float touchedX, float touchedY) {

        boolean insideCircle = true;

        float dx = Math.abs(touchedX-centerX);
        float dy = Math.abs(touchedY-centerY);

        // Find the distance of click to the center of circle
        boolean test1 = (dx + dy <= circleRadius);
        // dx+dy within the radius means the point lies in a diamond that fits inside the circle,
        // so the result is true without squaring.
        if (!test1)
        {
            // Past the radius on either axis means outside the bounding square, so the answer is
            // false.
            boolean test2 = (dx <= circleRadius);
            if (test2) {

                test2 = (dy <= circleRadius);
                if (test2) {

                    // Only points between the diamond and the square need the full Pythagorean
                    // check.
                    boolean test3 = (Math.pow(dx, 2) + Math.pow(dy, 2) <= Math.pow(circleRadius, 2));
                    insideCircle = test3;
                }
                else
                    insideCircle = false;
            }
            else
                insideCircle = false;
        }
        return insideCircle;
    }

    /**
     * Tells the listener, if set, that the inner rim has finished growing and the widget is READY.
     */
    private void notifyWidgetReady() {

        ColorUtils.log(TAG, "notifyOnWidgetReady");
        if (eventsListener != null) {

            eventsListener.onAnimationEnd();
        }
    }

    /**
     * Tells the listener, if set, that start-up has finished just before the state becomes
     * RUNNING.
     */
    private void notifyProgressStart() {

        ColorUtils.log(TAG, "notifyOnProgressStart");
        if (eventsListener != null) {

            eventsListener.isAnimating();
        }
    }

    @Override
    public void setEventsListener(EventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    /**
     * Redraws only when the value changes. The flag chooses the spinner drawable at once and the
     * finish colours the next time showMessage runs.
     */
    @Override
    public void setAlternativeProgressColor(boolean alternative) {

        if (alternative != alternativeColor) {

            alternativeColor = alternative;
            invalidationHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Resets the per-run animation state and restarts the state machine from the mode's first
     * state. Helpers left non-null would otherwise resume their old timing.
     */
    @Override
    public void start() {

        angle = 0;
        innerRimAnim = null;
        outerRimAnim = null;
        outerAlphaAnim = null;
        finishAnim = null;
        scanRim = null;
        switch (workingMode) {

            case PLAY_BUTTON:
                progressState = ProgressState.INITIALIZING;
                break;
            case SCANNING:
                progressState = ProgressState.STARTING;
                break;
            case MESSAGE_DISPLAY:
                progressState = ProgressState.CREATED;
                break;
        }
        ColorUtils.log(TAG, "resetState: Set progress state " + progressState.name());

        // The redraw goes through the handler, so it runs on the looper thread the view was
        // created on.
        invalidationHandler.sendEmptyMessage(0);
        // Removing pending frames first keeps two chains of preparation messages from running at
        // once.
        preparationHandler.removeMessages(0);
        preparationHandler.sendEmptyMessageDelayed(0, delayMs);
    }

    /**
     * Ends the run with a message. A null or empty argument keeps the previous message.
     */
    @Override
    public void showMessage(String message) {

        ColorUtils.log(TAG, "finishProgress " + message);

        if ((message != null) && (!message.isEmpty())) {
            this.message = message;
        }

        // A running widget fades to the message over finishDuration; in any other state it jumps
        // straight to FINISHED.
        if (progressState == ProgressState.RUNNING) {

            progressState = ProgressState.STOPPING;
            ColorUtils.log(TAG, "finishProgress: Set progress state " + progressState.name());
            applyFinishColors();
            preparationHandler.sendEmptyMessageDelayed(0, 0);
        }
        else {

            progressState = ProgressState.FINISHED;
            ColorUtils.log(TAG, "finishProgress: Set progress state " + progressState.name());
            applyFinishColors();
            invalidationHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Applies the finish colours: not-ok colour on the background and inner rim when
     * alternativeColor is set, otherwise the ok colour on the background only.
     */
    private void applyFinishColors() {

        if (alternativeColor) {

            backgroundPaint.setColor(notOkColor);
            // Alpha is reapplied because setColor replaced it with the colour's own alpha.
            backgroundPaint.setAlpha(backgroundAlpha);
            innerRimPaint.setColor(notOkColor);
        }
        else {

            backgroundPaint.setColor(okColor);
            backgroundPaint.setAlpha(backgroundAlpha);
        }
    }

    /**
     * Stores the new progress and its angle; nothing is redrawn here, since RUNNING redraws every
     * frame anyway.
     */
    @Override
    public void setProgress(int progress) {

        if (this.progress != progress) {

            this.angle = angleFromPercent(progress);
            this.progress = progress;
        }
    }

    /**
     * Converts the stored angle back to percent, with truncation both ways: 33 percent becomes 118
     * degrees and reads back as 32.
     */
    @Override
    public int getProgress() {

        return percentFromAngle(this.angle);
    }

    /**
     * 360 degrees maps to 100 percent; the result is truncated toward zero.
     */
    private int percentFromAngle(int angle) {

        return (int) (angle * 100 / 360.0f);
    }

    /**
     * 100 percent maps to 360 degrees, e.g. 50 gives 180; fractions are truncated.
     */
    private int angleFromPercent(int percent) {

        return (int) (percent * 360 / 100.0f);
    }

    @Override
    public void animateProgress(int percent, long animateMillis) {
    }

    /**
     * Replaces only the background paint colour and leaves circleColor unchanged, so setupPaints
     * would restore the old colour.
     */
    @Override
    public void setBackgroundColor(int color) {

        // Apply color to background
        backgroundPaint.setColor(color);
        // Reapplies backgroundAlpha because setColor just replaced it with the colour's own alpha.
        backgroundPaint.setAlpha(backgroundAlpha);
        invalidationHandler.sendEmptyMessage(0);
    }

    /**
     * The message is always stored, but only MESSAGE_DISPLAY shows it at once; the other modes
     * show it when they reach FINISHED or STOPPING.
     */
    @Override
    public void setMessageToDisplay(String message) {

        ColorUtils.log(TAG, "setMessageToDisplay " + message);
        this.message = message;

        // Invalidate only when view is in mesage display mode
        if (workingMode == WorkingMode.MESSAGE_DISPLAY) {

            invalidationHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Changes the mode without touching progressState; unlike setMode, it redraws but does not
     * choose a starting state.
     */
    @Override
    public void setWorkingMode(WorkingMode mode) {

        if (workingMode != mode) {

            workingMode = mode;
            invalidationHandler.sendEmptyMessage(0);
        }
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    /**
     * The new radius is seen by drawing and hit testing but not by the rectangles or the animation
     * maxima until the next size change.
     */
    public void setCircleRadius(float circleRadius) {
        this.circleRadius = circleRadius;
    }


    /**
     * Returns this class's own padding field; setupBoundsCircularStyle reads these overridden
     * getters.
     */
    @Override
    public int getPaddingTop() {
        return paddingTop;
    }


    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    @Override
    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }


    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }


    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getRimColor() {
        return innerRimColor;
    }

    public void setRimColor(int rimColor) {
        this.innerRimColor = rimColor;
    }

    public Shader getRimShader() {
        return innerRimPaint.getShader();
    }

    public void setRimShader(Shader shader) {
        this.innerRimPaint.setShader(shader);
    }

    public int getRimWidth() {
        return rimWidth;
    }

    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
    }

    /**
     * Frees the action icon bitmap; no handler messages are removed, so a pending animation chain
     * keeps running.
     */
    @Override
    public void stop() {

        releaseDrawables();
    }

    /**
     * Animation driver: each message redraws, advances the animation for the current state, and
     * queues the next message delayMs later. The chain ends on its own once the state reaches one
     * with no branch here, such as READY, RUNNING or FINISHED.
     */
    private Handler preparationHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            ColorUtils.log(TAG, "mPreparationHandler handleMessage: mPreparationHandler");
            // Invalidating first means each message produces a frame showing the values computed
            // in the previous step.
            invalidate();

            ColorUtils.log(TAG, "mPreparationHandler progress state " + progressState.name());

            if (progressState == ProgressState.INITIALIZING) {

                ColorUtils.log(TAG, "mInnerPreparationAnimProgressRadius " + innerAnimRadius
                        + " mInnerPreparationAnimProgressMax " + innerRadiusMax);
                ColorUtils.log(TAG, "mOutherPreparationAnimProgressRadius " + outerAnimRadius
                        + " mOutherPreparationAnimProgressMax " + outerRadiusMax);

                // Animate the preparation rims
                switch (workingMode) {

                    // Only PLAY_BUTTON has an inner grow here; in other modes this state just
                    // reschedules.
                    case PLAY_BUTTON:

                        // Created on the first frame so its timing starts when the animation is
                        // first shown, not when the widget is built.
                        if (innerRimAnim == null) {

                            innerRimAnim = new AnimationTimingHelper(0.0f, circleRadius, innerGrowDuration);
                            innerRimAnim.start();
                        }

                        float newInnerRadius = innerRimAnim.getCurrentValueFloat();
                        // innerRadiusMax equals circleRadius after layout; reaching it completes
                        // the grow and moves the widget to READY.
                        if (newInnerRadius < innerRadiusMax) {

                            innerAnimRadius = newInnerRadius;
                            ColorUtils.log(TAG, "Grow inner new Radius " + innerAnimRadius);
                        } else {

                            innerAnimRadius = innerRadiusMax;
                            ColorUtils.log(TAG, "Finished growing");
                            notifyWidgetReady();
                            progressState = ProgressState.READY;
                            ColorUtils.log(TAG, "mPreparationHandler: Set progress state " + progressState.name());
                        }
                        break;
                }
                // Schedule next progress animation
                ColorUtils.log(TAG, "mPreparationHandler Send empty delayed message " + delayMs);
                // Rescheduled even after the switch to READY; that next message matches no state
                // branch, which is where the chain stops.
                preparationHandler.sendEmptyMessageDelayed(0,delayMs);
            }

            else if (progressState == ProgressState.STARTING) {

                ColorUtils.log(TAG, "mInnerPreparationAnimProgressRadius " + innerAnimRadius
                        + " mInnerPreparationAnimProgressMax " + innerRadiusMax);
                ColorUtils.log(TAG, "mOutherPreparationAnimProgressRadius " + outerAnimRadius
                        + " mOutherPreparationAnimProgressMax " + outerRadiusMax);

                // PLAY_BUTTON grows only the outer rim, since the inner one is already complete
                // from INITIALIZING; SCANNING grows both in sequence.
                switch (workingMode) {
                    case PLAY_BUTTON: {
                        if (outerRimAnim == null) {

                            outerRimAnim = new AnimationTimingHelper(0.0f,
                                    outerRadius,
                                    outerGrowDuration);
                            outerAlphaAnim = new AnimationTimingHelper(0,
                                    outerRimAlpha,
                                    outerGrowDuration);
                            outerRimAnim.start();
                            outerAlphaAnim.start();
                        }

                        float newOutherRadius = outerRimAnim.getCurrentValueFloat();
                        if (newOutherRadius < outerRadiusMax) {

                            outerAnimRadius = newOutherRadius;
                            outerAnimAlpha = outerAlphaAnim.getCurrentValue();
                            ColorUtils.log(TAG, "Grow outher new Radius " + outerAnimRadius + " alpha " + outerAnimAlpha);
                        } else {

                            outerAnimRadius = outerRadiusMax;
                            outerAnimAlpha = outerRimAlpha;
                            ColorUtils.log(TAG, "Finished growing");
                            notifyProgressStart();
                            progressState = ProgressState.RUNNING;
                            ColorUtils.log(TAG, "mPreparationHandler: Set progress state " + progressState.name());
                        }
                        break;
                    }
                    case SCANNING:
                        // A null phase means a fresh start, either the first run or one reset by
                        // start.
                        if (scanRim == null) {
                            scanRim = ScanRim.innerRim;
                        }
                        // Each message advances at most one phase, so finishing the outer rim and
                        // entering RUNNING take separate messages.
                        switch (scanRim) {
                            case innerRim:
                                if (innerRimAnim == null) {

                                    innerRimAnim = new AnimationTimingHelper(0.0f, circleRadius, innerGrowDuration);
                                    innerRimAnim.start();
                                }

                                float newInnerRadius = innerRimAnim.getCurrentValueFloat();
                                if (newInnerRadius < innerRadiusMax) {

                                    innerAnimRadius = newInnerRadius;
                                    ColorUtils.log(TAG, "Grow inner new Radius " + innerAnimRadius);
                                } else {

                                    innerAnimRadius = innerRadiusMax;
                                    scanRim = ScanRim.outherRim;
                                }
                                break;
                            case outherRim:
                                if (outerRimAnim == null) {

                                    outerRimAnim = new AnimationTimingHelper(0.0f,
                                            outerRadius,
                                            outerGrowDuration);
                                    outerAlphaAnim = new AnimationTimingHelper(0,
                                            outerRimAlpha,
                                            outerGrowDuration);
                                    outerRimAnim.start();
                                    outerAlphaAnim.start();
                                }

                                float newOutherRadius = outerRimAnim.getCurrentValueFloat();
                                if (newOutherRadius < outerRadiusMax) {

                                    outerAnimRadius = newOutherRadius;
                                    outerAnimAlpha = outerAlphaAnim.getCurrentValue();
                                    ColorUtils.log(TAG, "Grow outher new Radius " + outerAnimRadius + " alpha " + outerAnimAlpha);
                                } else {

                                    outerAnimRadius = outerRadiusMax;
                                    outerAnimAlpha = outerRimAlpha;
                                    scanRim = ScanRim.ended;
                                }
                                break;
                            // Reached one message after the outer rim completes; RUNNING then
                            // takes over redrawing through onDraw.
                            case ended:
                                ColorUtils.log(TAG, "Finished growing");
                                notifyProgressStart();
                                progressState = ProgressState.RUNNING;
                                ColorUtils.log(TAG, "mPreparationHandler: Set progress state " + progressState.name());
                                break;
                        }
                        break;
                }

                // Schedule next progress animation
                ColorUtils.log(TAG, "mPreparationHandler Send empty delayed message " + delayMs);
                // Like the INITIALIZING branch, the message after RUNNING is reached finds no
                // matching state and ends the chain.
                preparationHandler.sendEmptyMessageDelayed(0, delayMs);
            }

            else if (progressState == ProgressState.STOPPING) {

                ColorUtils.log(TAG, "mPreparationHandler state STOPING");
                // Animate the background dropping
                if (finishAnim == null) {

                    // The fade runs from 0 to finishTarget over finishDuration, so
                    // finishAnimProgress works as a percentage.
                    finishAnim = new AnimationTimingHelper(0, finishTarget, finishDuration);
                    finishAnim.start();
                }

                int finalAnimProgress = finishAnim.getCurrentValue();
                // Values below the target feed the fade; at or past it the progress is clamped to
                // 100 and the widget becomes FINISHED.
                if (finalAnimProgress < finishTarget) {

                    finishAnimProgress = finalAnimProgress;
                    ColorUtils.log(TAG, "finishing animation progress " + finishAnimProgress);
                } else {
                    // Clamping to 100 leaves the background and text at full alpha for every later
                    // FINISHED draw.
                    finishAnimProgress = 100;
                    ColorUtils.log(TAG, "finishing animation progress " + finishAnimProgress);
                    progressState = ProgressState.FINISHED;
                    ColorUtils.log(TAG, "mPreparationHandler: Set progress state " + progressState.name());
                }
                // Schedule next animation frame
                ColorUtils.log(TAG, "mPreparationHandler Send empty delayed message " + delayMs);
                // After FINISHED this last message matches no state, so the chain stops.
                preparationHandler.sendEmptyMessageDelayed(0,delayMs);
            }
        }
    };

    /**
     * Defers invalidate to a message so that callers' redraw requests run on the looper thread the
     * view was created on.
     */
    private Handler invalidationHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            ColorUtils.log("PROGRESSWIDGET", "handleMessage: mInvalidationHandler");
            invalidate();
        }
    };
}
