/*
 * Stand-in for Google Play services' OAuth scope (Scope). Not the real library. Two scopes are equal
 * when their uris are.
 */
package com.google.android.gms.common.api;

public final class Scope
{
    public final String uri;

    public Scope(String uri)
    {
        if (uri == null || uri.isEmpty())
        {
            throw new IllegalArgumentException("Scope uri must not be empty");
        }
        this.uri = uri;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Scope && uri.equals(((Scope)other).uri);
    }

    @Override
    public int hashCode()
    {
        return uri.hashCode();
    }

    @Override
    public String toString()
    {
        return uri;
    }
}
