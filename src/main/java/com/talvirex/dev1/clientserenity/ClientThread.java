/*
 * Connects to a TCP server and turns its text frames into changes to the shared static
 * MainActivity.callList and messages to MainActivity.myHandler. The constructor replaces callList
 * with a new empty list. run polls until the server accepts a probe connection, opens
 * socketClient, signals the handler with what 0, and then reads one character at a time until a
 * frame is bounded by "<<==" and "==>>". A regex splits each frame into a command and its
 * "[#]"-separated parameters. NEW_AP_SER and NEW_PRESCE append a Call and request a view update at
 * its index; DEL_AP_SER and DEL_PRESCE remove a matching Call on the main thread after a view
 * update.
 */
package com.talvirex.dev1.clientserenity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientThread implements Runnable {

    /**
     * TIMEOUT stays 0, which Socket.connect treats as no timeout, so both the probe and the real
     * connect wait until they succeed or fail.
     */
    private String REMOTE_ADDRESS = null;
    private int REMOTE_PORT = 0;
    private int TIMEOUT = 0;

    /**
     * Static, so every ClientThread shares this one socket field; run overwrites whatever an
     * earlier instance stored here.
     */
    protected static Socket socketClient = null;
    private SocketAddress sa = null;
    private BufferedReader br = null;
    private InputStreamReader isr = null;
    private Context ctx = null;
    private SharedPreferences prefs = null;


    /**
     * sa is built once here for the final connect, while each reachability probe builds its own
     * address from the same ip and port.
     */
    public ClientThread(Context context, String ip, int port) {
        this.REMOTE_ADDRESS = ip;
        this.REMOTE_PORT = port;
        this.ctx = context;
        this.TIMEOUT = 0;
        // InetSocketAddress(String, int) tries to resolve the host name now, on the calling
        // thread, and throws IllegalArgumentException for a port outside 0 to 65535.
        this.sa = new InetSocketAddress(REMOTE_ADDRESS, REMOTE_PORT);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        //création de la liste des appels
        MainActivity.callList = new ArrayList<>();
    }

    @Override
    public void run() {
        // Any exception below lands in the single catch and ends the read loop, including a
        // NumberFormatException or ArrayIndexOutOfBoundsException from a badly formed frame;
        // finally then closes the connection.
        try {
            //vérification que le serveur distant est accessible
            while (!this.isReachableByTcp(REMOTE_ADDRESS, REMOTE_PORT, TIMEOUT)) {
                // A failed probe is retried at once with no pause. Besides success, an interrupt
                // is the only way out, and it is thrown as an exception so the catch logs it.
                if (Thread.currentThread().isInterrupted()) {
                    throw new Exception("Thread interrupted");
                }
            }

            //ouverture de la connexion vers le serveur distant
            if (!Thread.currentThread().isInterrupted()) {
                socketClient = new Socket();
                socketClient.setReuseAddress(true);
                socketClient.connect(this.sa, TIMEOUT);

                // When the connection is up, the main thread is told through the handler with what
                // 0.
                if (socketClient.isConnected()) {
                    Utils.addLog("Client socket opened", ctx);
                    Message msg = new Message();
                    msg.what = 0;
                    MainActivity.myHandler.sendMessage(msg);
                } else {
                    Utils.addLog("Client socket closed", ctx);
                }

            } else {
                // Reached when an interrupt arrives just after a successful probe: closes what is
                // open and returns, after which finally repeats the same closing steps.
                if (isr != null) isr.close();
                if (br != null) br.close();
                if (socketClient != null) while (!socketClient.isClosed()) socketClient.close();
                return;
            }

            //ouverture des variables de lecture du flux socket
            isr = new InputStreamReader(socketClient.getInputStream());
            br = new BufferedReader(isr);
            // Holds the characters of the current frame; it is emptied as soon as a frame
            // completes, so the following bytes start the next frame.
            StringBuilder response = new StringBuilder();
            int character = 0;

            //boucle de lecture de la réponse du serveur
            while (socketClient.isConnected() && (character = br.read()) != -1) {
                response.append((char) character);
                // The whole buffer is copied to a String after every character, so the markers are
                // checked each time.
                String message = String.valueOf(response);


                //if the server message been received completely
                if (message.contains("<<==") && message.contains("==>>")) {
                    response = new StringBuilder();

                    //add log
                    Utils.addLog(message, ctx);

                    Date date = new Date();
                    String dateTimeNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).format(date);

                    String cmd = "";
                    String parametersString = "";
                    // Group 1 is the command, group 2 the bracketed digits and group 3 the text
                    // between ':' and the final "==>". On "<<==TEST_CONEX[0]:x==>>" the match
                    // starts at the inner "<==" and yields TEST_CONEX, 0 and x, leaving the last
                    // '>' outside. With nothing after ':', group 3 is null and so is
                    // parametersString.
                    String pattern = "<==(\\w+)\\[(\\d+)\\]:(.+)*==>";
                    Pattern p = Pattern.compile(pattern);
                    Matcher m = p.matcher(message);

                    // If nothing matches, cmd stays empty and no branch below runs; the frame has
                    // already been logged.
                    while (m.find()) {
                        cmd = m.group(1);
                        int nbOfParam = Integer.valueOf(m.group(2));
                        parametersString = m.group(3);
                    }

                    /**
                     * Liste des commandes possibles
                     */
                    if (cmd.equals("TEST_CONEX")) { //Demande de l'état de la connexion

                        Message msg = new Message();
                        msg.what = 1;
                        MainActivity.myHandler.sendMessage(msg);

                    } else if (cmd.equals("CLEAR_CALS")) {

                        Message msg = new Message();
                        msg.what = 4;
                        MainActivity.myHandler.sendMessage(msg);

                    } else if (cmd.equals("LIST_SRVCE")) {

                        Message msg = new Message();
                        msg.what = 5;
                        // Entries are split on "[#]" and each keeps its second '&'-separated
                        // field, so "1&Accueil[#]2&Soins" becomes [Accueil, Soins]. An entry
                        // without '&' throws and ends the thread.
                        String[] servicesArray = parametersString.split("\\[#\\]");
                        ArrayList<String> services = new ArrayList<>(Arrays.asList(servicesArray));

                        for (int i = 0; i < servicesArray.length; i++) {
                            services.set(i, servicesArray[i].split("&")[1]);
                        }

                        if (services.size() > 0) {
                            msg.obj = services;
                            MainActivity.myHandler.sendMessage(msg);
                        }

                    } else if (cmd.equals("NEW_AP_SER")) {

                        // Expects radio code, call type, display text and service type in that
                        // order. For example "12[#]3[#]Appel[#]2" gives Call(2, 12, 3, "Appel",
                        // now).
                        String[] parameters = parametersString.split("\\[#\\]");

                        int radioCode = Integer.valueOf(parameters[0]);
                        String callType = parameters[1];
                        String textToDisplay = parameters[2];
                        String serviceType = parameters[3];

                        Utils.addLog("Service type : " + serviceType, ctx);

                        Call newCall = new Call(Integer.valueOf(serviceType), radioCode, Integer.valueOf(callType), textToDisplay, dateTimeNow);
                        MainActivity.callList.add(newCall);
                        // The new Call is last in the list, so its index is size minus one, sent
                        // with action "1".
                        MainActivity.updateView("1", MainActivity.callList.size() - 1);

                    } else if (cmd.equals("DEL_AP_SER")) {

                        // Only the radio code is read. The loop keeps the last index whose Call
                        // has that code, so with duplicates the most recently added one is
                        // removed.
                        int radioCode = Integer.valueOf(parametersString.split("\\[#\\]")[0]);
                        int indexToRemove = -1;

                        for (int i = 0; i < MainActivity.callList.size(); i++)
                            if (MainActivity.callList.get(i).getRadioCode() == radioCode)
                                indexToRemove = i;

                        if (indexToRemove > -1) {
                            // Blocks this thread until the main thread has updated the view and
                            // removed the Call.
                            removeAfterViewUpdate("2", indexToRemove);
                        } else {
                            Utils.addLog("Index unknown", ctx);
                        }

                    } else if (cmd.equals("NEW_PRESCE")) {//Recherche de présence effectuée

                        // Parameters are radio code, service type and a text that gets the
                        // "Présence " prefix; the call type is fixed at 0.
                        String[] parameters = parametersString.split("\\[#\\]");

                        int radioCode = Integer.valueOf(parameters[0]);
                        String serviceType = parameters[1];
                        String textToDisplay = "Présence " + parameters[2];
                        String callType = "0";

                        Utils.addLog(serviceType, ctx);

                        Call newCall = new Call(Integer.valueOf(serviceType), radioCode, Integer.valueOf(callType), textToDisplay, dateTimeNow);
                        MainActivity.callList.add(newCall);
                        MainActivity.updateView("1", (MainActivity.callList.size() - 1));

                    } else if (cmd.equals("DEL_PRESCE")) {

                        int radioCode = Integer.valueOf(parametersString.split("\\[#\\]")[0]);
                        int indexToRemove = -1;

                        for (int i = 0; i < MainActivity.callList.size(); i++)
                            if (MainActivity.callList.get(i).getRadioCode() == radioCode)
                                indexToRemove = i;

                        // Unlike DEL_AP_SER, a code with no match still triggers a view update,
                        // with action "0" and index -1.
                        if (indexToRemove > -1)
                            removeAfterViewUpdate("0", indexToRemove);
                        else
                            MainActivity.updateView("0", indexToRemove);

                    } else if (cmd.equals("NEW_INFO**")) {
                        //commande reconnue, sans traitement
                    } else if (cmd.equals("DEL_INFO**")) {
                        //commande reconnue, sans traitement
                    } else if (cmd.equals("ALARM_DATI")) {
                        //commande reconnue, sans traitement
                    } else if (cmd.equals("ACQUI_DATI")) {
                        //commande reconnue, sans traitement
                    } else if (cmd.equals("MSG_PAGING")){
                        //commande reconnue, sans traitement
                    }
                }
            }

        } catch (Exception e) {
            // Only the exception's message is logged; the thread ends once finally has run.
            Utils.addLog(e, ctx);

        } finally {
            //closing socket client
            try {
                // Runs on every exit path, including the early return for an interrupt; close is
                // repeated until isClosed reports true.
                if (isr != null) isr.close();
                if (br != null) br.close();
                if (socketClient != null) while (!socketClient.isClosed()) socketClient.close();
            } catch (Exception e) {
                Utils.addLog(e, ctx);

            }
        }
    }

    /**
     * Updates the view on the main thread, then removes the call from callList there, behind the
     * view update that reads it by index and before the count it sends. Waits for the removal, so
     * that the next frame's indexes are taken from the changed list.
     */
    private void removeAfterViewUpdate(final String action, final int index) throws InterruptedException {
        // The Call is fetched on this thread before anything is posted. Call does not override
        // equals, so remove(Object) later matches this exact object by identity, even if its index
        // has shifted.
        final Call call = MainActivity.callList.get(index);
        final CountDownLatch removed = new CountDownLatch(1);
        MainActivity.myHandler.post(() -> {
            MainActivity.updateView(action, index);
            MainActivity.myHandler.post(() -> {
                MainActivity.callList.remove(call);
                removed.countDown();
            });
        });
        // An interrupt while waiting throws InterruptedException, which ends run through its
        // catch.
        removed.await();
    }

    /**
     * Opens a throwaway socket and closes it at once. Returns true only if connect returned, and
     * false on any IOException such as a refused connection; other exceptions pass through to the
     * caller.
     */
    private boolean isReachableByTcp(String host, int port, int timeout) {
        boolean is_success = false;
        try {
            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(host, port);
            socket.connect(socketAddress, timeout);
            while (!socket.isClosed()) socket.close();
            is_success = true;

        } catch (IOException e) {
            is_success = false;
        }

        return is_success;
    }
}
