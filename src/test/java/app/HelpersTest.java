/*
 * Robolectric tests of two helpers: the theme-overlay wrapper, and a dispatcher that queues tasks
 * onto workers obtained from an executor. The overlay test checks three things: a
 * materialThemeOverlay attribute yields a ThemedContext that carries the overlay's colors,
 * wrapping a second time returns the same context, and no attribute leaves the context as it was.
 * The dispatcher tests use an executor that only records the workers it is handed, so the test
 * decides when each one runs. They check that tasks run in order on one worker, and that the
 * remaining tasks move to a new worker after one task throws.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import org.robolectric.RuntimeEnvironment;

import app.dispatch.DispatchTask;
import app.dispatch.Dispatcher;
import app.dispatch.Job;
import app.ui.theme.ThemeOverlayHelper;

import com.laoyu.proxy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import themed.ThemedContext;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void overlayIsAppliedOnceAndCarriesItsValues() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@android:style/ThemeOverlay.Material.Dark")
                .build();
        Context wrapped = ThemeOverlayHelper.applyOverlay(context, attrs, 0, 0);
        assertTrue(wrapped instanceof ThemedContext);
        TypedArray dark = wrapped.obtainStyledAttributes(new int[]{android.R.attr.colorForeground});
        // The dark overlay gives an opaque white foreground, 0xffffffff. The default of 0 would
        // show if the overlay were not applied.
        assertEquals(0xffffffff, dark.getColor(0, 0));
        dark.recycle();
        // Wrapping an already wrapped context with the same attributes returns it unchanged, so
        // overlays do not stack.
        assertSame(wrapped, ThemeOverlayHelper.applyOverlay(wrapped, attrs, 0, 0));
        // With no overlay attribute, the original context itself comes back rather than a wrapper.
        assertSame(context, ThemeOverlayHelper.applyOverlay(context, Robolectric.buildAttributeSet().build(), 0, 0));
    }

    /** Runs the executor's work on the calling thread, recording each worker it is handed. */
    static final class InlineExecutor implements Dispatcher.Executor {
        /**
         * Workers wait here instead of starting on a thread, so drain() or the test runs them, in
         * the order they were added.
         */
        final List<Runnable> workers = new ArrayList<>();
        long now;

        @Override public long nanoTime() {
            // Each read moves the fake clock on by 1,000 ns, giving 1000, then 2000 and so on, so
            // any timing read through this executor is repeatable.
            return now += 1_000;
        }

        @Override public void execute(Runnable runnable) {
            workers.add(runnable);
        }

        void drain() {
            while (!workers.isEmpty()) {
                try {
                    // The worker is removed before it runs, so a worker it hands back during the
                    // run lands at the end of the list and is picked up on a later pass of the
                    // loop.
                    workers.remove(0).run();
                } catch (RuntimeException expected) {
                    // the worker rethrows after handing itself back
                }
            }
        }
    }

    @Test
    public void queueRunsTasksInOrderOnOneWorker() {
        InlineExecutor executor = new InlineExecutor();
        Dispatcher dispatcher = new Dispatcher(executor);
        Job job = new Job(dispatcher, "job");
        List<String> ran = new CopyOnWriteArrayList<>();
        for (String name : new String[]{"a", "b", "c"}) {
            dispatcher.add(new DispatchTask(job, name, () -> ran.add(name)));
        }
        // Three adds produce one worker, so the tasks share a single queue instead of each getting
        // its own worker.
        assertEquals(1, executor.workers.size());
        executor.drain();
        assertEquals(List.of("a", "b", "c"), ran);
    }

    @Test
    public void aThrowingTaskHandsTheRestToAFreshWorker() {
        InlineExecutor executor = new InlineExecutor();
        Dispatcher dispatcher = new Dispatcher(executor);
        Job job = new Job(dispatcher, "job");
        List<String> ran = new CopyOnWriteArrayList<>();
        dispatcher.add(new DispatchTask(job, "boom", () -> {
            throw new IllegalStateException("boom");
        }));
        dispatcher.add(new DispatchTask(job, "after", () -> ran.add("after")));
        // The first worker is run by hand so the exception it throws can be checked here; drain()
        // would swallow it.
        Runnable first = executor.workers.remove(0);
        try {
            first.run();
        } catch (IllegalStateException expected) {
            assertEquals("boom", expected.getMessage());
        }
        // After the throw, exactly one new worker waits, and it holds the task that was still
        // queued.
        assertEquals(1, executor.workers.size());
        assertNotSame(null, executor.workers.get(0));
        executor.drain();
        assertEquals(List.of("after"), ran);
        // 1,000 ns formats in microseconds and 3,000,000 ns in milliseconds, so the unit follows
        // the size of the value.
        assertEquals("1 µs", androidx.activity.Helpers.formatDuration(1_000));
        assertEquals("3 ms", androidx.activity.Helpers.formatDuration(3_000_000));
    }
}
