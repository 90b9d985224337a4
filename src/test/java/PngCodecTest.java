import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class PngCodecTest {

   @BeforeClass
   public static void boot() {
      Emulator.start();
      // Every test class runs in one JVM, so a game another class already built is kept.
      if (Spore2.game == null) Spore2.game = new GameCanvas2(Emulator.midlet()); // loadPaletteImage reads through Spore2.game
   }

   // player_0_eye.png is 12x12, every pixel palette index 0, with a 16-entry PLTE.
   @Test
   public void theImageTakesThePaletteItIsHanded() {
      // The one-entry palette handed in replaces the file's PLTE; pixels come back opaque (alpha
      // ff).
      Image image = PngCodec.encodeImage("/player_0_eye.png", new int[] {0x123456});
      assertEquals(12, image.getWidth());
      assertEquals(0xff123456, SpriteSheetTest.pixel(image, 0, 0));
      assertEquals(0xff123456, SpriteSheetTest.pixel(image, 11, 11));
   }

   // two_colours.png (test resources): 2x1, pixels index 0 and 1, PLTE and tRNS of 2 opaque entries.
   @Test
   public void magentaEntriesBecomeTransparent() {
      // The second entry, 0xff00ff, is magenta: it comes out transparent although the file's tRNS
      // marks it opaque.
      Image image = PngCodec.encodeImage("/two_colours.png", new int[] {0x654321, 0xff00ff});
      assertEquals(0xff654321, SpriteSheetTest.pixel(image, 0, 0));
      assertEquals(0, SpriteSheetTest.pixel(image, 1, 0) >>> 24);
   }

   // The test resource sixty_four_colours.png: 2x1, pixels index 0 and 63, a PLTE of 64
   // entries (a chunk length of 192, above a signed byte's range). The palette handed in replaces it.
   @Test
   public void aPaletteOf64ColoursIsSwappedIn() {
      // 64 entries, so index 63 is in range; 64 x 3 bytes gives the PLTE length of 192.
      int[] palette = new int[64];
      palette[0] = 0x654321;
      palette[63] = 0x123456;
      Image image = GameCanvas2.loadPaletteImage("sixty_four_colours", palette);
      assertEquals(0xff654321, SpriteSheetTest.pixel(image, 0, 0));
      assertEquals(0xff123456, SpriteSheetTest.pixel(image, 1, 0));
   }
}
