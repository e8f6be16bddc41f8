/*
 * Provides one shared Executor that runs each Runnable on the Android main thread.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

@SuppressWarnings("all")
public final class UiThread {

    // 主线程
    public static final MainThreadExecutor mainExecutor = new MainThreadExecutor();

    // 通过主线程的 Handler 执行 Runnable
    public static final class MainThreadExecutor implements Executor {

        public final Handler handler = new Handler(Looper.getMainLooper());

        // 投递到主线程执行
        @Override
        public final void execute(Runnable runnable) {
            // Runnables go onto the main looper's queue, so they run in posting order and never
            // inline in the caller.
            handler.post(runnable);
        }
    }
}
