package context.storage;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ThreadLocalStorage extends Context2.Storage
{
    public static final Logger LOG = Logger.getLogger(ThreadLocalStorage.class.getName());
    public static final ThreadLocal<Context2> store = new ThreadLocal<>();

    @Override
    public Context2 current()
    {
        // An empty slot means no context was attached on this thread, so ROOT is reported.
        Context2 ctx = store.get();
        return ctx == null ? Context2.ROOT : ctx;
    }

    @Override
    public void detach(Context2 context, Context2 previous)
    {
        // A mismatch is only logged with a stack trace. The previous context is restored
        // regardless.
        if (current() != context)
        {
            LOG.log(Level.SEVERE, "Context was not attached when detaching", new Throwable().fillInStackTrace());
        }
        // The root context is represented by an empty slot
        store.set(previous == Context2.ROOT ? null : previous);
    }

    @Override
    public Context2 attach(Context2 context)
    {
        Context2 previous = current();
        store.set(context);
        return previous;
    }
}
