/*
 * Shows a web page in a half-screen container: the caller sets the container and forward URL, then
 * forwardByHalfBrowse builds the SohuCloseWebView, puts it in the container with a slide-up
 * animation and loads the URL. Closing, from the view's close button or closeHalfBrowse, slides
 * the view down and, when that animation ends, blanks the page, removes the view, hides the
 * container and notifies the CloseCallback. destoryHalfBrowse tears down at once, clearing the URL
 * and the view so the next forward builds a new one. The showing flag stops close from running
 * twice.
 */
package com.sohu.news.ads.sdk.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.sohu.adsdk.webview.SohuCloseWebView;
import com.sohu.news.ads.sdk.iterface.IHalfBrowse;
import com.sohu.news.ads.sdk.log.Logger;

/**
 * 半屏浏览工具类
 * */
public class HalfBrowseManager implements IHalfBrowse {
	
	private CloseCallback closeCallback;
	
	private ViewGroup halfParentView;
	private SohuCloseWebView closeWebView = null;
	/**
	 * Set true only when the view is added and animated in; closeHalfBrowse does nothing while it
	 * is false.
	 */
	private boolean showing = false;
	private String forwardUrl;
	

	public void setCloseCallback(CloseCallback callback) {
		closeCallback = callback;
	}

	public void setForwardUrl(String fUrl) {
		forwardUrl = fUrl;
		Logger.log("HalfBrowseUtil setForwardUrl " + "");
	}

	//显示半屏的webview
	public void forwardByHalfBrowse(Context ctx) {
		// Returns silently unless a context, a container and a non-empty URL are all present.
		try {
			if (ctx == null) {
				Logger.log("HalfBrowseUtil forwardByHalfBrowse ctx = null");
				return;
			}
			if (halfParentView == null) {
				Logger.log("HalfBrowseUtil forwardByHalfBrowse halfParentView = null");
				return;
			}
			if (TextUtils.isEmpty(forwardUrl)) {
				Logger.log("HalfBrowseUtil forwardByHalfBrowse forwardUrl = null");
				return;
			}
			
			// The view is reused across calls until destoryHalfBrowse nulls it, so the close
			// listener is attached only when it is created.
			if (closeWebView == null) {
				
				Logger.log("HalfBrowseUtil forwardByHalfBrowse closeWebView is null");
				closeWebView = new SohuCloseWebView(ctx);
				Logger.log("new SohuCloseWebView closeWebView ="+closeWebView);
				closeWebView
						.setWebViewCallBack(new SohuCloseWebView.WebViewCallBack() {
							@Override
							public void onCloseClick() {
								closeHalfBrowse();
							}
						});
			} else {
				
				Logger.log("HalfBrowseUtil closeWebView is not null");
				Logger.log("halfParentView = " + halfParentView);
				Logger.log("closeWebView = " + closeWebView);
				if (halfParentView.getChildCount() > 0) {
					Logger.log("halfParentViewFirstChild = "
							+ halfParentView.getChildAt(0));
				}
			}
			
			// This also removes the web view itself, so the following check finds it absent and
			// the view is added and slid in again on each call.
			halfParentView.removeAllViews();
			
			if (halfParentView.indexOfChild(closeWebView) == -1) {
				Logger.log("HalfBrowseUtil forwardByHalfBrowse halfParentView not have closeWebView"
						+ halfParentView);
				halfParentView.addView(closeWebView);
				
				// Close sets the container to GONE, so it must be made visible again before the
				// view can be seen.
				if (halfParentView.getVisibility() == View.GONE
						|| halfParentView.getVisibility() == View.INVISIBLE) {
					halfParentView.setVisibility(View.VISIBLE);
				}

				AnimationSet animationSet = new AnimationSet(true);
				// Relative to the parent, Y goes from 1.0 to 0: the view starts one parent height
				// below and slides up over 400 ms, and fillAfter keeps it at the end position.
				TranslateAnimation translateAnimation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
				translateAnimation.setDuration(400);
				animationSet.addAnimation(translateAnimation);
				animationSet.setFillAfter(true);
				closeWebView.startAnimation(animationSet);
				showing = true;
			} else {
				Logger.log("HalfBrowseUtil forwardByHalfBrowse halfParentView have closeWebView");
			}
			// Reached for both a new and a reused view, so the page is always reloaded with the
			// current URL.
			closeWebView.loadUrl(forwardUrl);
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	@Override
	public void setHalfParentView(ViewGroup parentView) {
		halfParentView = parentView;
		Logger.log("HalfBrowseUtil setHalfParentView " + parentView);
	}

	@Override
	public boolean hasHalfBrowse() {
		boolean has = false;
		try {
			if (halfParentView == null) {
				Logger.log("HalfBrowseUtil hasHalfBrowse halfParentView = null");
				has = false;
			} else if (TextUtils.isEmpty(forwardUrl)) {
				Logger.log("HalfBrowseUtil hasHalfBrowse forwardUrl = null");
				has = false;
			} else {
				// True only while the view is a child of the container; after close or destroy it
				// has been removed.
				if (halfParentView.indexOfChild(closeWebView) > -1) {
					Logger.log("HalfBrowseUtil hasHalfBrowse halfParentView have closeWebView");
					has = true;
				} else {
					Logger.log("HalfBrowseUtil hasHalfBrowse halfParentView not have closeWebView");
					has = false;
				}
			}
		} catch (Exception e) {
			Logger.log(e);
		}
		return has;
	}

	@Override
	public void destoryHalfBrowse() {
		try {
			Logger.log("HalfBrowseUtil destoryHalfBrowse " + "");
			showing = false;
			// Clearing the URL makes closeHalfBrowse return early and hasHalfBrowse report false
			// until a new URL is set.
			forwardUrl = null;
			if (halfParentView != null) {
				halfParentView.removeView(closeWebView);
			}
			if (closeWebView != null) {
				closeWebView.destory();
				closeWebView = null;
			}
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	@Override
	public void closeHalfBrowse() {
		try {
			Logger.log("HalfBrowseUtil closeHalfBrowse " + "");
			if (halfParentView == null) {
				Logger.log("HalfBrowseUtil closeHalfBrowse halfParentView = null");
				return;
			}
			if (TextUtils.isEmpty(forwardUrl)) {
				Logger.log("HalfBrowseUtil closeHalfBrowse forwardUrl = null");
				return;
			}
			if (!showing) {
				Logger.log("HalfBrowseUtil closeHalfBrowse is not show");
				return;
			}

			// Cleared before the animation, so a second close during the 400 ms slide returns at
			// the check above.
			showing = false;
			AnimationSet animationSet = new AnimationSet(true);
			// Relative to the view itself, Y goes from 0 to 1.0, sliding it down by its own
			// height.
			TranslateAnimation translateAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
			translateAnimation.setDuration(400);
			animationSet.addAnimation(translateAnimation);
			animationSet.setFillAfter(true);
			closeWebView.startAnimation(animationSet);
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// These null checks matter because destoryHalfBrowse may null the view or run
					// while the slide is still in progress.
					if (closeWebView != null) {
						closeWebView.loadUrl("about:blank");
					}
					if (halfParentView != null) {
						halfParentView.removeView(closeWebView);
						// Hiding the container here is undone by forwardByHalfBrowse's visibility
						// check on the next show.
						if (halfParentView.getVisibility() == View.VISIBLE)
							halfParentView.setVisibility(View.GONE);
					}
					if(closeCallback != null){
						closeCallback.onClose();
					}
				}
			});
		} catch (Exception e) {
			Logger.log(e);
		}
	}
	/**
	 * Called only at the end of the close animation, not when destoryHalfBrowse tears down.
	 */
	public interface CloseCallback{
		public void onClose();
	}

}
