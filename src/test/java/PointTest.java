/*
 * Checks Point's fixed-point helpers, whose coordinates hold 8 fractional bits: placing a point in
 * a box by orientation, sliding linearly over frames, and easing by a share of the remaining gap.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PointTest {

   private static void assertAt(Point p, int x, int y) {
      assertEquals(x << 8, p.x);
      assertEquals(y << 8, p.y);
   }

   @Test
   public void createOrientedMirrorsAndSwapsTheAxes() {
      // For 30,10 in a 100x50 box, 1 flips y (50 - 10 = 40), 2 flips x (100 - 30 = 70), 3 flips
      // both, 4 to 7 swap the axes, and 8 repeats 0.
      int[][] expected = {{30, 10}, {30, 40}, {70, 10}, {70, 40}, {10, 30}, {40, 30}, {10, 70}, {40, 70}, {30, 10}};
      for (int orientation = 0; orientation < expected.length; ++orientation) {
         assertAt(Point.createOriented(30, 10, 100, 50, orientation), expected[orientation][0], expected[orientation][1]);
      }
   }

   @Test
   public void slideToReachesItsTargetOnTheLastFrame() {
      Point p = new Point(0, 0);
      p.slideTo(100, 50, 25);
      p.stepFrames();
      // The first step moves 25600 / 24 = 1066.
      assertEquals(25600 / 24, p.x);
      for (int i = 1; i < 25; ++i) {
         p.stepFrames();
      }
      assertAt(p, 100, 50);
      assertEquals(0, p.framesLeft);
      p.stepFrames();
      assertAt(p, 100, 50);
   }

   @Test
   public void easeToCoversAShareOfTheRestAndSnaps() {
      Point p = new Point(0, 0);
      p.easeTo(16, 0, 4);
      p.stepEase();
      assertEquals(1024, p.x);
      for (int i = 0; i < 40; ++i) {
         p.stepEase();
      }
      assertAt(p, 16, 0);
      assertEquals(0, p.easeSteps);

      p.easeTo(3, 7, 0);
      assertAt(p, 3, 7);
   }
}
