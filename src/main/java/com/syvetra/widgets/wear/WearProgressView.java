package com.syvetra.widgets.wear;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.syvetra.widgets.progress.R;

/**
 * Draws a progress meter for wear devices, either as a round wedge over a
 * full background circle or as a bar over a background rectangle.
 */
public class WearProgressView extends View implements WearProgressControl{
    private static final String TAG = "WearProgress";

    // Colors
    private int backgroundColor = 0xff40255b;
    private int progressColor = 0xff895bb9;

    // Underlying wear type
    private WearType wearType = WearType.ROUND;

    // Progress values and rects
    private int progress = 0;
    private RectF outerRect;
    private RectF circleRect;
    private RectF progressRect;
    private boolean laidOut = false;

    // Size and location
    private int viewHeight = 0, viewWidth = 0, diameter = 0;
    private int paddingTop = 0, paddingBottom = 0, paddingLeft = 0, paddingRight = 0;
    // Paints
    private Paint backgroundPaint = new Paint(), progressPaint = new Paint();

    // sweepAngle is the visual output of the progress wedge
    private float sweepAngle = 0f;
    /**
     * Setters queue invalidate() on the looper of the thread that created the view instead of
     * calling it directly.
     */
    private Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }
    };

    public WearProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context.obtainStyledAttributes(attrs, R.styleable.WearProgress));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // The smaller side, e.g. 320x290 gives 290.
        diameter = (w != h ? Math.min(w, h) : w);
        // Paints and rects are rebuilt on every size change; layoutRects sets laidOut, which
        // setProgress requires.
        updatePaints();
        layoutRects();
        invalidate();
    }

    /**
     * Reads the attributes specified in the xml layout.
     *
     * @param a The attributes of the XML tag that is inflating the view
     */
    private void readAttributes(TypedArray a) {
        try {
            this.progressColor = a.getColor(R.styleable.WearProgress_wearProgressColor,
                    progressColor);

            this.backgroundColor = a.getColor(
                    R.styleable.WearProgress_wearBackgroundColor, backgroundColor);

            this.progress = a
                    .getInt(R.styleable.WearProgress_wearProgress, progress);

            String type = a.getString(R.styleable.WearProgress_wearType);

            // Only "round" in any case selects ROUND; a missing or other value gives RECT,
            // overriding the field default.
            if ((type !=null) && (type.equalsIgnoreCase("ROUND"))) {
                wearType = WearType.ROUND;
            } else {
                wearType = WearType.RECT;
            }
        } finally {
            // The TypedArray is recycled even when a read throws.
            a.recycle();
        }

    }

    private void updatePaints() {
        // Background
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setDither(true);

        // Bar
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setDither(true);
    }

    private void layoutRects() {
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();

        // outerRect must be set first because progressToWidth reads its width.
        outerRect = new RectF(paddingLeft, paddingTop, viewWidth - paddingRight, viewHeight
                - paddingBottom);

        progressRect = new RectF(paddingLeft, paddingTop, paddingLeft + progressToWidth(progress),
                viewHeight - paddingBottom);

        // The round shape is drawn in a square centered in outerRect so it stays a circle.
        float side = Math.min(outerRect.width(), outerRect.height());
        circleRect = new RectF(outerRect.centerX() - side / 2f, outerRect.centerY() - side / 2f,
                outerRect.centerX() + side / 2f, outerRect.centerY() + side / 2f);

        sweepAngle = progressToAngle(progress);

        laidOut = true;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (wearType == WearType.ROUND) {
            // A start of 360 is the same as 0 and a sweep of 360 is the full circle; useCenter
            // fills it as a disk.
            canvas.drawArc(circleRect, 360, 360, true, backgroundPaint);

            // -90 starts the wedge at twelve o'clock and it grows clockwise.
            canvas.drawArc(circleRect, -90, sweepAngle, true, progressPaint);
        } else {
            canvas.drawRect(outerRect, backgroundPaint);

            canvas.drawRect(progressRect, progressPaint);


        }

    }

    /**
     * Calculate the degrees that should be filled in as progress
     */
    private int progressToAngle(int progress) {
        // E.g. 25 gives 90 degrees; 33 gives 118, since 118.8 is truncated.
        return (int) (progress * 360 / 100.0f);
    }

    private float progressToWidth(int progress) {
        // E.g. a width of 200 with progress 40 gives 80.
        return outerRect.width() * progress / 100.0f;
    }

    @Override
    public void setWearType(WearType type) {
        this.wearType = type;
        redrawHandler.sendEmptyMessage(0);
    }

    @Override
    public void setProgress(int progress) {
        // Ignore values outside 0-100; before the rects are laid out the value is only stored
        if ((progress >= 0) && (progress <= 100)) {
            this.progress = progress;

            // Both shapes are updated so a later wear type change shows the current value.
            if (laidOut) {
                sweepAngle = progressToAngle(progress);
                progressRect.right = paddingLeft + progressToWidth(progress);
            }

            redrawHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Set the background color of the progress component
     *
     * @param color
     *            background color
     */
    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        // Without this the paints keep the old color until the next size change.
        updatePaints();
        redrawHandler.sendEmptyMessage(0);
    }

    /**
     * Set the color of the progress arc
     *
     * @param color
     *            progress color
     */
    @Override
    public void setProgressColor(int color) {
        this.progressColor = color;
        updatePaints();
        redrawHandler.sendEmptyMessage(0);
    }
}
