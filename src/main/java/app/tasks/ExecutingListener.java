/*
 * Adapts a result listener to OnCompleteListener. On completion it checks the listener under its
 * lock, then posts a CallbackRunnable carrying this adapter and the task to the main-thread
 * executor.
 */
package app.tasks;

import callbacks.CallbackRunnable;

import com.velveria.tdlink.bp.TDLinkActivity;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

// 任务完成时在指定 Executor 上通知监听器
@SuppressWarnings({"unused", "WeakerAccess", "ResultOfMethodCallIgnored"})
public final class ExecutingListener<TResult> implements OnCompleteListener<TResult> {

    public final Executor executor;

    public final Object lock = new Object();

    @GuardedBy("mLock")
    public final Listener<TResult> listener;

    public ExecutingListener(UiThread.MainThreadExecutor executor, TDLinkActivity.ResultListener listener) {
        this.executor = executor;
        this.listener = (Listener<TResult>) listener;
    }

    @Override
    public final void onComplete(Task task) {
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }

        // Posted outside the lock, so the lock is not held while the callback is scheduled.
        executor.execute(new CallbackRunnable(this, task, 1));
    }
}
