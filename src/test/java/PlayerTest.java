import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

// Issue 11: a held direction key moves the player's creature through processInput and the frame.
public class PlayerTest {

   @AfterClass
   public static void stop() throws Exception {
      GameRunner.stop();
   }

   @Test
   public void aHeldRightKeyWalksTheCreatureRight() throws Exception {
      final GameCanvas2 game = GameRunner.play();
      final int startX = game.player.position.x;
      final int startY = game.player.position.y;
      Emulator.press(-4);
      try {
         GameRunner.waitFor("the creature to walk right", new GameRunner.Condition() {
            public boolean holds() {
               return game.player.position.x > startX + (16 << 8);
            }
         });
      } finally {
         Emulator.release(-4);
      }
      assertEquals(3, game.state);
      assertTrue("no drift across", Math.abs(game.player.position.y - startY) < (4 << 8));
   }
}
