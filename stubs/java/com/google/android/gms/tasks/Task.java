// Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks): a finished task whose
// result reaches each success listener on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult _result;

    public Task(TResult result) {
        _result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(null, listener);
    }

    /**
     * The listener is dropped when the activity is finishing or destroyed by the time it would run.
     */
    public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || !(activity.isFinishing() || activity.isDestroyed())) listener.onSuccess(_result);
            }
        });
        return this;
    }
}
