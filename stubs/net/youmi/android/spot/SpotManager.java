/*
 * Tracks only a showing flag; other calls do nothing.
 */
package net.youmi.android.spot;

import android.content.Context;

/**
 * 插屏广告 SDK 的替身：只记住是否有插屏广告打开，不加载也不显示广告
 */
public class SpotManager {

	private static SpotManager instance = new SpotManager();

	private boolean showing = false;

	public static SpotManager getInstance(Context context) {
		return instance;
	}

	public void loadSpotAds() {
	}

	public void showSpotAds(Context context) {
		showing = true;
	}

	// 关闭插屏广告，返回之前是否有广告打开
	public boolean disMiss(boolean isBack) {
		boolean was = showing;
		showing = false;
		return was;
	}

	public void unregisterSceenReceiver() {
	}
}
