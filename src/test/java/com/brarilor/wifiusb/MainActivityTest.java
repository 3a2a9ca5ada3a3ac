/*
 * Runs MainActivity under Robolectric against a local HTTP server that answers the update check
 * and the announcement. setUp points Config at the server, and start() builds the activity with or
 * without a connected wifi network. Background work is awaited with waitFor, which idles the main
 * looper so that posted dialogs and UI changes run. The FTP tests use the fixed port 2000.
 */
package com.brarilor.wifiusb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.*;
import android.net.wifi.*;
import android.os.*;
import android.view.View;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.*;
import java.util.function.BooleanSupplier;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	HttpServer http;
	/**
	 * The newer-version test raises this to 2. Being volatile, the new value is read by the server
	 * thread.
	 */
	volatile String update = "1\nhttp://127.0.0.1/wifiusb.apk";
	volatile int checks;
	ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port. The URLs below read the actual port back.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			boolean check = ex.getRequestURI().getPath().endsWith("/update.php");
			byte[] body = (check ? update : "修复了若干问题").getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
			// Only update.php requests are counted, after the response is sent, so waitFor(checks
			// == 1) ends once the check has been answered.
			checks += check ? 1 : 0;
		});
		http.start();
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		Config.updateurl = base + "/update.php";
		Config.updatemsg = base + "/updatemsg.php";
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		http.stop(0);
	}

	/**
	 * Without the wifi flag, no connected wifi NetworkInfo is installed, so the activity sees no
	 * wifi.
	 */
	MainActivity start(boolean wifi) {
		if (wifi) {
			shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
					ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		}
		// The controller is kept so tearDown can destroy the last activity built.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 200 times at 25 ms (about 5 s), idling the main looper each round so
		// posted runnables run, then fails if still not done.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void withoutWifiTheToggleIsDisabled() {
		MainActivity a = start(false);
		assertEquals("请将手机连入wifi网络后，重新打开软件使用", ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.toggle_wifi).isEnabled());
	}

	@Test
	public void withWifiTheToggleIsReadyAndMenuAndBackFinish() {
		MainActivity a = start(true);
		assertTrue(a.findViewById(R.id.toggle_wifi).isEnabled());
		for (int id : new int[] { R.id.txt_winhelp, R.id.txt_winip, R.id.txt_linuxhelp, R.id.txt_linuxip }) {
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
		}
		// The settings menu item is expected to finish the activity, like the back press below.
		shadowOf(a).clickMenuItem(R.id.action_settings);
		assertTrue(a.isFinishing());
		a = start(true);
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void newerVersionShowsTheAnnouncementAndOpensTheApk() throws Exception {
		update = "2\nhttp://127.0.0.1/wifiusb.apk";
		MainActivity a = start(true);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修复了若干问题", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the click's startActivity be recorded before it is read back.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/wifiusb.apk", intent.getDataString());
	}

	@Test
	public void sameVersionShowsNoDialog() throws Exception {
		start(true);
		waitFor(() -> checks == 1);
		// The extra wait gives the update thread time to post a dialog that must not appear.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void toggleStartsAndStopsTheFtpServer() throws Exception {
		MainActivity a = start(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ToggleButton toggle = (ToggleButton) a.findViewById(R.id.toggle_wifi);
		TextView winip = (TextView) a.findViewById(R.id.txt_winip);
		TextView linuxip = (TextView) a.findViewById(R.id.txt_linuxip);
		toggle.setChecked(true);
		waitFor(() -> winip.getVisibility() == View.VISIBLE);
		assertTrue(winip.getText().toString().endsWith("\nftp://192.168.1.23:2000"));
		assertTrue(linuxip.getText().toString().endsWith("nautilus ftp://192.168.1.23:2000"));

		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", 2000);
		assertTrue(ftp.login("anonymous", "guest@example.com"));
		ftp.enterLocalPassiveMode();
		// The file is created after login, and the listing expects only it, so the FTP root is
		// external storage.
		new File(Environment.getExternalStorageDirectory(), "a.txt").createNewFile();
		assertArrayEquals(new String[] { "a.txt" }, ftp.listNames("/"));
		ftp.disconnect();

		toggle.setChecked(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, winip.getVisibility());
		assertEquals(View.GONE, linuxip.getVisibility());
		assertTrue(toggle.isEnabled());
		// After the toggle is switched off, nothing listens on port 2000 any more.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 2000));
	}

	@Test
	public void takenPortTurnsTheToggleOffAgain() throws Exception {
		ToggleButton toggle = (ToggleButton) start(true).findViewById(R.id.toggle_wifi);
		// Holding port 2000 makes the server start fail. The test then expects the failure toast
		// and the toggle back off and enabled.
		try (ServerSocket taken = new ServerSocket(2000)) {
			toggle.setChecked(true);
			waitFor(() -> "开启失败".equals(ShadowToast.getTextOfLatestToast()));
		}
		assertFalse(toggle.isChecked());
		assertTrue(toggle.isEnabled());
	}
}
