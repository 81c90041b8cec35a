/*
 * Plays and caches audio resources that are bundled with the application, using MIDP media
 * Players, and does the slow realize, prefetch and start work on a new background thread.
 * playSound checks the requested MIME type against the device's list and writes the URI, MIME type
 * and loop count into fields. It then releases any held player whose URI differs and starts a
 * thread that runs run(). run() reads those fields and takes one of three paths: prepare a player
 * without starting it (cache mode), restart the player already loaded for the same URI, or build
 * and start a new one. loadedURI and loadedMIME describe the player in myPlayer and are cleared
 * whenever it is released.
 */
package de.drarotia;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable, PlayerListener
{
    /**
     * Holds the last event name passed to playerUpdate.
     */
    private String currentState = "uninitialized";
    /**
     * URI and MIME type of the player held in myPlayer, empty when none is held; run compares
     * soundURI with loadedURI to decide whether the player can be reused.
     */
    private String loadedURI = "", loadedMIME = "";
    
    /**
     * Request parameters written by playSound on the caller's thread and read by run on the
     * background thread.
     */
    private String soundURI = "", soundMIME = "audio/x-wav";
    /**
     * Set by cacheSound so the next run only prepares the player; run clears it again on every
     * cache-mode exit and on failure.
     */
    private boolean cacheOnly = false;
    /**
     * When true, every release of a player is followed by System.gc().
     */
    private boolean gcAfterUnload = true;

    private Player myPlayer = null;
    private Thread playerThread = null;
    
    /**
     * Level from 0 to 100, clamped by setVolume; it is applied to a player only when volumeEnabled
     * is set and the level is not 100.
     */
    private int vol = 100;
    private boolean volumeEnabled = false;
    private int loopCount = 1;
    /**
     * preFetch carries playSound's doPrefetch flag and decides whether run prefetches a new player
     * before starting it.
     */
    private boolean pendingPlay = false, playerEnded = false, preFetch = false, realized = false;
    private String playerCustomError = "";    
    private long millis = 0;
  
    /**
     * Returns true as soon as the thread has started, not when playback begins; errors on the
     * thread are only printed. On an unsupported type it returns false and leaves the request
     * fields unchanged, apart from preFetch.
     */
    public final boolean playSound(String URI, String MIME, int loopAmount, boolean doPrefetch)
    {
        preFetch = doPrefetch;
        String myMimeType;
        if ((myMimeType = findSupportedMime(MIME)) != null) {
            soundURI = URI;
            soundMIME = myMimeType;
            loopCount = loopAmount;

            // Non-forced release keeps the current player when the same URI is asked for again, so
            // run can restart it instead of loading it again.
            killPlayer(false);

            // start background thread to realize player
            playerThread = new Thread(this);
            playerThread.start(); 
            return true;
        } else 
        {
            System.out.println("Unsupported mime-type: " + MIME);
            return false;
        }
    }
  
    /**
     * cacheOnly must be set before playSound starts the thread, because run tests it first; the
     * cache path prefetches even though false is passed here.
     */
    public final boolean cacheSound(String URI, String MIME)
    {
        cacheOnly = true;
        return playSound(URI, MIME, 1, false);
    }

    /**
     * Releases the player even if its URI matches the request; returns false if no player was
     * held.
     */
    public final boolean unload()
    {
        return killPlayer(true); // force
    }

    public final void run()
    {
        try
        {
          if (cacheOnly) 
          {
            System.out.println("Caching sound: " + soundURI);
            if (soundURI.equals(loadedURI)) 
            {
              cacheOnly = false;
              return;
            }
            
            // createPlayer handles its own exceptions and can leave myPlayer null, in which case
            // realize throws and the outer catch cleans up.
            createPlayer();
            
            myPlayer.realize();
            if (volumeEnabled && vol != 100) {
                System.out.println("Setting Volume to " + vol);
                try {
                    
                    VolumeControl vc = (VolumeControl)myPlayer.getControl(  
                                        "javax.microedition.media.control.VolumeControl");  
                    vc.setLevel(vol);
                    
                } catch (Exception e) {
                    System.out.println("Unable to set volume: "+e.toString());
                }
            }
            
            // Prefetched but not started, so a later playSound with the same URI takes the cached
            // branch below and only calls start.
            myPlayer.prefetch();
            
            cacheOnly = false;
            return;
          }

          if (soundURI.equals(loadedURI)) 
          {
            System.out.println("Playing cached sound: " + loadedURI);
            
            if (volumeEnabled && vol != 100) {
                System.out.println("Setting Volume to " + vol);
                try {
                    VolumeControl vc = (VolumeControl)myPlayer.getControl(  
                                        "javax.microedition.media.control.VolumeControl");  
                    vc.setLevel(vol);
                } catch (Exception e) {
                    System.out.println("Unable to set volume: "+e.toString());
                }
            }
            // For MIDI types the media time is set before restarting; any exception is ignored so
            // that start still runs.
            if (loadedMIME.equals("audio/midi") || loadedMIME.equals("audio/mid"))
              try { myPlayer.setMediaTime(-1); } catch (Exception e) {} 
            myPlayer.start();
            return;
          }

          System.out.println("Playing new sound: " + soundURI);
          // Reached when the URI differs from the loaded one; playSound has already released the
          // old player in that case.
          createPlayer();
          if (myPlayer != null) 
          {
            myPlayer.realize();
            if (volumeEnabled && vol != 100) {
                System.out.println("Setting Volume to " + vol);
                try {
                    VolumeControl vc = (VolumeControl)myPlayer.getControl(  
                                        "javax.microedition.media.control.VolumeControl");  
                    vc.setLevel(vol);                    
                } catch (Exception e) {
                    System.out.println("Unable to set volume: "+e.toString());
                }
            }
            if (preFetch) 
            {
              System.out.println("prefetching sound");
              myPlayer.prefetch();
            }            
            myPlayer.start();
          }
        }
        catch (Exception e)
        {
          // On any failure the loaded markers are cleared and the player is released, so the next
          // request builds a new player.
          System.out.println("SoundManager.run(): " + e.toString());
          cacheOnly = false;
          loadedURI = loadedMIME = "";
          if (myPlayer != null) 
          {
            try { myPlayer.stop(); } catch (MediaException ex) {}
            myPlayer.deallocate();
            myPlayer.close();
            myPlayer = null; 
            if (gcAfterUnload) System.gc();
          }          
        }
    }

    private void createPlayer()
    {
      try
      {
        System.out.println("SoundManager.createPlayer(" + 
            soundURI + ", " + soundMIME + ")");
        // The stream is looked up relative to this class; any exception from this call or from
        // setLoopCount is handled by the catch below.
        myPlayer = Manager.createPlayer(getClass().getResourceAsStream(soundURI), soundMIME);
        System.out.println(myPlayer);
          
        // Player.setLoopCount rejects 0 and 1 is the default single play, so only other counts are
        // passed on, for example 3, or -1 for endless looping.
        if (loopCount!=0 && loopCount!=1) myPlayer.setLoopCount(loopCount);
        // Recorded only after the player was created, so the reuse check in run matches a player
        // that exists.
        loadedURI = soundURI;
        loadedMIME = soundMIME;
      }
      catch (Exception e)
      {
        System.out.println("SoundManager.createPlayer(): " + e.toString());
        if (myPlayer != null) 
        {
          try { myPlayer.stop(); } catch (MediaException ex) {}
          myPlayer.deallocate();
          myPlayer.close();
          myPlayer = null; 
          if (gcAfterUnload) System.gc();
        }
      }      
    }
  
    /**
     * Returns true only when a player was actually released. When playSound calls it, soundURI
     * already holds the new request, so the comparison is against the incoming URI.
     */
    private boolean killPlayer(boolean force)
    {
      try
      {
        if (myPlayer == null)
        {
            return false; 
        }
        if (!(soundURI.equals(loadedURI)) || force)
        {
          try { myPlayer.stop(); } catch (MediaException e) {}
          myPlayer.deallocate();
          myPlayer.close();
          myPlayer = null;
          loadedURI = loadedMIME = "";
          if (gcAfterUnload) System.gc();
          return true;
        }
        else 
        {
            return false; 
        }      
      }
      catch (Exception e)
      {
        System.out.println("SoundManager.killPlayer(): " + e.toString());
        return false;
      }   
    }
  
    /* 
     * -------------------------------------------------------------------------
     * Method          : findSupportedMime()
     * Extended Method : none
     * Description     : Returns null if MIME not supported, otherwise the 
     *                   MIME type returned by the device (some devices use
     *                   alternative MIME types, e.g. "audio/m4a" may be
     *                   reported as "audio/aac" or "audio/mp4")
     * -------------------------------------------------------------------------
     */    
    public static String findSupportedMime(String mime)
    {
        // Only the requested type is lower-cased and trimmed; the device's entries are compared as
        // reported.
        String aMime = mime.toLowerCase().trim();
        // A null protocol asks for the content types supported across all protocols.
        String[] supported = Manager.getSupportedContentTypes(null);
        int i;
        
        // findSupportedMime (exact match)
        for (i=0; i < supported.length; i++) 
            if (aMime.equals(supported[i])) return(supported[i]);

        // findSupportedMime (partial match if exact fails)
        for (i=0; i < supported.length; i++) 
        {

            
            // Alias pass: for each device type in order, check whether it is a known alternative
            // name for the requested family; the first match wins. For example, a request for
            // "audio/mp3" on a device that lists "audio/mpeg" returns "audio/mpeg".
            if (aMime.equals("audio/mpeg") || aMime.equals("audio/mp3"))
            {
                if (supported[i].equals("audio/mpeg")   || 
                    supported[i].equals("audio/mp3")    || 
                    supported[i].equals("audio/mpeg3")  || 
                    supported[i].equals("audio/x-mpeg"))
                        return(supported[i]);
            }

            else if (aMime.equals("audio/x-wav"))
            {
                if (supported[i].equals("audio/wav"))
                    return(supported[i]);
            }

            else if (aMime.equals("audio/midi"))
            {
                if (supported[i].equals("audio/mid") || supported[i].equals("audio/x-midi"))
                    return(supported[i]);
            }

            else if (aMime.equals("audio/x-smaf")) 
            {
                if (supported[i].equals("audio/mmf") || 
                    supported[i].equals("audio/x-mmf") || 
                    supported[i].equals("application/x-smaf") ||
                    supported[i].equals("application/x-smaf-audio") ||
                    supported[i].equals("application/vnd.smaf"))
                    return(supported[i]);
            }

            else if (aMime.equals("application/x-smaf-audio") ||
                     aMime.equals("application/x-smaf-phrase"))
            {
                if (supported[i].equals("audio/mmf") ||
                    supported[i].equals("audio/x-mmf") ||
                    supported[i].equals("audio/x-smaf"))
                    return(supported[i]);
            }

            else if (aMime.equals("audio/m4a") || aMime.equals("audio/aac"))
            {
                if (supported[i].equals("audio/aac")    || 
                    supported[i].equals("audio/m4a")    || 
                    supported[i].equals("audio/mp4"))
                        return(supported[i]);                        
            }

        }
        // Reached when neither pass matches, including requests outside the families listed above.
        return(null);
    }

    public final void enableVolume(boolean enabled)
    {
      volumeEnabled = true;
    }
  
    /**
     * For example, 150 becomes 100 and -5 becomes 0; the level takes effect the next time run sets
     * up or restarts a player.
     */
    public final void setVolume(int level)
    {
      if (level > 100) level = 100;
      if (level < 0) level = 0;
      vol = level;
    }  
  
    /**
     * Only records the event name; eventData and the player argument are not used.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        currentState = event;
        System.out.println("SoundManager.currentState = " + currentState);
    }
}
