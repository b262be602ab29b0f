// Stand-in for the Play services tasks API's OnCompleteListener.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    /** Called once the task has finished, successfully or not. */
    void onComplete(Task<TResult> task);
}
