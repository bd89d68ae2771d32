package com.ll;

/**
 * Settings of the app and its server.
 */
public class Config {

    /**
     * Base of every API request (request URL = SERVER_URL + path). Not final: tests point it at
     * their own server.
     */
    public static String SERVER_URL = "http://127.0.0.1:8080";

    /**
     * Whether the splash screen shows its subtitle image.
     */
    public static final boolean SHOW_SUBTITLE = false;
}
