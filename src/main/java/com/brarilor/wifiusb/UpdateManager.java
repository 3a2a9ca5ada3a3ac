/*
 * Checks for an update on a background thread and shows the announcement on the thread that built
 * the manager. The first line of the remote version file is compared with the installed
 * versionCode; a larger value leads to fetching the announcement text. The dialog is then posted
 * through the handler, and its download button opens the apk address with ACTION_VIEW.
 */
package com.brarilor.wifiusb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

/**
 * 软件更新：Config.updateurl 的第一行是最新版本的 versionCode，第二行是其 apk 地址；
 * Config.updatemsg 是更新公告
 */
public class UpdateManager {

	private Context mContext;

	/**
	 * The Handler binds to the looper of the thread that constructs the manager, so update() can
	 * post the dialog back to it from the worker thread.
	 */
	private Handler handler = new Handler();

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void update() {
		new Thread() {
			@Override
			public void run() {
				try {
					String[] info = read(Config.updateurl).split("\n");
					int versionCode = mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0).versionCode;
					// For example, a remote "2" against installed 1 continues, while "1" returns
					// silently. A non-numeric first line throws and is swallowed below.
					if (Integer.parseInt(info[0].trim()) <= versionCode) {
						return;
					}
					// A version file without a second line throws ArrayIndexOutOfBoundsException,
					// which the catch below also swallows.
					final String apk = info[1].trim();
					final String msg = read(Config.updatemsg);
					handler.post(new Runnable() {
						@Override
						public void run() {
							show(msg, apk);
						}
					});
				} catch (Exception e) {
					// 检查更新失败不影响使用
				}
			}
		}.start();
	}

	private String read(String url) throws IOException {
		Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8");
		try {
			// The "\A" delimiter makes the whole stream one token. An empty body makes next()
			// throw, which update() swallows.
			return scanner.useDelimiter("\\A").next();
		} finally {
			scanner.close();
		}
	}

	private void show(String msg, final String apk) {
		new AlertDialog.Builder(mContext).setTitle("发现新版本").setMessage(msg)
				.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk)));
					}
				}).setNegativeButton("以后再说", null).show();
	}
}
