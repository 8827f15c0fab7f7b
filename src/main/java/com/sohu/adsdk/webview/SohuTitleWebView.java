package com.sohu.adsdk.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.adsdk.webview.bean.ActionInfo;
import com.sohu.adsdk.webview.utils.ActionUtil;
import com.sohu.adsdk.webview.utils.AppUtil;
import com.sohu.adsdk.webview.utils.SohuDrawable;
import com.sohu.adsdk.webview.utils.SohuWebViewConst;
import com.sohu.adsdk.webview.utils.WebViewLog;
import com.sohu.android.plugin.widget.PluginToast;

import java.util.List;

/**
 * 这个WebView带一个标题栏，标题栏有个显示标题的textview，最右边有个关闭按钮
 */
public class SohuTitleWebView extends LinearLayout {

    private Context mContext;
    private WebView mWebView;
    private SohuProgressWebView progressWebView;
    private WebViewCallBack callBack;
    /**
     * Created by initTitleView and shared with the progress view, so it must exist before that
     * view is built.
     */
    private TextView titleTv;

    public SohuTitleWebView(Context context){
        super(context);
        this.mContext = context;
        setOrientation(VERTICAL);
        initView();
    }
    /**
     * Removes the wrapper before destroying its WebView; if initView failed, progressWebView may
     * be null and the exception is only logged.
     */
    public void destory(){
        try{
            removeView(progressWebView);
            progressWebView.destory();
        }catch (Exception e){
            WebViewLog.printeException(e);
        }
    }
    public WebView getWebView(){
        return mWebView;
    }
    public void setWebViewCallBack(WebViewCallBack callBack){
        this.callBack = callBack;
    }
    private void initView(){
        try{
            // Must run first: it creates titleTv for setTitleTextView, and adding the bar before
            // the WebView puts it on top in this vertical layout.
            initTitleView();
            progressWebView = new SohuProgressWebView(mContext);
            progressWebView.setTitleTextView(titleTv);
            mWebView = progressWebView.getWebView();
            progressWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mWebView.setWebViewClient(new SohuWebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d("SohuAdActivity", "shouldOverrideUrlLoading==" + url);
                    // false lets the WebView load the URL itself; true means parserAction has
                    // handled or dropped it.
                    return parserAction(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if(titleTv != null){
                        // Shown on each page start until onPageFinished or progress 100 replaces
                        // it.
                        titleTv.setText("网页加载中...");
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if(titleTv != null){
                        // Sets the title when a page finishes; the progress view also sets it at
                        // progress 100.
                        titleTv.setText(view.getTitle());
                    }
                }
            });
            mWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        // NEW_TASK lets startActivity work when mContext is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // 查询能处理该 intent 的应用，优先交给系统应用
                        PackageManager pm = mContext.getPackageManager();
                        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
                        // The first resolving app flagged as system wins, and the intent is pinned
                        // to its package; if none is a system app, any handler may take it.
                        for (ResolveInfo info : apps) {
                            ApplicationInfo appInfo = info.activityInfo.applicationInfo;
                            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                intent.setPackage(appInfo.packageName);
                                break ;
                            }
                        }
                        // Resolving again after pinning checks that something can still open the
                        // link; with no handler a toast is shown and nothing is started.
                        ResolveInfo info = pm.resolveActivity(intent, 0);
                        if (info == null) {
                            PluginToast.makeText(mContext,"您的手机未安装任何浏览器应用，无法完成下载",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        WebViewLog.printeException(e);
                    }
                }
            });
            // Added after the title bar, so it fills the space below it.
            addView(progressWebView);
        }catch (Exception e){
            WebViewLog.printeException(e);
        }
    }
    //初始化标题栏
    private void initTitleView(){
        RelativeLayout titleRelativeLayout = new RelativeLayout(mContext);
        titleRelativeLayout.setBackgroundColor(Color.parseColor("#e8ebee"));
        // The bar spans the full width, with its height taken from AppUtil.dpi2px(49).
        titleRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,AppUtil.dpi2px(49,mContext)));
        addView(titleRelativeLayout);

        titleTv = new TextView(mContext);
        // The size is in scaled pixels, the TextView default unit.
        titleTv.setTextSize(18);
        titleTv.setId(1111);
        // Kept to one line at most 14 ems wide, with an ellipsis at the end for longer titles.
        titleTv.setSingleLine(true);
        titleTv.setMaxEms(14);
        titleTv.setEllipsize(TextUtils.TruncateAt.END);
        titleTv.setTextColor(Color.parseColor("#333334"));
        RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        title_params.addRule(RelativeLayout.CENTER_VERTICAL);
        title_params.leftMargin = AppUtil.dpi2px(15,mContext);
        titleTv.setLayoutParams(title_params);
        titleRelativeLayout.addView(titleTv);

        ImageButton closeBtn = new ImageButton(mContext);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callBack != null){
                    callBack.onCloseClick();
                }
            }
        });
        // Sized by AppUtil.dpi2px(16), right-aligned with a right margin from AppUtil.dpi2px(20),
        // and centered vertically in the bar.
        closeBtn.setBackgroundDrawable(SohuDrawable.getInstance().getBinaryDrawable(SohuWebViewConst.TITLEWEBVIEW_CLOSEBTN));
        RelativeLayout.LayoutParams title_close_params = new RelativeLayout.LayoutParams(AppUtil.dpi2px(16,mContext),AppUtil.dpi2px(16,mContext));
        title_close_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        title_close_params.rightMargin = AppUtil.dpi2px(20,mContext);
        title_close_params.addRule(RelativeLayout.CENTER_VERTICAL);
        closeBtn.setLayoutParams(title_close_params);
        titleRelativeLayout.addView(closeBtn);
    }
    /**
     * Null or empty URLs are ignored.
     */
    public void loadUrl(String mUrl){
        try{
            if(!TextUtils.isEmpty(mUrl)){
                mWebView.loadUrl(mUrl);
            }
        }catch (Exception e){
            WebViewLog.printeException(e);
        }
    }

    /**
     * 解析要加载的地址：
     * 　　http/https 协议交给当前 WebView 自己加载；
     * 　　以 sv:// 开头的按 action 处理：action为2时在当前 WebView 中加载，其他情况跳转到第三方浏览器；
     * 　　其他协议跳转到第三方浏览器。
     * @param url 要加载的url
     * @return 是否拦截该url
     */
    public boolean parserAction(String url){
        try{
            if(!TextUtils.isEmpty(url)){
                if(URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)){
                    return false;
                }else if(url.startsWith("sv://")){
                    ActionInfo actionInfo = ActionUtil.parserActionInfo(url);
                    switch (actionInfo.action){
                        case 2:
                            mWebView.loadUrl(actionInfo.url);
                            break;
                        case 3:
                            ActionUtil.forwardByThirdBrowse(mContext,actionInfo.url);
                            break;
                        default:
                            ActionUtil.forwardByThirdBrowse(mContext,actionInfo.url);
                            break;

                    }
                }else{
                    //自定义协议，跳转
                    ActionUtil.forwardByThirdBrowse(mContext,url);
                }
            }
        }catch (Exception e){
            WebViewLog.printeException(e);
        }
        // Empty URLs and any exception, such as a null ActionInfo, also return true, so the
        // WebView never loads them.
        return true;
    }

    /**
     * Implemented by the owner to close or hide this view on a close tap; without it the button
     * does nothing.
     */
    public interface WebViewCallBack{
        void onCloseClick();
    }
}
