package tests;

import static org.junit.Assert.*;

import app.sync.TaskExecutor;
import app.sync.TaskExecutor.CallableTask;
import app.sync.TaskExecutor.TaskCollector;

import c.d.a.a.h.h;
import c.d.a.a.h.i;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest
{
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final IllegalStateException boom = new IllegalStateException();

    @After
    public void stop()
    {
        executor.shutdownNow();
    }

    private static <T> h<T> done(h<T> task) throws Exception
    {
        CountDownLatch finished = new CountDownLatch(1);
        task.c(t -> finished.countDown());
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        return task;
    }

    private static List<Object> outcome(h<?> task)
    {
        return Arrays.asList(task.l(), task.k(), task.j(), task.i() == null ? null : task.i().getClass().getSimpleName());
    }

    @Test
    public void tasksCompleteWithTheirResultExceptionAndCancelState() throws Exception
    {
        TaskExecutor tasks = new TaskExecutor(executor);
        h<Void> ran = done(tasks.execute(() -> { }));
        h<Void> failed = done(tasks.execute(() -> { throw boom; }));
        CallableTask<Integer> seven = new CallableTask<>(executor, () -> 7);
        executor.submit(seven);
        assertEquals(Arrays.asList(true, false, null, null), outcome(ran));
        assertSame(boom, failed.i());
        assertEquals(Arrays.asList(true, false, 7, null), outcome(done(seven)));

        // A continuation is given its source whatever the outcome.
        assertEquals(Arrays.asList(true, false, "IllegalStateException", null), outcome(done(failed.g(t -> t.i().getClass().getSimpleName()))));
        i<String> inner = new i<>();
        h<String> chained = ran.h(t -> inner.a);
        inner.b("inner");
        assertEquals(Arrays.asList(true, false, "inner", null), outcome(done(chained)));
        i<String> cancelled = new i<>();
        cancelled.a.cancelled = true;
        h<String> chainedCancel = seven.h(t -> cancelled.a);
        cancelled.b("late");
        assertEquals(Arrays.asList(false, true, "late", "Exception"), outcome(done(chainedCancel)));
        // A continuation that throws fails the chained task with its exception.
        assertSame(boom, done(done(tasks.execute(() -> { })).h(t -> { throw boom; })).i());

        // One completion slot per task.
        i<String> open = new i<>();
        open.a.g(t -> 1);
        assertThrows(InvalidParameterException.class, () -> open.a.g(t -> 2));

        // Listeners added after completion fire on the task's executor, each only for its outcome.
        Thread worker = executor.submit(Thread::currentThread).get();
        List<Object> heard = new ArrayList<>();
        CountDownLatch all = new CountDownLatch(3);
        ran.f(null, result -> { heard.add(Thread.currentThread() == worker); all.countDown(); });
        ran.d(e -> heard.add("failure of a success"));
        failed.f(null, result -> heard.add("success of a failure"));
        failed.e(null, e -> { heard.add(e == boom && Thread.currentThread() == worker); all.countDown(); });
        failed.c(t -> { heard.add(Thread.currentThread() == worker); all.countDown(); });
        assertTrue(all.await(5, TimeUnit.SECONDS));
        executor.submit(() -> { }).get();
        assertEquals(Arrays.asList(true, true, true), heard);
    }

    @Test
    public void collectorsFinishWhenAllTasksHave() throws Exception
    {
        i<String> first = new i<>();
        i<String> second = new i<>();
        first.b("done");
        TaskCollector all = new TaskCollector(executor, new ArrayList<>(Arrays.asList(first.a, second.a)));
        assertFalse(all.completed);
        second.c(boom);
        assertEquals(Arrays.asList(false, false, null, "IllegalStateException"), outcome(done(all)));

        i<String> cancelled = new i<>();
        cancelled.a.cancelled = true;
        cancelled.b("x");
        assertTrue(done(new TaskCollector(executor, new ArrayList<>(Arrays.asList(cancelled.a)))).k());

        // An empty collector succeeds, but only once the executor runs it.
        CountDownLatch release = new CountDownLatch(1);
        executor.submit(() -> { release.await(); return null; });
        TaskCollector empty = new TaskCollector(executor, new ArrayList<>());
        assertFalse(empty.completed);
        release.countDown();
        assertEquals(Arrays.asList(true, false, null, null), outcome(done(empty)));
    }
}
