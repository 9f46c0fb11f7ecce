/*
 * Static helpers shared by the client: dialogs offering to turn on GPS, mobile data or Wi-Fi, a
 * timestamped log file in the app's internal storage, short sound playback, accent stripping and a
 * broadcast-address calculation. addLog writes each line through LogsActivity.write into the file
 * that getLogFile returns, and getLogFile itself logs through addLog when it creates that file.
 * Declining the GPS dialog leads straight to the mobile-data dialog.
 */
package com.talvirex.dev1.clientserenity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /**
     * Tag for this class's logcat output.
     */
    private final static String TAG = "1234Vendor";
    public final static String logFilename = "SerenityClient.txt";
    /**
     * When true, each logged string also goes to logcat and each logged exception prints its stack
     * trace.
     */
    private static boolean DEBUG = true;

    public Utils() {
    }

    /**
     * The dialog appears only when the GPS provider is off and no active network is connected or
     * connecting; otherwise the method returns without showing anything.
     */
    protected static void displayPromptForEnablingGPS(final Activity activity) {
        final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and the condition
        // below treats that like a disconnected network.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        try {
            Log.i("SDK VERSION", String.valueOf(Build.VERSION.SDK_INT));

            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && (netInfo == null || (!netInfo.isConnectedOrConnecting()))) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                final String message = "Voulez vous activer la localisation GPS afin que votre position soit automatiquement envoyée en cas de besoin ?";

                builder.setMessage(message)
                        .setPositiveButton("Oui",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int id) {
                                        // Opens the system location settings; turning GPS on is
                                        // left to the user there.
                                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        d.dismiss();
                                    }
                                })
                        .setNegativeButton("Non",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int id) {
                                        d.cancel();
                                        displayPromptForEnablingNetwork(activity);
                                    }
                                });
                builder.create().show();
            }
        } catch (Exception e) {
            addLog(e, activity.getApplicationContext());
        }
    }

    /**
     * Shows its dialog every time it is called; Yes opens the data roaming settings screen and No
     * only closes the dialog.
     */
    protected static void displayPromptForEnablingNetwork(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        try {
            final String message = "Voulez vous activer les données mobiles (internet) afin que votre position soit automatiquement envoyée en cas de besoin ?";

            builder.setMessage(message)
                    .setPositiveButton("Oui",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int id) {
                                    activity.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                                    d.dismiss();
                                }
                            })
                    .setNegativeButton("Non",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int id) {
                                    d.cancel();
                                }
                            });
            builder.create().show();
        } catch (Exception e) {
            addLog(e, activity.getApplicationContext());
        }
    }

    /**
     * Returns true only when the active network is Wi-Fi and connected. Otherwise it returns false
     * without waiting for any answer, and shows the dialog only if some other network is active;
     * with no active network, no dialog appears. The user's choice never changes the value already
     * returned.
     */
    protected static boolean displayPromptForEnablingWifi(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        boolean result = false;

        try {
            ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getActiveNetworkInfo();

            if(mWifi == null || mWifi.getType() != ConnectivityManager.TYPE_WIFI || !mWifi.isConnected()) {
                if(mWifi != null) {
                    builder.setMessage("Voulez vous activer le Wi-Fi ? (Nécessaire pour continuer)")
                            .setPositiveButton("Oui",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int id) {
                                            WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                                            // Turns Wi-Fi on through WifiManager, then closes the
                                            // dialog.
                                            wifi.setWifiEnabled(true);

                                            d.dismiss();
                                        }
                                    })
                            .setNegativeButton("Non",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int id) {
                                            d.cancel();
                                        }
                                    });
                    builder.create().show();
                }
            }else{
                result = true;
            }
        } catch (Exception e) {
            addLog(e, activity.getApplicationContext());
            result = false;
        }

        return result;
    }

    /**
     * Returns the log file under getFilesDir, creating it if it is missing, or null when creation
     * fails.
     */
    protected static File getLogFile(Context ctx) {
        File logFile = null;
        try {
            logFile = new File(ctx.getFilesDir(), logFilename);
            if (!logFile.exists()) {
                boolean isCreated = logFile.createNewFile();
                if (isCreated) {
                    // The nested addLog calls getLogFile again, but the file exists by then, so
                    // the recursion stops after one level.
                    addLog("File has been created", ctx);

                } else {
                    // createNewFile returns false when the file appeared between the exists check
                    // and this call.
                    addLog("File already exists", ctx);

                }
            }
        } catch (IOException e) {
            // Not through addLog: it would call back here and fail again, without end.
            Log.e(TAG, "Unable to create the log file", e);
            logFile = null;

        }

        return logFile;
    }

    /**
     * Accepts any object: exceptions are reduced to their message, strings are written as they
     * are, and anything else goes through String.valueOf, which gives "null" for null. Each line
     * starts with a "yyyy-MM-dd HH:mm:ss" timestamp in the default time zone.
     */
    protected static void addLog(Object log, Context ctx) {
        Date date = new Date();
        // Creating a new SimpleDateFormat on each call means no formatter is shared between
        // concurrent callers, which SimpleDateFormat does not support.
        String dateTimeNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).format(date);

        if (log instanceof Exception) {
            // getMessage can be null, in which case the line ends with the word null.
            LogsActivity.write(getLogFile(ctx), dateTimeNow + " " + ((Exception) log).getMessage());

            if (DEBUG) {
                ((Exception) log).printStackTrace();
            }
        } else if (log instanceof String) {
            LogsActivity.write(getLogFile(ctx), dateTimeNow + " " + log);

            if (DEBUG) {
                Log.v(TAG, (String) log);
            }
        } else {
            LogsActivity.write(getLogFile(ctx), dateTimeNow + " " + String.valueOf(log));

            if (DEBUG) {
                Log.v(TAG, String.valueOf(log));
            }
        }
    }

    /**
     * Ids 1, 2 and 3 select a raw sound resource; any other id leaves sound at -1, and nothing
     * plays.
     */
    protected static void playSound(Context context, int soundId) {
        int sound = -1;
        switch (soundId) {
            case 1:
                sound = R.raw.normal;
                break;
            case 2:
                sound = R.raw.urgence_chutes;
                break;
            case 3:
                sound = R.raw.assistance;
                break;

            default:
                break;
        }
        if (sound != -1) {
            try {
                // MediaPlayer.create returns null when the resource cannot be prepared; the
                // resulting NullPointerException is caught below and only printed.
                MediaPlayer mediaPlayer = MediaPlayer.create(context, sound);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // The player releases itself when playback ends, because no other
                        // reference to it is kept.
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    }
                });
                mediaPlayer.start(); // no need to call prepare(); create() does that for you

            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex then
     * deletes those marks, so "Présence" becomes "Presence". A null input returns null.
     */
    public static String removeAccents(String string) {
        if (string == null)
            return null;
        return Normalizer.normalize(string, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    private InetAddress getAdresseBroadcast(Context ctx) {
        InetAddress address = null;
        try {
            WifiManager wifis = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifis.getDhcpInfo();
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            // Takes the int's lowest byte first, so quads[0] holds bits 0 to 7 and quads[3] bits
            // 24 to 31.
            for (int k = 0; k < 4; k++)
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            address = InetAddress.getByAddress(quads);

        } catch (Exception e) {
            // On any failure the error is logged and null is returned.
            addLog(e, ctx);

        }

        return address;
    }
}
