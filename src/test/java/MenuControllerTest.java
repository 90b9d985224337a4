import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.Test;

public class MenuControllerTest {
   private static GameCanvas2 game;

   // A fresh install started with more JAD properties (key, value pairs): with no saved language
   // the game starts on the language list; the test thread only presses keys and waits for the
   // game thread to act on them.
   private static void boot(String... appProperties) throws Exception {
      GameRunner.stop();
      Emulator.clearRms();
      String[] jad = new String[appProperties.length + 2];
      jad[0] = "MIDlet-Version";
      jad[1] = "1.0.0";
      System.arraycopy(appProperties, 0, jad, 2, appProperties.length);
      Emulator.startMidlet("Spore2", jad);
      game = Spore2.game;
      GameRunner.waitForMenu(game);
   }

   @AfterClass
   public static void stop() throws Exception {
      GameRunner.stop();
   }

   // A key is lost if it lands between update() and the frame's reset: tap again until it acts.
   private static void pressUntil(final int keyCode, String what, final GameRunner.Condition condition) throws Exception {
      GameRunner.waitFor(what, new GameRunner.Condition() {
         public boolean holds() throws Exception {
            if (condition.holds()) return true;
            Emulator.tap(keyCode);
            Thread.sleep(200);
            return condition.holds();
         }
      });
   }

   // A menu MenuController keeps private.
   private static TextEntry menu(String name) throws Exception {
      return (TextEntry) GameRunner.field(MenuController.class, game.menu, name);
   }

   private static void pressUntilMenu(int keyCode, final String name) throws Exception {
      pressUntil(keyCode, name, new GameRunner.Condition() {
         public boolean holds() throws Exception {
            return game.menu.currentItem == menu(name);
         }
      });
   }

   private static void pressUntilRow(int keyCode, final int row) throws Exception {
      pressUntil(keyCode, "row " + row, new GameRunner.Condition() {
         public boolean holds() {
            return game.menu.selectedIndex == row;
         }
      });
   }

   // Language and sound answered, then the right soft key on the title opens the main menu.
   private static void toMainMenu() throws Exception {
      GameRunner.choose(game, game.menu.languageSelectMenu);
      GameRunner.choose(game, game.menu.startMenu);
      pressUntilMenu(-7, "reviewMenu");
   }

   // Steers the creature to the nest (object 30) with the arrow keys, closing tips on the way, and
   // holds FIRE there until the editor (state 2) opens.
   private static void walkToTheNestAndHoldFire() throws Exception {
      SpriteState nest = null;
      for (SpriteState s : game.actors) if (s != null && s.timers[10] == 30) nest = s;
      int x = nest.timers[5] + (nest.sprite.getWidth() >> 1), y = nest.timers[6] + (nest.sprite.getHeight() >> 1);
      long end = System.currentTimeMillis() + 20000;
      int held = 0;
      try {
         while (game.state != 2) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out walking to the nest");
            int dx = x - (game.player.position.x >> 8), dy = y - (game.player.position.y >> 8);
            int key = game.state == 5 ? 0 : Math.abs(dx) < 6 && Math.abs(dy) < 6 ? -5
                  : Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
            if (key != held) {
               if (held != 0) Emulator.release(held);
               if (key != 0) Emulator.press(key);
               held = key;
            }
            if (key == 0) Emulator.tap(-5); // a tip: close it
            Thread.sleep(50);
         }
      } finally {
         if (held != 0) Emulator.release(held);
      }
   }

   // Until play (state 3) runs free: FIRE closes a tip, the right soft key leaves a menu.
   private static void backToPlay() throws Exception {
      GameRunner.waitFor("play", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            if (game.state == 3 && game.lastScreen == 3 && (game.hudAnim == null || game.hudAnim.playMode == 0)) return true;
            if (game.state == 5 || game.state == 1) Emulator.tap(game.state == 5 ? -5 : -7);
            Thread.sleep(200);
            return false;
         }
      });
   }

   // FIRE on a yes/no page until the game thread leaves its loop (a tap between frames is lost).
   private static void confirmUntilTheGameEnds() throws Exception {
      Thread thread = GameRunner.gameThread();
      for (int i = 0; i < 50 && thread.isAlive(); ++i) {
         try {
            Emulator.tap(-5);
         } catch (IllegalStateException ended) { // the MIDlet display went with the thread
         }
         thread.join(300);
      }
      assertFalse("the game thread ended", thread.isAlive());
   }

   @Test
   public void theCursorMovesAndWrapsAndFireChoosesTheEntry() throws Exception {
      boot();
      final MenuController menu = game.menu;
      assertEquals(menu.languageSelectMenu, menu.currentItem);
      pressUntil(-2, "the cursor on row 1", new GameRunner.Condition() {
         public boolean holds() {
            return menu.selectedIndex == 1;
         }
      });
      pressUntil(-1, "the cursor back on row 0", new GameRunner.Condition() {
         public boolean holds() {
            return menu.selectedIndex == 0;
         }
      });
      pressUntil(-1, "the cursor wrapped to the last row", new GameRunner.Condition() {
         public boolean holds() {
            return menu.selectedIndex == 4;
         }
      });
      GameRunner.choose(game, menu.languageSelectMenu);
      assertEquals(menu.startMenu, menu.currentItem);
      assertEquals("es", game.bundleName);
      assertEquals("es", game.gameState.playerName);
   }

   // Issue 21, Options (Menu > Options): LEFT/RIGHT flip sound and vibration; French reloads the
   // strings; reset asks first, then empties the progress; Menu > Exit > yes ends the game thread,
   // and the next start reads the vibration, language and reset back from the prefs record (sound
   // is not in the record: every start asks for it).
   @Test
   public void optionsAreSavedAndExitEndsTheGame() throws Exception {
      boot();
      game.gameState.score = 850; // progress the reset must clear
      game.gameState.levelDone[2] = true;
      toMainMenu();
      pressUntilRow(-2, 1);
      pressUntilMenu(-5, "languageMenu");
      assertTrue(game.gameState.loaded);
      pressUntil(-3, "sound off", new GameRunner.Condition() {
         public boolean holds() {
            return !game.gameState.loaded;
         }
      });
      pressUntilRow(-2, 1);
      pressUntil(-4, "vibration off", new GameRunner.Condition() {
         public boolean holds() {
            return !game.gameState.started;
         }
      });
      pressUntilRow(-2, 2);
      pressUntil(-5, "the language list", new GameRunner.Condition() {
         public boolean holds() {
            return game.menu.currentItem == game.menu.languageSelectMenu;
         }
      });
      pressUntilRow(-2, 1);
      pressUntilMenu(-5, "languageMenu");
      assertEquals("FR 0", game.strings[0]);
      assertEquals("fr", game.gameState.playerName);
      assertEquals("the options rebuilt in French", "FR 13", game.menu.currentItem.language);

      pressUntilRow(-2, 3);
      pressUntilMenu(-5, "resumeMenu");
      assertEquals("nothing reset before the answer", 850, game.gameState.score);
      pressUntil(-5, "the title", new GameRunner.Condition() {
         public boolean holds() {
            return game.menu.currentItem == game.menu.splashMenu;
         }
      });
      assertEquals(0, game.gameState.score);
      assertFalse(game.gameState.levelDone[2]);

      pressUntilMenu(-7, "reviewMenu");
      pressUntilRow(-1, 4);
      pressUntilMenu(-5, "pauseMenu");
      confirmUntilTheGameEnds();
      final GameCanvas2 again = GameRunner.start(false);
      GameRunner.waitFor("the end of loading", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            return (Integer) GameRunner.field(GameCanvas2.class, again, "loadPhase") >= 6;
         }
      });
      assertFalse(again.gameState.started);
      assertEquals("fr", again.gameState.playerName);
      assertEquals(0, again.gameState.score);
      assertFalse(again.gameState.levelDone[2]);
   }

   // Issue 21, More games: the loader keeps only the MG_PRODUCTS ids it knows, the carousel
   // (LEFT/RIGHT) skips the one meant for another language, and confirming a product's buy link
   // ends the game and hands that product's MG_BUYURI_ to platformRequest.
   @Test
   public void moreGamesListsKnownProductsAndOpensTheChosenLinkOnExit() throws Exception {
      boot("MG_Impl", "wap", "MG_PRODUCTS", "MG2, XX9, MG1, MG3",
            "MG_BUYURI_MG1", "http://buy.example/mg1", "MG_CATURI_MG1", "http://cat.example/mg1",
            "MG_BUYURI_MG2", "http://buy.example/mg2", "MG_BUYURI_MG3", "http://buy.example/mg3");
      assertEquals(3, game.products.length);
      assertEquals("MG2", game.products[0][2]);
      assertEquals("MG1", game.products[1][2]);
      assertEquals("MG3", game.products[2][2]);
      toMainMenu();
      pressUntilRow(-2, 1); // New game, More games, ...
      pressUntilMenu(-5, "levelMenu");
      assertEquals(0, game.menu.imageIndex);
      final boolean[] shown = new boolean[3];
      for (final int next : new int[] {1, 0, 1}) {
         pressUntil(-4, "product " + next, new GameRunner.Condition() {
            public boolean holds() {
               shown[game.menu.imageIndex] = true;
               return game.menu.imageIndex == next;
            }
         });
      }
      assertFalse("the Italian edition is skipped in English", shown[2]);
      assertEquals(game.strings[290], game.menu.currentItem.options[game.menu.selectedIndex]);
      pressUntilMenu(-5, "detailMenu");
      confirmUntilTheGameEnds();
      assertEquals("http://buy.example/mg1", Emulator.platformRequest());
   }

   // Issue 21, Help and About: Menu > Help and Menu > About show their pages (About with the JAD's
   // MIDlet-Version), and the right soft key goes back to the menu.
   @Test
   public void helpAndAboutOpenFromTheMenuAndGoBack() throws Exception {
      boot();
      toMainMenu();
      pressUntilRow(-2, 2); // New game, Options, Help, About, Exit
      pressUntilMenu(-5, "playMenu");
      assertEquals("EN 192", game.menu.currentItem.options[0]);
      pressUntilMenu(-7, "reviewMenu");
      assertEquals(2, game.menu.selectedIndex);
      pressUntilRow(-2, 3);
      pressUntilMenu(-5, "optionsMenu");
      assertEquals("EN 18 1.0.0", game.menu.currentItem.options[0]);
      pressUntilMenu(-7, "reviewMenu");
   }

   // Issue 21, Stats and the cheat code, one path. Stats: in play, '*' opens the stats page and the
   // right soft key returns to play; Menu > Stats (the menu the editor's right soft key opens)
   // opens it too. Cheat: CHEAT_KEYS typed on that menu turns cheats on; after New game, in a boss
   // area, '0' kills the boss (its population goes to 0).
   @Test
   public void theStatsPageAndTheCheatCode() throws Exception {
      game = GameRunner.play();
      Emulator.press(42); // '*' acts while held
      try {
         GameRunner.waitFor("the stats page", new GameRunner.Condition() {
            public boolean holds() {
               return game.state == 1 && game.menu.currentItem == game.menu.statsMenu;
            }
         });
      } finally {
         Emulator.release(42);
      }
      assertTrue(game.menu.currentItem.options[0].startsWith(game.strings[195])); // the beach's goals
      pressUntil(-7, "play again", new GameRunner.Condition() {
         public boolean holds() {
            return game.state == 3;
         }
      });

      walkToTheNestAndHoldFire();
      pressUntil(-7, "the game's menu", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            if (game.battle != null && game.battle.confirming) Emulator.tap(-5); // the editor's tutorial
            return game.state == 1 && game.menu.currentItem == game.menu.mainMenu;
         }
      });
      pressUntilRow(-2, 3); // Resume, New game, Options, Stats, ...
      pressUntilMenu(-5, "statsMenu");
      pressUntil(-7, "back to the menu", new GameRunner.Condition() {
         public boolean holds() {
            return game.state == 1 && game.menu.currentItem == game.menu.mainMenu;
         }
      });

      assertFalse(game.exitRequested);
      for (int i = 0; i < Constants.CHEAT_KEYS.length; ++i) {
         final int step = i + 1;
         pressUntil(Constants.CHEAT_KEYS[i], "cheat key " + step, new GameRunner.Condition() {
            public boolean holds() throws Exception {
               return game.exitRequested || (Integer) GameRunner.field(GameCanvas2.class, game, "comboStep") == step;
            }
         });
      }
      assertTrue("cheats on", game.exitRequested);

      pressUntilRow(-1, 1);
      pressUntilMenu(-5, "restartMenu");
      pressUntil(-5, "a new game", new GameRunner.Condition() {
         public boolean holds() {
            return game.state != 1;
         }
      });
      backToPlay();
      game.hideNotify(); // the game thread only sleeps while the test moves to the rocktopus's area
      Thread.sleep(300);
      Arrays.fill(game.gameState.unlocked, true); // every tip read already
      game.loadLevel(18, 30, 0, 0);
      game.showNotify(); // back paused in the menu
      final Unit boss = game.bossUnit;
      assertEquals(1, game.gameState.mapData[11][18]);
      backToPlay();
      pressUntil(48, "'0' to kill the boss", new GameRunner.Condition() {
         public boolean holds() {
            return game.gameState.mapData[11][18] == 0;
         }
      });
      assertTrue(boss.attacked);
   }
}
