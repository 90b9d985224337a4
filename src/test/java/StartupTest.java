import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// Issues 14 and 16: the MIDlet starts headless, loads, shows the logo, then the language menu on a
// first run and the sound question once a language was saved; pause and resume keep the thread.
public class StartupTest {

   @AfterClass
   public static void stop() throws Exception {
      GameRunner.stop();
   }

   @Test
   public void firstRunAsksForTheLanguageThenTheSoundAfterARestart() throws Exception {
      final GameCanvas2 game = GameRunner.start(true);
      assertSame(game, Emulator.current());
      Thread thread = GameRunner.gameThread();
      GameRunner.waitFor("the end of loading", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            return (Integer) GameRunner.field(GameCanvas2.class, game, "loadPhase") >= 6;
         }
      });
      assertEquals("the logo comes first", 0, game.state);
      assertEquals(13, game.levelIndex);
      assertEquals("EN 18 1.0.0", game.strings[18]);
      GameRunner.waitForMenu(game);
      assertSame(game.menu.languageSelectMenu, game.menu.currentItem);
      assertTrue(thread.isAlive());

      GameRunner.choose(game, game.menu.languageSelectMenu);
      assertSame(game.menu.startMenu, game.menu.currentItem);
      assertEquals("en", game.gameState.playerName);

      GameCanvas2 again = GameRunner.start(false);
      assertFalse("the destroyed game's thread has ended", thread.isAlive());
      GameRunner.waitForMenu(again);
      assertSame("a saved language skips the picker", again.menu.startMenu, again.menu.currentItem);
      assertEquals("EN 0", again.strings[0]);
      assertTrue(GameRunner.gameThread().isAlive());
   }

   @Test
   public void pauseStopsTheFramesAndShowNotifyRestartsThem() throws Exception {
      GameCanvas2 game = GameRunner.start(false);
      GameRunner.waitForMenu(game);
      MIDletBridge.getMIDletAccess().pauseApp();
      Thread.sleep(150);
      long paused = game.gameTime;
      Thread.sleep(300);
      assertEquals("no frames while paused", paused, game.gameTime);
      game.showNotify(); // as the platform does when the canvas is visible again
      Thread.sleep(300);
      assertTrue("frames again after resume", game.gameTime > paused);
      assertTrue(GameRunner.gameThread().isAlive());
   }
}
