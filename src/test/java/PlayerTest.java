import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.Test;

// A held direction key moves the player's creature through processInput and the frame.
// Eating, fighting, dying and the brain tiers, driven with keys in the running game.
public class PlayerTest {

   @AfterClass
   public static void stop() throws Exception {
      GameRunner.stop();
   }

   @Test
   public void aHeldRightKeyWalksTheCreatureRight() throws Exception {
      final GameCanvas2 game = GameRunner.play();
      // Positions are 8.8 fixed point: a pixel is 1 << 8, so 16 << 8 below is 16 px and 4 << 8 is
      // 4 px.
      final int startX = game.player.position.x;
      final int startY = game.player.position.y;
      // Key -4 is RIGHT. It stays down until the finally releases it, so a timed-out wait cannot
      // leave it held for the next test.
      GameRunner.press(-4);
      try {
         GameRunner.waitFor("the creature to walk right", new GameRunner.Condition() {
            public boolean holds() {
               // Asking for more than 16 px means a small jitter of the start position cannot pass
               // for a walk.
               return game.player.position.x > startX + (16 << 8);
            }
         });
      } finally {
         Emulator.release(-4);
      }
      // State 3 is play; the walk must not have left it.
      assertEquals(3, game.state);
      assertTrue("no drift across", Math.abs(game.player.position.y - startY) < (4 << 8));
   }

   // A frame must see the key held: hold it a while and again until the game has acted.
   private static void pressUntil(final int keyCode, String what, final GameRunner.Condition done) throws Exception {
      GameRunner.waitFor(what, () -> {
         // A condition already met sends no further key, so no extra press leaks into the next
         // step.
         if (done.holds()) return true;
         GameRunner.press(keyCode);
         Thread.sleep(100);
         Emulator.release(keyCode);
         // The release and the second pause part one round from the next, so each round reaches
         // the game as a new press, not one long hold.
         Thread.sleep(100);
         return done.holds();
      });
   }

   private static Unit unit(GameCanvas2 game, int type) {
      for (int i = 0; i < game.units.size(); ++i) {
         Unit u = (Unit) game.units.elementAt(i);
         if (u.type == type) return u;
      }
      // A level without that type fails with its number instead of handing back null.
      throw new AssertionError("no unit of type " + type);
   }

   // Puts the creature dx px beside the unit, facing it (the facing a walk there leaves).
   private static void beside(GameCanvas2 game, Unit u, int dx) {
      game.player.position.x = u.position.x + (dx << 8);
      game.player.position.y = u.position.y;
      // Facing 0 when the creature stands left of the unit (it looks right, toward it) and 128
      // when it stands right of it.
      game.player.facing = game.player.heading = dx < 0 ? 0 : 128;
   }

   // Eating: the hurt creature, heading for the beach's fruit (type 2, a TimedActor), dashes into
   // it with FIRE; the hit in the dash (TimedActor.onContact, Unit.takeHit) heals the creature,
   // eats the fruit and counts it in the level's fruit stat.
   @Test
   public void aDashIntoFruitEatsItAndHeals() throws Exception {
      final GameCanvas2 game = GameRunner.playOn(0, 30);
      final Unit fruit = unit(game, 2);
      beside(game, fruit, -40);
      // Hurt it first so the heal has room to show as a rise above 2 << 8.
      game.player.health = 2 << 8;
      // -5 is FIRE. The fruit counts as eaten once it is gone from game.units.
      pressUntil(-5, "the fruit eaten", () -> !game.units.contains(fruit));
      assertTrue("healed", game.player.health > 2 << 8);
      assertTrue("counted", game.gameState.levelStars[0][2] >= 1); // its twin beside it may go too
   }

   // Fighting: FIRE beside level 2's Fighter (gap under 42 - radius) starts the fight (mode 2,
   // updateUnits); each FIRE then charges it (processInput) and the hits take its health until it
   // dies, and Fighter.takeHit adds its 70 DNA, the kill stat and lowers its population. Its
   // counter-hits (creatures.ai damage 4, less the beach legs' defense 3) cost the creature health.
   @Test
   public void fireBesideACreatureFightsItToDeathForItsDna() throws Exception {
      final GameCanvas2 game = GameRunner.playOn(2, 30);
      final Unit fighter = unit(game, 1);
      pressUntil(-5, "the fight", () -> {
         // The Fighter wanders, so it is placed again each round until a FIRE lands in range and
         // mode turns 2.
         if (game.mode == 0) beside(game, fighter, 42); // it wanders
         return game.mode == 2;
      });
      pressUntil(-5, "the kill", () -> fighter.health <= 0);
      // Score is the DNA count and starts at 0 here, so 70 is exactly one kill's worth.
      assertEquals(70, game.gameState.score);
      assertEquals(1, game.gameState.levelStars[2][0]);
      // Population is indexed by creature type, then level; levelStars by level, then stat.
      assertEquals(0, game.gameState.population[1][2]);
      // Each counter-hit costs 4 - 3 = 1 health, so a single one that lands shows here.
      assertTrue("hurt in the fight", game.player.health < game.player.maxHealth);
   }

   // Death: with 5 health left the creature walks into level 2's barrier (object 103, below 3200
   // DNA it takes 5); health 0 shows the death banner (state 4), then play resumes (state 3) with
   // the creature at the level's nest (object 30) and its health restored.
   @Test
   public void deathShowsTheBannerAndRespawnsAtTheNest() throws Exception {
      final GameCanvas2 game = GameRunner.playOn(2, 30);
      // Exactly the barrier's 5, so one touch brings health to 0.
      game.player.health = 5 << 8;
      game.player.position.x = 110 << 8; // 16 px right of the 48x48 barrier at 30,230
      // 254 is the barrier's vertical middle (230 + 48 / 2), so walking LEFT (-3) runs straight
      // into it.
      game.player.position.y = 254 << 8;
      GameRunner.press(-3);
      try {
         GameRunner.waitFor("the death banner", () -> game.state == 4);
      } finally {
         Emulator.release(-3);
      }
      GameRunner.waitFor("the respawn", () -> game.state == 3);
      assertEquals(216 + 24, game.player.position.x >> 8);
      assertEquals(200 + 24, game.player.position.y >> 8);
      assertEquals(game.player.maxHealth, game.player.health);
   }

   // DNA and the brain: at 849 DNA the creature dashes into level 2's critter (a FollowerActor,
   // +1 DNA); addCredit crosses 850, so the tier goes to 1, the next threshold to 3200, and the
   // tier-up runs (phase 0..3): a health cell (energyBase) and the tier message (tip 154); closing
   // it shows the tier-1 line (strings[246]) and play goes on.
   @Test
   public void dnaCrossing850RaisesTheBrainTier() throws Exception {
      final GameCanvas2 game = GameRunner.playOn(2, 30);
      // One below the 850 threshold, so the critter's +1 crosses it exactly.
      game.gameState.score = 849;
      final Unit critter = unit(game, 3);
      pressUntil(-5, "850 DNA", () -> {
         // The creature is placed again only while no dash is running, so a dash already under way
         // is not cut short.
         if (game.player.dashUntil < game.gameTime) beside(game, critter, -30); // it wanders
         return game.gameState.score == 850;
      });
      assertEquals(1, game.getTier());
      assertEquals(3200, game.maxScore);
      GameRunner.waitFor("the tier message", () -> game.state == 5);
      // By the time the message shows, the tier-up phases have run and the phase is back to -1.
      assertEquals(-1, game.tierUpPhase);
      assertEquals(10 << 8, game.player.energyBase);
      assertEquals(154, game.eventCode);
      String text = (String) GameRunner.field(GameCanvas2.class, game, "footerText");
      // Entries 224 + tier and 229 + tier are the lines for a tier, so + 1 picks tier 1's.
      assertTrue(text, text.contains(game.strings[224 + 1]) && text.contains(game.strings[229 + 1])); // tier 1's
      pressUntil(-5, "the message closed", () -> game.state == 3);
      assertEquals(game.strings[246], GameRunner.field(GameCanvas2.class, game, "messageText"));
   }

   // Opens the editor on the beach's nest, then takes Parts.
   private static void openParts(final GameCanvas2 game) throws Exception {
      GameRunner.openEditor(game);
      editor(game, 1, -5, "the parts menu", showing(game, "partsMenu"));
   }

   private static GameRunner.Condition showing(final GameCanvas2 game, final String menu) {
      return new GameRunner.Condition() {
         public boolean holds() throws Exception {
            // This compares identity against the menu object held in the named EditorScreen field,
            // read by reflection.
            return game.partEditor.currentMenu == GameRunner.field(EditorScreen.class, game.partEditor, menu);
         }
      };
   }

   // Taps key in the editor until done holds, first moving the cursor to entry (unless -1) with
   // LEFT/RIGHT; a prompt on the way (the tutorial's, the leaving one) is answered with FIRE.
   private static void editor(final GameCanvas2 game, final int entry, final int key, String what,
         final GameRunner.Condition done) throws Exception {
      final EditorScreen editor = game.partEditor;
      GameRunner.waitFor(what, new GameRunner.Condition() {
         public boolean holds() throws Exception {
            if (done.holds()) return true;
            // Keys only when the editor takes them: not while a prompt grows or a part menu slides
            // away, nor in the tutorial's step 3 before its hint (a pick on its frame skips a step).
            if (editor.confirming ? editor.hintStyle.finished
                  : !editor.menuClosing && (editor.tutorialStep != 3 || editor.tutorialPending)) {
               CharacterParts menu = editor.currentMenu;
               // The absolute entry under the cursor: the first visible entry plus the highlight's
               // offset.
               int at = menu.firstPart + menu.highlightIndex;
               boolean asked = editor.confirming, placing = editor.placing;
               // A prompt takes FIRE; on the entry (or with entry -1), the given key; left of it,
               // RIGHT (-4); right of it, LEFT (-3).
               GameRunner.tap(asked ? -5 : entry < 0 || at == entry ? key : at < entry ? -4 : -3);
               // Up to 50 x 20 ms = 1 s for the tap to change the menu, cursor, prompt or placing,
               // so taps do not pile up before the editor acts.
               for (int i = 0; i < 50 && menu == editor.currentMenu && at == menu.firstPart + menu.highlightIndex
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
      final EditorScreen editor = game.partEditor;
      editor(game, category + 1, -5, menu, showing(game, menu));
      // The slot count before fitting, to tell a fitted part from one still being placed.
      final int slots = game.player.slots.size();
      editor(game, style + 1, -5, "the part to place", new GameRunner.Condition() {
         public boolean holds() {
            return editor.placing;
         }
      });
      editor(game, -1, -5, "the part fitted", new GameRunner.Condition() {
         public boolean holds() {
            // More than one new slot means a part is on even while placing goes on with the next
            // copy on offer.
            return !editor.placing || game.player.slots.size() > slots + 1;
         }
      });
      // -7 is the right soft key.
      editor(game, -1, -7, "the parts menu", showing(game, "partsMenu"));
   }

   // The left soft key asks to leave the editor, and editor() confirms with FIRE.
   private static void leaveEditor(final GameCanvas2 game) throws Exception {
      editor(game, -1, -6, "play", new GameRunner.Condition() {
         public boolean holds() {
            // State 2 is the editor; any other state means the creature is back in play.
            return game.state != 2;
         }
      });
   }

   // The creature editor: the beach's bone unlocks the first legs (tip 127); FIRE held
   // on the nest opens the editor, where Parts, Legs and the first style are taken and FIRE fits
   // them; the left soft key, confirmed, goes back to play with the legs on and in "player".
   @Test
   public void legsFittedInTheEditorStayOnTheCreatureAndAreSaved() throws Exception {
      final GameCanvas2 game = GameRunner.play();
      GameRunner.walkTo(game, 428, 228);
      openParts(game);
      addPart(game, 8, 0, "legMenu");
      leaveEditor(game);
      int legs = 0;
      for (int i = 0; i < game.player.slots.size(); ++i) {
         AnimationData slot = (AnimationData) game.player.slots.elementAt(i);
         // Part type 256 with style 0 is the first legs fitted above.
         if (slot.partType == 256 && slot.partStyle == 0) legs++;
      }
      assertEquals("one pair of legs on", 1, legs);
      // With false the store is not created, so a missing "player" store fails the test here.
      RecordStore store = RecordStore.openRecordStore("player", false);
      DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      store.closeRecordStore();
      saved.skipBytes(12); // stance, colour, torso
      int count = saved.readInt(), savedLegs = 0;
      assertEquals(game.player.slots.size(), count);
      for (int i = 0; i < count; ++i) {
         // Each saved slot is type, style and place as ints; type 2 has one more int, the eye
         // colour.
         int type = saved.readInt(), style = saved.readInt();
         saved.readInt(); // the place
         if (type == 2) saved.readInt(); // the eye colour
         if (type == 256 && style == 0) savedLegs++;
      }
      assertEquals("the legs saved", 1, savedLegs);
   }

   // Abilities and stances: the unlock path (recordHit, as bones and friends give parts)
   // opens three styles whose rows in attributes.bin give 2 each to attribute 2 (speed); fitted in
   // the editor, they bring it to 6, and the legs' style 2 gives stance 2. In play the left
   // soft-key icon shows the ability ready (leftSoftKey 6); the left soft key starts it: the icon
   // cools (7) and for 4 s the creature walks past its top speed.
   @Test
   public void theLeftSoftKeySpeedsTheCreatureUpOnceItsPartsGiveTheAbility() throws Exception {
      final GameCanvas2 game = GameRunner.play();
      // The same category and style pairs that the addPart calls below fit.
      game.recordHit(8, 2, 0);
      game.recordHit(0, 2, 0);
      game.recordHit(5, 1, 0);
      openParts(game);
      addPart(game, 8, 2, "legMenu");
      addPart(game, 0, 2, "hornMenu");
      addPart(game, 5, 1, "scaleMenu");
      leaveEditor(game);
      // Three styles at 2 each: 6.
      assertEquals(6, game.player.statusLevels[2]);
      assertEquals("the legs' stance", 2, game.player.partStance);
      GameRunner.waitFor("the ability ready", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            // State 5 is a message; FIRE closes it.
            if (game.state == 5) GameRunner.tap(-5); // the editor's result
            Thread.sleep(20);
            return game.state == 3 && game.leftSoftKey == 6;
         }
      });
      GameRunner.waitFor("the ability on", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            // The tap is repeated because one may land on a frame that does not take it; icon 7
            // means the ability started.
            GameRunner.tap(-6);
            Thread.sleep(60);
            return game.leftSoftKey == 7;
         }
      });
      GameRunner.press(-4); // walking alone never goes past maxSpeed (decay caps it, friction lowers it)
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

   // Befriending. FIRE at middle range from level 4's spike shooter (type 1) starts the
   // social cues (mode 1); each cue answered with its key raises the meter until it reaches 100, and
   // handleAction gives the reward (70 DNA, the befriended stat, the creature hidden) and lowers the
   // level's population of its type, leaving the part unlocks as they were.
   @Test
   public void answeringTheSocialCuesBefriendsACreature() throws Exception {
      final GameCanvas2 game = GameRunner.playOn(4, 30);
      final Unit shooter = unit(game, 1);
      String parts = Arrays.deepToString(game.gameState.levelProgress);
      pressUntil(-5, "the social cues", () -> {
         if (game.mode == 0) beside(game, shooter, 75); // it wanders
         return game.mode == 1;
      });
      // Indexed by scriptOp; entry 0 is never used, since only cues 1 to 5 are answered.
      final int[] keys = {0, -1, -4, -2, -3, -5}; // scriptOp 1 up, 2 right, 3 down, 4 left, 5 FIRE
      GameRunner.waitFor("the befriending", () -> {
         int cue = shooter.scriptOp;
         // No key is sent while one is still held, so each answer reaches the game as its own
         // press.
         if (game.mode == 1 && !game.player.pressed && cue >= 1 && cue <= 5) GameRunner.tap(keys[cue]);
         Thread.sleep(20);
         return game.mode != 1;
      });
      assertEquals(1, game.gameState.levelStars[4][0]);
      assertEquals(70, game.gameState.score);
      assertTrue(shooter.hidden);
      assertEquals(0, game.gameState.population[1][4]);
      // Befriending leaves the part unlocks exactly as they were before the cues.
      assertEquals(parts, Arrays.deepToString(game.gameState.levelProgress));
   }

   // A creature's hit that beats the dodge roll of stance 2 (the legs' style 2) costs
   // its damage less the creature's defense: 4 - 3 on level 2, away from the nest that heals.
   @Test
   public void inStance2AHitPastTheDodgeCostsItsDamageLessDefense() throws Exception {
      final GameCanvas2 game = GameRunner.playOn(2, 62);
      game.hideNotify();
      // With the frames stopped, the direct takeHit calls below cannot race with the game thread.
      GameRunner.asleep(game);
      Unit fighter = unit(game, 1);
      game.player.partStance = 2;
      int before = game.player.health;
      // The dodge roll may avoid a hit, so up to 50 tries are made, stopping at the first that
      // costs health.
      for (int i = 0; i < 50 && game.player.health == before; ++i) game.player.takeHit(fighter);
      // 4 damage - 3 defense = 1 health, 1 << 8 in fixed point.
      assertEquals(before - (1 << 8), game.player.health);
   }

   // Touch: the path search from the beach's last coarse column (x 420 to 479) goes to
   // the free cell on its left, toward a target on the left.
   @Test
   public void thePathSearchStartsFromTheMapsLastColumn() throws Exception {
      final GameCanvas2 game = GameRunner.play();
      game.hideNotify();
      GameRunner.asleep(game);
      game.tileGrid.findPath(new Point(470, 100), new Point(100, 100), false);
      assertEquals(1, game.tileGrid.path.size());
      // Columns are 60 px wide: column 6 is left of the last (420 to 479), and its centre is 6 *
      // 60 + 30 = 390 px.
      assertEquals((6 * 60 + 30) << 8, ((Point) game.tileGrid.path.elementAt(0)).x);
   }

   // A scale (part 32) at place 0 has a third, centre copy; straight facings place it
   // by entry 2 of the straight placements, diagonal facings by entry 2 of the diagonal ones.
   @Test
   public void aCentreScaleIsPlacedByBothPlacementTables() throws Exception {
      final GameCanvas2 game = GameRunner.play();
      game.hideNotify();
      GameRunner.asleep(game);
      game.player.addSlot(32, 0, 0);
      AnimationData scale = (AnimationData) game.player.slots.lastElement();
      int lane = PlayerCreature.typeToLane(32);
      // This is an identity check: the scale's own offset arrays sit at entry 2 in both queues.
      assertTrue(game.laneQueues[game.player.torsoIndex][lane].elementAt(2) == scale.centreStraightOffsets);
      assertTrue(game.cellGrid[game.player.torsoIndex][lane].elementAt(2) == scale.centreDiagonalOffsets);
   }
}
