package utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import info.brasanor.slidingmenu.DatabaseHandler;

/**
 * Hears each change of connectivity and passes the new state on to the app as the local broadcast
 * "utils.NetworkStateChangeReceiver" with the boolean extra "isNetworkAvailable".
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent networkStateIntent = new Intent("utils.NetworkStateChangeReceiver");
        networkStateIntent.putExtra("isNetworkAvailable", DatabaseHandler.isConnectingToInternet(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(networkStateIntent);
    }
}
