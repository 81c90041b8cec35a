package de.drarotia;

public final class GameConfig2
{
    public static boolean soundOn = true;

    public static String serverUrl = "http://www.games.example/mobile";

    public static boolean debugMode = false;
}
