/*
 * Shared static state that gates and buffers dialog display until the window exists.
 */
package app.overlay.ui;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Holds the dialogs shown before the activity's window was attached. Until ready is set,
 * BaseDialogFragment.show only queues the dialog here; FeralGameActivity.onAttachedToWindow sets
 * ready and shows the queue in order, oldest first.
 */
public class QueuedDialogFragment
{
    /**
     * volatile, so a write on one thread is seen by show() on another thread without locking.
     */
    public static volatile boolean ready;
    public static final Deque<BaseDialogFragment> pending = new ConcurrentLinkedDeque<>();
}
