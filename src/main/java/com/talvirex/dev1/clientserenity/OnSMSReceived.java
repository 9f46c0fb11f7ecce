/*
 * Broadcast receiver whose onReceive ignores every intent it receives.
 */
package com.talvirex.dev1.clientserenity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnSMSReceived extends BroadcastReceiver {

    public OnSMSReceived(){
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
