/*
 * start lays a clickable overlay over the container and calls playNext. playNext starts the next
 * ad on the host player and reports its impression, creativeView and start urls. After that, a
 * main-thread task re-reads the player position every 500 ms, reports each quartile and offset
 * point once as the position passes it, and moves on when the position reaches the ad's duration.
 * Starting a newer manager cancels the older one's polling and overlay.
 */
package com.sohu.news.ads.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sohu.adsdk.tracking.TrackingManager;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAction;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAdBoby;
import com.sohu.adsdk.tracking.expose.Plugin_VastTag;
import com.sohu.news.ads.sdk.download3.AdDownloadManager;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.iterface.IVideoAdPlayer;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.AdsResponse;
import com.sohu.news.ads.sdk.model.OffsetTracking;
import com.sohu.news.ads.sdk.res.Const;

import java.util.ArrayList;

/**
 * 前贴片广告播放：按顺序在宿主播放器上播放广告，跟随播放位置上报，最后一个播完后交还正片
 */
public class AdsManager {

	/**
	 * Static, so a newly started AdsManager (for example the one built for continue-play) stops
	 * the one still following the player.
	 */
	private static AdsManager playingManager = null;

	private Context context;
	private IVideoAdPlayer player;
	private ViewGroup container;
	/**
	 * The ads in play order, read by index. With an empty list, the first playNext hands the
	 * player straight back to content.
	 */
	private ArrayList<AdsResponse> lists;
	/**
	 * Stays -1 until start, so the first playNext moves it to 0. After the last ad it equals
	 * lists.size().
	 */
	private int index = -1;
	/**
	 * 盖在播放器上：右上角显示倒计时，点击打开落地页
	 */
	private TextView adView;
	/**
	 * The last position (seconds) already reported for the current ad; every event whose point
	 * is later than it and not later than the player's position is reported once.
	 */
	private int reported;
	/**
	 * Bound to the main looper, so every progress tick runs on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single shared Runnable, so removeCallbacks(progressTask) cancels whichever tick is
	 * pending.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			onProgress();
		}
	};

	public AdsManager(Context context, IVideoAdPlayer player, ViewGroup container,
			ArrayList<AdsResponse> lists) {
		this.context = context;
		this.player = player;
		this.container = container;
		this.lists = lists;
	}

	/**
	 * If a different manager is still registered, it is stopped first, which cancels its pending
	 * tick and removes its overlay before this manager takes over.
	 */
	public void start() {
		if (playingManager != null && playingManager != this) {
			playingManager.stop();
		}
		playingManager = this;
		adView = new TextView(context);
		adView.setGravity(Gravity.TOP | Gravity.RIGHT);
		adView.setPadding(0, AdUtils.dpToPx(10), AdUtils.dpToPx(10), 0);
		adView.setTextColor(Color.WHITE);
		adView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAdClick();
			}
		});
		// The overlay fills the container, so a tap anywhere on the video reaches onAdClick, while
		// the countdown text sits top-right.
		container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		playNext();
	}

	private void playNext() {
		// Cancels the pending tick first, so a tick scheduled for the previous ad cannot run
		// against the new index.
		handler.removeCallbacks(progressTask);
		index++;
		if (index >= lists.size()) {
			// 最后一个广告播完，交还正片
			stop();
			// Cleared so that a later start of another manager finds nothing to stop.
			playingManager = null;
			Logger.info("AdsManager 广告播放完毕，播放正片");
			player.playContent();
			return;
		}
		AdsResponse ad = lists.get(index);
		// 继续播放时从这个广告开始
		Const.playingPosition = ad.getAdSequence();
		// Starting at -1 rather than 0 lets a point at second 0 count as passed on the first tick.
		reported = -1;
		String url = ad.getMediaFile();
		// 已缓存完成的素材从本地文件播放
		if (AdDownloadManager.getInstance().isFileComplete(url)) {
			// getTask is read only after isFileComplete reports a finished download; the remote
			// url is then replaced with the local file path.
			url = AdDownloadManager.getInstance().getTask(url).getFilePath();
		}
		Logger.info("AdsManager 播放广告" + ad.getAdSequence() + ":" + url);
		player.playAd(url);
		// The impression goes through AdUtils, while creativeView and start go through report,
		// which drops empty urls.
		AdUtils.saveImpressionTracking(ad.getImpression(), Plugin_ExposeAdBoby.PAD);
		report(ad.getCreativeView());
		report(ad.getStart());
		// 宿主播放器开始播放后再读位置
		handler.postDelayed(progressTask, 500);
	}

	/**
	 * duration is treated as seconds, because it is compared with the rounded position.
	 */
	private void onProgress() {
		AdsResponse ad = lists.get(index);
		int duration = ad.getDuration();
		// 四舍五入到秒
		int position = (player.getCurrentPosition() + 500) / 1000;
		// Quartile points use integer division: a 15-second ad gives 3, 7 and 11 (45/4 = 11). If
		// the position jumps from 2 to 8 within one tick, the first quartile and the midpoint are
		// both reported in that tick.
		if (passed(duration / 4, position)) {
			report(ad.getFirstQuartile());
		}
		if (passed(duration / 2, position)) {
			report(ad.getMidpoint());
		}
		if (passed(duration * 3 / 4, position)) {
			report(ad.getThirdQuartile());
		}
		// Offset trackings passed in this tick are collected and saved in a single call.
		ArrayList<OffsetTracking> offsets = new ArrayList<OffsetTracking>();
		for (OffsetTracking tracking : ad.getSdkTracking()) {
			if (passed(tracking.getOffset(), position)) {
				offsets.add(tracking);
			}
		}
		AdUtils.saveExposeTracking(offsets, Plugin_ExposeAdBoby.PAD, Plugin_ExposeAction.EXPOSE_SHOW);
		// Taking the max means a position that moves backwards cannot report the same points
		// again.
		reported = Math.max(reported, position);
		// Checked after the quartile and offset reports, so a tick that reaches the end still
		// reports every point passed on the way before reporting complete.
		if (position >= duration) {
			report(ad.getComplete());
			playNext();
			return;
		}
		// 剩余秒数：当前广告余下的加上后面广告的时长
		int remaining = duration - position;
		// Example: ads of 15 and 5 seconds, with the first at position 4, give 11 + 5 = 16, shown
		// as 16秒. With Const.showCountDown off, the text is blank.
		for (int i = index + 1; i < lists.size(); i++) {
			remaining += lists.get(i).getDuration();
		}
		adView.setText(Const.showCountDown ? remaining + "秒" : "");
		handler.postDelayed(progressTask, 500);
	}

	/**
	 * True only for a point later than the last reported position and not beyond the current one,
	 * so each point fires at most once per ad.
	 */
	private boolean passed(int point, int position) {
		return point > reported && point <= position;
	}

	/**
	 * Each url that AdUtils.isNotEmpty accepts is stored through TrackingManager as a PAD show
	 * tracking from the SDK source.
	 */
	private void report(String url) {
		if (AdUtils.isNotEmpty(url)) {
			TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.PAD, url,
					Plugin_VastTag.SOHUSDK, Plugin_ExposeAction.EXPOSE_SHOW);
		}
	}

	/**
	 * Acts on the ad at the current index: sets Const.adClicked, saves the SDK click trackings,
	 * then opens the click-through url, logging any failure to start the activity.
	 */
	private void onAdClick() {
		AdsResponse ad = lists.get(index);
		Const.adClicked = true;
		AdUtils.saveExposeTracking(ad.getSdkClickTracking(), Plugin_ExposeAdBoby.PAD,
				Plugin_ExposeAction.EXPOSE_CLICK);
		if (AdUtils.isNotEmpty(ad.getClickThrough())) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getClickThrough()));
				// NEW_TASK is required because context may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	/**
	 * Stops following the player and removes the overlay; the player is not handed back.
	 */
	private void stop() {
		handler.removeCallbacks(progressTask);
		container.removeView(adView);
	}
}
