/*
 * Checks a per-thread store for gRPC contexts: attaching returns the previous context, another
 * thread still sees ROOT, and detaching restores the given context. A detach of a context that is
 * not current logs one record but still restores.
 */
package tests;

import static org.junit.Assert.*;

import context.storage.ThreadLocalStorage;

import io.grpc.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest
{
    @Test
    public void threadLocalStorageAttachesAndRestoresContexts() throws Exception
    {
        ThreadLocalStorage storage = new ThreadLocalStorage();
        // Empties this thread's slot so the test starts at ROOT whatever ran earlier on the
        // thread.
        ThreadLocalStorage.store.remove();
        List<LogRecord> logged = new ArrayList<>();
        Handler handler = new Handler()
        {
            @Override public void publish(LogRecord record) { logged.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // Captures the store's log records so the mismatch warning can be counted.
        ThreadLocalStorage.LOG.addHandler(handler);
        try
        {
            Context first = Context.ROOT.fork();
            Context second = Context.ROOT.fork();
            assertSame(Context.ROOT, storage.current());
            assertSame(Context.ROOT, storage.doAttach(first));
            assertSame(first, storage.doAttach(second));
            assertSame(second, storage.current());
            Context[] elsewhere = new Context[1];
            Thread other = new Thread(() -> elsewhere[0] = storage.current());
            other.start();
            other.join();
            // The attachments made here are invisible to another thread.
            assertSame(Context.ROOT, elsewhere[0]);

            storage.detach(second, first);
            assertSame(first, storage.current());
            assertTrue(logged.isEmpty());
            // second is no longer current, so this detach logs exactly once and still sets ROOT.
            storage.detach(second, Context.ROOT);
            assertSame(Context.ROOT, storage.current());
            assertEquals(1, logged.size());
        }
        finally
        {
            ThreadLocalStorage.LOG.removeHandler(handler);
        }
    }
}
