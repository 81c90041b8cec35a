/*
 * Holds the GMG link settings as mutable static fields with built-in defaults, which
 * loadFromAppProperties overwrites from the MIDlet's application properties; the defaults apply
 * until that method runs.
 */
package de.drarotia;

import javax.microedition.midlet.MIDlet;

/**
 * Stores all settings for the GMG module of this application.
 *
 */
public final class GmgSettings
{
    public static String connectionErrorMessage =
        "Sorry, there was a connection problem.\n\nPlease check your network settings or contact your service provider.";

    /**
     * Becomes true only when Sprite-GMG-URL is present and not "disable".
     */
    public static boolean gmgEnabled = false;

    public static String gmgUrl = "http://www.acme-games.example";

    public static String gmgLabel = "Play More Games";

    public static boolean ignoreExitRequest = false;

    public static void loadFromAppProperties(MIDlet midlet)
    {
        try
        {
            String tValue = midlet.getAppProperty("Sprite-GMG-URL");
            if (tValue != null)
            {
                tValue = tValue.trim();
                // This check is case-sensitive, unlike the exit-request flag; "disable" turns the
                // feature off and leaves gmgUrl unchanged.
                if (tValue.equals("disable"))
                {
                    gmgEnabled = false;
                }
                else
                {
                    gmgEnabled = true;
                    gmgUrl = tValue;
                }
            }
            tValue = midlet.getAppProperty("Sprite-GMG-IgnoreExitRequest");
            if (tValue != null)
            {
                tValue = tValue.toLowerCase().trim();
                // Any other value, after lowercasing and trimming, leaves the flag as it was.
                if (tValue.equals("true"))
                {
                    ignoreExitRequest = true;
                }
                else if (tValue.equals("false"))
                {
                    ignoreExitRequest = false;
                }
            }
            tValue = midlet.getAppProperty("Sprite-GMG-Label");
            if (tValue != null)
            {
                tValue = tValue.trim();
                // A blank property gives an empty label.
                gmgLabel = tValue;
            }
        }
        catch (Exception e)
        {
            // A failure stops the remaining reads but keeps any settings already applied.
            e.printStackTrace();
        }
    }
}
