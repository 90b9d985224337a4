/*
 * Checks that prefs written by savePrefs survive a record-store restart and are read back by a new
 * canvas, and that loadPrefs reports false on an empty store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

public class SaveManagerTest {

   @Before
   public void freshInstall() {
      Emulator.clearRms();
   }

   // The canvas's constructor loads the prefs record, as at each start of the game.
   @Test
   public void aSavedPreferenceIsReadBackAfterARestart() {
      GameCanvas2 game = new GameCanvas2(Emulator.midlet());
      game.gameState.languageCode = "de";
      game.gameState.vibrationOn = false;
      game.gameState.score = 850;
      game.gameState.savePrefs();
      // Reopens the record stores, so the second canvas reads its prefs from storage.
      Emulator.restartRms();
      SaveManager prefs = new GameCanvas2(Emulator.midlet()).gameState;
      assertEquals("de", prefs.languageCode);
      assertFalse(prefs.vibrationOn);
      assertEquals(850, prefs.score);
   }

   @Test
   public void nothingLoadsOnAFreshInstall() {
      GameCanvas2 game = new GameCanvas2(Emulator.midlet());
      // Cleared after the canvas is built, so the new SaveManager meets an empty store whatever
      // that constructor left.
      Emulator.clearRms();
      SaveManager prefs = new SaveManager(game);
      assertFalse(prefs.loadPrefs());
      assertEquals("", prefs.languageCode);
   }
}
