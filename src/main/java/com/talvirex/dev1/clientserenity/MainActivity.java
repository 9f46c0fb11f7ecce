/*
 * Shows incoming calls in four lists (assistance, emergency, normal and presence) and keeps only
 * those whose service matches the service checked in the navigation drawer. Views, lists,
 * preferences and the handler sit in static fields, so the static methods updateView, createToast
 * and myHandler can reach them from outside an instance. A call change goes through updateView,
 * which runs a Task; the Task's onPostExecute picks the list by call type, rebuilds that list's
 * adapter and asks MyHandler to refresh the call count. MyHandler messages start and reset the
 * chronometer, switch between TCP and SMS mode, clear calls and rebuild the services submenu.
 * onCreate must run before onCreateOptionsMenu, which sends the first mode message and sets the
 * chronometer and status item that those messages use.
 */
package com.talvirex.dev1.clientserenity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements the drawer listener so that clicks on settings, logs, quit, site and service items
 * all arrive in onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

	// Fields
	private static Context ctx = null;
	/**
	 * Each list view is paired with the array list of the same type below, and that array list
	 * backs the view's adapter.
	 */
	private static ListView assistanceCallListView = null;
	private static ListView emergencyCallListView = null;
	private static ListView normalCallListView = null;
	private static ListView presenceCallListView = null;
	/**
	 * These hold only the calls of the currently checked service; callList holds the calls of
	 * every service.
	 */
	private static ArrayList<Call> assistanceCallArrayList = null;
	private static ArrayList<Call> emergencyCallArrayList = null;
	private static ArrayList<Call> normalCallArrayList = null;
	private static ArrayList<Call> presenceCallArrayList = null;
	/**
	 * Index of the list whose context menu is open: 1 assistance, 2 emergency, 3 normal, 4
	 * presence, and 0 before any list is chosen.
	 */
	private static int selected = 0;
	/**
	 * In TCP mode its elapsed time measures how long it has been since the last start or reset
	 * message; the tick listener acts on that value.
	 */
	private static Chronometer chronometer = null;
	private static Activity activity = null;
	private static SharedPreferences prefs = null;
	/**
	 * Log file in the app's internal files directory, created in onCreate if it is missing.
	 */
	protected static File file = null;
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and can touch views.
	 */
	protected static MyHandler myHandler = null;
	private static ActionBar ab = null;
	/**
	 * Every received call in arrival order, across all services; updateView and Task address calls
	 * by their index here. It is null until clearView runs.
	 */
	protected static ArrayList<Call> callList = null;
	/**
	 * Tells the TCP switch and SMS switch whether a client thread must be closed first.
	 */
	private static boolean isClientThreadStarted = false;
	/**
	 * Action bar item whose icon shows online or offline and which is hidden in SMS mode.
	 */
	protected static MenuItem status = null;
	private static NavigationView navigationView = null;
	private static TextView callsNumber = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		setTitle("");
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.app_name, R.string.app_name);
        // The toggle links the toolbar's drawer button to the drawer, and syncState below draws
        // the button in the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
		
        callsNumber = findViewById(R.id.calls_number);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        
		// The application context outlives this activity, so the static methods use it for logs,
		// toasts, sounds and starting the activity.
		ctx = getApplicationContext();


		// Must exist before onCreateOptionsMenu sends the first mode message.
		myHandler = new MyHandler();
		assistanceCallListView = findViewById(R.id.assistanceCallListView);
		emergencyCallListView = findViewById(R.id.emergencyCallListView);
		normalCallListView = findViewById(R.id.normalCallListView);
		presenceCallListView = findViewById(R.id.presenceCallListView);
		
		// A tap records which list was used and registers that list for a context menu;
		// onCreateContextMenu then sets selected again from the view that was long-pressed.
		assistanceCallListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				selected = 1;
				registerForContextMenu(parent);

			}
		});
		emergencyCallListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				selected = 2;
				registerForContextMenu(parent);


			}
		});
		normalCallListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				selected = 3;
				registerForContextMenu(parent);


			}
		});
		presenceCallListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				selected = 4;
				registerForContextMenu(parent);

				
			}
		});
		// Empty type lists; callList stays null until clearView creates it when a client thread
		// starts.
		assistanceCallArrayList = new ArrayList<>();
		emergencyCallArrayList = new ArrayList<>();
		normalCallArrayList = new ArrayList<>();
		presenceCallArrayList = new ArrayList<>();
		
		isClientThreadStarted = false;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		activity = this;
		ab = getSupportActionBar();
		// getColor with a theme argument exists only from API 23; older devices use the
		// one-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark, null)));
		}
		else{
			ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
		}
		// Log filing
		try{
			// createNewFile returns false only when the file already exists, which the exists
			// check should rule out, so a toast reports the failure.
			file = new File(getFilesDir(), Utils.logFilename);
			if(!file.exists()){
				boolean result = file.createNewFile();
				if(!result) {
					createToast("Unable to create Log file");
				}

			}
		}
		catch (IOException e) {
			Utils.addLog(e, ctx);
		}
		// Keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Asks the user to enable GPS when the utility finds it is off.
		Utils.displayPromptForEnablingGPS(this);
	
	
	
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back only closes an open drawer and never leaves the activity.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		
		try {
		
			// Kept statically so the chronometer tick and MyHandler can switch its icon and
			// visibility.
			status = menu.findItem(R.id.image_connection_state);
			
			// The chronometer comes from the activity layout, but it is looked up here because the
			// tick listener below changes the status item, which exists only once the menu is
			// inflated.
			chronometer = findViewById(R.id.chronometer);
		    	
		    // attach listener to our chronometer to handle when we should
		    // update the background according to elapsed time
		    // tick is emitted once a second.
		    //
		    // Here, we handle changing the background if our elapsed time
		    // exceeds 60 seconds
		    chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
		    	public void onChronometerTick(Chronometer cArg) {
		    			

		    			if (prefs.getBoolean("tcp_protocol", false) ) {
		    				// Integer division happens before Math.round, so fractions are
		    				// dropped: base 10,000 ms and now 75,500 ms gives 65500/1000 = 65
		    				// seconds.
		    				int elapseSeconds = Math.round((SystemClock.elapsedRealtime()- cArg.getBase())/1000);
				    		// Past 60 seconds without a reset the bar turns red and the icon shows
				    		// offline; at 60 or less both return to normal.
				    		if (ab != null && elapseSeconds > 60) {
				    			ab.setBackgroundDrawable(new ColorDrawable(Color.RED));
				    			status.setIcon(android.R.drawable.presence_offline);
				    		} else {
				    			if (ab != null) {
				    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				    			        ab.setBackgroundDrawable(new ColorDrawable(ctx.getResources().getColor(R.color.colorPrimaryDark, null)));
				    			    } else {
				    			        ab.setBackgroundDrawable(new ColorDrawable(ctx.getResources().getColor(R.color.colorPrimaryDark)));
				    			    }
				    				status.setIcon(android.R.drawable.presence_online); 
				    			}
				    				
				    		}
				    		// Tentative de reconnexion toutes les 30 secondes
				    		if (ab != null && elapseSeconds > 75 && elapseSeconds % 30 == 0) {
				    			// The condition holds at 90, 120, 150 seconds and so on after the
				    			// last reset; message 2 closes any client thread and starts a new
				    			// one.
				    			Utils.addLog("Trying to reconnect", ctx);
				    			Message msg = new Message();
				    			msg.what = 2;
				    			myHandler.sendMessage(msg);
				    		}
		    			}

		    	}

		    });

		    // Switch to TCP or SMS mode according to the settings
		    if (chronometer != null) {
		    	// The first mode switch happens here, once the chronometer and status item exist:
		    	// 2 starts TCP and 3 applies SMS mode.
		    	Message msg = new Message();
		    	if (prefs.getBoolean("tcp_protocol", false)) msg.what = 2;
	    		else msg.what = 3;
		    		
				myHandler.sendMessage(msg);
		    }
			
		}
		catch (Exception e) {
			Utils.addLog(e, ctx);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Returning true shows the menu unchanged each time.
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressWarnings("deprecation")
	@Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int size = navigationView.getMenu().getItem(0).getSubMenu().size();
        
        // Unchecks every item in the submenu of the menu's first item, so at most the clicked
        // service ends up checked.
        for (int i = 0; i < size; i++) {
        	navigationView.getMenu().getItem(0).getSubMenu().getItem(i).setChecked(false);
        	
        }
        int id = item.getItemId();
        if (id == R.id.nav_settings) {

        	Intent settingsIntent = new Intent(this, PrefsActivity.class);
        	startActivity(settingsIntent);

        } else if (id == R.id.nav_logs) {
        	Intent logsIntent = new Intent(this, LogsActivity.class);
        	startActivity(logsIntent);
        } else if (id == R.id.nav_quit) {
        	// Kill the application process
        	
			int pid = android.os.Process.myPid();
			// Kills this process outright; System.exit on the next line is reached only if the
			// kill has not yet taken effect.
			android.os.Process.killProcess(pid);
			System.exit(0);
        	
        } 
        else if (id == R.id.nav_site) {
            // Opens the site in whatever app handles web links.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://www.company.example"));
            startActivity(i);
        }

        else if (item.getGroupId() == R.id.group_services) {
        	// Only service items carry the group_services group, which message 5 gives them.
        	item.setChecked(true);
        	// The four lists are emptied and rebuilt from callList by showing each call again ("3":
        	// no sound, nothing brought forward), and updateView keeps only calls for the checked
        	// service.
        	if (callList != null && callList.size()>0){
        		
        		// Fresh lists avoid duplicates when the calls are added again by updateView below.
        		assistanceCallArrayList = new ArrayList<Call>();
        		emergencyCallArrayList = new ArrayList<Call>();
        		normalCallArrayList = new ArrayList<Call>();
        		presenceCallArrayList = new ArrayList<Call>();
        		
        		// On vide les listes afin de tri selon le service sélectionné
    			ArrayAdapter<Call> adapter = new ArrayAdapter<Call>(ctx, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList());
    			// One empty adapter blanks all four views until each list is refilled.
    			assistanceCallListView.setAdapter(adapter);
    			emergencyCallListView.setAdapter(adapter);
    			normalCallListView.setAdapter(adapter);
    			presenceCallListView.setAdapter(adapter);
    			
    			// Each call is added at the top of its list, so later indexes end up higher:
    			// callList [A, B, C] shows as C, B, A.
    			for (int i=0; i<callList.size(); i++) {
    			
            		updateView("3",i);
            		
    			}
    			
    			// Saving the title lets message 5 check this service again when it rebuilds the
    			// submenu.
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    			SharedPreferences.Editor prefsEditor = prefs.edit();
    			prefsEditor.putString("selected_service", String.valueOf(item.getTitle()));
    			prefsEditor.apply();
        	}
        }
        

        // The drawer closes after every choice, including a service with no calls.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        
        return true;
    }
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	
	/**
	 * Create the context menu over ListView 
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// TODO Internationalize with strings.xml
		menu.setHeaderIcon(R.drawable.ic_launcher);
		menu.setHeaderTitle("Action");
		getMenuInflater().inflate(R.menu.menu_listview, menu);
		// indexOf gives 0 to 3 for the four lists, so selected becomes 1 to 4; any other view
		// gives -1 and so 0, which matches no case below.
		selected = Arrays.asList(assistanceCallListView, emergencyCallListView, normalCallListView, presenceCallListView).indexOf(v) + 1;

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean result = true;
		// position is the row that was long-pressed inside the list chosen by selected.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		
		 
		ArrayList<Call> arrayList = null;
		ListView listView = null;

		// selected is set when the context menu opens, from the list that was long-pressed: 1
		// assistance, 2 emergency, 3 normal, 4 presence.
		switch(selected) {
		
	    case 1: arrayList = assistanceCallArrayList;
	    	listView = assistanceCallListView;
	    	break;
	    case 2: arrayList = emergencyCallArrayList;
	    	listView = emergencyCallListView;
	    	break;
	    case 3: arrayList = normalCallArrayList;
	    	listView = normalCallListView;
	    	break;
	    case 4: arrayList = presenceCallArrayList;
	    	listView = presenceCallListView;
	    	break;
	   }
		switch (item.getItemId()) {
		case R.id.remove_call:
			
			if (arrayList != null && listView != null) {
				// The call leaves both its type list and callList; callList.remove goes by equals
				// and removes the first match.
				Call removedCall = arrayList.remove(position);
				callList.remove(removedCall);
				// A new adapter over the shortened list replaces the old one so the removed row
				// disappears.
				ArrayAdapter<Call> adapter = populate(arrayList);
				listView.setAdapter(adapter);
				
			}
			break;

		default:
			// Other items go to the default handling, whose result is returned.
			result = super.onContextItemSelected(item);
			break;
		}

		return result;
	}
	
	/**
	 * Actions are "0" remove from the type list, "1" new call (sound and bring to front), "2"
	 * remove from whichever list holds it, and "3" show again quietly. Returns the action and
	 * index that Task echoes back, or null on an exception or when the call does not belong to the
	 * checked service.
	 */
	protected static String[] updateView(String action, int index) {

		String[] result = null;
		try {
			// The first menu item's submenu is taken to be the services list that message 5
			// builds.
			int size = navigationView.getMenu().getItem(0).getSubMenu().size();
			Utils.addLog("Nombre de services " + String.valueOf(size), ctx);
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					if (navigationView.getMenu().getItem(0).getSubMenu().getItem(i).isChecked() ) {
						// A call is shown only when its service owner equals the position of the
						// checked service item, e.g. owner 1 matches the second service.
						if (callList.get(index).getServiceOwner()==i) {
							Utils.addLog("Action " + action + " Index " + String.valueOf(index), ctx);
							// An AsyncTask runs only once, so each call change gets a new Task.
							Task task = new Task();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							
								// get() waits only for doInBackground on the pool; onPostExecute
								// is posted to the main thread, so when this runs on the main
								// thread the list changes after this method returns.
								result = task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, action, String.valueOf(index)).get();								
							} else {
								result = task.execute(action, String.valueOf(index)).get();
									
							}
							// Action "3" redraws lists without pulling the screen forward.
							if (!action.equals("3")) {
								toForeground();
							}
							
							
							// Sound plays only for a newly received call.
							if (action.equals("1")) {
								playSoundForMessage(callList.get(index).getMessage());
							}
						}
						
					}
				}
					
			}
			
		}
		catch (Exception e) {
			// Any failure, including a bad index into callList, is logged and reported as null.
			Utils.addLog(e, ctx);
			result = null;
		}
		return result;
	}
	
	/**
	 * Play the appropriate sound when receiving message
	 * @param message
	 */
	protected static void playSoundForMessage(String message) {
		// retrieve more easily matching string
		String currentElem = Utils.removeAccents(message).toUpperCase();
		// The first matching word wins: a message containing both APPEL and URGENCE plays sound 1;
		// PRESENCE or an unmatched message plays nothing.
		if (currentElem.contains("APPEL")) {
			Utils.playSound(ctx,1);
		}
		else  if (currentElem.contains("URGENCE")) {
			Utils.playSound(ctx,2);
		}
		else if (currentElem.contains("ASSISTANCE")) {
			Utils.playSound(ctx,3);
		}
		else if (currentElem.contains("CHUTE")) {
			Utils.playSound(ctx,2);
		}
		else if (currentElem.contains("CHUTE CONFIRMEE")) {
			Utils.playSound(ctx,2);
		}
		else if (currentElem.contains("PRESENCE")) {
		}
		
	}

	protected static void toForeground() {
		
		// Starting from the application context requires NEW_TASK; REORDER_TO_FRONT and SINGLE_TOP
		// bring an existing instance forward instead of stacking a new one.
		Intent i = new Intent(ctx, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		
		ctx.startActivity(i);
	
	}
	
	protected static void createToast(final String message) {
		
		// An empty message shows nothing.
		if (message.length() > 0) {
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(ctx, message, duration);
			toast.show();
		}
	}
	
	/**
	 * Close the client thread
	 */
	private static void closeClientThread() {
		String threadName = "ClientThread";
		try {
			// Closes the client thread's static socket, repeating until it reports closed.
			while (ClientThread.socketClient != null && !ClientThread.socketClient.isClosed()){
				ClientThread.socketClient.close();
			}
			// activeCount is an estimate, so enumerate may fill fewer slots than the array holds.
			Thread[] threads  = new Thread[Thread.activeCount()];
			int count = Thread.enumerate(threads);
			// Threads are interrupted only when this class has recorded starting one.
			if (count > 0 && isClientThreadStarted == true) {
				// Only the first count slots are filled; a thread that ended meanwhile leaves the
				// rest null. One interrupt is enough: a thread that has ended, or has cleared its
				// flag, may never show it set.
				for(Thread thread : Arrays.copyOf(threads, count)) {
					if (thread.getName().equals(threadName)){
						if (!thread.isInterrupted()) {
							thread.interrupt();
						}
					}
				}
			}
			// The flag clears even when no thread was found, so the next TCP switch simply creates
			// a new one.
			isClientThreadStarted = false;
			Utils.addLog("Socket closed", ctx);

		} catch (IOException e) {
			Utils.addLog(e, ctx);

		}
	}
	
	/**
	 * Create the new client thread
	 * @param activity
	 */
	private static void createClientThread(Activity activity) {
		// The thread starts only when the Wi-Fi check returns true; otherwise the user gets a
		// toast and a log line.
		if (Utils.displayPromptForEnablingWifi(activity)) {
			
			// Address and port come from settings with "" and "0" as defaults; a non-numeric port
			// throws here, and handleMessage catches and logs it.
			Thread ct = new Thread(new ClientThread(activity.getApplicationContext(), prefs.getString("remote_address", ""), 
		    		 Integer.valueOf(prefs.getString("remote_port", "0"))));
			// closeClientThread finds the thread by this exact name.
			ct.setName("ClientThread");
			ct.start();
			
			// A new connection starts from an empty callList and empty lists.
			clearView();
			isClientThreadStarted = true;
		}
		else{
			Utils.addLog("No Wifi connexion", ctx);
			createToast("No Wifi connexion");
			
		}
	}
	
	/**
	 * Clear the listview
	 */
	private static void clearView(){
		// setAdapter(null) removes the rows, and callList becomes an empty list so later indexes
		// start at 0.
		assistanceCallArrayList = new ArrayList<Call>();
		emergencyCallArrayList = new ArrayList<Call>();
		normalCallArrayList = new ArrayList<Call>();
		presenceCallArrayList = new ArrayList<Call>();
		assistanceCallListView.setAdapter(null);
		emergencyCallListView.setAdapter(null);
		normalCallListView.setAdapter(null);
		presenceCallListView.setAdapter(null);
		callList = new ArrayList<>();
		Utils.addLog("View cleared", ctx);
	}
	
	/**
	 * Populate the ListView with the new Call
	 */
	private static ArrayAdapter<Call> populate(final ArrayList<Call> arrayList) {
		
		// The adapter is built over the given list itself, so callers rebuild it after changing
		// that list.
		ArrayAdapter<Call> adapter = null;
		try {
			
			adapter = new ArrayAdapter<Call>(ctx, android.R.layout.simple_list_item_2, android.R.id.text1, arrayList) {
				
				 	
			            @Override
						public View getView(int position, View convertView, ViewGroup parent) {
			                // super fills text1 from the call's toString; the lines below replace
			                // that text, colour and style.
			                View view = super.getView(position, convertView, parent);
			                TextView title = view.findViewById(android.R.id.text1);
							TextView subtitle = view.findViewById(android.R.id.text2);
							// The title shows the message upper-cased and without accents, the
							// same form used for matching.
							String message = arrayList.get(position).getMessage();
							message = Utils.removeAccents(message).toUpperCase();
							
							// Colours apply only in TCP mode; in SMS mode titles are bold black
							// text on the default background.
							if (prefs.getBoolean("tcp_protocol",false)) {
							
								
								// A recycled row first loses the colours of the text it showed
								// before.
								title.setTextColor(Color.BLACK);
								title.setBackgroundResource(0);
								// The first matching word decides: APPEL red, URGENCE or CHUTE
								// yellow, ASSISTANCE yellow on blue, PRESENCE green.
								if (message.contains("APPEL")) {
									title.setBackgroundColor(Color.RED);
									

								}
								else  if (message.contains("URGENCE")) {
									title.setBackgroundColor(Color.YELLOW);

									
								}
								else if (message.contains("ASSISTANCE")) {
									title.setTextColor(Color.YELLOW);
									title.setBackgroundColor(Color.BLUE);

									
								}
								else if (message.contains("CHUTE")) {
									title.setBackgroundColor(Color.YELLOW);

									
								}
								else if (message.contains("CHUTE CONFIRMEE")) {
									title.setBackgroundColor(Color.YELLOW);

								
								}
								else if (message.contains("PRESENCE")) {
									title.setBackgroundColor(Color.GREEN);
								
								}
							}
							title.setTypeface(null, Typeface.BOLD);
							title.setText(message);
							subtitle.setTextColor(ContextCompat.getColor(ctx, android.R.color.black));
							subtitle.setTypeface(null, Typeface.ITALIC);
							// The call's date fills the second line in italic black.
							subtitle.setText(arrayList.get(position).getDate());
			                
			                return view;
			            }
			        };
			
			
		}
		catch (Exception e) {
			// On an exception null is returned, and the callers then leave the old adapter in
			// place.
			Utils.addLog(e, ctx);
		}
		return adapter;

	}
	
	/**
	 * Runs on the main thread and serves the codes listed below; an unknown code falls through to
	 * the default handling.
	 */
	protected static class MyHandler extends Handler {

		/**
		 * Id of the services submenu item added by the last message 5, or -1 before one exists, so
		 * the next rebuild can remove it.
		 */
		int navIdToRemove = -1;
		
		@Override
		public void handleMessage(Message msg) {
			
			// Message codes: 0 starts the chronometer, 1 resets it, 2 switches to TCP, 3 switches
			// to SMS, 4 clears the calls, 5 rebuilds the services list and 6 refreshes the call
			// count.
			if (msg.what == 0) { // Démarrage du Chronometer
				// Moving the base to now restarts the elapsed count at 0; the bar colour and
				// online icon are restored at once.
				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.start();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		            ab.setBackgroundDrawable(new ColorDrawable(ctx.getResources().getColor(R.color.colorPrimaryDark, null)));
		        } else {
		            //noinspection deprecation
		            ab.setBackgroundDrawable(new ColorDrawable(ctx.getResources().getColor(R.color.colorPrimaryDark)));
		        }
		        status.setIcon(android.R.drawable.presence_online); 
			}
			
			else if (msg.what == 1) { // Réinitialisation du Chronometer
				// Only moves the base, so the tick listener stays under its 60-second limit as
				// long as a reset arrives in time.
				chronometer.setBase(SystemClock.elapsedRealtime());
			}
			else if (msg.what == 2) { // Passage en TCP
				try {
					// In TCP mode a running client thread is closed before a new one starts, so
					// repeated switches leave at most the newest thread running.
					boolean tcpProtocol = prefs.getBoolean("tcp_protocol", false); 
							
					if (tcpProtocol) {
						// Only setVisible depends on this check; the thread restart below runs in
						// TCP mode either way.
						if (chronometer.getVisibility() != View.VISIBLE && !status.isVisible())
							status.setVisible(true);
							try {
								if (isClientThreadStarted) {
									closeClientThread();
									createClientThread(activity);
								}
								else {
									createClientThread(activity);
								}
		    				}
		    				catch (Exception e) {
		    					Utils.addLog(e, ctx);
		    				}	
					}
					else {
						
						// With TCP off the user is told to enable it, and no thread is touched.
						createToast("Your are on SMS mode. Please enable TCP mode from Settings");					
					}
				} catch (Exception e) {
					Utils.addLog(e, ctx);
				}
				
				
			}
			else if (msg.what == 3) { // Passage en SMS
				// SMS mode applies only when SMS is on and TCP is off; any other setting leaves
				// the screen as it is.
				boolean smsProtocol = prefs.getBoolean("SMS", false);
				boolean tcpProtocol = prefs.getBoolean("tcp_protocol", false);
				if (smsProtocol && !tcpProtocol) {
					if (chronometer.getVisibility() == View.VISIBLE)
						chronometer.setVisibility(View.GONE);
					if (status.isVisible())
						status.setVisible(false);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

						ab.setBackgroundDrawable(new ColorDrawable(ctx.getResources().getColor(R.color.colorPrimaryDark, null)));
			        } else {
			            //noinspection deprecation
			        	ab.setBackgroundDrawable(new ColorDrawable(ctx.getResources().getColor(R.color.colorPrimaryDark)));
			        }
					// Leaving TCP closes the running client thread.
					if (isClientThreadStarted)
						closeClientThread();
				}
			}
			
			else if (msg.what == 4) { // Clear the calls
				// Empties all lists and callList.
				clearView();
			}
			else if (msg.what == 5) { // Update services list 
				if (msg.obj != null){
					// The object must be a list of service names; an empty list or null leaves the
					// current submenu in place.
					ArrayList<String> services = (ArrayList<String>) msg.obj;
					if (services.size()>0) {
						
						// Removing the submenu item added last time keeps repeated messages from
						// stacking submenus.
						if (navIdToRemove != -1){
							navigationView.getMenu().removeItem(navIdToRemove);
							
						}
						SubMenu sm = navigationView.getMenu().addSubMenu(ctx.getResources().getString(R.string.services_list));
						
						for (String service : services) {
							// The group id routes clicks to the services branch of
							// onNavigationItemSelected.
							MenuItem item = sm.add(R.id.group_services, Menu.NONE, Menu.NONE, service);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								item.setIcon(ctx.getResources().getDrawable(android.R.drawable.ic_menu_view, null));
				            } else {
				            	//noinspection deprecation
				            	item.setIcon(ctx.getResources().getDrawable(android.R.drawable.ic_menu_view));
							}			

							item.setCheckable(true);
							
							// The service saved at the last selection is checked again, so
							// filtering survives the rebuild.
							if (service.equals(prefs.getString("selected_service", ""))) {
								item.setChecked(true);
								
							}
						}
						// Kept for removal on the next rebuild.
						navIdToRemove = sm.getItem().getItemId();
					}
				}
				
				
			}
			else if (msg.what == 6) {
				
				// The count reads as the view's content description, a space, then the number of
				// calls, e.g. 3 calls gives that text followed by " 3".
				String text = callsNumber.getContentDescription() + " " + String.valueOf(callList.size());
				callsNumber.setText(text);
			}
			
				
			super.handleMessage(msg);
		}

	      
	}
	
	/**
	 * doInBackground only echoes its arguments; the list work happens in onPostExecute on the main
	 * thread.
	 */
	static private class Task extends AsyncTask <String, Integer, String[]> {
		
		protected String[] doInBackground(String... cmd) {

			String[] result = null;
			try {
				// cmd[0] is the action and cmd[1] the callList index; fewer than two arguments
				// throws, and null comes back.
				result = new String[] {cmd[0],cmd[1]};
			}
			catch (Exception e) {
				Utils.addLog(e, ctx);
				result = null;
			}
			return result;
		}
		
		protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	     }
	     

	     protected void onPostExecute(String[] result) {
	    	
	         try {
	        	 if (result != null) {
		         
		        	// Both strings come from updateView, so they are digits: action 0 to 3 and a
		        	// callList index.
		        	int action = Integer.valueOf(result[0]);
		        	int index = Integer.valueOf(result[1]);

		        	Call call = callList.get(index);
		        	int callType = call.getCallType();
	 
		        	ArrayList<Call> arrayList = null;
		        	ListView listView = null;
		        	
					// Call type 3 maps to assistance, 2 to emergency, 1 to normal and 0 to
					// presence; any other type leaves both null, and actions 0, 1 and 3 then do
					// nothing.
					if (callType == 3) {
						arrayList = assistanceCallArrayList;
						listView = assistanceCallListView;
						
						
					}
					else if (callType == 2) {
						arrayList = emergencyCallArrayList;
						listView = emergencyCallListView;
					}
					else if (callType == 1) {
						arrayList = normalCallArrayList;
						listView = normalCallListView;
					}
					else if (callType == 0) {
						arrayList = presenceCallArrayList;
						listView = presenceCallListView;
						
					}
			        
		        	
		        	// Action 0 removes the call from the list of its type, and actions 1 (a new call)
		        	// and 3 (a call shown again) put it at the top of that list.
		        	if (action == 0 && arrayList != null && listView != null) {
		        		
		        		// Removal goes by equals, and the list is rebuilt only when populate
		        		// returns an adapter.
		        		arrayList.remove(call);
		        		ArrayAdapter<Call> adapter = populate(arrayList);
						if (adapter != null) {
							listView.setAdapter(adapter);
						}
							

					}
		        	else if ((action == 1 || action == 3) && arrayList != null && listView != null){	
	        				//Call that you receive for the first time, or that is shown again
		        				
	        				arrayList.add(0,call);
	        				// The call was just put at index 0, so the newest call shows first.
	        				ArrayAdapter<Call> adapter = populate(arrayList);
	        				if (adapter != null) {
	        					listView.setAdapter(adapter);
							}
	        				
	        				
					}
		        	else if (action == 2) {
		        		
		        		// Searches assistance, then emergency, then normal, and rebuilds only the
		        		// first list that held the call.
		        		if (assistanceCallArrayList.remove(call)) {
		        			ArrayAdapter<Call> assistanceCallAdapter = populate(assistanceCallArrayList);
		        			if (assistanceCallAdapter != null) {
		        				assistanceCallListView.setAdapter(assistanceCallAdapter);
							}
						}
		        		else if (emergencyCallArrayList.remove(call)) {
		        			ArrayAdapter<Call> emergencyCallAdapter = populate(emergencyCallArrayList);
		        			if (emergencyCallAdapter != null) {
		        				emergencyCallListView.setAdapter(emergencyCallAdapter);
							}
							
						}
		        		else if (normalCallArrayList.remove(call)) {
		        			ArrayAdapter<Call> normalAdapter = populate(normalCallArrayList);
		        			if (normalAdapter != null) {
		        				normalCallListView.setAdapter(normalAdapter);
							}
						
						}

					}
		        	// A list with no calls is hidden, so only types that have calls take space on
		        	// screen.
		        	if (assistanceCallArrayList.isEmpty())
			        	assistanceCallListView.setVisibility(View.GONE);
			        else
			        	assistanceCallListView.setVisibility(View.VISIBLE);
			        	
			        if (emergencyCallArrayList.isEmpty())
			        	emergencyCallListView.setVisibility(View.GONE);
			        else
			        	emergencyCallListView.setVisibility(View.VISIBLE);
			        	
			        
			        if (normalCallArrayList.isEmpty())
			        	normalCallListView.setVisibility(View.GONE);
			        else
			        	normalCallListView.setVisibility(View.VISIBLE);
			        
			        
			        if (presenceCallArrayList.isEmpty())
			        	presenceCallListView.setVisibility(View.GONE);
			        else
			        	presenceCallListView.setVisibility(View.VISIBLE);
			        
			       
			        // Message 6 updates the call count shown on screen.
			        Message msg = new Message();
			        msg.what = 6;
					myHandler.sendMessage(msg);
			        
			         if (!isCancelled())
			        		cancel(true);
		         }
				 else if (!isCancelled())
					 cancel(true);
				 
		     }
		     
		     catch (Exception e) {
        		Utils.addLog(e, ctx);
      		}
	         
	     }
	     
		
	}
	
}
