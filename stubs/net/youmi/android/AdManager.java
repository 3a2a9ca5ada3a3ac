/*
 * Gives one shared instance; init ignores arguments.
 */
package net.youmi.android;

import android.content.Context;

/**
 * 广告 SDK 的替身：只有 MainActivity 调用的成员，不连接任何广告服务
 */
public class AdManager {

	private static AdManager instance = new AdManager();

	public static AdManager getInstance(Context context) {
		return instance;
	}

	public void init(String appId, String appSecret, boolean isTestModel) {
	}
}
