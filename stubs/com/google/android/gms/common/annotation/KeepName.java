/*
 * Stand-in for Google Play services' KeepName annotation: marks names a shrinker must keep. Not the
 * real library.
 */
package com.google.android.gms.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface KeepName
{
}
