/*
 * Plays and preloads sound resources through the mobile media API. It keeps a single Player and
 * remembers its source in cachedSource, so a repeat of the same sound restarts that player instead
 * of loading it again. play and cache record the request under the object lock, release any player
 * for a different source, and start a worker thread whose run method loads and starts the sound.
 * Because run is synchronized on the same object, it waits until the caller's synchronized method
 * has returned. cache sets a flag so the next run realizes and prefetches the sound without
 * starting it.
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
     * The state name last passed to playerUpdate; it is only stored and logged.
     */
    private String playerState;
    /**
     * The source and type of the current player. createPlayer sets them only after it succeeds,
     * and they are reset to "" whenever the player is released; run and killPlayer compare source
     * against them.
     */
    private String cachedSource;
    private String cachedMimeType;
    private String source;
    private String mimeType;
    private boolean caching;
    /**
     * When true, each release of a player is followed by System.gc().
     */
    private boolean gcEnabled;
    private Player player;
    private Thread worker;
    /**
     * Kept within 0..100 by setVolume, and applied only when volumeSet is true and the value is
     * not 100.
     */
    private int volume;
    private boolean volumeSet;
    /**
     * Passed to setLoopCount only when it is neither 0 nor 1, so both of those leave the player's
     * default of one playback.
     */
    private int loopCount;
    private boolean loaded;
    private boolean playing;
    private boolean prefetch;
    private boolean closed;
    private String lastError;
    private long mediaTime;
    
    public SoundManager() {
        this.playerState = "uninitialized";
        this.cachedSource = "";
        this.cachedMimeType = "";
        this.source = "";
        this.mimeType = "audio/x-wav";
        this.caching = false;
        this.gcEnabled = true;
        this.player = null;
        this.worker = null;
        this.volume = 100;
        this.volumeSet = false;
        this.loopCount = 1;
        this.loaded = false;
        this.playing = false;
        this.prefetch = false;
        this.closed = false;
        this.lastError = "";
        this.mediaTime = 0L;
    }
    
    /**
     * On an unsupported type it returns false and changes nothing except prefetch. Otherwise
     * killPlayer(false) keeps the player when the new source equals cachedSource, so a repeated
     * sound is reused. Example: asking for "audio/x-wav" on a device that lists only "audio/wav"
     * stores "audio/wav". Each call starts a fresh worker thread.
     */
    public final synchronized boolean play(final String source, final String mimeType, final int loopCount, final boolean prefetch) {
        this.prefetch = prefetch;
        String supportedType = null;
        if ((supportedType = findMimeType(mimeType)) != null) {
            this.source = source;
            this.mimeType = supportedType;
            this.loopCount = loopCount;
            this.killPlayer(false);
            (this.worker = new Thread(this)).start();
            return true;
        }
        System.out.println(new StringBuffer().append("Unsupported mime-type: ").append(mimeType).toString());
        return false;
    }
    
    /**
     * The lock is reentrant, so delegating to the synchronized play is allowed. Loop count 1 and
     * no prefetch flag are passed because run's caching path prefetches on its own.
     */
    public final synchronized boolean cache(final String source, final String mimeType) {
        this.caching = true;
        return this.play(source, mimeType, 1, false);
    }
    
    /**
     * force releases even a cached player; the result is true only if a player existed.
     */
    public final boolean stop() {
        return this.killPlayer(true);
    }
    
    /**
     * Takes one of three paths. Caching realizes and prefetches without starting. Replay restarts
     * the kept player. A new sound is created, realized and started. The replay path depends on
     * killPlayer(false) having kept the player for this source.
     */
    public final synchronized void run() {
        try {
            VolumeControl vcontrol = null;
            if (this.caching) {
                System.out.println(new StringBuffer().append("Caching sound: ").append(this.source).toString());
                // When this source is already loaded, nothing is reloaded and only the flag is
                // cleared.
                if (!this.source.equals(this.cachedSource)) {
                    this.createPlayer();
                    this.player.realize();
                    if (this.volumeSet && this.volume != 100) {
                        System.out.println(new StringBuffer().append("Setting Volume to ").append(this.volume).toString());
                        try {
                            vcontrol = (VolumeControl) this.player.getControl("javax.microedition.media.control.VolumeControl");
                            vcontrol.setLevel(this.volume);
                        }
                        catch (Exception ex) {
                            System.out.println(new StringBuffer().append("Unable to set volume: ").append(ex.toString()).toString());
                        }
                    }
                    this.player.prefetch();
                }
                this.caching = false;
            }
            else {
                if (this.source.equals(this.cachedSource)) {
                    System.out.println(new StringBuffer().append("Playing cached sound: ").append(this.cachedSource).toString());
                    if (this.volumeSet && this.volume != 100) {
                        System.out.println(new StringBuffer().append("Setting Volume to ").append(this.volume).toString());
                        try {
                            vcontrol = (VolumeControl) this.player.getControl("javax.microedition.media.control.VolumeControl");
                            vcontrol.setLevel(this.volume);
                        }
                        catch (Exception ex2) {
                            System.out.println(new StringBuffer().append("Unable to set volume: ").append(ex2.toString()).toString());
                        }
                    }
                    // For MIDI, it first asks the player to move back to the start; a failure is
                    // ignored and playback starts from wherever the player is.
                    if (this.cachedMimeType.equals("audio/midi") || this.cachedMimeType.equals("audio/mid")) {
                        try {
                            this.player.setMediaTime(-1L);
                        }
                        catch (Exception ex3) {}
                    }
                    this.player.start();
                }
                else {
                    System.out.println(new StringBuffer().append("Playing new sound: ").append(this.source).toString());
                    this.createPlayer();
                    // createPlayer leaves player null when it fails, and this check then skips
                    // realize and start.
                    if (this.player != null) {
                        this.player.realize();
                        if (this.volumeSet && this.volume != 100) {
                            System.out.println(new StringBuffer().append("Setting Volume to ").append(this.volume).toString());
                            try {
                                vcontrol = (VolumeControl) this.player.getControl("javax.microedition.media.control.VolumeControl");
                                vcontrol.setLevel(this.volume);
                            }
                            catch (Exception ex4) {
                                System.out.println(new StringBuffer().append("Unable to set volume: ").append(ex4.toString()).toString());
                            }
                        }
                        if (this.prefetch) {
                            System.out.println("prefetching sound");
                            this.player.prefetch();
                        }
                        this.player.start();
                    }
                }
            }
        }
        catch (Exception ex5) {
            System.out.println(new StringBuffer().append("SoundManager.run(): ").append(ex5.toString()).toString());
            // nothing is cached after a failure: the next play loads the sound afresh, and plays it
            this.caching = false;
            this.cachedSource = "";
            this.cachedMimeType = "";
            // stop may throw MediaException; that is caught so that deallocate and close still
            // run.
            if (this.player != null) {
                try {
                    this.player.stop();
                }
                catch (MediaException ex6) {}
                this.player.deallocate();
                this.player.close();
                this.player = null;
                if (this.gcEnabled) {
                    System.gc();
                }
            }
        }
    }
    
    /**
     * Loads the resource through getResourceAsStream relative to this class. A missing resource
     * gives a null stream, and the resulting exception is caught here. The cache record is updated
     * only after the player exists and its loop count is set.
     */
    private void createPlayer() {
        try {
            System.out.println(new StringBuffer().append("SoundManager.createPlayer(").append(this.source).append(", ").append(this.mimeType).append(")").toString());
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.source), this.mimeType);
            System.out.println(this.player);
            // Example: loopCount 3 plays three times; per the media API, -1 loops indefinitely.
            if (this.loopCount != 0 && this.loopCount != 1) {
                this.player.setLoopCount(this.loopCount);
            }
            this.cachedSource = this.source;
            this.cachedMimeType = this.mimeType;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("SoundManager.createPlayer(): ").append(ex.toString()).toString());
            if (this.player != null) {
                try {
                    this.player.stop();
                }
                catch (MediaException ex2) {}
                this.player.deallocate();
                this.player.close();
                this.player = null;
                if (this.gcEnabled) {
                    System.gc();
                }
            }
        }
    }
    
    /**
     * With force false, the player survives when the requested source, already stored by play,
     * equals cachedSource. Returns true only when a player was actually released.
     */
    private synchronized boolean killPlayer(final boolean force) {
        try {
            if (this.player != null && (force || !this.source.equals(this.cachedSource))) {
                try {
                    this.player.stop();
                }
                catch (MediaException ex) {}
                this.player.deallocate();
                this.player.close();
                this.player = null;
                this.cachedSource = "";
                this.cachedMimeType = "";
                if (this.gcEnabled) {
                    System.gc();
                }
                return true;
            }
        }
        catch (Exception ex2) {
            System.out.println(new StringBuffer().append("SoundManager.killPlayer(): ").append(ex2.toString()).toString());
        }
        return false;
    }
    
    /**
     * Lowercases and trims the request, then looks for an exact match in the device's type list.
     * If there is none, it scans that list in device order for a known alias of the requested
     * family. Example: "Audio/MIDI " becomes "audio/midi", and if the device lists only
     * "audio/x-midi", that type is returned. The device's strings are not lowercased, and the
     * aliases map one way only.
     */
    public static String findMimeType(final String mimeType) {
        final String type = mimeType.toLowerCase().trim();
        final String[] supportedContentTypes = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < supportedContentTypes.length; ++i) {
            if (type.equals(supportedContentTypes[i])) {
                return supportedContentTypes[i];
            }
        }
        for (int j = 0; j < supportedContentTypes.length; ++j) {
            if (type.equals("audio/mpeg") || type.equals("audio/mp3")) {
                if (supportedContentTypes[j].equals("audio/mpeg") || supportedContentTypes[j].equals("audio/mp3") || supportedContentTypes[j].equals("audio/mpeg3") || supportedContentTypes[j].equals("audio/x-mpeg")) {
                    return supportedContentTypes[j];
                }
            }
            else if (type.equals("audio/x-wav")) {
                if (supportedContentTypes[j].equals("audio/wav")) {
                    return supportedContentTypes[j];
                }
            }
            else if (type.equals("audio/midi")) {
                if (supportedContentTypes[j].equals("audio/mid") || supportedContentTypes[j].equals("audio/x-midi")) {
                    return supportedContentTypes[j];
                }
            }
            else if (type.equals("audio/x-smaf")) {
                if (supportedContentTypes[j].equals("audio/mmf") || supportedContentTypes[j].equals("audio/x-mmf") || supportedContentTypes[j].equals("application/x-smaf") || supportedContentTypes[j].equals("application/x-smaf-audio") || supportedContentTypes[j].equals("application/vnd.smaf")) {
                    return supportedContentTypes[j];
                }
            }
            else if (type.equals("application/x-smaf-audio") || type.equals("application/x-smaf-phrase")) {
                if (supportedContentTypes[j].equals("audio/mmf") || supportedContentTypes[j].equals("audio/x-mmf") || supportedContentTypes[j].equals("audio/x-smaf")) {
                    return supportedContentTypes[j];
                }
            }
            else if ((type.equals("audio/m4a") || type.equals("audio/aac")) && (supportedContentTypes[j].equals("audio/aac") || supportedContentTypes[j].equals("audio/m4a") || supportedContentTypes[j].equals("audio/mp4"))) {
                return supportedContentTypes[j];
            }
        }
        return null;
    }
    
    /**
     * Without this enabled, run never touches the volume control.
     */
    public final void enableVolumeControl(final boolean volumeSet) {
        this.volumeSet = volumeSet;
    }
    
    /**
     * Example: 150 becomes 100 and -5 becomes 0; the value takes effect the next time run sets up
     * a player.
     */
    public final void setVolume(int volume) {
        if (volume > 100) {
            volume = 100;
        }
        if (volume < 0) {
            volume = 0;
        }
        this.volume = volume;
    }
    
    public final void playerUpdate(final Player player, final String playerState, final Object o) {
        this.playerState = playerState;
        System.out.println(new StringBuffer().append("SoundManager.currentState = ").append(playerState).toString());
    }
}
