/*
 * Tests TaskExecutor's tasks through the Play services Task interface: outcomes after execute,
 * continuations, listeners, and TaskCollector, which finishes once all its tasks have. Everything
 * runs on one single-thread executor that is shut down after each test, so callbacks run in order
 * on one worker thread. done waits up to five seconds for completion, and outcome reduces a task
 * to success, cancel, result and exception class. pendingTask and succeed let a test fill in a
 * task's fields and finish it by hand.
 */
package tests;

import static org.junit.Assert.*;

import app.sync.TaskExecutor;
import app.sync.TaskExecutor.CallableTask;
import app.sync.TaskExecutor.TaskCollector;

import com.google.android.gms.tasks.Task;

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
    /**
     * A single instance, so tests can compare by identity with assertSame.
     */
    private final IllegalStateException boom = new IllegalStateException();

    @After
    public void stop()
    {
        executor.shutdownNow();
    }

    /** A task its test completes by hand. */
    private TaskExecutor.Task<String> pendingTask()
    {
        return new TaskExecutor.Task<>(executor);
    }

    private static void succeed(TaskExecutor.Task<String> task, String result)
    {
        // result and successful must be set before finish, since finish completes the task with
        // them.
        task.result = result;
        task.successful = true;
        task.finish();
    }

    private static <T> Task<T> done(Task<T> task) throws Exception
    {
        CountDownLatch finished = new CountDownLatch(1);
        task.addOnCompleteListener(t -> finished.countDown());
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        return task;
    }

    private static List<Object> outcome(Task<?> task)
    {
        // getResult is read for every task; as the expected lists show, a cancelled task still
        // returns its stored result.
        return Arrays.asList(task.isSuccessful(), task.isCanceled(), task.getResult(), task.getException() == null ? null : task.getException().getClass().getSimpleName());
    }

    @Test
    public void tasksCompleteWithTheirResultExceptionAndCancelState() throws Exception
    {
        TaskExecutor tasks = new TaskExecutor(executor);
        // A Runnable gives a Task<Void>: success with a null result, or failure carrying the exact
        // exception thrown.
        Task<Void> ran = done(tasks.execute(() -> { }));
        Task<Void> failed = done(tasks.execute(() -> { throw boom; }));
        // A CallableTask runs only once submitted; the callable's value becomes its result.
        CallableTask<Integer> seven = new CallableTask<>(executor, () -> 7);
        executor.submit(seven);
        assertEquals(Arrays.asList(true, false, null, null), outcome(ran));
        assertSame(boom, failed.getException());
        assertEquals(Arrays.asList(true, false, 7, null), outcome(done(seven)));

        // A continuation is given its source whatever the outcome.
        assertEquals(Arrays.asList(true, false, "IllegalStateException", null), outcome(done(failed.continueWith(t -> t.getException().getClass().getSimpleName()))));
        TaskExecutor.Task<String> inner = pendingTask();
        // The chained task completes with the task the continuation returns, so here it waits
        // until inner is finished by hand.
        Task<String> chained = ran.continueWithTask(t -> inner);
        succeed(inner, "inner");
        assertEquals(Arrays.asList(true, false, "inner", null), outcome(done(chained)));
        TaskExecutor.Task<String> cancelled = pendingTask();
        // The cancelled flag outweighs the result set afterwards: the chained task is cancelled
        // and not successful, yet it carries "late" and a plain Exception.
        cancelled.cancelled = true;
        Task<String> chainedCancel = seven.continueWithTask(t -> cancelled);
        succeed(cancelled, "late");
        assertEquals(Arrays.asList(false, true, "late", "Exception"), outcome(done(chainedCancel)));
        // A continuation that throws fails the chained task with its exception.
        assertSame(boom, done(done(tasks.execute(() -> { })).continueWithTask(t -> { throw boom; })).getException());

        // One completion slot per task.
        TaskExecutor.Task<String> pending = pendingTask();
        pending.continueWith(t -> 1);
        // Each task has one completion slot, so a second continuation is refused with
        // InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> pending.continueWith(t -> 2));

        // Listeners added after completion fire on the task's executor, each only for its outcome.
        Thread worker = executor.submit(Thread::currentThread).get();
        List<Object> heard = new ArrayList<>();
        CountDownLatch all = new CountDownLatch(3);
        // Runnable::run only runs the callback on whatever thread delivers it, so matching worker
        // shows that delivery happens on the task's executor.
        ran.addOnSuccessListener(Runnable::run, result -> { heard.add(Thread.currentThread() == worker); all.countDown(); });
        // Listeners for the other outcome must never run; the latch counts only the three that
        // should.
        ran.addOnFailureListener(e -> heard.add("failure of a success"));
        failed.addOnSuccessListener(Runnable::run, result -> heard.add("success of a failure"));
        failed.addOnFailureListener(Runnable::run, e -> { heard.add(e == boom && Thread.currentThread() == worker); all.countDown(); });
        failed.addOnCompleteListener(t -> { heard.add(Thread.currentThread() == worker); all.countDown(); });
        assertTrue(all.await(5, TimeUnit.SECONDS));
        // An empty job on the same executor lets any wrongly queued listener run before heard is
        // compared.
        executor.submit(() -> { }).get();
        assertEquals(Arrays.asList(true, true, true), heard);
    }

    @Test
    public void collectorsFinishWhenAllTasksHave() throws Exception
    {
        TaskExecutor.Task<String> first = pendingTask();
        TaskExecutor.Task<String> second = pendingTask();
        succeed(first, "done");
        // first is already finished when collected, so the collector waits only on second.
        TaskCollector all = new TaskCollector(executor, new ArrayList<>(Arrays.asList(first, second)));
        assertFalse(all.completed);
        second.exception = boom;
        second.finish();
        // One failed member fails the collector with that exception and a null result.
        assertEquals(Arrays.asList(false, false, null, "IllegalStateException"), outcome(done(all)));

        TaskExecutor.Task<String> cancelled = pendingTask();
        cancelled.cancelled = true;
        succeed(cancelled, "x");
        // A cancelled member makes the collector cancelled, even though the member also has a
        // result.
        assertTrue(done(new TaskCollector(executor, new ArrayList<>(Arrays.asList(cancelled)))).isCanceled());

        // An empty collector succeeds, but only once the executor runs it.
        CountDownLatch release = new CountDownLatch(1);
        // The blocked job holds the only worker, so the empty collector's completion, queued
        // behind it, cannot run until release.
        executor.submit(() -> { release.await(); return null; });
        TaskCollector empty = new TaskCollector(executor, new ArrayList<>());
        assertFalse(empty.completed);
        release.countDown();
        assertEquals(Arrays.asList(true, false, null, null), outcome(done(empty)));
    }
}
