import java.lang.reflect.Field;
import java.util.Arrays;
import org.microemu.MIDletBridge;

// Starts Spore2 headless for the tests and stops it cleanly: a game thread that leaves its loop
// calls notifyDestroyed, so it must end before the next MIDlet starts, or it destroys that one.
final class GameRunner {
   private GameRunner() {}

   interface Condition {
      boolean holds() throws Exception;
   }

   static void waitFor(String what, Condition condition) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
         Thread.sleep(10);
      }
   }

   static Object field(Class<?> c, Object o, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   static Thread gameThread() throws Exception {
      return (Thread) field(Spore2.class, Emulator.midlet(), "gameThread");
   }

   static void stop() throws Exception {
      Emulator.start();
      if (Emulator.midlet() instanceof Spore2 && Spore2.game != null) MIDletBridge.getMIDletAccess().destroyApp(true);
      for (Thread t : Thread.getAllStackTraces().keySet()) {
         for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().equals("GameCanvas2") && e.getMethodName().equals("run")) {
               t.join(10000);
               break;
            }
         }
      }
   }

   static GameCanvas2 start(boolean freshInstall) throws Exception {
      stop();
      if (freshInstall) Emulator.clearRms();
      Emulator.startMidlet("Spore2", "MIDlet-Version", "1.0.0");
      return Spore2.game;
   }

   // Waits until the loading is over and the logo has given way to a menu.
   static void waitForMenu(final GameCanvas2 game) throws Exception {
      waitFor("a menu", new Condition() {
         public boolean holds() {
            return game.state == 1 && game.lastScreen == 1;
         }
      });
   }

   // A key acts only if update() reads it before the frame clears it: repeat until the menu changes.
   static void choose(final GameCanvas2 game, final TextEntry from) throws Exception {
      waitFor("the menu to take FIRE", new Condition() {
         public boolean holds() throws Exception {
            if (game.menu.currentItem != from) return true;
            Emulator.tap(-5);
            Thread.sleep(60);
            return false;
         }
      });
   }

   // From a fresh install to play on the beach (state 3): language, sound, then the first entry.
   static GameCanvas2 play() throws Exception {
      final GameCanvas2 game = start(true);
      waitForMenu(game);
      choose(game, game.menu.languageSelectMenu);
      choose(game, game.menu.startMenu);
      waitFor("play", new Condition() {
         public boolean holds() throws Exception {
            // the beach splash (hudAnim playMode 1) and the tips (state 5) hold the input back
            if (game.state == 3 && game.lastScreen == 3 && game.player != null && game.phase < 0
                  && (game.hudAnim == null || game.hudAnim.playMode == 0)) return true;
            if (game.state != 3 && game.state == game.lastScreen) { // menus and tips: take the first entry
               Emulator.tap(-5);
               Thread.sleep(60);
            }
            return false;
         }
      });
      return game;
   }

   // Puts the game on a level as the game's own arrival does (on the nest for gate 30, else
   // below that gate, facing down) with a creature past the beach: its gate cleared gameState.active,
   // every tip is read and the creature has the beach's legs (the finale and the social cues move them).
   // showNotify opens the pause menu, whose first entry resumes play.
   static GameCanvas2 playOn(int level, int gate) throws Exception {
      final GameCanvas2 game = play();
      game.hideNotify();
      Thread.sleep(300);
      Arrays.fill(game.gameState.unlocked, true);
      game.gameState.active = false;
      game.player.setPlayerSprite(256, 0); // the beach's legs, fitted and saved as the editor does
      game.player.addSlot(256, 0, 0);
      game.player.sortSlots();
      game.gameState.saveProgress(game.player);
      game.loadLevel(level, gate, 0, 0);
      if (gate != 30) {
         game.player.position.y += (50 + game.player.radius + 2) << 8;
         game.player.facing = game.player.heading = 64;
      }
      game.showNotify();
      waitFor("play", new Condition() {
         public boolean holds() throws Exception {
            if (game.state == 3 && game.lastScreen == 3) return true;
            Emulator.tap(-5);
            Thread.sleep(80);
            return false;
         }
      });
      return game;
   }
}
