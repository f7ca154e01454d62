package app.dispatch;

/** A named group of tasks on a dispatcher. */
public final class Job {
    public final Dispatcher dispatcher;
    public final String name;

    public Job(Dispatcher dispatcher, String name) {
        this.dispatcher = dispatcher;
        this.name = name;
    }
}
