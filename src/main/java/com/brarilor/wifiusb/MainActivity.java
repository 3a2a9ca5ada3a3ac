/*
 * Shares the phone's external storage over FTP on the Wi-Fi network, with an on/off toggle and
 * connection instructions. onCreate checks Wi-Fi once and, if it is connected, wires the toggle.
 * Turning it on starts IPThread, which reads the Wi-Fi address and posts MSG_RUN. The handler then
 * calls run() on the main thread and shows the Windows and Linux steps. Turning it off posts
 * MSG_STOP, which calls stop() and hides them. The server field links run(), stop() and
 * onDestroy().
 */
package com.brarilor.wifiusb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.youmi.android.AdManager;
import net.youmi.android.spot.SpotManager;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class MainActivity extends ActionBarActivity {

	private UpdateManager mUpdateManager;

	/**
	 * 获取IP
	 */
	final int MSG_GETIP = 0x01;

	/**
	 * 关闭
	 */
	final int MSG_STOP = 0x02;

	/**
	 * 运行
	 */
	final int MSG_RUN = 0x03;

	final int PORT = 2000;

	TextView txt_winip;

	TextView txt_linuxip;

	TextView txt_winhelp;

	TextView txt_linuxhelp;

	ToggleButton toggle_wifi;

	/**
	 * Created while the activity is constructed, so handleMessage runs on the main thread and may
	 * touch the views, while IPThread posts to it from a background thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP:
				stop();
				txt_winhelp.setVisibility(View.GONE);
				txt_winip.setVisibility(View.GONE);
				txt_linuxhelp.setVisibility(View.GONE);
				txt_linuxip.setVisibility(View.GONE);
				toggle_wifi.setEnabled(true);

				break;
			// run() goes first, so the instructions only appear once the server has started; any
			// exception skips them and lands in the catch below.
			case MSG_RUN:
				try {
					run();
					String ip = msg.obj.toString();
					String ftp = "ftp://" + ip + ":" + PORT;
					String wintext = "1.进入控制面板，关闭防火墙。打开IE浏览器，工具-Internet选项-高级-使用被动FTP（去掉勾选)。\n"
							+ "2.打开我的电脑，在地址栏输入:\n" + ftp;
					txt_winip.setText(wintext);
					String linuxtext = "1.打开终端，输入:\nnautilus " + ftp;
					txt_linuxip.setText(linuxtext);
					txt_winhelp.setVisibility(View.VISIBLE);
					txt_winip.setVisibility(View.VISIBLE);
					txt_linuxhelp.setVisibility(View.VISIBLE);
					txt_linuxip.setVisibility(View.VISIBLE);
					Random r = new Random();
					// nextInt(10) returns 0 to 9, and five of those values pass this check, so
					// about half of the successful starts show an interstitial ad.
					int chance = r.nextInt(10);
					if (chance <= 4) {
						// 广告展示失败不影响服务
						try {
							SpotManager.getInstance(MainActivity.this)
									.showSpotAds(MainActivity.this);
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
					// Unchecking fires the toggle's listener, which posts MSG_STOP, so stop() runs
					// and the help texts are hidden.
					toggle_wifi.setChecked(false);
					Toast.makeText(MainActivity.this, "开启失败",
							Toast.LENGTH_SHORT).show();
				}
				// Reached after both success and failure of the start.
				toggle_wifi.setEnabled(true);
				break;

			}
		}
	};

	FtpServer server = null;

	/**
	 * Checks only the TYPE_WIFI network, and is called once, from onCreate.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo.isConnected();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		toggle_wifi = (ToggleButton) findViewById(R.id.toggle_wifi);
		// Without Wi-Fi no listener is attached and the text views are never looked up, so MSG_RUN
		// and MSG_STOP can only come from the listener set in the else branch.
		if (!isWifiConnected(MainActivity.this)) {
			Toast.makeText(MainActivity.this, "请将手机连入wifi网络后，重新打开软件使用",
					Toast.LENGTH_SHORT).show();
			toggle_wifi.setEnabled(false);
		} else {
			// 软件更新
			mUpdateManager = new UpdateManager(this);
			mUpdateManager.update();

			// 初始化广告
			AdManager.getInstance(MainActivity.this).init("YOUR_APP_ID",
					"YOUR_APP_SECRET", false);
			// 请求广告数据
			SpotManager.getInstance(MainActivity.this).loadSpotAds();

			txt_winhelp = (TextView) findViewById(R.id.txt_winhelp);
			txt_winip = (TextView) findViewById(R.id.txt_winip);
			txt_linuxhelp = (TextView) findViewById(R.id.txt_linuxhelp);
			txt_linuxip = (TextView) findViewById(R.id.txt_linuxip);
			toggle_wifi = (ToggleButton) findViewById(R.id.toggle_wifi);
			toggle_wifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								// 在wifi打开的情况下，获取手机ip
								IPThread ipthread = new IPThread();
								ipthread.start();
							} else {
								// 关闭服务
								Message msg = new Message();
								msg.what = MSG_STOP;
								handler.sendMessage(msg);
							}
						}
					});

		}
	}

	class IPThread extends Thread {

		@Override
		public void run() {
			WifiManager wifimanager;
			WifiInfo wifiinfo;
			wifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiinfo = wifimanager.getConnectionInfo();
			int i = wifiinfo.getIpAddress();
			// getIpAddress packs the first octet into the lowest byte; e.g. 0x0501A8C0 gives
			// 192.168.1.5. Masking with 0xFF also removes the sign bits that the >> 24 shift
			// copies in.
			String ip = new StringBuilder().append(i & 0xFF).append(".")
					.append(i >> 8 & 0xFF).append(".").append(i >> 16 & 0xFF)
					.append(".").append(i >> 24 & 0xFF).toString();

			Message msg = new Message();
			msg.what = MSG_RUN;
			msg.obj = ip;
			handler.sendMessage(msg);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item closes the activity, which leads to onDestroy and stops the server.
		if (id == R.id.action_settings) {
			this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a new server on each start, with one user named anonymous and no password set here.
	 * The user gets write permission and external storage as its home, and the server has one
	 * listener on PORT. Exceptions reach the caller, which reports the failure.
	 */
	public void run() throws IOException, FtpException {
		FtpServerFactory serverFactory = new FtpServerFactory();

		BaseUser user = new BaseUser();
		user.setName("anonymous");
		user.setHomeDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		user.setAuthorities(authorities);
		ListenerFactory listenerfactory = new ListenerFactory();
		listenerfactory.setPort(PORT);
		serverFactory.addListener("default", listenerfactory.createListener());
		// The user is saved to the factory's user manager before createServer, so the server it
		// builds knows this user.
		serverFactory.getUserManager().save(user);
		server = serverFactory.createServer();


		server.start();

	}

	public void stop() {
		try {
			// Skips a server that was never created or is already stopped. Exceptions are
			// swallowed, so MSG_STOP handling and onDestroy always carry on.
			if (server != null && !server.isStopped()) {
				server.stop();
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void onDestroy() {
		this.stop();
		// 取消注册广播
		SpotManager.getInstance(MainActivity.this).unregisterSceenReceiver();
		super.onDestroy();
	}

	/**
	 * 有插屏广告时按返回键先关闭广告，否则退出
	 */
	@Override
	public void onBackPressed() {
		// The existing comment says disMiss(true) reports whether an ad was closed; only when none
		// was does the default back action run.
		if (!SpotManager.getInstance(MainActivity.this).disMiss(true)) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStop() {
		// 关闭插屏广告
		SpotManager.getInstance(MainActivity.this).disMiss(false);
		super.onStop();
	}
}
