package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's dialog error type; the stand-in never raises it.
 */
public class DialogError extends Throwable
{
}
