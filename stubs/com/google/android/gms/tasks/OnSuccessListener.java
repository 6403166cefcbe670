// Stand-in for Google Play services Tasks API (Play services are not on these machines): success callback.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
