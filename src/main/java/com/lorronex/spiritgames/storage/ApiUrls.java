package com.lorronex.spiritgames.storage;

public final class ApiUrls {

    public static String getNewAppUrl() {
        final StringBuilder builder = new StringBuilder();
        builder.append("http://").append("api").append(".appserver.example")
                .append("/app/shenyou/new.htm");
        return builder.toString();
    }

}
