// Stand-in for Google Play services Tasks API (Play services are not on these machines): failure callback.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
