/*
 * Holds the listener holder, the task and a kind code set at construction; run does nothing unless
 * kind is 1.
 */
package callbacks;

import app.tasks.ExecutingListener;
import app.tasks.Task;

import com.velveria.tdlink.bp.TDLinkActivity;

// 在 Executor 上运行的回调; kind 1 把完成的 Task 交给 ExecutingListener 的监听器
@SuppressWarnings({"unused", "WeakerAccess"})
public final class CallbackRunnable implements Runnable {

    public final ExecutingListener listener;

    public final Task task;

    public final int kind;

    public CallbackRunnable(ExecutingListener listener, Task task, int kind) {
        this.listener = listener;
        this.task = task;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            // The null check and the call both happen under listener.lock, so code that swaps the
            // listener under that lock cannot change it in between.
            synchronized (listener.lock) {
                if (listener.listener != null) {
                    ((TDLinkActivity.ResultListener) listener.listener).onComplete(task);
                }
            }
        }
    }
}
