/*
 * Draws a circular progress indicator: a ring in circleColor, a translucent filled disc inside it,
 * optional centered text, and a progress arc in circleProgressColor. Each onDraw turns progress
 * and max into a percentage and an arc sweep. Style 0 draws a stroked arc from 12 o'clock with the
 * text. Style 1 draws a filled wedge from 6 o'clock. The color, size and width setters only store
 * values and do not trigger a redraw.
 */
package com.sohu.news.ads.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.sohu.news.ads.sdk.log.Logger;

public class RoundProgressBar extends View {

    private int circleColor;
    private int circleProgressColor;
    private int textColor;
    private float textSize;
    private float roundWidth;
    private int max;
    private int progress;
    private boolean showText;
    private int style;
    private Paint progressPaint;
    private Paint backgroundPaint;
    private boolean showOnlyDefaultText;
    private String defaultText;

    /**
     * When true, defaultText replaces the percentage; defaultText must be non-null by the next
     * draw, because measureText is called on it.
     */
    public void setShowOnlyefaultText(boolean onlyDefaultText) {
        this.showOnlyDefaultText = onlyDefaultText;
    }

    public void setDefaultText(String text) {
        defaultText = text;
    }

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Defaults: black ring; arc and text in white at 0x8C alpha, about 55% opaque; 15 px text; 5
     * px ring; max 100; text shown; style 0.
     */
    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        circleColor = Color.parseColor("#000000");
        circleProgressColor = Color.parseColor("#8CFFFFFF");
        textColor = Color.parseColor("#8CFFFFFF");
        textSize = 15;
        roundWidth = 5;
        max = 100;
        showText = true;
        style = 0;
        progressPaint = new Paint();
        backgroundPaint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Center and radius both come from the width. Example: width 100 with roundWidth 5 gives
        // center 50 and radius (int) 47.5 = 47, so the 5 px stroke spans 44.5 to 49.5.
        int centreX = getWidth() / 2;
        int centreY = getWidth() / 2;

        int radius = (int) (centreX - roundWidth / 2);

        progressPaint.setColor(circleColor);

        backgroundPaint.setColor(Color.parseColor("#4d000000"));
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(roundWidth);
        progressPaint.setAntiAlias(true);
        canvas.drawCircle(centreX, centreY, radius, progressPaint);
        Log.e("log", centreX + "");
        progressPaint.setStrokeWidth(0);
        progressPaint.setColor(textColor);
        progressPaint.setTextSize(textSize);
        progressPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // Float division, then truncation. Example: progress 30 of max 80 gives 0.375 * 100 = 37.
        int percent = (int) (((float) progress / (float) max) * 100);

        // The disc's radius is centre minus roundWidth, 45 in the width-100 example, so it sits
        // inside the ring.
        canvas.drawCircle(centreX, centreX, centreX - roundWidth, backgroundPaint);

        if (showText && style == 0) {
            if (!showOnlyDefaultText) {
                float textWidth = progressPaint.measureText(percent + "%");
                canvas.drawText(percent + "%", centreX - textWidth / 2, centreX + textSize, progressPaint);
            } else {
                float textWidth = progressPaint.measureText(defaultText);
                canvas.drawText(defaultText, centreX - textWidth / 2, centreX + textSize / 3, progressPaint);
            }
        }
        progressPaint.setStrokeWidth(roundWidth);
        progressPaint.setColor(circleProgressColor);
        RectF oval = new RectF(centreX - radius, centreY - radius, centreX
                + radius, centreY + radius);

        switch (style) {
            case 0:
                progressPaint.setStyle(Paint.Style.STROKE);
                // Integer math with a negative factor, so the arc runs counterclockwise from 12
                // o'clock. Example: 25 of 100 gives 25 * -360 / 100 = -90 degrees.
                canvas.drawArc(oval, -90, (progress * -360 / max), false, progressPaint);
                break;
            case 1:
                progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // Zero progress draws nothing in this style; otherwise the wedge runs clockwise
                // from 6 o'clock.
                if (progress != 0)
                    canvas.drawArc(oval, 90, progress * 360 / max, true, progressPaint);
                break;
        }
    }

    /**
     * Throws for 0 or negative values, because max is a divisor for the percentage and the sweep.
     */
    public synchronized void setMax(int max) {
        if (max <= 0) {
            throw new IllegalArgumentException("max not less than 1");
        }
        this.max = max;
    }

    /**
     * Negative values throw, and values above max are clamped to it; example: 150 with max 100
     * stores 100. postInvalidate allows the call from a thread other than the UI thread.
     */
    public synchronized void setProgress(int progress) {
        Logger.info("tf=====" + progress);
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            postInvalidate();
        }

    }

    public void setCricleColor(int cricleColor) {
        this.circleColor = cricleColor;

    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.circleProgressColor = cricleProgressColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }
}
