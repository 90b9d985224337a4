import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.Test;

public class MenuControllerTest {
   /**
    * Replaced by every boot or play.
    */
   private static GameCanvas2 game;

   // A fresh install started with more JAD properties (key, value pairs): with no saved language
   // the game starts on the language list; the test thread only presses keys and waits for the
   // game thread to act on them.
   private static void boot(String... appProperties) throws Exception {
      GameRunner.stop();
      Emulator.clearRms();
      // MIDlet-Version comes first, then the extra pairs: two extra strings make an array of four.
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

   // A menu MenuController keeps private.
   private static TextEntry menu(String name) throws Exception {
      // Menus are compared by identity with MenuController's own fields.
      return (TextEntry) GameRunner.field(MenuController.class, game.menu, name);
   }

   private static void pressUntilMenu(int keyCode, final String name) throws Exception {
      GameRunner.tapUntil(keyCode, name, new GameRunner.Condition() {
         public boolean holds() throws Exception {
            return game.menu.currentMenu == menu(name);
         }
      });
   }

   private static void pressUntilRow(int keyCode, final int row) throws Exception {
      GameRunner.tapUntil(keyCode, "row " + row, new GameRunner.Condition() {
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

   // Until play (state 3) runs free: FIRE closes a tip, the right soft key leaves a menu.
   private static void backToPlay() throws Exception {
      GameRunner.waitFor("play", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            if (game.state == 3 && game.lastState == 3 && (game.splashAnim == null || game.splashAnim.playMode == 0)) return true;
            // FIRE closes a tip and the right soft key leaves a menu; 200 ms between taps lets
            // each act.
            if (game.state == 5 || game.state == 1) GameRunner.tap(game.state == 5 ? -5 : -7);
            Thread.sleep(200);
            return false;
         }
      });
   }

   // FIRE on a yes/no page until the game thread leaves its loop (a tap between frames is lost).
   private static void confirmUntilTheGameEnds() throws Exception {
      // Read before the taps, since the MIDlet's fields go with the game.
      Thread thread = GameRunner.gameThread();
      // At most 50 rounds of a tap followed by a join of up to 300 ms.
      for (int i = 0; i < 50 && thread.isAlive(); ++i) {
         try {
            GameRunner.tap(-5);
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
      assertEquals(menu.languageSelectMenu, menu.currentMenu);
      GameRunner.tapUntil(-2, "the cursor on row 1", new GameRunner.Condition() {
         public boolean holds() {
            return menu.selectedIndex == 1;
         }
      });
      GameRunner.tapUntil(-1, "the cursor back on row 0", new GameRunner.Condition() {
         public boolean holds() {
            return menu.selectedIndex == 0;
         }
      });
      // Up from row 0 wraps to row 4, the fifth language.
      GameRunner.tapUntil(-1, "the cursor wrapped to the last row", new GameRunner.Condition() {
         public boolean holds() {
            return menu.selectedIndex == 4;
         }
      });
      GameRunner.choose(game, menu.languageSelectMenu);
      assertEquals(menu.startMenu, menu.currentMenu);
      // Row 4 of the language list sets Spanish.
      assertEquals("es", game.bundleName);
      assertEquals("es", game.gameState.languageCode);
   }

   // Options (Menu > Options): LEFT/RIGHT flip sound and vibration; French reloads the
   // strings; reset asks first, then empties the progress; Menu > Exit > yes ends the game thread,
   // and the next start reads the vibration, language and reset back from the prefs record (sound
   // is not in the record: every start asks for it).
   @Test
   public void optionsAreSavedAndExitEndsTheGame() throws Exception {
      boot();
      // Set before the menus, so the reset has progress to clear.
      game.gameState.score = 850; // progress the reset must clear
      game.gameState.levelVisited[2] = true;
      toMainMenu();
      pressUntilRow(-2, 1);
      pressUntilMenu(-5, "settingsMenu");
      // The start menu's first entry left sound on.
      assertTrue(game.gameState.soundOn);
      GameRunner.tapUntil(-3, "sound off", new GameRunner.Condition() {
         public boolean holds() {
            return !game.gameState.soundOn;
         }
      });
      pressUntilRow(-2, 1);
      GameRunner.tapUntil(-4, "vibration off", new GameRunner.Condition() {
         public boolean holds() {
            return !game.gameState.vibrationOn;
         }
      });
      pressUntilRow(-2, 2);
      GameRunner.tapUntil(-5, "the language list", new GameRunner.Condition() {
         public boolean holds() {
            return game.menu.currentMenu == game.menu.languageSelectMenu;
         }
      });
      pressUntilRow(-2, 1);
      pressUntilMenu(-5, "settingsMenu");
      assertEquals("FR 0", game.strings[0]);
      assertEquals("fr", game.gameState.languageCode);
      assertEquals("the options rebuilt in French", "FR 13", game.menu.currentMenu.title);

      pressUntilRow(-2, 3);
      // The reset's yes/no page changes nothing until FIRE.
      pressUntilMenu(-5, "resetMenu");
      assertEquals("nothing reset before the answer", 850, game.gameState.score);
      GameRunner.tapUntil(-5, "the title", new GameRunner.Condition() {
         public boolean holds() {
            return game.menu.currentMenu == game.menu.splashMenu;
         }
      });
      assertEquals(0, game.gameState.score);
      assertFalse(game.gameState.levelVisited[2]);

      pressUntilMenu(-7, "reviewMenu");
      // Up from row 0 wraps to Exit, row 4.
      pressUntilRow(-1, 4);
      pressUntilMenu(-5, "quitMenu");
      confirmUntilTheGameEnds();
      // The record store is kept, so the prefs record is read back.
      final GameCanvas2 again = GameRunner.start(false);
      GameRunner.waitFor("the end of loading", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            // The prefs are read only once loadPhase reaches 6.
            return (Integer) GameRunner.field(GameCanvas2.class, again, "loadPhase") >= 6;
         }
      });
      assertFalse(again.gameState.vibrationOn);
      assertEquals("fr", again.gameState.languageCode);
      assertEquals(0, again.gameState.score);
      assertFalse(again.gameState.levelVisited[2]);
   }

   // More games: the loader keeps only the MG_PRODUCTS ids it knows, the carousel
   // (LEFT/RIGHT) skips the one meant for another language, and confirming a product's buy link
   // ends the game and hands that product's MG_BUYURI_ to platformRequest.
   @Test
   public void moreGamesListsKnownProductsAndOpensTheChosenLinkOnExit() throws Exception {
      boot("MG_Impl", "wap", "MG_PRODUCTS", "MG2, XX9, MG1, MG3",
            "MG_BUYURI_MG1", "http://buy.example/mg1", "MG_CATURI_MG1", "http://cat.example/mg1",
            "MG_BUYURI_MG2", "http://buy.example/mg2", "MG_BUYURI_MG3", "http://buy.example/mg3");
      // XX9 is dropped and the other three keep their MG_PRODUCTS order; products[i][2] holds the
      // id.
      assertEquals(3, game.products.length);
      assertEquals("MG2", game.products[0][2]);
      assertEquals("MG1", game.products[1][2]);
      assertEquals("MG3", game.products[2][2]);
      toMainMenu();
      pressUntilRow(-2, 1); // New game, More games, ...
      pressUntilMenu(-5, "moreGamesMenu");
      assertEquals(0, game.menu.imageIndex);
      final boolean[] shown = new boolean[3];
      // RIGHT three times from product 0 goes to 1, wraps to 0, then back to 1, so index 2 is
      // never shown.
      for (final int next : new int[] {1, 0, 1}) {
         GameRunner.tapUntil(-4, "product " + next, new GameRunner.Condition() {
            public boolean holds() {
               // Every index shown while waiting is recorded, including those passed between taps.
               shown[game.menu.imageIndex] = true;
               return game.menu.imageIndex == next;
            }
         });
      }
      assertFalse("the Italian edition is skipped in English", shown[2]);
      // The selected row is the buy link's text, strings[290].
      assertEquals(game.strings[290], game.menu.currentMenu.options[game.menu.selectedIndex]);
      pressUntilMenu(-5, "detailMenu");
      confirmUntilTheGameEnds();
      assertEquals("http://buy.example/mg1", Emulator.platformRequest());
   }

   // More games by touch: a product with only a buy link has one choice row; a tap on
   // the row where the page draws it (five gaps share the spare height) takes it as FIRE does.
   @Test
   public void aTapOnAProductsOnlyRowTakesIt() throws Exception {
      boot("MG_Impl", "wap", "MG_PRODUCTS", "MG2", "MG_BUYURI_MG2", "http://buy.example/mg2");
      toMainMenu();
      pressUntilRow(-2, 1);
      pressUntilMenu(-5, "moreGamesMenu");
      MenuController m = game.menu;
      // The product's heading and its single buy row.
      assertEquals(2, m.currentMenu.options.length);
      int imageHeight = m.productImages[m.imageIndex].getHeight();
      int heading = game.textRenderer.textHeight(m.currentMenu.options[0].toCharArray());
      // With a 320 px screen, a 40 px header, a 30 px bar, a 100 px image, a 20 px heading and a
      // 16 px line: 266 - 152 = 114 spare, so a 22 px gap.
      int spare = GameCanvas2.screenHeight - m.headerImage.getHeight() - game.bottomBarImage.getHeight() + 16
            - (imageHeight + heading + (game.textRenderer.lineHeight << 1));
      int gap = spare / 5;
      // With those numbers the row starts at 40 + 22 - 8 + 100 + 22 + 20 + 22 = 218.
      int rowY = m.headerImage.getHeight() + gap - 8 + imageHeight + gap + heading + gap;
      // The last pixel row of the bold text, at the middle of the screen.
      final int x = GameCanvas2.screenWidth >> 1, y = rowY + game.boldFont.lineHeight - 1;
      // The press and the release each land after a frame start, and the pair repeats until the
      // page opens.
      GameRunner.waitFor("the buy link's page", () -> {
         GameRunner.nextFrame();
         game.pointerPressed(x, y);
         GameRunner.nextFrame();
         game.pointerReleased(x, y);
         GameRunner.nextFrame();
         GameRunner.nextFrame();
         return game.menu.currentMenu == menu("detailMenu");
      });
      confirmUntilTheGameEnds();
      assertEquals("http://buy.example/mg2", Emulator.platformRequest());
   }

   // Help and About: Menu > Help and Menu > About show their pages (About with the JAD's
   // MIDlet-Version), and the right soft key goes back to the menu.
   @Test
   public void helpAndAboutOpenFromTheMenuAndGoBack() throws Exception {
      boot();
      toMainMenu();
      pressUntilRow(-2, 2); // New game, Options, Help, About, Exit
      pressUntilMenu(-5, "instructionsMenu");
      assertEquals("EN 192", game.menu.currentMenu.options[0]);
      pressUntilMenu(-7, "reviewMenu");
      // Going back keeps the cursor on Help.
      assertEquals(2, game.menu.selectedIndex);
      pressUntilRow(-2, 3);
      pressUntilMenu(-5, "aboutMenu");
      // String 18 is followed by the JAD's MIDlet-Version.
      assertEquals("EN 18 1.0.0", game.menu.currentMenu.options[0]);
      pressUntilMenu(-7, "reviewMenu");
   }

   // Stats and the cheat code, one path. Stats: in play, '*' opens the stats page and the
   // right soft key returns to play; Menu > Stats (the menu the editor's right soft key opens)
   // opens it too. Cheat: CHEAT_KEYS typed on that menu turns cheats on; after New game, in a boss
   // area, '0' kills the boss (its population goes to 0).
   @Test
   public void theStatsPageAndTheCheatCode() throws Exception {
      game = GameRunner.play();
      GameRunner.press(42); // '*' acts while held
      try {
         GameRunner.waitFor("the stats page", new GameRunner.Condition() {
            public boolean holds() {
               return game.state == 1 && game.menu.currentMenu == game.menu.statsMenu;
            }
         });
      } finally {
         Emulator.release(42);
      }
      assertTrue(game.menu.currentMenu.options[0].startsWith(game.strings[195])); // the beach's goals
      GameRunner.tapUntil(-7, "play again", new GameRunner.Condition() {
         public boolean holds() {
            return game.state == 3;
         }
      });

      GameRunner.openEditor(game);
      GameRunner.tapUntil(-7, "the game's menu", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            if (game.partEditor != null && game.partEditor.confirming) GameRunner.tap(-5); // the editor's tutorial
            return game.state == 1 && game.menu.currentMenu == game.menu.mainMenu;
         }
      });
      pressUntilRow(-2, 3); // Resume, New game, Options, Stats, ...
      pressUntilMenu(-5, "statsMenu");
      GameRunner.tapUntil(-7, "back to the menu", new GameRunner.Condition() {
         public boolean holds() {
            return game.state == 1 && game.menu.currentMenu == game.menu.mainMenu;
         }
      });

      assertFalse(game.cheatsEnabled);
      for (int i = 0; i < Constants.CHEAT_KEYS.length; ++i) {
         final int step = i + 1;
         // Each key must move comboStep to the next step before the next key goes. After the last
         // key, cheatsEnabled alone ends the wait.
         GameRunner.tapUntil(Constants.CHEAT_KEYS[i], "cheat key " + step, new GameRunner.Condition() {
            public boolean holds() throws Exception {
               return game.cheatsEnabled || (Integer) GameRunner.field(GameCanvas2.class, game, "comboStep") == step;
            }
         });
      }
      assertTrue("cheats on", game.cheatsEnabled);

      // Up from Stats, row 3, to New game, row 1.
      pressUntilRow(-1, 1);
      pressUntilMenu(-5, "restartMenu");
      GameRunner.tapUntil(-5, "a new game", new GameRunner.Condition() {
         public boolean holds() {
            return game.state != 1;
         }
      });
      backToPlay();
      game.hideNotify(); // the game thread only sleeps while the test moves to the rocktopus's area
      GameRunner.asleep(game);
      Arrays.fill(game.gameState.tipsSeen, true); // every tip read already
      game.loadLevel(18, 30, 0, 0);
      game.showNotify(); // back paused in the menu
      final Unit boss = game.bossUnit;
      // One rocktopus lives in the area before the cheat.
      assertEquals(1, game.gameState.population[11][18]);
      backToPlay();
      // Key code 48 is '0'.
      GameRunner.tapUntil(48, "'0' to kill the boss", new GameRunner.Condition() {
         public boolean holds() {
            return game.gameState.population[11][18] == 0;
         }
      });
      assertTrue(boss.removed);
   }
}
