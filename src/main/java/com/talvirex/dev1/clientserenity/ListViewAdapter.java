/*
 * Array adapter over plain strings that colours each row by keywords in its text, but only while
 * the boolean preference "tcp_protocol" is true. Matching ignores accents and case, so "Présence"
 * matches PRESENCE, and the first keyword found in the fixed order wins.
 */
package com.talvirex.dev1.clientserenity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListViewAdapter extends ArrayAdapter<String> {

    private SharedPreferences prefs = null;
    private Context ctx = null;

    public ListViewAdapter(Context context, int textViewResourceId, ArrayList<String> values) {
        super(context, textViewResourceId, values);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.ctx = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // The parent inflates or recycles the row and fills R.id.textView with the string at
            // this position; the colours below are chosen from that text.
            View view = super.getView(position, convertView, parent);
            TextView tv = view.findViewById(R.id.textView);

            // For example "Appel urgence" becomes "APPEL URGENCE", which is painted red because
            // APPEL is tested before URGENCE.
            String message = (String) tv.getText();
            message = Utils.removeAccents(message).toUpperCase();

            // A recycled row first loses the colours of the text it showed before.
            tv.setBackgroundResource(0);
            tv.setTextColor(Color.BLACK);
            // The preference defaults to false, so while it is unset every row stays black text on
            // no background.
            if (prefs.getBoolean("tcp_protocol", false)) {
                if(message.contains("APPEL")){
                    tv.setBackgroundColor(Color.RED);

                }else if(message.contains("URGENCE")){
                    tv.setBackgroundColor(Color.YELLOW);

                }else if(message.contains("ASSISTANCE")){
                    tv.setTextColor(Color.YELLOW);
                    tv.setBackgroundColor(Color.BLUE);

                }else if(message.contains("CHUTE")){
                    tv.setBackgroundColor(Color.YELLOW);

                }else if(message.contains("CHUTE CONFIRMEE")){
                    tv.setBackgroundColor(Color.YELLOW);

                }else if(message.contains("PRESENCE")){
                    tv.setBackgroundColor(Color.GREEN);

                }
            }

            return view;
        } catch (Exception e) {
            // On any failure the error is logged and null is returned in place of a row.
            Utils.addLog(e, this.ctx);
        }
        return null;
    }
}
