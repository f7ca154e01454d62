/*
 * Drains a Dispatcher's queue on an executor thread. It takes the next task under the dispatcher's
 * monitor, runs it outside the lock, and logs start, finish or failure with elapsed time when FINE
 * logging is on. It returns once next() yields null.
 */
package app.dispatch;

import androidx.activity.Helpers;

import java.util.Objects;
import java.util.logging.Level;

public final class QueueWorker implements Runnable {

    public final Dispatcher dispatcher;

    public QueueWorker(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        while (true) {
            DispatchTask task;
            // Only taking the task is locked; running it outside the lock lets other workers pull
            // tasks meanwhile.
            synchronized (dispatcher) {
                task = dispatcher.next();
            }
            if (task == null) {
                return;
            }
            {
                Job job = task.job;
                Objects.requireNonNull(job);
                // The -1 start is read only when logging is on. isLoggable is captured once, so
                // the start and end messages of one task always pair up.
                long startNanos = -1;
                boolean isLoggable = Dispatcher.logger.isLoggable(Level.FINE);
                if (isLoggable) {
                    // Timing uses the executor's clock; for example, a start of 1,000,000 and an
                    // end of 3,500,000 give 2,500,000 ns passed to formatDuration.
                    startNanos = job.dispatcher.executor.nanoTime();
                    Helpers.logTask(task, job, "starting");
                }
                try {
                    Dispatcher.runTask(dispatcher, task);
                } catch (Throwable th) {
                    try {
                        // Before the throwable propagates and ends this run, the worker resubmits
                        // itself, so the remaining queued tasks still get a worker. The finally
                        // block logs the failure with its elapsed time.
                        dispatcher.executor.execute(this);
                        throw th;
                    } finally {
                        if (isLoggable) {
                            long elapsed = job.dispatcher.executor.nanoTime() - startNanos;
                            Helpers.logTask(task, job, "failed a run in " + Helpers.formatDuration(elapsed));
                        }
                    }
                }
                if (isLoggable) {
                    long elapsed = job.dispatcher.executor.nanoTime() - startNanos;
                    Helpers.logTask(task, job, "finished run in " + Helpers.formatDuration(elapsed));
                }
            }
        }
    }
}
