/*
 * Plays sound resources through the MIDP media API, with run() doing the work on whatever thread
 * runs it. When cachePending is set, run only prepares a player for soundPath: it creates,
 * realizes and prefetches it, with nothing played. Otherwise it starts the held player if that was
 * built for the same path, or builds a new one. A single Player is held, and cachedPath records
 * which resource it was built from. Volume is applied only when it is enabled and below 100. Any
 * failure in run or createPlayer stops, deallocates and closes the player and drops the reference.
 */
package de.drarotia;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * This class is a wrapper around the MIDP 2 media API.
 * It creates players for sound resources, caches the last created player
 * and applies the volume level before playing.
 *
 */
public final class SoundManager implements Runnable, PlayerListener
{
    /**
     * Path of the resource the held player was built from. run compares soundPath against it to
     * decide whether the player can be reused.
     */
    private String          cachedPath = "";
    private String          cachedMimeType = "";
    private String          soundPath = "";
    private String          mimeType = "audio/x-wav";
    /**
     * When true, the next run only prepares the player and then clears the flag.
     */
    private boolean         cachePending = false;
    /**
     * When set, System.gc is called after a failed player is torn down.
     */
    private boolean         releaseOnError = true;
    private Player          player = null;
    private int             volume = 100;
    private boolean         volumeEnabled = false;
    /**
     * The values 0 and 1 leave the player's default loop count. Other values are passed to
     * Player.setLoopCount, where -1 means loop until stopped.
     */
    private int             loopCount = 1;
    private boolean         listenerEnabled = false;
    private boolean         prefetchOnPlay = false;
    private boolean         debugEnabled = false;
    /**
     * Text log of player creation and listener events, appended only when debugEnabled is set.
     */
    private String          debugLog = "";
    /**
     * Base time for the millisecond offsets written to the debug log by playerUpdate.
     */
    private long            startTimeMillis = 0;

    /**
     * Caches the current sample if caching is pending, otherwise plays it
     */
    public final void run()
    {
        try
        {
            if (this.cachePending == true)
            {
                System.out.println("Caching sound: " + this.soundPath);
                // If the player already holds this path, caching only clears the pending flag.
                if (this.soundPath.equals(this.cachedPath) == false)
                {
                    createPlayer();
                    this.player.realize();
                    // A level of 100 is never written to the VolumeControl. A failure to set the
                    // level is logged and playback continues.
                    if (this.volumeEnabled == true && this.volume != 100)
                    {
                        System.out.println("Setting Volume to " + this.volume);
                        try
                        {
                            VolumeControl vol = (VolumeControl) this.player.getControl("javax.microedition.media.control.VolumeControl");
                            vol.setLevel(this.volume);
                        }
                        catch (Exception e)
                        {
                            System.out.println("Unable to set volume: " + e.toString());
                        }
                    }
                    // Prefetching here acquires the resources up front, so a later play of the
                    // same path only needs start().
                    this.player.prefetch();
                }
                this.cachePending = false;
            }
            else
            {
                // Reuse path: the held player is restarted, with the volume set again first.
                if (this.soundPath.equals(this.cachedPath) == true)
                {
                    System.out.println("Playing cached sound: " + this.cachedPath);
                    if (this.volumeEnabled == true && this.volume != 100)
                    {
                        System.out.println("Setting Volume to " + this.volume);
                        try
                        {
                            VolumeControl vol = (VolumeControl) this.player.getControl("javax.microedition.media.control.VolumeControl");
                            vol.setLevel(this.volume);
                        }
                        catch (Exception e)
                        {
                            System.out.println("Unable to set volume: " + e.toString());
                        }
                    }

                    if (this.cachedMimeType.equals("audio/midi") || this.cachedMimeType.equals("audio/mid"))
                    {
                        try
                        {
                            this.player.setMediaTime(-1);
                        }
                        catch (Exception e) {}
                    }
                    this.player.start();
                }
                else
                {
                    System.out.println("Playing new sound: " + this.soundPath);
                    // createPlayer also updates cachedPath, so the next run with this path takes
                    // the reuse branch.
                    createPlayer();
                    this.player.realize();
                    if (this.volumeEnabled == true && this.volume != 100)
                    {
                        System.out.println("Setting Volume to " + this.volume);
                        try
                        {
                            VolumeControl vol = (VolumeControl) this.player.getControl("javax.microedition.media.control.VolumeControl");
                            vol.setLevel(this.volume);
                        }
                        catch (Exception e)
                        {
                            System.out.println("Unable to set volume: " + e.toString());
                        }
                    }
                    // Without prefetchOnPlay, start() does the prefetching itself.
                    if (this.prefetchOnPlay == true)
                    {
                        System.out.println("prefetching sound");
                        this.player.prefetch();
                    }
                    this.player.start();
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("SoundManager.run(): " + e.toString());
            // The player is torn down in the order stop, deallocate, close. A failing stop is
            // ignored so the remaining steps still run.
            if (this.player != null)
            {
                try
                {
                    this.player.stop();
                }
                catch (MediaException me)
                {
                }
                this.player.deallocate();
                this.player.close();
                this.player = null;
                if (this.releaseOnError == true)
                {
                    System.gc();
                }
            }
        }
    }

    private void createPlayer()
    {
        try
        {
            if (this.debugEnabled == true)
            {
                this.debugLog += "-- createPlayer --\n";
                this.debugLog += this.soundPath + "\n";
                this.debugLog += this.mimeType + "\n";
                this.debugLog += "--------------------\n";
            }
            System.out.println("SoundManager.createPlayer(" + this.soundPath + ", " + this.mimeType + ")");
            // The stream comes from the class path with the current mimeType. cachedPath and
            // cachedMimeType are updated only after every step above them succeeds.
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.soundPath), this.mimeType);
            System.out.println(this.player);
            if (this.listenerEnabled == true)
            {
                // Events reach playerUpdate only if the listener flag was set when the player was
                // created.
                this.player.addPlayerListener(this);
            }
            if (this.loopCount != 0 && this.loopCount != 1)
            {
                this.player.setLoopCount(this.loopCount);
            }
            this.cachedPath = soundPath;
            this.cachedMimeType = this.mimeType;
        }
        catch (Exception e)
        {
            System.out.println("SoundManager.createPlayer(): " + e.toString());
            if (this.player != null)
            {
                try
                {
                    this.player.stop();
                }
                catch (MediaException me)
                {
                }
                this.player.deallocate();
                this.player.close();
                this.player = null;
                if (this.releaseOnError == true)
                {
                    System.gc();
                }
            }
        }
    }

    /**
     * Enables applying the volume level to the player
     *
     * @param enabled whether the volume level is applied
     */
    public final void setVolumeEnabled(boolean enabled)
    {
        this.volumeEnabled = enabled;
    }

    /**
     * Sets the volume, clamped to 0..100 (only works in a future play)
     *
     * @param volume the new volume
     */
    public final void setVolume(int volume)
    {
        // Clamps to the range accepted by VolumeControl.setLevel; for example, 150 becomes 100 and
        // -5 becomes 0.
        if (volume > 100) volume = 100;
        if (volume < 0) volume = 0;
        this.volume = volume;
    }

    /**
     * Logs every player event to the console. In debug mode it also appends the event with the
     * time elapsed since startTimeMillis.
     */
    public final void playerUpdate(Player p, String event, Object eventData)
    {
        if (this.debugEnabled == true)
        {
            this.debugLog += event + " @ " + (System.currentTimeMillis() - this.startTimeMillis) + "ms\n";
        }
        System.out.println("SoundManager.currentState = " + event);
    }

}
