/*
 * Checks BitmapFont's measuring, drawing, centring and wrapping against a shipped white font drawn
 * onto black images, in a headless emulator started once for the class.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {
   private static final int BLACK = 0xff000000, WHITE = 0xffffffff;

   @BeforeClass
   public static void boot() {
      Emulator.start();
      if (Spore2.game == null) Spore2.game = new GameCanvas2(Emulator.midlet()); // openRecord reads through Spore2.game
   }

   // /pck.bin 25 (font_sm, white): every glyph 6x9, so a space is 3 wide and lines are 10 apart.
   private static BitmapFont font() {
      return new BitmapFont("font_sm", 25, "ABCDEF", 1);
   }

   @Test
   public void measuresAndDrawsAString() {
      BitmapFont font = font();
      // Each glyph advances 7 (6 plus a gap column) and a space 4.
      assertEquals(7 + 7 + 4 + 7, font.stringWidth("AB C"));
      assertEquals(7 + 7 + 6, font.measureWidth("AB\u00b6ABC".toCharArray(), 0));
      Image image = SpriteSheetTest.blackImage(40, 20);
      // A fills x 10..15 and y 5..13, column 16 is its gap, the space covers 17..20 and b starts
      // at 21; row 14 lies below the glyph.
      font.drawText(image.getGraphics(), "A b", 10, 5, Graphics.TOP | Graphics.LEFT);
      assertEquals(WHITE, SpriteSheetTest.pixel(image, 10, 5));
      assertEquals(WHITE, SpriteSheetTest.pixel(image, 15, 13));
      assertEquals(BLACK, SpriteSheetTest.pixel(image, 16, 5));
      assertEquals(BLACK, SpriteSheetTest.pixel(image, 20, 5));
      assertEquals(WHITE, SpriteSheetTest.pixel(image, 21, 5));
      assertEquals(BLACK, SpriteSheetTest.pixel(image, 10, 14));
   }

   @Test
   public void centresEachLineOnItsOwn() {
      Image image = SpriteSheetTest.blackImage(40, 20);
      font().drawText(image.getGraphics(), "AB\u00b6A", 20, 0, Graphics.TOP | Graphics.HCENTER);
      assertEquals(BLACK, SpriteSheetTest.pixel(image, 12, 0));
      assertEquals(WHITE, SpriteSheetTest.pixel(image, 13, 0));
      assertEquals(BLACK, SpriteSheetTest.pixel(image, 16, 10));
      assertEquals(WHITE, SpriteSheetTest.pixel(image, 17, 10));
   }

   @Test
   public void wrapsAtTheSpaceBeforeTheWordThatOverflows() {
      // AB CD is 32 wide and fits in 35; adding the space and EF would not, so that space becomes
      // the break.
      assertEquals("AB CD\u00b6EF", new String(font().wrapText("AB CD EF", 35)));
   }
}
