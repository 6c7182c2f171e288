/*
 * Stand-in for Google Cast's ApplicationMetadata (the Cast SDK of Play services, not served): what
 * a Cast device says about the application it runs.
 */
package com.google.android.gms.cast;

public class ApplicationMetadata {
}
