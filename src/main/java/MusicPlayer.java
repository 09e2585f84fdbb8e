/*
 * Plays looping MIDI background music through one MIDP Player. load builds and prefetches a player
 * from a resource and reapplies the stored volume, so the volume survives track changes. play and
 * pause start and stop it, and the playing flag makes a repeated call do nothing. release
 * deallocates and drops the player so a later load can create a new one.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
   private Player player;
   private VolumeControl volumeControl;
   /**
    * Level on VolumeControl's 0 to 100 scale; kept between players.
    */
   private byte volume = 100;
   private boolean playing;
   public String currentMusic;

   public final void load(String musicFile) {
      try {
         InputStream in = this.getClass().getResourceAsStream(musicFile);
         this.currentMusic = musicFile;
         this.player = Manager.createPlayer(in, "audio/midi");
         // The old player's control is cleared so setVolume fetches the new one.
         this.volumeControl = null;
         this.player.realize();
         // A loop count of -1 repeats the track without end.
         this.player.setLoopCount(-1);
         this.player.prefetch();
         // The volume control is looked up again for the new player.
         this.setVolume(volume);
         in.close();
      } catch (IOException e) {
         e.printStackTrace();
      } catch (MediaException e) {
         e.printStackTrace();
      }

   }

   public final void playOnce(int totalTime) {
      if (this.player != null) {
         this.player.setLoopCount(1);
      }

   }

   public final void setVolume(int vol) {
      this.volume = (byte)vol;
      // The control is fetched lazily; before any player exists, only the stored value changes.
      if (this.volumeControl == null && this.player != null) {
         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
      }

      if (this.volumeControl != null) {
         this.volumeControl.setLevel(this.volume);
      }

   }

   /**
    * The playing flag is set only when start succeeds, so a later play tries again.
    */
   public final void play() {
      if (this.player != null && !this.playing) {
         try {
            this.player.start();
            this.playing = true;
         } catch (MediaException e) {
            e.printStackTrace();
         }
      }

   }

   public final void pause() {
      if (this.player != null && this.playing) {
         try {
            this.player.stop();
         } catch (MediaException e) {
            e.printStackTrace();
         }

         // The flag is cleared even when stop throws.
         this.playing = false;
      }

   }

   public final void release() {
      if (this.player != null) {
         this.player.deallocate();
         // When notUseMusicClose is set, the player is only deallocated and not closed, but it is
         // still dropped.
         if(!GameMIDlet.self.notUseMusicClose) {
        	 this.player.close();
         }
         this.player = null;
         this.playing = false;
      }

      System.gc();

      try {
         Thread.sleep(20L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }
}
