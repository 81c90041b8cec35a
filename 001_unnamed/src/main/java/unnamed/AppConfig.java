/*
 * Loads the MIDlet's application properties into static fields that other code reads as settings.
 * Each field keeps its default until readAppProperties is called, so it should run before those
 * settings are used.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class AppConfig {
  // app properties
  public static String connectionErrorMessage = "Sorry, there was a connection problem.\n\nPlease check your network settings or contact your service provider.";
  public static boolean gmgEnabled = false;
  public static String gmgUrl = "http://www.gameportal.example";
  public static String gmgLabel = "Play More Games";
  public static boolean ignoreExitRequest = false;
  public static boolean flipSoftKeys = false;
  public static boolean allowLandscape = false;
  public static String twitpicUrl = "http://java.gameportal.example/twitterbytes/gateway.php";

  /**
   * Each property that is absent (null) leaves its field unchanged, so calling this again only
   * overwrites fields whose property exists.
   */
  public static void readAppProperties(MIDlet midlet){
    try {
      String str = midlet.getAppProperty("Sprite-GMG-URL");
      if(null != str){
        str = str.trim();
        System.out.println("Sprite-GMG-URL: "+str);
        // The literal "disable" turns the link off, and any other value turns it on and becomes
        // the URL.
        if(str.equals("disable")){
          gmgEnabled = false;
        }
        else{
          gmgEnabled = true;
          gmgUrl = str;
        }
      }
      str = midlet.getAppProperty("Sprite-GMG-IgnoreExitRequest");
      if(null != str){
        str = str.toLowerCase().trim();
        System.out.println("Sprite-GMG-IgnoreExitRequest: "+str);
        // Only "true" or "false", in any case, change the flag. Any other text keeps the current
        // value.
        if(str.equals("true")){
          ignoreExitRequest = true;
        }
        else if(str.equals("false")){
          ignoreExitRequest = false;
        }
      }
      str = midlet.getAppProperty("Sprite-GMG-Label");
      if(null != str){
        System.out.println("Sprite-GMG-Label: "+str);
        gmgLabel = str.trim();
      }
      str = midlet.getAppProperty("Sprite-Flip-Softkeys");
      if(null != str){
        str = str.toLowerCase().trim();
        System.out.println("Sprite-Flip-Softkeys: "+str);
        // This can only switch the flag on. A value of "false" leaves it as it was.
        if(str.equals("true")){
          flipSoftKeys = true;
        }
      }
      str = midlet.getAppProperty("Sprite-Allow-Landscape");
      if(null != str){
        str = str.toLowerCase().trim();
        System.out.println("Sprite-Allow-Landscape: "+str);
        if(str.equals("true")){
          allowLandscape = true;
        }
      }
      str = midlet.getAppProperty("Sprite-Twitpic-URL");
      if(null != str){
        str = str.trim();
        System.out.println("Sprite-Twitpic-URL: "+str);
        // A blank value keeps the default URL.
        if(str.length() > 0){
          twitpicUrl = str;
        }
      }
    }
    catch (Exception e) {
      // An exception skips the remaining properties, but those already read stay applied.
      e.printStackTrace();
    }
  }
}
