// Stand-in for Firebase Instance ID (its Play services host is not on these machines): the instance's token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
