/*
 * Checks GameCanvas2's sine and cosine lookups, where 256 angle steps make a turn and 256 stands
 * for 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrigTablesTest {

   @Test
   public void sinAndCosAreExactOnTheQuarterTurns() {
      int[] angles = {0, 64, 128, 192};
      int[] sines = {0, 256, 0, -256};
      int[] cosines = {256, 0, -256, 0};
      for (int i = 0; i < angles.length; ++i) {
         assertEquals(sines[i], GameCanvas2.sinLookup(angles[i]));
         assertEquals(cosines[i], GameCanvas2.cosLookup(angles[i]));
      }
   }

   @Test
   public void anglesWrapAroundTheTurn() {
      // Angle -1 must read the same entry as 255, so negative angles wrap as well.
      assertEquals(GameCanvas2.sinLookup(255), GameCanvas2.sinLookup(-1));
      assertEquals(GameCanvas2.cosLookup(64), GameCanvas2.cosLookup(64 + 256));
   }
}
