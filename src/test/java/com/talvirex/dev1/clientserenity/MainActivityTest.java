/*
 * Builds a fresh MainActivity for each test through start and checks one part of it: the layout
 * and window flag at start, SMS mode, the site item in the drawer, back with the drawer open, and
 * the chain of GPS and mobile-data prompts. Started activities are read from the shadow's queue
 * and are never run, so each test only checks the intent.
 */
package com.talvirex.dev1.clientserenity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/** The main screen, its drawer items, SMS mode, back and the prompts, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drains work posted during setup, such as the prompts, before a test looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void startShowsDrawerListsStatusAndLogFile() {
		MainActivity activity = start();
		assertNotNull(activity.findViewById(R.id.drawer_layout));
		NavigationView nav = activity.findViewById(R.id.nav_view);
		assertNotNull(nav.getMenu().findItem(R.id.nav_settings));
		for (int id : new int[] {R.id.assistanceCallListView, R.id.emergencyCallListView,
				R.id.normalCallListView, R.id.presenceCallListView}) {
			assertTrue(activity.findViewById(id) instanceof ListView);
		}
		assertNotNull(MainActivity.status);
		assertTrue(MainActivity.status.isVisible());
		// The keep-screen-on flag must be set on the window's attributes at start.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The log file exists after start even though nothing has been logged by this test.
		assertTrue(new File(activity.getFilesDir(), Utils.logFilename).exists());
		// Message 3 (TCP off, SMS off) leaves the chronometer shown.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chronometer).getVisibility());
	}

	@Test
	public void smsModeHidesChronometerAndStatusAndTakesSms() {
		// SMS is set before start because the mode is read while the activity is created.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SMS", true).commit();
		MainActivity activity = start();
		assertEquals(View.GONE, activity.findViewById(R.id.chronometer).getVisibility());
		assertFalse(MainActivity.status.isVisible());
		// Some receiver in the package answers SMS_RECEIVED intents.
		assertFalse(context.getPackageManager().queryBroadcastReceivers(
				new Intent("android.provider.Telephony.SMS_RECEIVED"), 0).isEmpty());
	}

	@Test
	public void siteItemOpensTheSite() {
		MainActivity activity = start();
		NavigationView nav = activity.findViewById(R.id.nav_view);
		// Runs the item's handler as a tap would; the next started activity must be a VIEW intent
		// for the site's address.
		nav.getMenu().performIdentifierAction(R.id.nav_site, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.company.example", intent.getDataString());
	}

	@Test
	public void backClosesTheOpenDrawer() {
		MainActivity activity = start();
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// Opening is done without animation, but closing animates. The clock is advanced a second
		// and computeScroll finishes the drawer's scroll, so isDrawerOpen reports the final state.
		drawer.openDrawer(GravityCompat.START, false);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawer.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void gpsPromptOuiOpensLocationSettingsAndNonLeadsToTheDataPrompt() {
		// GPS off and no active network make start show the GPS prompt. Its negative button leads
		// to the mobile-data prompt, whose positive button starts the data roaming settings.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		MainActivity activity = start();
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(gps).getMessage().toString().contains("GPS"));
		gps.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog data = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(data).getMessage().toString().contains("données mobiles"));
		data.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// The GPS prompt is called directly a second time so that its positive button can be
		// checked: it starts the location source settings.
		Utils.displayPromptForEnablingGPS(activity);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
