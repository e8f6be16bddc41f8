// Stands in for Play services' PendingResult-to-Task bridge: when the call's status comes, it
// completes the task with the converted result, or fails it with the status.
package d0;

import app.tasks.TaskCompletionSource;

import com.google.android.gms.common.api.Status;

import failures.TaskFailureException;

public final class x_2 {

    public final m0.a_2.a_3 call;

    public final TaskCompletionSource taskSource;

    public final y_2 converter;

    public x_2(m0.a_2.a_3 call, TaskCompletionSource taskSource, y_2 converter) {
        this.call = call;
        this.taskSource = taskSource;
        this.converter = converter;
    }

    @SuppressWarnings("unchecked")
    public final void onComplete(Status status) {
        if (status.isSuccess()) {
            taskSource.setResult(converter.convert(call.result));
        } else {
            taskSource.setException(new TaskFailureException(status));
        }
    }
}
