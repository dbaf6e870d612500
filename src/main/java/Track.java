/*
 * Keeps a position on a 56-slot ring and draws the ring as animated sprites, with five slots near
 * the top drawn from a 19-pixel sprite strip and the rest from an 8-pixel strip, then a fixed
 * image on top. position rotates which slot each drawn piece lands on. The animation frame of each
 * piece comes from steps by its loop index, so the frame pattern moves around the ring as position
 * changes. save and load keep only savedPosition, and load can read past the value without using
 * it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Track {
   /**
    * Frame number for each of the 28 pieces drawn per call, indexed by loop index divided by two.
    */
   public static final byte[] steps = new byte[]{7, 1, 5, 0, 14, 3, 6, 8, 13, 1, 11, 2, 12, 0, 7, 2, 10, 3, 1, 6, 0, 4, 13, 2, 11, 1, 10, 3};
   public static final byte[] thresholds = new byte[]{20, 26, 32, 38, 44, 50, 56, 62, 68, 72};
   /**
    * Ten entries falling by 25 from 225 to 25, then 5, paired index for index with the ten
    * thresholds.
    */
   public static final short[] frameTimes = new short[]{225, 200, 175, 150, 125, 100, 75, 50, 25, 5};
   /**
    * Row 0 holds x and row 1 holds y for each of the 56 ring slots.
    */
   private static byte[][] trackCoords = new byte[][]{{62, 67, 72, 77, 82, 86, 90, 94, 97, 100, 103, 104, 106, 107, 107, 107, 106, 104, 103, 100, 97, 94, 90, 86, 82, 77, 72, 67, 62, 57, 52, 47, 42, 38, 34, 30, 27, 24, 22, 21, 19, 18, 18, 18, 19, 21, 22, 25, 28, 31, 35, 38, 42, 47, 52, 57}, {9, 9, 10, 12, 13, 16, 19, 22, 26, 30, 34, 39, 44, 49, 54, 59, 64, 69, 74, 78, 82, 86, 89, 92, 95, 96, 98, 99, 99, 99, 98, 96, 95, 92, 89, 86, 82, 78, 74, 69, 64, 59, 54, 49, 44, 39, 34, 30, 26, 22, 19, 16, 13, 12, 10, 9}};
   /**
    * Points for slots 54, 55, 0, 1 and 2, in that order, as drawTrack reads them.
    */
   private static byte[][] homeCoords = new byte[][]{{41, 51, 62, 72, 74}, {11, 9, 8, 9, 11}};
   public int multiplier;
   public int position;
   public int savedPosition;

   public Track() {
      byte i;
      for(i = 0; i < 56; ++i) {
         // The tables are static, so this 9-pixel downward shift is applied to the shared arrays
         // that drawTrack reads.
         trackCoords[1][i] += 9;
      }

      for(i = 0; i < 5; ++i) {
         homeCoords[1][i] += 9;
      }

      this.reset();
   }

   public final void reset() {
      this.position = 0;
      this.savedPosition = 0;
      this.multiplier = 1;
   }

   public final void save(DataOutputStream stream) throws Exception {
      stream.writeInt(this.savedPosition);
   }

   public final void load(DataInputStream stream, boolean apply) throws Exception {
      if(apply) {
         // Both fields take the stored value, so a later save writes it back unchanged.
         this.position = stream.readInt();
         this.savedPosition = this.position;
      } else {
         // With apply false the int is still read, so the stream stays aligned for whatever is
         // read after it.
         stream.readInt();
      }
   }

   public final void drawTrack(Graphics g, int mode) {
      // Mode 21 adds a black rounded backing behind the fixed image drawn at the end.
      if(mode == 21) {
         g.setColor(0);
         g.fillRoundRect(41, 5, 42, 20, 5, 5);
      }

      // every second slot of the 56-slot ring, shifted by the current position
      for(int i = 0; i < 56; i += 2) {
         // Only even offsets are drawn; e.g. with position 3, i 0 lands on slot 3 and draws
         // nothing, and i 2 lands on slot 5.
         int slot = (i + this.position) % 56;
         switch(slot) {
         case 0:
            g.setClip(homeCoords[0][2] - 9, homeCoords[1][2] - 9, 19, 19);
            // The strip is shifted up by 19 pixels per frame so the 19-pixel clip shows one frame;
            // e.g. step 7 raises it 133 pixels, showing frame 7.
            ObrSW.game.gameScreen.drawImage(g, (byte)10, homeCoords[0][2], homeCoords[1][2] - 19 * steps[i >> 1] - 9, Graphics.TOP | Graphics.HCENTER);
            break;
         case 1:
            g.setClip(homeCoords[0][3] - 9, homeCoords[1][3] - 9, 19, 19);
            ObrSW.game.gameScreen.drawImage(g, (byte)10, homeCoords[0][3], homeCoords[1][3] - 19 * steps[i >> 1] - 9, Graphics.TOP | Graphics.HCENTER);
            break;
         case 2:
            // Slot 2 clips to the 9 pixels right of its point, so only the right half of the
            // sprite shows.
            g.setClip(homeCoords[0][4], homeCoords[1][4] - 9, 9, 19);
            ObrSW.game.gameScreen.drawImage(g, (byte)10, homeCoords[0][4], homeCoords[1][4] - 19 * steps[i >> 1] - 9, Graphics.TOP | Graphics.LEFT);
            break;
         case 3:
            break;
         case 4:
            break;
         case 5:
            // Slot 5 clips to the 4 pixels right of its point, showing half of a centred 8-pixel
            // sprite.
            g.setClip(trackCoords[0][slot], trackCoords[1][slot] - 4, 4, 8);
            ObrSW.game.gameScreen.drawImage(g, (byte)9, trackCoords[0][slot], trackCoords[1][slot] - 8 * steps[i >> 1] - 4, Graphics.TOP | Graphics.HCENTER);
            break;
         default:
            switch(slot) {
            case 52:
               break;
            case 53:
               break;
            case 54:
               g.setClip(homeCoords[0][0], homeCoords[1][0] - 9, 10, 19);
               // Slot 54 shows the right part of the sprite: it is drawn left-anchored 9 pixels
               // left of the point, while the clip starts at the point.
               ObrSW.game.gameScreen.drawImage(g, (byte)10, homeCoords[0][0] - 9, homeCoords[1][0] - 19 * steps[i >> 1] - 9, Graphics.TOP | Graphics.LEFT);
               break;
            case 55:
               g.setClip(homeCoords[0][1] - 9, homeCoords[1][1] - 9, 19, 19);
               ObrSW.game.gameScreen.drawImage(g, (byte)10, homeCoords[0][1], homeCoords[1][1] - 19 * steps[i >> 1] - 9, Graphics.TOP | Graphics.HCENTER);
               break;
            default:
               g.setClip(trackCoords[0][slot] - 4, trackCoords[1][slot] - 4, 8, 8);
               ObrSW.game.gameScreen.drawImage(g, (byte)9, trackCoords[0][slot], trackCoords[1][slot] - 8 * steps[i >> 1] - 4, Graphics.TOP | Graphics.HCENTER);
            }
         }
      }

      // The clip is reset to the full screen so the fixed image and later drawing are not cut by
      // the last piece's clip.
      g.setClip(0, 0, 128, 160);
      ObrSW.game.gameScreen.drawImage(g, (byte)11, 37, 3, Graphics.TOP | Graphics.LEFT);
   }
}
