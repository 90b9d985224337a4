/*
 * Plays one of 28 MIDI tracks packed in the /midi.bin resource through a single Player. play
 * always calls stop first, so at most one Player exists, and stop resets the track, resume and
 * loop state. The class listens to its own Player. A looping track is remembered when the device
 * becomes unavailable and restarted once it is available again. pause stores a looping track in
 * pendingTrack before stopping.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener, Constants {
   /**
    * -1 means nothing is playing; stop and the end of a non-looping track both set it back to -1.
    */
   int currentTrack = -1;
   private int resumeTrack;
   private boolean loop;
   private Player player;
   int pendingTrack;

   public MidiPlayer(GameCanvas2 world) {
   }

   final boolean isPlaying() {
      if (this.player != null && this.currentTrack != -1 && this.player.getState() == Player.STARTED) {
         return true;
      } else {
         return false;
      }
   }

   final void play(int track, boolean loop) {
      this.stop();
      if (track == -1) {
         return;
      } else {
         try {
            InputStream resource = Spore2.game.getClass().getResourceAsStream("/midi.bin");
            DataInputStream data;
            (data = new DataInputStream(resource)).readUnsignedShort();
            // The header is a skipped 2-byte value, then 29 offsets of 3 bytes each, then the 28
            // track bodies back to back; offsets 100 and then 350 give track 0 a size of 250.
            int[] sizes = new int[28];
            // track offsets are 24-bit values; sizes are the differences between them
            int offset = data.readUnsignedShort() << 8 | data.readUnsignedByte();

            int i;
            for(i = 0; i < 28; ++i) {
               int nextOffset = data.readUnsignedShort() << 8 | data.readUnsignedByte();
               sizes[i] = nextOffset - offset;
               offset = nextOffset;
            }

            // The stream is read in order, so each track before the wanted one is read and dropped
            // to reach it, and the tracks after it are read too.
            for(i = 0; i < 28; ++i) {
               byte[] chunk = new byte[sizes[i]];
               data.readFully(chunk);
               DataInputStream trackStream = new DataInputStream(new ByteArrayInputStream(chunk));
               if (i == track) {
                  this.player = Manager.createPlayer(trackStream, "audio/midi");
               }

               trackStream.close();
            }

            data.close();
            System.gc();
            this.player.addPlayerListener(this);
            // A loop count of -1 repeats without end, and 1 plays the track once.
            this.player.setLoopCount(loop ? -1 : 1);
            this.player.start();
            this.currentTrack = track;
            this.loop = loop;
            ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(100);
            // Clearing pendingTrack lets a later pause record a track again.
            this.pendingTrack = -1;
         } catch (Exception e) {
         }

      }
   }

   public final void playerUpdate(Player source, String event, Object data) {
      if (event == PlayerListener.END_OF_MEDIA) {
         if (!this.loop) {
            this.currentTrack = -1;
         }

      } else if (event == PlayerListener.DEVICE_AVAILABLE) {
         // resumeTrack is set only when the device goes away during a looping track, so only
         // looping tracks are resumed, and they resume looping.
         if (this.resumeTrack != -1) {
            this.play(this.resumeTrack, true);
         }

      } else if (event == PlayerListener.DEVICE_UNAVAILABLE && this.loop) {
         this.resumeTrack = this.currentTrack;
      }
   }

   final void stop() {
      try {
         if (this.player != null) {
            this.player.stop();
            this.player.deallocate();
            this.player.close();
            Thread.sleep(20L);
         }
      } catch (Exception e) {
      }

      this.player = null;
      this.currentTrack = -1;
      this.resumeTrack = -1;
      this.loop = false;
   }

   /**
    * pendingTrack starts at 0, so pause acts only after a successful play has set it to -1;
    * further pauses keep the first track recorded.
    */
   final void pause() {
      if (this.pendingTrack == -1) {
         this.pendingTrack = this.loop ? this.currentTrack : -1;
         this.stop();
      }
   }
}
