/*
 * Splash-style ad view that shows a video, an image or a local HTML page full screen, with an
 * advertiser label at the bottom right and a skip ring in a top-right row. initViews builds every
 * child once, so the fields are set before any public method runs, and the whole view stays hidden
 * until a show method is called. showImage, showHtml and playVideo each make the view visible and
 * switch which of the two stacked media children is shown. pauseVideo stores the playback
 * position, and resumeVideo reloads the stored path and seeks back to it.
 */
package com.sohu.news.ads.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.res.AdConfig;

/**
 *
 * 广告展示视图：视频、图片或网页，右上角带跳过按钮
 *
 */
public class AdVideoView extends RelativeLayout {

    private VideoView videoView;
    /**
     * Public so callers can drive the countdown ring and react to taps on it.
     */
    public RoundProgressBar skipProgress;
    private TextView preloadHint;
    private TextView dspText;
    /**
     * Set only by playVideo; resumeVideo does nothing while it is empty.
     */
    private String videoPath;
    /**
     * Playback position in milliseconds recorded by pauseVideo; stays 0 if the video was never
     * paused, so a resume then restarts from the beginning.
     */
    private int savedPosition;
    private GifWebView mediaView;

    public AdVideoView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * 展示图片
     */
    public void showImage(String picPath) {
        setVisibility(View.VISIBLE);
        mediaView.setPath(picPath);
        mediaView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.INVISIBLE);
        preloadHint.setVisibility(View.INVISIBLE);
    }

    public void showHtml(String htmlPath) {
        setVisibility(View.VISIBLE);
        // The file scheme turns a local path into a URL that loadUrl accepts, so htmlPath should
        // be absolute.
        mediaView.loadUrl("file://" + htmlPath);
        mediaView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.INVISIBLE);
        preloadHint.setVisibility(View.VISIBLE);
    }

    /**
     * 播放视频
     */
    public void playVideo(String filePath) {
        setVisibility(View.VISIBLE);
        this.videoPath = filePath;
        videoView.setVideoPath(filePath);
        // Start and muting are deferred until the player is prepared, because preparing the media
        // happens asynchronously after setVideoPath.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // 倒计时广告不播放声音
                mp.setVolume(0, 0);
                // The exception is logged inside the callback so that a failing start does not
                // propagate out of it.
                try {
                    videoView.start();
                } catch (Exception e) {
                    Logger.printException(e);
                }
            }
        });
        mediaView.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.VISIBLE);
        // The preload hint is shown for video and HTML ads and hidden for images.
        preloadHint.setVisibility(View.VISIBLE);
    }

    public void setDspText(String dsp) {
        // An empty or null advertiser name leaves only the suffix in the label.
        dspText.setText((TextUtils.isEmpty(dsp) ? "" : dsp) + AdConfig.DSP_TEXT_SUFFIX);
        // (1 << 30) - 1 is the largest size a MeasureSpec can carry, so AT_MOST with it lets the
        // label measure to its natural text size.
        int w = MeasureSpec.makeMeasureSpec((1 << 30) - 1, MeasureSpec.AT_MOST);
        int h = MeasureSpec.makeMeasureSpec((1 << 30) - 1, MeasureSpec.AT_MOST);
        dspText.measure(w, h);
        // The bitmap is sized from the measured width and height, which include the padding
        // applied in initViews, so that padding must be set before the first call.
        Bitmap bg = createRoundedBackground(android.graphics.Color.parseColor("#0d000000"), android.graphics.Color.parseColor("#4dffffff"),
                dspText.getMeasuredWidth(), dspText.getMeasuredHeight(), 2, AdUtils.dpToPx(1));
        // This replaces the plain background colour set in initViews.
        dspText.setBackgroundDrawable(new BitmapDrawable(bg));
    }

    private void initViews(Context context) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout content = new RelativeLayout(context);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.setBackgroundColor(android.graphics.Color.parseColor("#f9f9f9"));
        //播放视频的view
        videoView = new VideoView(context);
        // MATCH_PARENT together with alignment to all four parent edges stretches the video across
        // the whole content area.
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoParams.addRule(CENTER_IN_PARENT);
        videoParams.addRule(ALIGN_PARENT_RIGHT);
        videoParams.addRule(ALIGN_PARENT_TOP);
        videoParams.addRule(ALIGN_PARENT_LEFT);
        videoParams.addRule(ALIGN_PARENT_BOTTOM);
        videoView.setLayoutParams(videoParams);
        //展示图片的view
        mediaView = new GifWebView(context);
        content.addView(videoView);
        // mediaView is added after videoView, so it draws on top when both are visible.
        content.addView(mediaView);
        videoView.setVisibility(View.INVISIBLE);
        mediaView.setVisibility(View.INVISIBLE);
        //右下角广告主展示
        LayoutParams dspTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dspTextParams.setMargins(0, 0, AdUtils.dpToPx(14), AdUtils.dpToPx(124));
        dspTextParams.addRule(ALIGN_PARENT_RIGHT);
        dspTextParams.addRule(ALIGN_PARENT_BOTTOM);
        dspText = new TextView(context);
        dspText.setTextSize(11);
        dspText.setTextColor(android.graphics.Color.parseColor("#ffffff"));
        dspText.setPadding(AdUtils.dpToPx(5), AdUtils.dpToPx(3), AdUtils.dpToPx(5), AdUtils.dpToPx(3));
        dspText.setBackgroundColor(android.graphics.Color.parseColor("#99303032"));
        dspText.setLayoutParams(dspTextParams);
        content.addView(dspText);
        // The initial call gives the label its bordered background before any advertiser name is
        // known.
        setDspText("");
        LinearLayout advLin2 = new LinearLayout(context);
        LayoutParams advLin2Parmas = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        advLin2Parmas.addRule(ALIGN_PARENT_RIGHT);
        advLin2Parmas.setMargins(0, AdUtils.dpToPx(10), AdUtils.dpToPx(10), 0);
        advLin2.setLayoutParams(advLin2Parmas);
        advLin2.setOrientation(LinearLayout.HORIZONTAL);
        advLin2.setGravity(Gravity.CENTER_VERTICAL);
        //预加载提示
        preloadHint = new TextView(context);
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvParams.setMargins(0, 0, AdUtils.dpToPx(12), 0);
        preloadHint.setText("已在wifi环境下预加载");
        preloadHint.setTextSize(10);
        preloadHint.setVisibility(View.GONE);
        preloadHint.setTextColor(android.graphics.Color.parseColor("#99ffffff"));
        preloadHint.setLayoutParams(tvParams);
        advLin2.addView(preloadHint);
        //用于展示跳过广告的进度加载圈
        skipProgress = new RoundProgressBar(context);
        LayoutParams params = new LayoutParams(AdUtils.dpToPx(35), AdUtils.dpToPx(35));
        skipProgress.setLayoutParams(params);
        String TEXT_SKIP = "跳过";
        skipProgress.setDefaultText(TEXT_SKIP);
        int ad_text_size_skip = 12;
        skipProgress.setTextSize(AdUtils.dpToPx(ad_text_size_skip));
        skipProgress.setRoundWidth(AdUtils.dpToPx(2));
        skipProgress.setTextColor(android.graphics.Color.parseColor("#ffd1d1d1"));
        skipProgress.setCricleColor(android.graphics.Color.parseColor("#00000000"));
        skipProgress.setCricleProgressColor(android.graphics.Color.parseColor("#8CFFFFFF"));
        skipProgress.setShowOnlyefaultText(true);
        advLin2.addView(skipProgress);
        content.addView(advLin2);
        addView(content);
        // The view starts hidden; only showImage, showHtml or playVideo makes it visible.
        setVisibility(INVISIBLE);
    }

    /**
     * 暂停mp4播放
     */
    public void pauseVideo() {
        if (videoView != null) {
            videoView.pause();
            // The position is read after pausing so that resumeVideo seeks to where playback
            // actually stopped.
            savedPosition = videoView.getCurrentPosition();
            Logger.debug("mp4 currentPosition==onPause" + savedPosition);
        }
    }

    /**
     * 带boder的圆角背景
     *
     * @param bgColor    填充色
     * @param strokColor 边框颜色
     * @param width      宽
     * @param height     高
     * @param radius     圆角弧度
     * @param strockW    边框宽度
     */
    private Bitmap createRoundedBackground(int bgColor, int strokColor, int width, int height, int radius, int strockW) {
        // The rectangle is filled first and then stroked with the same bounds; a stroke is centred
        // on the rectangle edge, so only its inner half lands inside the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF r = new RectF(0, 0, width, height);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(bgColor);
        p.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(r, radius, radius, p);
        p.setColor(strokColor);
        p.setStrokeWidth(strockW);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(r, radius, radius, p);
        return bitmap;
    }

    /**
     * 恢复mp4播放
     */
    public void resumeVideo() {
        if (videoView != null && !TextUtils.isEmpty(videoPath)) {
            // Resetting the path reloads the media before the seek to savedPosition and the start
            // are applied.
            videoView.setVideoPath(videoPath);
            videoView.seekTo(savedPosition);
            videoView.start();
            Logger.debug("mp4 currentPosition==onResume" + savedPosition);
        }
    }
}
