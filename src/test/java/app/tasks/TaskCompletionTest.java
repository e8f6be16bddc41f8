/*
 * Completes a TaskCompletionSource's task with a result or an exception, then checks what
 * listeners and getResult observe. The add helper queues a listener and dispatches at once when
 * the task is already complete.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.android.gms.common.api.Status;

import failures.TaskFailureException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J03's task: completing it through TaskCompletionSource, its listeners, its result. */
@RunWith(RobolectricTestRunner.class)
public class TaskCompletionTest {

    @Test
    public void completionCallsEachListenerOnceAlsoWhenAddedAfter() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        List<Task> calls = new ArrayList<>();
        add(source.task, calls::add);

        source.setResult("on");
        // A task completes once: the exception and second result after setResult("on") change
        // neither the result nor the call count.
        source.setException(new IOException("late"));
        source.setResult("late");
        assertEquals(1, calls.size());
        assertEquals("on", source.task.getResult());

        add(source.task, calls::add);
        // Two calls, not three: the late dispatch does not reach the first listener again, and the
        // late listener receives the task itself.
        assertEquals(2, calls.size());
        assertSame(source.task, calls.get(1));
    }

    @Test
    public void getResultRethrowsTheFailure() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        TaskFailureException failure = new TaskFailureException(new Status(6, null));
        // getResult must rethrow this same object.
        source.setException(failure);
        try {
            source.task.getResult();
            fail();
        } catch (TaskFailureException e) {
            assertSame(failure, e);
        }

        TaskCompletionSource<String> other = new TaskCompletionSource<>();
        IOException cause = new IOException("lost");
        other.setException(cause);
        try {
            other.task.getResult();
            fail();
        } catch (MeterUnsupportedException e) {
            // A non-TaskFailureException failure comes back wrapped in MeterUnsupportedException,
            // with the original as cause.
            assertSame(cause, e.getCause());
        }
    }

    // Queues a listener and, if the task is already complete, delivers at once: what
    // TDLinkActivity.checkLocationSettings does inline.
    private static void add(Task task, OnCompleteListener listener) {
        // The listener is queued, with the deque created on first use, before completion is read
        // under the task's own lock.
        synchronized (task.queue.lock) {
            if (task.queue.listeners == null) {
                task.queue.listeners = new ArrayDeque<>();
            }
            task.queue.listeners.add(listener);
        }
        synchronized (task.lock) {
            // An incomplete task leaves the listener queued; the first test shows it is still
            // called once on completion.
            if (!task.complete) {
                return;
            }
        }
        task.queue.dispatch(task);
    }
}
