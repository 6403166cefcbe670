/*
 * Turns an SMS Retriever broadcast into one of three listener callbacks: the cleaned message text
 * on success, a timeout notice, or an error text carrying the status code. Broadcasts with another
 * action are ignored, and so is every broadcast that arrives while no listener is set.
 */
package googlesmslistnerapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS Retriever broadcast and hands the message text to the listener.
 */
public class SMSReceiver extends BroadcastReceiver {

    /**
     * While this is null, onReceive does nothing, so the listener must be set before the
     * retriever's broadcast arrives.
     */
    private OTPReceiveListener otpListener;

    public void setOTPListener(OTPReceiveListener otpListener) {
        this.otpListener = otpListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) && otpListener != null) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    // The retriever's message may start with "<#> "; the listener reads the first word.
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // The pattern removes only a leading "<#>" and the whitespace after it, so
                    // "<#> 1234 is your code" is passed on as "1234 is your code"; trim then drops
                    // outer spaces.
                    otpListener.onOTPReceived(message.replaceFirst("^<#>\\s*", "").trim());
                    break;
                case CommonStatusCodes.TIMEOUT:
                    otpListener.onOTPTimeOut();
                    break;
                default:
                    // Any status other than success or timeout is reported as text that names the
                    // numeric code.
                    otpListener.onOTPReceivedError("SMS Retriever error " + status.getStatusCode());
                    break;
            }
        }
    }

    public interface OTPReceiveListener {
        void onOTPReceived(String otp);

        void onOTPTimeOut();

        void onOTPReceivedError(String error);
    }
}
