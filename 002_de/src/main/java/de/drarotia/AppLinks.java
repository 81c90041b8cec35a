/*
 * Holds three mutable static settings: two flags and a server address.
 */
package de.drarotia;

public final class AppLinks
{
    public static boolean openLinkEnabled = true;

    public static String serverUrl = "http://www.games.example/mobile";

    public static boolean debugMode = false;
}
