// Stand-in for the Play services tasks API's OnCompleteListener (scrambled name a = onComplete).
package tasks;

public interface OnCompleteListener<TResult> {

    /** onComplete: called once the task has finished, successfully or not. */
    void a(Task<TResult> task);
}
