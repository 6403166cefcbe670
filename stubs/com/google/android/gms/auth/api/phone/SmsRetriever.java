// Stand-in for Google Play services SMS Retriever API (Play services are not on these machines): its names and client.
package com.google.android.gms.auth.api.phone;

import android.app.Activity;

/**
 * The retrieved SMS arrives as a broadcast SMS_RETRIEVED_ACTION with extras EXTRA_STATUS
 * (a common.api.Status) and EXTRA_SMS_MESSAGE (the message text); here a run sends that broadcast itself.
 */
public final class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Activity activity) {
        return new SmsRetrieverClient();
    }
}
