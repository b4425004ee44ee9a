/*
 * Builds the address of the new-app endpoint and lets a system property replace the default host.
 */
package com.lorronex.spiritgames.storage;

public final class ApiUrls {

    public static String getNewAppUrl() {
        // The system property spiritgames.api, e.g. http://127.0.0.1:8765, points the app at
        // another server.
        final String base = System.getProperty("spiritgames.api");
        // The property value is used as given and the path is appended right after it, so it needs
        // its scheme and no trailing slash.
        if (base != null) {
            return base + "/app/shenyou/new.htm";
        }
        final StringBuilder builder = new StringBuilder();
        builder.append("http://").append("api").append(".appserver.example")
                .append("/app/shenyou/new.htm");
        return builder.toString();
    }

}
