import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimatorTest {

   @BeforeClass
   public static void boot() {
      Emulator.start();
      if (Spore2.game == null) Spore2.game = new GameCanvas2(Emulator.midlet()); // openRecord reads through Spore2.game
   }

   // Shipped records: /pck.bin 3 is beach_splash (6 parts of 64x64), /anm.bin 3 has 6 steps a
   // animation and a delay of 4 x 25 ms.
   private static Animator splash() {
      return new Animator("beach_splash", 3, 3);
   }

   @Test
   public void playingOnceStopsOnTheLastFrame() {
      Animator a = splash();
      assertEquals(64, a.width);
      a.play(2, 1, 50);
      // This first update only starts the clock at 1000.
      a.update(1000, false);
      // Five steps, at 1050 through 1250, take step 0 to 5, the last of 6.
      for (int t = 1050; t <= 1250; t += 50) a.update(t, false);
      assertEquals(5, a.frame);
      // At endFrame a single play stops and stays there, however late the next update comes.
      a.update(1300, false);
      a.update(5000, false);
      assertEquals(5, a.frame);
      assertEquals(0, a.playMode);
   }

   @Test
   public void aLoopGoesBackToTheFirstFrame() {
      Animator a = splash();
      a.play(2, 2, 50);
      // 0 starts the clock; 50..250 reach step 5, and 300 wraps back to loopFrame 0.
      for (int t = 0; t <= 300; t += 50) a.update(t, false);
      assertEquals(0, a.frame);
      assertEquals(2, a.playMode);
   }

   @Test
   public void ownDelayIsTheRecordsFrameTime() {
      Animator a = splash();
      a.play(0, 2, 10);
      // ownDelay uses the record's 4 x 25 = 100 ms, not the 10 passed to play.
      a.update(0, true);
      a.update(99, true);
      assertEquals(0, a.frame);
      a.update(100, true);
      assertEquals(1, a.frame);
   }

   // A copied sprite (as the creature's arms are) plays as its original does: /anm.bin 10,
   // the dodge sprite's script record, starts running.
   @Test
   public void aCopiedSpritePlaysLikeItsOriginal() {
      AnimatedSprite original = new AnimatedSprite(new SpriteSheet("dodge", 14), 10);
      AnimatedSprite copy = original.copy();
      assertTrue(original.currentAnimation.running);
      assertTrue(copy.currentAnimation.running);
   }
}
