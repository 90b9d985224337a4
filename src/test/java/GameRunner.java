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

   /**
    * Polls every 10 ms for up to 20 s. The condition is checked before the deadline, so one that
    * already holds returns at once. It is called again on every poll, so any taps inside it repeat
    * until it holds.
    */
   static void waitFor(String what, Condition condition) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
         Thread.sleep(10);
      }
   }

   // Keys go to the game only once it has taken the last change: the frame that made it has run
   // out when gameTime moves on at the start of the next (a hidden or ended game runs none).
   static void press(int keyCode) throws Exception {
      nextFrame();
      Emulator.press(keyCode);
   }

   // A tap returns once the frame that reads it (or drops it, landing in its update) has run out.
   static void tap(int keyCode) throws Exception {
      nextFrame();
      Emulator.tap(keyCode);
      nextFrame();
      nextFrame();
   }

   /**
    * Returns at once when no game is running.
    */
   static void nextFrame() throws Exception {
      final GameCanvas2 game = Spore2.game;
      if (game == null) return;
      final long at = game.gameTime;
      waitFor("a frame", new Condition() {
         public boolean holds() throws Exception {
            // No frame will come while no redraw is pending or the game is suspended, so either
            // also ends the wait instead of running into the 20 s timeout.
            return game.gameTime != at || !game.needsRedraw || (Boolean) field(GameCanvas2.class, game, "suspended");
         }
      });
   }

   // After hideNotify: waits until the game thread only sleeps, so the test thread has the world.
   // No frame starts while the game is hidden, and the one under way has run out once the thread
   // is seen asleep with gameTime still for 200 ms: the only sleep before a frame's update, its
   // padding, lasts under 41 ms and is followed by gameTime moving on.
   static void asleep(final GameCanvas2 game) throws Exception {
      final Thread thread = gameThread();
      // Holds the time of the last seen change and the gameTime seen then; the array lets the
      // anonymous class update them.
      final long[] since = {0, 0};
      waitFor("the game thread asleep", new Condition() {
         public boolean holds() {
            long now = System.currentTimeMillis();
            // Any state other than TIMED_WAITING, or a moving gameTime, restarts the 200 ms count.
            if (thread.getState() != Thread.State.TIMED_WAITING || game.gameTime != since[1]) {
               since[0] = now;
               since[1] = game.gameTime;
            }
            return now - since[0] >= 200;
         }
      });
   }

   /**
    * Reads a private field by reflection; a primitive comes back boxed, and a wrong name throws
    * NoSuchFieldException.
    */
   static Object field(Class<?> c, Object o, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   static Thread gameThread() throws Exception {
      return (Thread) field(Spore2.class, Emulator.midlet(), "gameThread");
   }

   /**
    * Destroys only a running Spore2 with a game, then joins every thread whose stack shows
    * GameCanvas2.run. Each join gives up after 10 s and leaves that thread running.
    */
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
      // Clearing the record store leaves no saved language or progress, so the game starts on the
      // language list.
      if (freshInstall) Emulator.clearRms();
      Emulator.startMidlet("Spore2", "MIDlet-Version", "1.0.0");
      return Spore2.game;
   }

   // Waits until the loading is over and the logo has given way to a menu.
   static void waitForMenu(final GameCanvas2 game) throws Exception {
      waitFor("a menu", new Condition() {
         public boolean holds() {
            // Both fields must read 1, so at least one frame has run in the menu state.
            return game.state == 1 && game.lastState == 1;
         }
      });
   }

   // FIRE until the menu changes.
   static void choose(final GameCanvas2 game, final TextEntry from) throws Exception {
      tapUntil(-5, "the menu to take FIRE", new Condition() {
         public boolean holds() {
            return game.menu.currentMenu != from;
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
            // the beach splash (splashAnim playMode 1) and the tips (state 5) hold the input back
            if (game.state == 3 && game.lastState == 3 && game.player != null && game.tierUpPhase < 0
                  && (game.splashAnim == null || game.splashAnim.playMode == 0)) return true;
            // Taps only once the state has settled, so a tap does not land in a state change.
            if (game.state != 3 && game.state == game.lastState) tap(-5); // menus and tips: take the first entry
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
      // The world is changed only while the game thread sleeps, so no frame runs on half-set
      // state.
      asleep(game);
      Arrays.fill(game.gameState.tipsSeen, true);
      game.gameState.active = false;
      game.player.setPlayerSprite(256, 0); // the beach's legs, fitted and saved as the editor does
      game.player.addSlot(256, 0, 0);
      game.player.sortSlots();
      game.gameState.saveProgress(game.player);
      game.loadLevel(level, gate, 0, 0);
      if (gate != 30) {
         // Positions carry 8 fraction bits: with a radius of 10 this moves the creature 62 px
         // down, adding 15872.
         game.player.position.y += (50 + game.player.radius + 2) << 8;
         game.player.facing = game.player.heading = 64;
      }
      game.showNotify();
      tapUntil(-5, "play", new Condition() {
         public boolean holds() {
            return game.state == 3 && game.lastState == 3;
         }
      });
      return game;
   }

   // A tap is lost if it lands between update() and the frame's reset: tap again until it acts.
   static void tapUntil(final int keyCode, String what, final Condition condition) throws Exception {
      waitFor(what, new Condition() {
         public boolean holds() throws Exception {
            if (condition.holds()) return true;
            tap(keyCode);
            // Gives the tap up to 200 ms to act before tapping again, so a slow answer does not
            // get a second tap.
            for (int i = 0; i < 20 && !condition.holds(); ++i) Thread.sleep(10);
            return condition.holds();
         }
      });
   }

   // Walks the creature to (x, y) with held arrow keys, across first; a tip on the way is closed with FIRE.
   static void walkTo(final GameCanvas2 game, final int x, final int y) throws Exception {
      final int[] held = {0};
      try {
         waitFor("the creature at " + x + "," + y, new Condition() {
            public boolean holds() throws Exception {
               int dx = x - (game.player.position.x >> 8), dy = y - (game.player.position.y >> 8);
               // Horizontal first, then vertical, with 6 px of slack: -4 right, -3 left, -2 down,
               // -1 up, 0 when there.
               int key = Math.abs(dx) > 6 ? (dx > 0 ? -4 : -3) : Math.abs(dy) > 6 ? (dy > 0 ? -2 : -1) : 0;
               boolean play = game.state == 3;
               // Outside play the key is let go, so no arrow stays held into a tip or menu.
               if (!play) key = 0;
               if (key != held[0] && held[0] != 0) Emulator.release(held[0]);
               if (key != held[0] && key != 0) press(key);
               held[0] = key;
               if (game.state == 5) tap(-5);
               Thread.sleep(20);
               return play && key == 0;
            }
         });
      } finally {
         // Runs on timeout too, so no key is left held for the next step.
         if (held[0] != 0) Emulator.release(held[0]);
      }
   }

   // Walks to the level's nest (object 30) and holds FIRE there until the editor (state 2) runs.
   static void openEditor(final GameCanvas2 game) throws Exception {
      SpriteState nest = null;
      // timers[10] holds the object type; the last nest found is used, and the level must have
      // one.
      for (SpriteState s : game.actors) if (s != null && s.timers[10] == 30) nest = s;
      // timers[5] and timers[6] are the nest's top-left corner; half the image size puts the
      // target at its centre.
      walkTo(game, nest.timers[5] + (nest.sprite.getWidth() >> 1), nest.timers[6] + (nest.sprite.getHeight() >> 1));
      final boolean[] fire = {false};
      try {
         waitFor("the editor", new Condition() {
            public boolean holds() throws Exception {
               if (game.state == 5) { // the nest's tip
                  tap(-5);
                  // Once the tip is closed, FIRE has to be pressed anew.
                  fire[0] = false;
               }
               // FIRE is pressed once and then held, not pressed again on every poll.
               if (game.state == 3 && !fire[0]) {
                  press(-5);
                  fire[0] = true;
               }
               Thread.sleep(20);
               // lastState reaches 2 only after a frame has run in the editor.
               return game.lastState == 2;
            }
         });
      } finally {
         Emulator.release(-5);
      }
   }
}
