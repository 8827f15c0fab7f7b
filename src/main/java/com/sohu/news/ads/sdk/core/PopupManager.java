/*
 * Keeps at most one pause-ad popup open, through a lazily made singleton and static state. show
 * opens a window only when none is showing, taking width, height, x and y from data[0] to data[3];
 * dismiss closes it and clears the state.
 */
package com.sohu.news.ads.sdk.core;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sohu.news.ads.sdk.log.Logger;

public class PopupManager {
	private PopupManager(){

	}

	private static PopupManager instance;

	public static PopupManager getInstance() {
		if (instance == null) {
			instance = new PopupManager();
		}
		return instance;
	}

	private static boolean showing = false;

	private static PopupWindow popupWindow;

	public void show(ViewGroup parent, PauseAdWindow window, int[] data) {
		try {
			if (!PopupManager.isShowing()) {
				popupWindow = new PopupWindow(window, data[0], data[1]);
				popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, data[2], data[3]);
				PopupManager.showing = true;
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public void dismiss() {
		try {
			if (popupWindow != null && PopupManager.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
				PopupManager.showing = false;

			}
		} catch (Exception e) {
			Logger.error(e);
			// The window went with its screen; clear the state so a later show is not blocked.
			popupWindow = null;
			PopupManager.showing = false;
		}
	}

	public static boolean isShowing(){
		return showing;
	}
}
