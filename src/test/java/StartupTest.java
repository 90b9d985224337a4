import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

// The MIDlet starts headless, loads, shows the logo, then the language menu on a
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
            // loadPhase 6 and beyond marks the end of loading.
            return (Integer) GameRunner.field(GameCanvas2.class, game, "loadPhase") >= 6;
         }
      });
      assertEquals("the logo comes first", 0, game.state);
      assertEquals(13, game.levelIndex);
      assertEquals("EN 18 1.0.0", game.strings[18]);
      GameRunner.waitForMenu(game);
      assertSame(game.menu.languageSelectMenu, game.menu.currentMenu);
      assertTrue(thread.isAlive());

      GameRunner.choose(game, game.menu.languageSelectMenu);
      assertSame(game.menu.startMenu, game.menu.currentMenu);
      assertEquals("en", game.gameState.languageCode);

      GameCanvas2 again = GameRunner.start(false);
      // Starting again destroys the first game; its frame thread must have ended, not kept running
      // beside the new one.
      assertFalse("the destroyed game's thread has ended", thread.isAlive());
      GameRunner.waitForMenu(again);
      assertSame("a saved language skips the picker", again.menu.startMenu, again.menu.currentMenu);
      assertEquals("EN 0", again.strings[0]);
      assertTrue(GameRunner.gameThread().isAlive());
   }

   @Test
   public void pauseStopsTheFramesAndShowNotifyRestartsThem() throws Exception {
      final GameCanvas2 game = GameRunner.start(false);
      GameRunner.waitForMenu(game);
      MIDletBridge.getMIDletAccess().pauseApp();
      // The wait ends once the frame thread has stopped, so gameTime is then steady.
      GameRunner.asleep(game);
      final long paused = game.gameTime;
      // A 300 ms pause with gameTime unchanged shows that no frame ran while paused.
      Thread.sleep(300);
      assertEquals("no frames while paused", paused, game.gameTime);
      game.showNotify(); // as the platform does when the canvas is visible again
      GameRunner.waitFor("frames again after resume", new GameRunner.Condition() {
         public boolean holds() {
            return game.gameTime > paused;
         }
      });
      assertTrue(GameRunner.gameThread().isAlive());
   }

   // Turns the device's screen as MicroEmulator does for a resized device: a new display size,
   // then sizeChanged to the current canvas. One JVM runs every test class, so turn it back.
   private static void turnScreen(int width, int height) {
      ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
      // sizeChanged passes the new size on to the canvas showing.
      MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
   }

   // Portrait only: while the canvas is wider than tall, run() marks it landscape and
   // keyPressed ignores keys (the menu cursor stays); turned back, DOWN moves the cursor again.
   @Test
   public void keysAreIgnoredWhileTheScreenIsLandscape() throws Exception {
      final GameCanvas2 game = GameRunner.start(true);
      GameRunner.waitForMenu(game);
      final GameRunner.Condition landscape = new GameRunner.Condition() {
         public boolean holds() throws Exception {
            return (Boolean) GameRunner.field(GameCanvas2.class, game, "landscape");
         }
      };
      try {
         // Width and height are swapped so the canvas is wider than tall.
         turnScreen(Emulator.HEIGHT, Emulator.WIDTH);
         GameRunner.waitFor("landscape", landscape);
         for (int i = 0; i < 3; ++i) {
            // Three DOWN taps, 150 ms apart, give frames time to run between them; none may move
            // the cursor.
            GameRunner.tap(-2);
            Thread.sleep(150);
         }
         assertEquals("DOWN did nothing", 0, game.menu.selectedIndex);
      } finally {
         // Turned back in finally, since later test classes share this device.
         turnScreen(Emulator.WIDTH, Emulator.HEIGHT);
      }
      GameRunner.waitFor("portrait", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            return !landscape.holds();
         }
      });
      GameRunner.waitFor("DOWN to act again", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            // DOWN is tapped on each check, in case a tap lands before key handling has resumed.
            GameRunner.tap(-2);
            Thread.sleep(150);
            return game.menu.selectedIndex != 0;
         }
      });
   }
}
