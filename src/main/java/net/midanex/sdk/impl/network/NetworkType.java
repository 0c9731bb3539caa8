/*
 * Kinds of network connection, each paired with a short text label.
 */
package net.midanex.sdk.impl.network;

public enum  NetworkType {
    UNKNOWN(""),
    MOBILE_2G("2G"),
    MOBILE_3G("3G"),
    MOBILE_4G("4G"),
    WIFI("wifi");

    public final String label;

    NetworkType(final String label) {
        this.label = label;
    }
}
