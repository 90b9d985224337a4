import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuControllerTest {
   private static GameCanvas2 game;

   // With no saved language the game starts on the language list; the test thread only presses
   // keys and waits for the game thread to act on them.
   @BeforeClass
   public static void boot() throws Exception {
      game = GameRunner.start(true);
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

   @Test
   public void theCursorMovesAndWrapsAndFireChoosesTheEntry() throws Exception {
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
}
