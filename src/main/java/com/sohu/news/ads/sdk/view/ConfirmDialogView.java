/*
 * Builds the confirm dialog's content in code, with no layout resource. It is a vertical stack: a
 * bold, centered notice text, a one-pixel divider, and a 50 dp row. The row holds cancelTextView
 * and confirmTextView, split evenly around a one-pixel vertical divider. Everything sits on a
 * white rounded-rectangle background. Callers fill in the notice and attach the two click
 * listeners through the setters, which do nothing if their view is null.
 */
package com.sohu.news.ads.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sohu.news.ads.sdk.helper.AdUtils;

public class ConfirmDialogView extends LinearLayout {
    private TextView notifyTextView;
    private TextView confirmTextView;
    private TextView cancelTextView;
    public ConfirmDialogView(Context context){
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        // The radius 30 is passed as raw pixels; unlike the other sizes here, it does not go
        // through dpToPx.
        setBackgroundDrawable(createRoundBackground(30, 30, 0, Color.WHITE));
        notifyTextView = new TextView(context);
        notifyTextView.setBackgroundColor(Color.TRANSPARENT);
        notifyTextView.setPadding(AdUtils.dpToPx(25), AdUtils.dpToPx(25), AdUtils.dpToPx(25), AdUtils.dpToPx(25));
        // The fixed 280 dp width decides the whole dialog's width, because the divider and the
        // button row only match their parent.
        notifyTextView.setLayoutParams(new ViewGroup.LayoutParams(AdUtils.dpToPx(280),ViewGroup.LayoutParams.WRAP_CONTENT));
        notifyTextView.setTextColor(Color.BLACK);
        notifyTextView.setGravity(Gravity.CENTER);
        notifyTextView.setTextSize(17);
        notifyTextView.setTypeface(Typeface.DEFAULT_BOLD);
        addView(notifyTextView);

        ImageView hline = new ImageView(context);
        ViewGroup.LayoutParams hlineparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1);
        hline.setBackgroundColor(Color.parseColor("#e5e5e5"));
        hline.setLayoutParams(hlineparams);
        addView(hline);
        LinearLayout cancleAndConfirmLayout = new LinearLayout(context);
        cancleAndConfirmLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,AdUtils.dpToPx(50)));
        cancleAndConfirmLayout.setOrientation(LinearLayout.HORIZONTAL);
        cancleAndConfirmLayout.setBackgroundColor(Color.TRANSPARENT);
        cancelTextView = new TextView(context);
        // Width 0 with weight 1 on both buttons splits the row's remaining width evenly beside the
        // one-pixel divider. weight is set after setLayoutParams but still applies, because the
        // view holds this same params object.
        LinearLayout.LayoutParams cancleTextViewParams = new LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
        cancelTextView.setLayoutParams(cancleTextViewParams);
        cancleTextViewParams.weight = 1;
        cancelTextView.setText("取消");
        cancelTextView.setTextColor(Color.parseColor("#a6a6a6"));
        cancelTextView.setGravity(Gravity.CENTER);
        cancelTextView.setTextSize(17);
        cancleAndConfirmLayout.addView(cancelTextView);
        ImageView vline = new ImageView(context);
        LinearLayout.LayoutParams vlineparams = new LinearLayout.LayoutParams(1,ViewGroup.LayoutParams.MATCH_PARENT);
        // With 15 dp margins above and below, the vertical divider is 20 dp tall inside the 50 dp
        // row.
        vlineparams.setMargins(0, AdUtils.dpToPx(15), 0, AdUtils.dpToPx(15));
        vline.setBackgroundColor(Color.parseColor("#e5e5e5"));
        vline.setLayoutParams(vlineparams);
        cancleAndConfirmLayout.addView(vline);

        confirmTextView = new TextView(context);
        LinearLayout.LayoutParams confirmParams = new LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
        confirmTextView.setLayoutParams(confirmParams);
        confirmParams.weight = 1;
        confirmTextView.setText("继续");
        confirmTextView.setTextColor(Color.BLACK);
        confirmTextView.setGravity(Gravity.CENTER);
        confirmTextView.setTextSize(17);
        cancleAndConfirmLayout.addView(confirmTextView);
        addView(cancleAndConfirmLayout);
    }
    /**
     * Builds a filled rounded rectangle. Each radii array holds one x/y pair per corner, so
     * repeating one value eight times rounds all four corners equally. The paint color fills the
     * shape.
     */
    private static ShapeDrawable createRoundBackground(float outerR, float innerR, float inset, int color) {
        float[] ro = new float[] { outerR, outerR, outerR, outerR, outerR, outerR, outerR, outerR };
        float[] ri = new float[] { innerR, innerR, innerR, innerR, innerR, innerR, innerR, innerR };
        RoundRectShape rr = new RoundRectShape(ro, new RectF(inset, inset, inset, inset), ri);

        ShapeDrawable drawable = new ShapeDrawable(rr);
        Paint p = drawable.getPaint();
        p.setColor(color);
        return drawable;
    }
    public void setNotifyText(String notify){
        if(notifyTextView != null){
            notifyTextView.setText(notify);
        }
    }
    public void setCancleOnclickListener(OnClickListener onClickListener){
        if(cancelTextView != null){
            cancelTextView.setOnClickListener(onClickListener);
        }
    }
    public void setConfirmOnclickListener(OnClickListener onClickListener){
        if(confirmTextView != null){
            confirmTextView.setOnClickListener(onClickListener);
        }
    }
}
