/*
 * Stand-in for Google Cast's ApplicationMetadata (the Cast SDK of Play services, not served): what
 * a Cast device says about the application it runs.
 */
package com.google.android.gms.cast;

public class ApplicationMetadata {

    private final String applicationId;
    private final String name;

    public ApplicationMetadata(String applicationId, String name) {
        this.applicationId = applicationId;
        this.name = name;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getName() {
        return name;
    }
}
