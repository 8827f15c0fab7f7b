/*
 * Pairs the ViewGroup an ad is shown in with the IVideoAdPlayer that plays it. Both are fixed by
 * the constructor and have no setters, so an instance keeps the same view and player.
 */
package com.sohu.news.ads.sdk.model;

import android.view.ViewGroup;

import com.sohu.news.ads.sdk.iterface.IVideoAdPlayer;

public class RequestComponent {
	private ViewGroup container;
	private IVideoAdPlayer player;
    public RequestComponent(ViewGroup container, IVideoAdPlayer player) {
		this.container = container;
		this.player = player;
	}
	public ViewGroup getContainer() {
		return container;
	}
	public IVideoAdPlayer getPlayer() {
		return player;
	}
}
