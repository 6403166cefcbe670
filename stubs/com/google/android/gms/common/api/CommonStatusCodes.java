// Stand-in for Google Play services common API (Play services are not on these machines): status codes an SMS Retriever broadcast carries.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int TIMEOUT = 15;
}
