/*
 * Drains queued completion listeners one at a time and calls each with the task.
 */
package app.tasks;

import java.util.ArrayDeque;

import javax.annotation.concurrent.GuardedBy;

@SuppressWarnings({"unused", "WeakerAccess", "ResultOfMethodCallIgnored", "StatementWithEmptyBody"})
public final class ListenerQueue<TResult> {

    public final Object lock = new Object();

    @GuardedBy("mLock")
    public ArrayDeque listeners;

    @GuardedBy("mLock")
    public boolean running;

    // 依次取出队列中的监听器并通知
    public final void dispatch(Task task) {
        synchronized (lock) {
            // running lets only one caller drain at a time. A concurrent call returns at once, and
            // the active loop picks up anything added meanwhile because it polls until the queue
            // is empty.
            if (listeners == null || running) {
                return;
            }

            running = true;
        }

        while (true) {
            OnCompleteListener listener;

            synchronized (lock) {
                listener = (OnCompleteListener) listeners.poll();

                if (listener == null) {
                    running = false;
                    return;
                }
            }

            // Called outside the lock, and each listener is removed before its call, so it runs
            // once per enqueue.
            listener.onComplete(task);
        }
    }
}
