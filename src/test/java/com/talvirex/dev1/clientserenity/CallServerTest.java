/*
 * Drives MainActivity under Robolectric against a real loopback ServerSocket that each test opens
 * itself. connect stores TCP preferences that point at the socket's port, fakes an active Wi-Fi
 * network, builds the activity and accepts its connections. After that, send writes frames to the
 * accepted socket and waitFor pumps the main looper until the screen reflects them. The helpers
 * share the server, client and activity fields and the sounds list, and they read the static
 * MainActivity.status and MainActivity.callList. close shuts both sockets after every test.
 */
package com.talvirex.dev1.clientserenity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The app against a server socket that the test opens on this machine: the frames it sends, and
 * what the app does with the calls they bring.
 */
@RunWith(RobolectricTestRunner.class)
public class CallServerTest {

	/**
	 * Robolectric's application context, used for preferences, system services, the files
	 * directory and resource colours.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The provider set in connect appends each data source here. CopyOnWriteArrayList lets entries
	 * be added while a test iterates the list, with no ConcurrentModificationException.
	 */
	private final List<DataSource> sounds = new CopyOnWriteArrayList<>();
	/**
	 * Opened anew by connect for each test; its accept calls time out after 5 seconds instead of
	 * hanging.
	 */
	private ServerSocket server;
	/**
	 * The connection the app keeps open; send writes frames to it, and acceptConnection replaces
	 * it on reconnect.
	 */
	private Socket client;
	/**
	 * Built and set up in connect; tests that never call connect leave it null.
	 */
	private MainActivity activity;

	/** Starts the app in TCP mode on Wi-Fi, pointed at a new server socket, and waits until it is online. */
	private void connect(String selectedService) throws Exception {
		// Registered before the activity is built so that every sound the app prepares is recorded
		// in play order; each one reports a 500 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			sounds.add(dataSource);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
		// Port 0 lets the system pick a free port, which is read back with getLocalPort; the
		// socket is bound to loopback with a backlog of 50.
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		// commit writes synchronously, so the values are in place before setup makes the activity
		// read them.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("tcp_protocol", true)
				.putString("remote_address", "127.0.0.1")
				.putString("remote_port", String.valueOf(server.getLocalPort()))
				.putString("selected_service", selectedService)
				.commit();
		// Without an active connected Wi-Fi network the app starts no client thread, as
		// withoutWifiNoThreadStarts shows.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// setup runs the activity through create, start and resume, so the app begins connecting
		// here.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		acceptConnection();
	}

	/** Connects, then has the server send its services: Accueil and Soins. */
	private void connectWithServices(String selectedService) throws Exception {
		connect(selectedService);
		send("<<==LIST_SRVCE[2]:1&Accueil[#]2&Soins==>>");
		waitFor(() -> services().size() == 2);
	}

	/**
	 * The app opens two connections: the first is accepted and closed at once, and the second is
	 * kept as client. Waiting for the online icon makes sure the app holds that socket before any
	 * frame is sent.
	 */
	private void acceptConnection() throws Exception {
		server.accept().close(); // the app's reachability probe
		client = server.accept();
		// Bounds the reads that expect -1, so a connection the app never closes fails the test
		// instead of blocking it.
		client.setSoTimeout(5000);
		waitFor(() -> statusIcon() == android.R.drawable.presence_online);
	}

	@After
	public void close() throws Exception {
		if (client != null) client.close();
		if (server != null) server.close();
	}

	/**
	 * Adds no separator: each frame carries its own start and end markers, so frames sent back to
	 * back can arrive in one read.
	 */
	private void send(String frame) throws Exception {
		client.getOutputStream().write(frame.getBytes(StandardCharsets.UTF_8));
		client.getOutputStream().flush();
	}

	/** Runs the main looper, its clock going forward a little each time, until the condition holds. */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each of up to 500 rounds advances the looper clock by 10 ms and then sleeps 10 ms of
		// real time so the app's socket thread can post its work. Before failing, this gives about
		// 5 seconds of virtual time and at least 5 seconds of real time.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) return;
			Thread.sleep(10);
		}
		fail("condition not met");
	}

	/**
	 * Returns 0 when the status item or its icon is missing; otherwise it returns the resource id
	 * the icon drawable was made from, for comparison with presence_online and presence_offline.
	 */
	private int statusIcon() {
		return MainActivity.status == null || MainActivity.status.getIcon() == null ? 0
				: shadowOf(MainActivity.status.getIcon()).getCreatedFromResId();
	}

	/**
	 * Assumes the toolbar background is a ColorDrawable; the cast fails for any other background.
	 */
	private int barColour() {
		return ((ColorDrawable) ((Toolbar) activity.findViewById(R.id.toolbar)).getBackground()).getColor();
	}

	/**
	 * Returns an empty list while the list has no adapter; each item is cast to Call and reduced
	 * to its message.
	 */
	private List<String> rows(int listViewId) {
		ListView list = activity.findViewById(listViewId);
		List<String> rows = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add(((Call) list.getAdapter().getItem(i)).getMessage());
		}
		return rows;
	}

	/**
	 * The services live in the submenu of the drawer menu's first item.
	 */
	private SubMenu services() {
		return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(0).getSubMenu();
	}

	private String counter() {
		return ((TextView) activity.findViewById(R.id.calls_number)).getText().toString();
	}

	/**
	 * Builds the same android.resource URI form the recorded sounds use, so they can be compared
	 * with assertEquals.
	 */
	private DataSource sound(int rawId) {
		return DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + rawId);
	}

	/**
	 * With selected_service "Soins", the second service starts checked and the first does not. A
	 * second list of three services replaces the submenu entries, and the top-level menu keeps its
	 * size, so the old entries are not appended again.
	 */
	@Test
	public void servicesFillTheDrawerAndReplaceTheOldOnes() throws Exception {
		connectWithServices("Soins");
		assertEquals(context.getColor(R.color.colorPrimaryDark), barColour());
		assertEquals("Accueil", services().getItem(0).getTitle().toString());
		assertFalse(services().getItem(0).isChecked());
		assertTrue(services().getItem(1).isChecked());

		Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
		int menuSize = menu.size();
		send("<<==LIST_SRVCE[3]:1&Accueil[#]2&Soins[#]3&Nuit==>>");
		waitFor(() -> services().size() == 3);
		assertEquals(menuSize, menu.size());
	}

	@Test
	public void newCallsLandInTheirListsForTheCheckedServiceBringTheAppForwardWithTheirSounds() throws Exception {
		connectWithServices("Accueil");
		// The second field picks the list: 3 goes to assistance, 2 to emergency and 1 to normal. A
		// call whose last field is 1 shows in no list under Accueil, yet the counter of 7 still
		// counts it. Within a list the newest call comes first, for example "Chute chambre 5"
		// before "Urgence chambre 2".
		send("<<==NEW_AP_SER[4]:9[#]1[#]Appel chambre 9[#]1==>>");
		send("<<==NEW_AP_SER[4]:1[#]3[#]Assistance chambre 1[#]0==>>");
		send("<<==NEW_AP_SER[4]:2[#]2[#]Urgence chambre 2[#]0==>>");
		send("<<==NEW_AP_SER[4]:3[#]1[#]Appel chambre 3[#]0==>>");
		send("<<==NEW_AP_SER[4]:5[#]2[#]Chute chambre 5[#]0==>>");
		send("<<==NEW_AP_SER[4]:7[#]1[#]Lit 7[#]0==>>");
		send("<<==NEW_PRESCE[3]:4[#]0[#]chambre 4==>>");
		waitFor(() -> rows(R.id.presenceCallListView).size() == 1);
		assertEquals(List.of("Assistance chambre 1"), rows(R.id.assistanceCallListView));
		assertEquals(List.of("Chute chambre 5", "Urgence chambre 2"), rows(R.id.emergencyCallListView));
		assertEquals(List.of("Lit 7", "Appel chambre 3"), rows(R.id.normalCallListView));
		assertEquals(List.of("Présence chambre 4"), rows(R.id.presenceCallListView));
		assertEquals("Appels : 7", counter());
		ListView normal = activity.findViewById(R.id.normalCallListView);
		// The adapter builds the row for position 1 ("Appel chambre 3") directly, so no layout
		// pass is needed.
		View row = normal.getAdapter().getView(1, null, normal);
		assertEquals(Color.RED, ((ColorDrawable) row.findViewById(android.R.id.text1).getBackground()).getColor());
		row = normal.getAdapter().getView(0, row, normal); // recycled for a text without a keyword
		assertEquals(null, row.findViewById(android.R.id.text1).getBackground());
		// The app started MainActivity again to bring itself forward when the calls arrived.
		assertEquals(MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// Four sounds in arrival order; the expected list holds none for the call outside Accueil,
		// none for "Lit 7" and none for the presence call.
		assertEquals(List.of(sound(R.raw.assistance), sound(R.raw.urgence_chutes), sound(R.raw.normal),
				sound(R.raw.urgence_chutes)), sounds);
	}

	/**
	 * Deletion frames name a call by its first field. Id 3 removes "Appel chambre 3" and id 4
	 * removes the presence call, taking the counter from 3 to 1. The clear frame then empties the
	 * lists and MainActivity.callList.
	 */
	@Test
	public void deletionsTakeTheRightRowOffAndClearEmptiesTheLists() throws Exception {
		connectWithServices("Accueil");
		send("<<==NEW_AP_SER[4]:3[#]1[#]Appel chambre 3[#]0==>>");
		send("<<==NEW_AP_SER[4]:6[#]1[#]Appel chambre 6[#]0==>>");
		send("<<==NEW_PRESCE[3]:4[#]0[#]chambre 4==>>");
		waitFor(() -> rows(R.id.presenceCallListView).size() == 1);
		send("<<==DEL_AP_SER[1]:3==>>");
		send("<<==DEL_PRESCE[1]:4==>>");
		waitFor(() -> counter().equals("Appels : 1"));
		assertEquals(List.of("Appel chambre 6"), rows(R.id.normalCallListView));
		assertTrue(rows(R.id.presenceCallListView).isEmpty());
		assertEquals(1, MainActivity.callList.size());

		send("<<==CLEAR_CALS[0]:==>>");
		waitFor(() -> rows(R.id.normalCallListView).isEmpty());
		assertTrue(MainActivity.callList.isEmpty());
	}

	/**
	 * Three calls end in 1 and one ends in 0, so under Accueil only "Appel chambre 3" shows and
	 * only its sound plays. The started activities are drained so that the later null check sees
	 * only what the switch starts.
	 */
	@Test
	public void pickingAServiceAndRemovingByHandChangeTheLists() throws Exception {
		connectWithServices("Accueil");
		send("<<==NEW_AP_SER[4]:9[#]1[#]Appel chambre 9[#]1==>>");
		send("<<==NEW_AP_SER[4]:8[#]1[#]Appel chambre 8[#]1==>>");
		send("<<==NEW_AP_SER[4]:7[#]2[#]Urgence chambre 7[#]1==>>");
		send("<<==NEW_AP_SER[4]:3[#]1[#]Appel chambre 3[#]0==>>");
		waitFor(() -> rows(R.id.normalCallListView).size() == 1);
		assertEquals(List.of(sound(R.raw.normal)), sounds);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;

		// Picking Soins rebuilds the lists from the stored calls, newest first ("Appel chambre 8"
		// before "Appel chambre 9"), unchecks Accueil and saves the choice in selected_service.
		activity.onNavigationItemSelected(services().getItem(1));
		waitFor(() -> rows(R.id.normalCallListView).size() == 2);
		assertEquals(List.of("Appel chambre 8", "Appel chambre 9"), rows(R.id.normalCallListView));
		assertEquals(List.of("Urgence chambre 7"), rows(R.id.emergencyCallListView));
		assertFalse(services().getItem(0).isChecked());
		assertEquals("Soins", PreferenceManager.getDefaultSharedPreferences(context).getString("selected_service", ""));
		// Calls shown again make no sound and bring nothing forward.
		assertEquals(List.of(sound(R.raw.normal)), sounds);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A row of the normal list is long-pressed after a tap on the emergency list.
		ListView list = activity.findViewById(R.id.normalCallListView);
		ListView emergency = activity.findViewById(R.id.emergencyCallListView);
		for (ListView each : new ListView[] {list, emergency}) {
			// A ListView creates its child rows only during layout; without measure and layout,
			// getChildAt(0) would return null.
			each.measure(0, 0);
			each.layout(0, 0, 480, 400);
			each.performItemClick(each.getChildAt(0), 0, 0);
		}
		// Robolectric shows the context menu as an AlertDialog. Its first entry takes the
		// long-pressed row ("Appel chambre 8") out of the normal list and out of callList, leaving
		// 3 of the 4 calls.
		list.showContextMenuForChild(list.getChildAt(0));
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Appel chambre 9"), rows(R.id.normalCallListView));
		assertEquals(List.of("Urgence chambre 7"), rows(R.id.emergencyCallListView));
		assertEquals(3, MainActivity.callList.size());
	}

	/**
	 * The clock is advanced in steps. After 50 seconds, a test frame moves the chronometer base
	 * forward. 20 seconds after that frame the status is still online; 65 seconds after it the bar
	 * is red and the icon offline. 26 seconds later the app has closed the socket and connects
	 * again, going back through the probe and the kept connection.
	 */
	@Test
	public void watchdogShowsTheLostConnectionAndReconnects() throws Exception {
		connect("");
		Chronometer chronometer = activity.findViewById(R.id.chronometer);
		// Robolectric leaves the window hidden, and a hidden chronometer does not tick: show it, as a phone does.
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		long base = chronometer.getBase();
		send("<<==TEST_CONEX[0]:==>>");
		waitFor(() -> chronometer.getBase() > base);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(android.R.drawable.presence_online, statusIcon());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		assertEquals(Color.RED, barColour());
		assertEquals(android.R.drawable.presence_offline, statusIcon());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
		// A return of -1 means the app closed its end; the 5-second read timeout bounds the wait.
		assertEquals(-1, client.getInputStream().read());
		acceptConnection();
		assertEquals(context.getColor(R.color.colorPrimaryDark), barColour());
	}

	/**
	 * The frame puts "x" where a number is parsed. The app drops the connection, and
	 * Integer.parseInt's NumberFormatException message ends up in the log file.
	 */
	@Test
	public void malformedFrameEndsTheConnectionAndIsLogged() throws Exception {
		connect("");
		send("<<==NEW_AP_SER[2]:x[#]1==>>");
		assertEquals(-1, client.getInputStream().read());
		String log = new String(Files.readAllBytes(new File(context.getFilesDir(), Utils.logFilename).toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("For input string: \"x\""));
	}

	@Test
	public void withoutWifiNoThreadStarts() {
		// Only tcp_protocol is set here; no Wi-Fi network is faked, and the app is expected to
		// show the no-Wi-Fi toast.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tcp_protocol", true).commit();
		// Threads alive before the activity is built are left out of the check, so only a
		// ClientThread started by this activity fails it.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No Wifi connexion", ShadowToast.getTextOfLatestToast());
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			assertFalse(thread.getName().equals("ClientThread") && !before.contains(thread));
		}
	}
}
