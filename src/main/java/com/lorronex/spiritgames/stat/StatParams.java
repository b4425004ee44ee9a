/*
 * Holds the four text values of one analytics event, which StatReporter.send turns into an event
 * id and an attribute map.
 */
package com.lorronex.spiritgames.stat;

public final class StatParams {

    public String event;
    public String page;
    public String button;
    public String appId;

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("StatParams{");
        sb.append("event='").append(event).append('\'');
        // page is printed without quotes, unlike the other three values.
        sb.append(", page=").append(page);
        sb.append(", button='").append(button).append('\'');
        sb.append(", appid='").append(appId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
