/*
 * Producer side of a Task: the first setResult or setException completes it and notifies its
 * listeners, and later calls do nothing.
 */
package app.tasks;

// 以编程方式控制一个 Task 的完成状态
@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "WeakerAccess", "TryFinallyCanBeTryWithResources"})
public final class TaskCompletionSource<TResult> {

    public final Task<TResult> task;

    public TaskCompletionSource() {
        task = new Task<>();
    }

    // 通过设置此任务的Exception将此任务转换为已完成状态
    public final void setException(Exception exception) {
        Task<TResult> task = this.task;

        synchronized (task.lock) {
            if (task.complete) {
                return;
            }

            // complete is set in the same locked block as the check, so two racing setters cannot
            // both win.
            task.complete = true;
            task.exception = exception;
        }

        // Dispatch runs after the lock is released, so listeners can read the task through its own
        // lock.
        task.queue.dispatch(task);
    }

    // 通过设置此任务的结果将此任务转换为已完成状态
    public final void setResult(TResult result) {
        Task<TResult> task = this.task;

        synchronized (task.lock) {
            if (task.complete) {
                return;
            }

            task.complete = true;
            task.result = result;
        }

        task.queue.dispatch(task);
    }
}
