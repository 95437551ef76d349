/*
 * Keeps the current gRPC Context for each thread in a ThreadLocal, where an empty slot stands for
 * Context.ROOT. doAttach swaps in a context and returns the prior one, which the caller later
 * passes to detach to restore it.
 */
package context.storage;

import io.grpc.Context;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ThreadLocalStorage extends Context.Storage
{
    public static final Logger LOG = Logger.getLogger(ThreadLocalStorage.class.getName());
    public static final ThreadLocal<Context> store = new ThreadLocal<>();

    @Override
    public Context current()
    {
        Context ctx = store.get();
        return ctx == null ? Context.ROOT : ctx;
    }

    @Override
    public void detach(Context context, Context previous)
    {
        // A mismatched detach is only logged with a stack trace; the previous context is still
        // restored.
        if (current() != context)
        {
            LOG.log(Level.SEVERE, "Context was not attached when detaching", new Throwable().fillInStackTrace());
        }
        // The root context is represented by an empty slot
        store.set(previous == Context.ROOT ? null : previous);
    }

    @Override
    public Context doAttach(Context context)
    {
        // Calling current() instead of store.get() means a fresh thread returns ROOT rather than
        // null as the previous context.
        Context previous = current();
        store.set(context);
        return previous;
    }
}
