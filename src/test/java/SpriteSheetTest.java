/*
 * Draws single frames of a packed sprite strip onto black images and reads pixels back to check
 * where a frame lands, plain and mirrored; pixel is also used by PngCodecTest.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {
   private static final int BLACK = 0xff000000, STRIP = 0xff40a040;

   @BeforeClass
   public static void boot() {
      Emulator.start();
      if (Spore2.game == null) Spore2.game = new GameCanvas2(Emulator.midlet()); // openRecord reads through Spore2.game
   }

   static Image blackImage(int w, int h) {
      return solid(w, h, 0);
   }

   static Image solid(int w, int h, int rgb) {
      Image image = Image.createImage(w, h);
      Graphics g = image.getGraphics();
      g.setColor(rgb);
      g.fillRect(0, 0, w, h);
      return image;
   }

   /**
    * Reads one ARGB pixel through getRGB with a one-pixel region, so alpha sits in the top byte.
    */
   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0];
   }

   // /pck.bin 36 (map_strip, 16x16 green): 14 frames of 16x16 in a logical 224x16 strip,
   // frame i padded 16 * i from the left (two-byte numbers from frame 8 on).
   @Test
   public void aFrameIsDrawnAtItsPad() {
      SpriteSheet strip = new SpriteSheet("map_strip", 36);
      assertEquals(14, strip.frameTotal);
      Image image = blackImage(240, 20);
      // Frame 9's pad is 16 * 9 = 144, so drawn at 0,2 it covers x 144 to 159 and y 2 to 17; the
      // probes sit just inside and outside those edges.
      strip.draw(image.getGraphics(), 0, 2, 9, Graphics.TOP | Graphics.LEFT);
      assertEquals(BLACK, pixel(image, 143, 2));
      assertEquals(STRIP, pixel(image, 144, 2));
      assertEquals(STRIP, pixel(image, 159, 17));
      assertEquals(BLACK, pixel(image, 160, 2));
      assertEquals(BLACK, pixel(image, 144, 18));
   }

   @Test
   public void aMirrorMovesThePadToTheOtherSide() {
      SpriteSheet strip = new SpriteSheet("map_strip", 36);
      Image image = blackImage(240, 20);
      // Transform 2 mirrors the frame and moves its pad to the right side: 224 - 144 - 16 = 64, so
      // it covers x 64 to 79.
      strip.drawRot(image.getGraphics(), 0, 0, 9, Graphics.TOP | Graphics.LEFT, 2);
      assertEquals(BLACK, pixel(image, 63, 0));
      assertEquals(STRIP, pixel(image, 64, 0));
      assertEquals(STRIP, pixel(image, 79, 0));
      assertEquals(BLACK, pixel(image, 80, 0));
   }
}
