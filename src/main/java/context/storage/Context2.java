package context.storage;

/**
 * A context that can be attached to the running thread. ROOT is the context seen where none is
 * attached; a Storage keeps track of the attached one.
 */
public class Context2
{
    public static final Context2 ROOT = new Context2();

    public abstract static class Storage
    {
        /**
         * The attached context, or ROOT when none is.
         */
        public abstract Context2 current();

        /**
         * Attaches context and returns the one it replaces, to be handed back to detach.
         */
        public abstract Context2 attach(Context2 context);

        /**
         * Ends context's attachment and restores previous.
         */
        public abstract void detach(Context2 context, Context2 previous);
    }
}
