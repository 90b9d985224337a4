import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.Test;

// Issue 11: a held direction key moves the player's creature through processInput and the frame.
// Issue 21: eating, fighting, dying and the brain tiers, driven with keys in the running game.
public class PlayerTest {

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

   // Play from a fresh install on a level, every tip read (a tip, state 5, holds the play back).
   private static GameCanvas2 playOn(int level) throws Exception {
      final GameCanvas2 game = GameRunner.play();
      Arrays.fill(game.gameState.unlocked, true);
      if (level != 0) {
         game.hideNotify(); // the game thread only sleeps while the level loads
         Thread.sleep(300);
         game.loadLevel(level, 30, 0, 0);
         game.showNotify(); // it comes back in the pause menu: Resume (FIRE) plays on
         pressUntil(-5, "play", () -> game.state == 3);
      }
      return game;
   }

   // A frame must see the key held: hold it a while and again until the game has acted.
   private static void pressUntil(final int keyCode, String what, final GameRunner.Condition done) throws Exception {
      GameRunner.waitFor(what, () -> {
         if (done.holds()) return true;
         Emulator.press(keyCode);
         Thread.sleep(100);
         Emulator.release(keyCode);
         Thread.sleep(100);
         return done.holds();
      });
   }

   private static Unit unit(GameCanvas2 game, int type) {
      for (int i = 0; i < game.actors2.size(); ++i) {
         Unit u = (Unit) game.actors2.elementAt(i);
         if (u.type == type) return u;
      }
      throw new AssertionError("no unit of type " + type);
   }

   // Puts the creature dx px beside the unit, facing it (the facing a walk there leaves).
   private static void beside(GameCanvas2 game, Unit u, int dx) {
      game.player.position.x = u.position.x + (dx << 8);
      game.player.position.y = u.position.y;
      game.player.facing = game.player.heading = dx < 0 ? 0 : 128;
   }

   // Eating: the hurt creature, heading for the beach's fruit (type 2, a TimedActor), dashes into
   // it with FIRE; the hit in the dash (TimedActor.onAttacked, Unit.attack) heals the creature,
   // eats the fruit and counts it in the level's fruit stat.
   @Test
   public void aDashIntoFruitEatsItAndHeals() throws Exception {
      final GameCanvas2 game = playOn(0);
      final Unit fruit = unit(game, 2);
      beside(game, fruit, -40);
      game.player.health = 2 << 8;
      pressUntil(-5, "the fruit eaten", () -> !game.actors2.contains(fruit));
      assertTrue("healed", game.player.health > 2 << 8);
      assertTrue("counted", game.gameState.levelStars[0][2] >= 1); // its twin beside it may go too
   }

   // Fighting: FIRE beside level 2's Fighter (gap under 42 - radius) starts the fight (mode 2,
   // updateUnits); each FIRE then charges it (processInput) and the hits take its last 1.5 health
   // until it dies, and Fighter.attack adds its 70 DNA, the kill stat and lowers its population.
   @Test
   public void fireBesideACreatureFightsItToDeathForItsDna() throws Exception {
      final GameCanvas2 game = playOn(2);
      final Unit fighter = unit(game, 1);
      fighter.health = 3 << 7;
      pressUntil(-5, "the fight", () -> {
         if (game.mode == 0) beside(game, fighter, 42); // it wanders
         return game.mode == 2;
      });
      pressUntil(-5, "the kill", () -> fighter.health <= 0);
      assertEquals(70, game.gameState.score);
      assertEquals(1, game.gameState.levelStars[2][0]);
      assertEquals(0, game.gameState.mapData[1][2]);
   }

   // Death: with 5 health left the creature walks into level 2's barrier (object 103, below 3200
   // DNA it takes 5); health 0 shows the death banner (state 4), then play resumes (state 3) with
   // the creature at the level's nest (object 30) and its health restored.
   @Test
   public void deathShowsTheBannerAndRespawnsAtTheNest() throws Exception {
      final GameCanvas2 game = playOn(2);
      game.player.health = 5 << 8;
      game.player.position.x = 110 << 8; // 16 px right of the 48x48 barrier at 30,230
      game.player.position.y = 254 << 8;
      Emulator.press(-3);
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
      final GameCanvas2 game = playOn(2);
      game.gameState.score = 849;
      final Unit critter = unit(game, 3);
      pressUntil(-5, "850 DNA", () -> {
         if (game.player.dashUntil < game.gameTime) beside(game, critter, -30); // it wanders
         return game.gameState.score == 850;
      });
      assertEquals(1, game.getTier());
      assertEquals(3200, game.maxScore);
      GameRunner.waitFor("the tier message", () -> game.state == 5);
      assertEquals(-1, game.phase);
      assertEquals(10 << 8, game.player.energyBase);
      assertEquals(154, game.eventCode);
      String text = (String) GameRunner.field(GameCanvas2.class, game, "footerText");
      assertTrue(text, text.contains(game.strings[224 + 1]) && text.contains(game.strings[229 + 1])); // tier 1's
      pressUntil(-5, "the message closed", () -> game.state == 3);
      assertEquals(game.strings[246], GameRunner.field(GameCanvas2.class, game, "messageText"));
   }
}
