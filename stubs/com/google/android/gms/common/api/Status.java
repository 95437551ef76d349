/*
 * Stand-in for Google Play services' result status (Status). Not the real library. Codes at or
 * below 0 are successes; app.sync.PlayServicesUtil.getStatusCodeString names the common ones.
 */
package com.google.android.gms.common.api;

public final class Status
{
    /** The plain success status. */
    public static final Status g = new Status(0, null);

    public final int code;
    public final String message;

    public Status(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess()
    {
        return code <= 0;
    }

    public int getStatusCode()
    {
        return code;
    }

    @Override
    public String toString()
    {
        return "Status{code=" + code + (message != null ? ", message=" + message : "") + "}";
    }
}
