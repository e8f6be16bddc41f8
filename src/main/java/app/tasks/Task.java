/*
 * Holds a single outcome, either a result or an exception, which TaskCompletionSource sets under
 * lock, plus the queue of listeners it notifies.
 */
package app.tasks;

import failures.TaskFailureException;

import javax.annotation.concurrent.GuardedBy;

import k2.a_2;

@SuppressWarnings({"unused", "WeakerAccess", "ResultOfMethodCallIgnored"})
public final class Task<TResult> {

    public final ListenerQueue<TResult> queue;

    public final Object lock = new Object();

    @GuardedBy("mLock")
    public boolean complete;

    @GuardedBy("mLock")
    public Exception exception;

    @GuardedBy("mLock")
    public TResult result;

    public Task() {
        this.queue = new ListenerQueue<>();
    }

    public final Object getResult() {
        synchronized (lock) {
            a_2.checkState("Task is not yet complete", complete);

            // A TaskFailureException is rethrown unchanged, and any other stored exception is
            // wrapped in MeterUnsupportedException; only a task without an exception returns
            // result.
            if (TaskFailureException.class.isInstance(exception)) {
                throw Task.<RuntimeException>rethrow(TaskFailureException.class.cast(exception));
            } else if (exception != null) {
                throw new MeterUnsupportedException(exception);
            }

            return result;
        }
    }

    // 不声明受检异常地原样重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so a checked exception passes
        // through unwrapped; the return type lets callers write throw.
        throw (T) thrown;
    }
}
