/*
 * A manual runner that copies the -D system properties it knows into the default preferences,
 * fakes a connected Wi-Fi network and gives every sound a 500 ms duration. It then builds
 * MainActivity and alternates real sleeps with looper advances, so the app's socket thread runs in
 * real time while main-thread timers keep pace. At the end it prints the toolbar colour, the
 * status icon, the counter, the drawer services with their checks, and every row of the four
 * lists.
 */
package com.talvirex.dev1.clientserenity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * The start: runs MainActivity in Robolectric, the phone, for -Dseconds, then prints what its
 * screen shows. It does only the phone's part: the given -D settings, a connected Wi-Fi, sound.
 * Not part of the plain test run (its name matches no test pattern): mvn test -Dtest=Launch ...
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Only keys given on the command line are written, and the others keep their stored
		// values. Boolean.parseBoolean yields true only for "true", ignoring case, so any other
		// value stores false.
		for (String key : new String[] {"tcp_protocol", "SMS"}) {
			if (System.getProperty(key) != null) editor.putBoolean(key, Boolean.parseBoolean(System.getProperty(key)));
		}
		for (String key : new String[] {"remote_address", "remote_port", "selected_service"}) {
			if (System.getProperty(key) != null) editor.putString(key, System.getProperty(key));
		}
		editor.commit();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Unlike CallServerTest, the sounds are not recorded; the provider only lets each player
		// prepare with a 500 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric leaves the window hidden, and a hidden chronometer does not tick.
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		// Defaults to 10. Each round sleeps 100 ms and then advances the looper by 100 ms, so
		// -Dseconds=30 runs 300 rounds: about 30 seconds of real time and 30 of virtual time.
		long seconds = Long.parseLong(System.getProperty("seconds", "10"));
		for (long i = 0; i < seconds * 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// Prints "none" when the status item has no icon; otherwise it prints the resource entry
		// name the icon was made from.
		String icon = MainActivity.status.getIcon() == null ? "none" : context.getResources()
				.getResourceEntryName(shadowOf(MainActivity.status.getIcon()).getCreatedFromResId());
		// Masking with 0xFFFFFF drops the alpha byte so the colour prints as six hex digits; "
		// (hidden)" is added when the status item is not visible.
		System.out.printf("Bar: #%06X, status: %s%s%n", ((ColorDrawable) toolbar.getBackground()).getColor() & 0xFFFFFF,
				icon, MainActivity.status.isVisible() ? "" : " (hidden)");
		System.out.println("Counter: " + ((TextView) activity.findViewById(R.id.calls_number)).getText());
		SubMenu services = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(0).getSubMenu();
		// getItem() with no argument returns the submenu's own header item, whose title heads the
		// printed list.
		System.out.println("Drawer, " + services.getItem().getTitle() + ":");
		for (int i = 0; i < services.size(); i++) {
			MenuItem item = services.getItem(i);
			System.out.println((item.isChecked() ? "  [x] " : "  [ ] ") + item.getTitle());
		}
		for (int id : new int[] {R.id.assistanceCallListView, R.id.emergencyCallListView,
				R.id.normalCallListView, R.id.presenceCallListView}) {
			ListView list = activity.findViewById(id);
			System.out.println(context.getResources().getResourceEntryName(id) + ":");
			ListAdapter adapter = list.getAdapter();
			// A list with no adapter prints only its name. Each row shows its text1 and text2
			// joined by " | ".
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list);
				System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
						+ " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
			}
		}
	}
}
