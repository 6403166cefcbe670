// Stand-in for Google Play services Tasks API (Play services are not on these machines): an already succeeded task.
package com.google.android.gms.tasks;

import android.app.Activity;

/** A task that has succeeded: a success listener added to it is called at once, on the calling thread. */
public class Task<TResult> {

    private final TResult result;

    Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(listener);
    }

    /** A succeeded task never fails: the listener is kept by nobody. */
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
