/*
 * Callback that ListenerQueue.dispatch invokes with the completed task.
 */
package app.tasks;

@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "WeakerAccess"})
public interface OnCompleteListener<TResult> {

    void onComplete(Task task);
}
