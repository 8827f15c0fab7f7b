package com.sohu.adsdk.webview.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * WebView 用到的按钮图片（占位图：一个纯色图形，上面写一个词）
 */
public class SohuDrawable {

    private static SohuDrawable instance;

    public static synchronized SohuDrawable getInstance() {
        if (instance == null) {
            instance = new SohuDrawable();
        }
        return instance;
    }

    /**
     * @param key SohuWebViewConst 中的图片key
     * @return 每次调用返回一个新的Drawable
     */
    public Drawable getBinaryDrawable(String key) {
        if (SohuWebViewConst.TITLEWEBVIEW_CLOSEBTN.equals(key)) {
            return new WordDrawable(new RectShape(), Color.GRAY, "关闭");
        }
        return new WordDrawable(new OvalShape(), Color.DKGRAY, "关闭");
    }

    private static class WordDrawable extends ShapeDrawable {
        private final String word;
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        WordDrawable(Shape shape, int color, String word) {
            super(shape);
            this.word = word;
            getPaint().setColor(color);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
            super.onDraw(shape, canvas, paint);
            Rect bounds = getBounds();
            textPaint.setTextSize(bounds.width() / 3f);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(word, bounds.exactCenterX(), bounds.exactCenterY() - (fm.ascent + fm.descent) / 2, textPaint);
        }
    }
}
