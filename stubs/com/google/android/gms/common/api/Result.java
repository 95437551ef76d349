/*
 * Stand-in for Google Play services' Result: anything a pending result delivers carries a Status.
 * Not the real library.
 */
package com.google.android.gms.common.api;

public interface Result
{
    Status getStatus();
}
