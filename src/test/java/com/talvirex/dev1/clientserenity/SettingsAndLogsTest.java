/*
 * startFromDrawer builds MainActivity, runs a drawer item and returns the intent that item
 * started, and the tests then use that intent to build the target screen. The tests cover settings
 * that write through to the default preferences, the date-prefixed lines of Utils.addLog and its
 * silent drop when the files directory is missing, and the colouring on the logs screen, which
 * follows tcp_protocol.
 */
package com.talvirex.dev1.clientserenity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The settings and logs screens, reached from the drawer, and the log writing behind them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndLogsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private Intent startFromDrawer(int itemId) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
		return shadowOf(activity).getNextStartedActivity();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsEditTheDefaultPreferences() {
		Intent intent = startFromDrawer(R.id.nav_settings);
		assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
		((EditTextPreference) prefs.findPreference("remote_port")).setText("6000");
		assertEquals(6000, (int) Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("remote_port", "0")));
	}

	@Test
	public void addLogWritesDatedLines() throws Exception {
		// Each line is a "yyyy-MM-dd HH:mm:ss" stamp, a space and the message; an exception is
		// written by its message. Only the last two lines are checked because the file also holds
		// earlier lines, such as its creation line.
		Utils.addLog("Appel chambre 12", context);
		Utils.addLog(new Exception("boom"), context);
		List<String> lines = Files.readAllLines(new File(context.getFilesDir(), Utils.logFilename).toPath());
		assertTrue(lines.get(lines.size() - 2).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Appel chambre 12"));
		assertTrue(lines.get(lines.size() - 1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d boom"));

		// Where the log file can't be created, the line is dropped.
		Utils.addLog("Appel chambre 13", new ContextWrapper(context) {
			@Override
			public File getFilesDir() {
				return new File(context.getFilesDir(), "missing");
			}
		});
		assertFalse(new File(context.getFilesDir(), "missing").exists());
	}

	@Test
	public void logsScreenShowsTheLinesColouredInTcpMode() {
		Utils.addLog("Assistance chambre 12", context);
		Intent intent = startFromDrawer(R.id.nav_logs);
		assertEquals(LogsActivity.class.getName(), intent.getComponent().getClassName());
		ListAdapter adapter = Robolectric.buildActivity(LogsActivity.class, intent).setup().get().getListAdapter();
		int last = adapter.getCount() - 1;
		TextView row = (TextView) adapter.getView(last, null, null);
		assertTrue(row.getText().toString().endsWith("Assistance chambre 12"));
		assertNull(row.getBackground());

		// The row colours follow tcp_protocol as read at each getView, so the same adapter changes
		// its output without being rebuilt. The newest line, which contains "Assistance", turns
		// blue on yellow.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tcp_protocol", true).commit();
		row = (TextView) adapter.getView(last, null, null);
		assertEquals(Color.BLUE, ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(Color.YELLOW, row.getCurrentTextColor());
		// Reusing the coloured row for a plain line must reset the background to none and the text
		// to black, so a recycled view carries no colour over.
		row = (TextView) adapter.getView(0, row, null); // "File has been created", in the recycled row
		assertNull(row.getBackground());
		assertEquals(Color.BLACK, row.getCurrentTextColor());
	}
}
