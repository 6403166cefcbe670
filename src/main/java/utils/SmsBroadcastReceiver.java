/*
 * Joins the parts of each SMS_RECEIVED broadcast into one body and hands it to a single listener
 * held in a static field, which bindListener replaces; with no listener bound, messages are
 * dropped.
 */
package utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives incoming SMS (SMS_RECEIVED) and passes the joined body to the bound listener.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    private static SmsListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()) || mListener == null) {
            return;
        }
        StringBuilder body = new StringBuilder();
        // Parts of a multipart message are appended in the order the intent lists them.
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            body.append(sms.getMessageBody());
        }
        mListener.messageReceived(body.toString());
    }

    public static void bindListener(SmsListener listener) {
        mListener = listener;
    }
}
