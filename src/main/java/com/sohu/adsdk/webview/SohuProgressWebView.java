/*
 * Vertical layout with a thin progress bar above a SohuWebView; the bar tracks page loading and
 * hides once loading completes. Its chrome client extends SohuWebChromeClient, so the geolocation
 * prompt still runs, and it can also push the page title into a TextView supplied by an outer
 * view. Outer views get the inner WebView through getWebView and release it with destory.
 */
package com.sohu.adsdk.webview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sohu.adsdk.webview.utils.WebViewLog;

/**
 * 带进度条的WebView
 */
public class SohuProgressWebView extends LinearLayout {

    private Context mContext;
    private ProgressBar mProgressBar;
    private SohuWebView mWebView;
    private TextView titleTextView;

    public SohuProgressWebView(Context context){
        super(context);
        this.mContext = context;
        initView();
        initData();
    }
    public void setTitleTextView(TextView titleTextView){
        this.titleTextView = titleTextView;
    }
    private void initView(){
        setOrientation(LinearLayout.VERTICAL);
        mProgressBar = new ProgressBar(mContext,null, android.R.attr.progressBarStyleHorizontal);
        // The height of 5 is in raw pixels, not scaled.
        mProgressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,5));
        // ProgressBar sets the clip level from the progress, so at 40 of the default maximum of
        // 100 the left 40% shows in the fill color.
        ClipDrawable d = new ClipDrawable(new ColorDrawable(Color.parseColor("#ee2f10")), Gravity.LEFT, ClipDrawable.HORIZONTAL);//设置水平样式和填充颜色
        mProgressBar.setProgressDrawable(d);
        addView(mProgressBar);

        mWebView = new SohuWebView(mContext);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mWebView);
    }
    private void initData(){
        //使用SohuWebChromeClient（地理定位需用户允许），并在此更新进度条和标题
        mWebView.setWebChromeClient(new SohuWebChromeClient(mContext){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if(mProgressBar != null){
                    // At 100 the bar is hidden and the title, if a TextView was given, is set from
                    // the finished page; any lower value shows the bar again, so the next page
                    // load brings it back.
                    if(newProgress == 100){
                        if(titleTextView != null){
                            titleTextView.setText(view.getTitle());
                        }
                        mProgressBar.setVisibility(View.GONE);
                    }else{
                        if(mProgressBar.getVisibility() == View.GONE)
                            mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress(newProgress);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }
    public WebView getWebView(){
        return mWebView;
    }
    public void destory(){
        try{
            if(mWebView != null){
                removeView(mWebView);
                // Loading about:blank stops the current page before destroy; mWebView is then
                // nulled, so a second call does nothing.
                mWebView.loadUrl("about:blank");
                mWebView.destroy();
                mWebView = null;
            }
        }catch (Exception e){
            WebViewLog.printeException(e);
        }
    }
}
