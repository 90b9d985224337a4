import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.Test;

// Issue 11: a held direction key moves the player's creature through processInput and the frame.
public class PlayerTest {
   private int held;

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

   // Walks the creature to (x, y) with held arrow keys, across first; a tip on the way is closed with FIRE.
   private void walkTo(final GameCanvas2 game, final int x, final int y) throws Exception {
      GameRunner.waitFor("the creature at " + x + "," + y, new GameRunner.Condition() {
         public boolean holds() throws Exception {
            int dx = x - (game.player.position.x >> 8), dy = y - (game.player.position.y >> 8);
            int key = Math.abs(dx) > 6 ? (dx > 0 ? -4 : -3) : Math.abs(dy) > 6 ? (dy > 0 ? -2 : -1) : 0;
            boolean play = game.state == 3;
            if (!play) key = 0;
            if (key != held && held != 0) Emulator.release(held);
            if (key != held && key != 0) Emulator.press(key);
            held = key;
            if (game.state == 5) Emulator.tap(-5);
            Thread.sleep(20);
            return play && key == 0;
         }
      });
   }

   // Holds FIRE on the beach's nest (object 30) until the editor (state 2) runs, then takes Parts.
   private void openParts(final GameCanvas2 game) throws Exception {
      walkTo(game, 324, 194);
      GameRunner.waitFor("the editor", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            if (game.state == 5) Emulator.tap(-5); // the nest's tip
            if (game.state == 3 && held == 0) Emulator.press(held = -5);
            Thread.sleep(20);
            return game.lastScreen == 2;
         }
      });
      Emulator.release(-5);
      held = 0;
      editor(game, 1, -5, "the parts menu", showing(game, "partsMenu"));
   }

   private static GameRunner.Condition showing(final GameCanvas2 game, final String menu) {
      return new GameRunner.Condition() {
         public boolean holds() throws Exception {
            return game.battle.currentMenu == GameRunner.field(EditorScreen.class, game.battle, menu);
         }
      };
   }

   // Taps key in the editor until done holds, first moving the cursor to entry (unless -1) with
   // LEFT/RIGHT; a prompt on the way (the tutorial's, the leaving one) is answered with FIRE.
   private static void editor(final GameCanvas2 game, final int entry, final int key, String what,
         final GameRunner.Condition done) throws Exception {
      final EditorScreen editor = game.battle;
      GameRunner.waitFor(what, new GameRunner.Condition() {
         public boolean holds() throws Exception {
            if (done.holds()) return true;
            // Keys only when the editor takes them: not while a prompt grows or a part menu slides
            // away, nor in the tutorial's step 3 before its hint (a pick on its frame skips a step).
            if (editor.confirming ? editor.hintStyle.finished
                  : !editor.menuOpening && (editor.tutorialStep != 3 || editor.tutorialPending)) {
               CharacterParts menu = editor.currentMenu;
               int at = menu.firstPart + menu.lastFrame;
               boolean asked = editor.confirming, placing = editor.placing;
               Emulator.tap(asked ? -5 : entry < 0 || at == entry ? key : at < entry ? -4 : -3);
               for (int i = 0; i < 50 && menu == editor.currentMenu && at == menu.firstPart + menu.lastFrame
                     && asked == editor.confirming && placing == editor.placing && !done.holds(); ++i) Thread.sleep(20);
            }
            Thread.sleep(20);
            return done.holds();
         }
      });
   }

   // From the editor's parts menu: the category (entry category + 1), its style (entry style + 1),
   // FIRE fits the part, then the right soft key drops the next copy on offer and goes back.
   private static void addPart(final GameCanvas2 game, int category, int style, String menu) throws Exception {
      final EditorScreen editor = game.battle;
      editor(game, category + 1, -5, menu, showing(game, menu));
      final int slots = game.player.slots.size();
      editor(game, style + 1, -5, "the part to place", new GameRunner.Condition() {
         public boolean holds() {
            return editor.placing;
         }
      });
      editor(game, -1, -5, "the part fitted", new GameRunner.Condition() {
         public boolean holds() {
            return !editor.placing || game.player.slots.size() > slots + 1;
         }
      });
      editor(game, -1, -7, "the parts menu", showing(game, "partsMenu"));
   }

   // The left soft key asks to leave the editor, and editor() confirms with FIRE.
   private static void leaveEditor(final GameCanvas2 game) throws Exception {
      editor(game, -1, -6, "play", new GameRunner.Condition() {
         public boolean holds() {
            return game.state != 2;
         }
      });
   }

   // Issue 21, the creature editor: the beach's bone unlocks the first legs (tip 127); FIRE held
   // on the nest opens the editor, where Parts, Legs and the first style are taken and FIRE fits
   // them; the left soft key, confirmed, goes back to play with the legs on and in "player".
   @Test
   public void legsFittedInTheEditorStayOnTheCreatureAndAreSaved() throws Exception {
      final GameCanvas2 game = GameRunner.play();
      walkTo(game, 428, 228);
      openParts(game);
      addPart(game, 8, 0, "legMenu");
      leaveEditor(game);
      int legs = 0;
      for (int i = 0; i < game.player.slots.size(); ++i) {
         AnimationData slot = (AnimationData) game.player.slots.elementAt(i);
         if (slot.originX == 256 && slot.originY == 0) legs++;
      }
      assertEquals("one pair of legs on", 1, legs);
      RecordStore store = RecordStore.openRecordStore("player", false);
      DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      store.closeRecordStore();
      saved.skipBytes(12); // stance, colour, torso
      int count = saved.readInt(), savedLegs = 0;
      assertEquals(game.player.slots.size(), count);
      for (int i = 0; i < count; ++i) {
         int type = saved.readInt(), style = saved.readInt();
         saved.readInt(); // the place
         if (type == 2) saved.readInt(); // the eye colour
         if (type == 256 && style == 0) savedLegs++;
      }
      assertEquals("the legs saved", 1, savedLegs);
   }

   // Issue 21, abilities and stances: the unlock path (recordHit, as bones and friends give parts)
   // opens three styles whose rows in attributes.bin give 2 each to attribute 2 (speed); fitted in
   // the editor, they bring it to 6, and the legs' style 2 gives stance 2. In play the left
   // soft-key icon shows the ability ready (gameMode 6); the left soft key starts it: the icon
   // cools (7) and for 4 s the creature walks past its top speed.
   @Test
   public void theLeftSoftKeySpeedsTheCreatureUpOnceItsPartsGiveTheAbility() throws Exception {
      final GameCanvas2 game = GameRunner.play();
      game.recordHit(8, 2, 0);
      game.recordHit(0, 2, 0);
      game.recordHit(5, 1, 0);
      openParts(game);
      addPart(game, 8, 2, "legMenu");
      addPart(game, 0, 2, "hornMenu");
      addPart(game, 5, 1, "scaleMenu");
      leaveEditor(game);
      assertEquals(6, game.player.statusLevels[2]);
      assertEquals("the legs' stance", 2, game.player.stance2);
      GameRunner.waitFor("the ability ready", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            if (game.state == 5) Emulator.tap(-5); // the editor's result
            Thread.sleep(20);
            return game.state == 3 && game.gameMode == 6;
         }
      });
      GameRunner.waitFor("the ability on", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            Emulator.tap(-6);
            Thread.sleep(60);
            return game.gameMode == 7;
         }
      });
      Emulator.press(-4); // walking alone never goes past maxSpeed (decay caps it, friction lowers it)
      try {
         GameRunner.waitFor("more than the top speed", new GameRunner.Condition() {
            public boolean holds() {
               return game.player.speed > game.player.maxSpeed;
            }
         });
      } finally {
         Emulator.release(-4);
      }
   }
}
