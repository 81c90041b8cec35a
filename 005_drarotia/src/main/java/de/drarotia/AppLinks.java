package de.drarotia;

public final class AppLinks
{
    /** Indicates whether link is enabled or not */
    public static boolean openLinkEnabled = true;

    /** Static link to website */
    public static String upgradeUrl = "http://www.games.example/mobile.php";

    public static boolean debugMode = false;
    
}
