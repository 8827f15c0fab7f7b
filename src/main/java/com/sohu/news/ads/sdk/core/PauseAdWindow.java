/*
 * setAd keeps the ad and then gets the bitmap from a local file path or through ImageLoader. The
 * result reaches PauseWindowCallback as onShow or onShowFailed. Impression and show trackings are
 * saved only when a bitmap is actually shown. Tapping the image saves click trackings and opens
 * the click-through url. release detaches both the callback and the ad, so an image that arrives
 * later, or a later tap, does nothing.
 */
package com.sohu.news.ads.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.adsdk.tracking.expose.Plugin_ExposeAction;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAdBoby;
import com.sohu.news.ads.sdk.download2.ImageLoader;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.log.Logger;
import com.sohu.news.ads.sdk.model.AdCommon;

import java.io.File;

/**
 * 暂停广告视图：图片，右上角带关闭按钮，由PopupManager放进PopupWindow展示
 */
public class PauseAdWindow extends RelativeLayout {

	/**
	 * Each showImage call gives onShow for a bitmap or onShowFailed for null, unless release came
	 * first. onClose comes only from a tap on the close label.
	 */
	public interface PauseWindowCallback {
		void onClose();

		void onShow();

		void onShowFailed();
	}

	/**
	 * Nulled by release, so an image that arrives afterwards shows nothing.
	 */
	private PauseWindowCallback callback;
	private ImageView imageView;
	/**
	 * Set by setAd before the image load starts, so showImage and onAdClick can read it. It is
	 * null again after release.
	 */
	private AdCommon ad;

	public PauseAdWindow(Context context, PauseWindowCallback callback) {
		super(context);
		this.callback = callback;
		imageView = new ImageView(context);
		// FIT_XY stretches the image to the view's size, ignoring its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAdClick();
			}
		});
		addView(imageView);
		//右上角关闭按钮
		TextView closeView = new TextView(context);
		// A 20 dp square label, pinned to the top-right corner by the two rules below.
		LayoutParams closeParams = new LayoutParams(AdUtils.dpToPx(20), AdUtils.dpToPx(20));
		closeParams.addRule(ALIGN_PARENT_TOP);
		closeParams.addRule(ALIGN_PARENT_RIGHT);
		closeView.setLayoutParams(closeParams);
		// ARGB colour: alpha 0x99 (153 of 255, about 60% opaque) over a dark grey.
		closeView.setBackgroundColor(Color.parseColor("#99303032"));
		closeView.setText("关闭");
		closeView.setTextColor(Color.WHITE);
		closeView.setTextSize(7);
		closeView.setGravity(Gravity.CENTER);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked because release may already have cleared the callback.
				if (PauseAdWindow.this.callback != null) {
					PauseAdWindow.this.callback.onClose();
				}
			}
		});
		addView(closeView);
	}

	/**
	 * 加载广告图片：离线广告的图片是本地文件，其余从网络下载
	 */
	public void setAd(AdCommon ad) {
		this.ad = ad;
		String resource = ad.getStaticResource();
		// An empty resource fails at once. A path that exists on disk is decoded synchronously,
		// and an undecodable file makes decodeFile return null, which also ends in onShowFailed.
		// Anything else goes to ImageLoader.
		if (TextUtils.isEmpty(resource)) {
			showImage(null);
		} else if (new File(resource).exists()) {
			showImage(BitmapFactory.decodeFile(resource));
		} else {
			ImageLoader.getInstance().loadImage(resource, new ImageLoader.ImageCallback() {
				@Override
				public void onSuccess(Bitmap bitmap) {
					showImage(bitmap);
				}

				@Override
				public void onFail() {
					showImage(null);
				}
			});
		}
	}

	private void showImage(Bitmap bitmap) {
		// After release the callback is null, so a late image is dropped and nothing is reported.
		if (callback == null) {
			return;
		}
		if (bitmap == null) {
			callback.onShowFailed();
			return;
		}
		imageView.setImageBitmap(bitmap);
		callback.onShow();
		//impression上报
		AdUtils.saveImpressionTracking(ad.getImpression(), Plugin_ExposeAdBoby.PAD);
		// Show trackings are saved after onShow, with the same PAD type as the impression.
		AdUtils.saveExposeTracking(ad.getTrackings(), Plugin_ExposeAdBoby.PAD, Plugin_ExposeAction.EXPOSE_SHOW);
	}

	private void onAdClick() {
		// Taps before setAd, or after release, are ignored.
		if (ad == null) {
			return;
		}
		AdUtils.saveExposeTracking(ad.getClickTrackings(), Plugin_ExposeAdBoby.PAD, Plugin_ExposeAction.EXPOSE_CLICK);
		if (AdUtils.isNotEmpty(ad.getClickThrough())) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getClickThrough()));
				// NEW_TASK is required because context may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	/**
	 * Also clears the displayed bitmap. The view itself is not removed from its parent here.
	 */
	public void release() {
		callback = null;
		ad = null;
		imageView.setImageBitmap(null);
	}
}
