/*
 * Plays MIDI background music through one shared instance that holds at most one Player in its
 * player field. playSceneTrack prepares a looping scene track without starting it, and resume
 * starts it. play chooses, loads and starts a numbered track in one call. stop closes the player
 * and clears the field, so the next load creates a new one. Media failures are caught and dropped,
 * so callers never see them.
 */
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;


public class MusicPlayer
{
    /**
     * Created lazily by getInstance; the canvas passed on the first call is the one kept, and
     * later arguments are ignored.
     */
    static MusicPlayer instance;
    GameCanvas canvas;
    Player player;
    /**
     * Track number last chosen by play, or -1 while none has been chosen.
     */
    int currentTrack;
    
    public MusicPlayer(final GameCanvas canvas) {
        this.player = null;
        this.currentTrack = -1;
        this.canvas = canvas;
    }
    
    public static MusicPlayer getInstance(final GameCanvas gameCanvas) {
        if (MusicPlayer.instance == null) {
            MusicPlayer.instance = new MusicPlayer(gameCanvas);
        }
        return MusicPlayer.instance;
    }
    
    void init() {
    }
    
    public void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.close();
                // Clearing the field is what lets loadPlayer create a fresh player next time; if
                // stop or close throws, the old player stays in the field.
                this.player = null;
            }
            catch (MediaException ex) {}
        }
    }
    
    /**
     * Scenes 0 and 2 use the main menu track and scene 1 the fight track. loadPlayer returns the
     * existing player when one is set, so stop must run first for a different track to load.
     * Nothing plays until resume.
     */
    public void playSceneTrack(final int n) {
        String s = "";
        switch (n) {
            case 0: {
                s = "/mainmenu.mid";
                break;
            }
            case 1: {
                s = "/fight.mid";
                break;
            }
            case 2: {
                s = "/mainmenu.mid";
                break;
            }
        }
        if ((this.player = this.loadPlayer(s)) != null) {
            this.player.setLoopCount(-1);
            try {
                this.player.realize();
                this.player.prefetch();
            }
            catch (MediaException ex) {}
        }
    }
    
    public void resume() {
        if (this.player != null) {
            try {
                this.player.start();
            }
            catch (MediaException ex) {}
        }
    }
    
    public void play(int currentTrack) {
        // Nothing happens unless GameScreen.paused is true.
        if (GameScreen.paused) {
            try {
                // The existing player is restarted without reloading when a track is already
                // chosen and the request is -1 or that same track.
                if (this.currentTrack != -1 && (currentTrack == -1 || currentTrack == this.currentTrack) && this.player != null) {
                    this.player.start();
                }
                else {
                    this.stop();
                    if (currentTrack != -1) {
                        this.currentTrack = currentTrack;
                    }
                    else if ((currentTrack = this.currentTrack) == -1) {
                        this.currentTrack = 1;
                        currentTrack = this.currentTrack;
                    }
                    String s = "";
                    switch (currentTrack) {
                        case 0: {
                            s = "/01.mid";
                            break;
                        }
                        case 1: {
                            s = "/01.mid";
                            break;
                        }
                        case 2: {
                            s = "/02.mid";
                            break;
                        }
                        case 3: {
                            s = "/g/7.mid";
                            break;
                        }
                    }
                    final InputStream stream = MIDPHelper.d(this.canvas.midlet.getClass(), s);
                    this.player = Manager.createPlayer(stream, "audio/midi");
                    if (this.player != null) {
                        // Track 3 plays once; every other track loops without end.
                        if (currentTrack == 3) {
                            this.player.setLoopCount(1);
                        }
                        else {
                            this.player.setLoopCount(-1);
                        }
                        this.player.realize();
                        this.player.prefetch();
                    }
                    stream.close();
                    this.player.start();
                }
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Returns the current player unchanged when one exists; otherwise it creates a MIDI player for
     * the resource, or returns null if that fails.
     */
    Player loadPlayer(final String name) {
        Player result = null;
        if (this.player == null) {
            try {
                final InputStream stream = MIDPHelper.d(this.canvas.midlet.getClass(), name);
                result = Manager.createPlayer(stream, "audio/midi");
                stream.close();
            }
            catch (Exception ex) {}
        }
        else {
            result = this.player;
        }
        return result;
    }
}
