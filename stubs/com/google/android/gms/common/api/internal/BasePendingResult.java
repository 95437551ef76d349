/*
 * Stand-in for Google Play services' BasePendingResult: a result that arrives once, told to status
 * listeners. Not the real library.
 */
package com.google.android.gms.common.api.internal;

import c.d.a.a.b.m.d_2;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePendingResult<R extends Result>
{
    /** Told the status once the result is set. */
    public interface StatusListener
    {
        void a(Status status);
    }

    /** The API client the result belongs to. */
    public final d_2 client;
    /** Null until g sets it. */
    public R result;
    private final List<StatusListener> listeners = new ArrayList<>();

    public BasePendingResult(d_2 client)
    {
        this.client = client;
    }

    /** Sets the result (once) and tells every waiting listener, on the caller's thread. */
    public void g(R result)
    {
        List<StatusListener> waiting;
        synchronized (this)
        {
            if (this.result != null)
            {
                throw new IllegalStateException("Result has already been set");
            }
            this.result = result;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (StatusListener listener : waiting)
        {
            listener.a(result.getStatus());
        }
    }

    /** Adds a status listener; one added after the result is set is told at once. */
    public void c(StatusListener listener)
    {
        R current;
        synchronized (this)
        {
            current = result;
            if (current == null)
            {
                listeners.add(listener);
                return;
            }
        }
        listener.a(current.getStatus());
    }
}
