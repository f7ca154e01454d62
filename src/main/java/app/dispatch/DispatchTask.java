package app.dispatch;

/** One named piece of work of a job. */
public final class DispatchTask {
    public final Job job;
    public final String name;
    public final Runnable body;

    public DispatchTask(Job job, String name, Runnable body) {
        this.job = job;
        this.name = name;
        this.body = body;
    }
}
