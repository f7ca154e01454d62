package app.dispatch;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/** A queue of tasks taken one after another by a QueueWorker that its executor runs. */
public final class Dispatcher {

    /** Where workers run and what clock they read. */
    public interface Executor {
        long nanoTime();

        void execute(Runnable runnable);
    }

    public static final Logger logger = Logger.getLogger(Dispatcher.class.getName());
    public static final Dispatcher instance = new Dispatcher(new Executor() {
        final ExecutorService threads = Executors.newCachedThreadPool();

        @Override
        public long nanoTime() {
            return System.nanoTime();
        }

        @Override
        public void execute(Runnable runnable) {
            threads.execute(runnable);
        }
    });

    public final Executor executor;
    private final ArrayDeque<DispatchTask> queue = new ArrayDeque<>();
    private boolean workerActive;

    public Dispatcher(Executor executor) {
        this.executor = executor;
    }

    /** Queues a task and starts a worker when none is taking tasks. */
    public synchronized void add(DispatchTask task) {
        queue.add(task);
        if (!workerActive) {
            workerActive = true;
            executor.execute(new QueueWorker(this));
        }
    }

    /** The next task, or null when none is left; the caller holds this dispatcher's monitor. */
    public DispatchTask next() {
        DispatchTask task = queue.poll();
        if (task == null) {
            workerActive = false;
        }
        return task;
    }

    public static void runTask(Dispatcher dispatcher, DispatchTask task) {
        task.body.run();
    }
}
