import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

// Units live through GameCanvas2.updateUnits, which calls each one's per-frame update
// (update), Unit.move, the collision pass and the onContact/takeHit calls between them.
public class UnitsTest {
   GameCanvas2 game;
   Method updateUnits;

   @AfterClass
   public static void stop() throws Exception {
      GameRunner.stop();
   }

   @Before
   public void play() throws Exception {
      game = GameRunner.play();
      game.hideNotify(); // the game thread only sleeps now; the test thread runs the frames
      GameRunner.asleep(game);
      updateUnits = GameCanvas2.class.getDeclaredMethod("updateUnits");
      updateUnits.setAccessible(true);
      // every tip read already: a tip (state 5) would hold the units, and only the game loop closes it
      Arrays.fill(game.gameState.tipsSeen, true);
   }

   // The unit pass of one frame, as update() runs it in play.
   void frame() throws Exception {
      // Same 41-tick step the units get below in charger.move(41); timed modes compare against
      // gameTime.
      game.gameTime += 41;
      updateUnits.invoke(game);
   }

   // The boss areas keep their units 320 px right of and below the arrival point: walk over first.
   void loadBossArea(int level) {
      game.loadLevel(level, 30, 0, 0);
      // Positions carry 8 fraction bits: 320 << 8 is 320 px; camera moves too.
      game.player.position.x += 320 << 8;
      game.player.position.y += 320 << 8;
      game.cameraPos.x += 320 << 8;
      game.cameraPos.y += 320 << 8;
   }

   Unit only(int type) {
      Unit found = null;
      for (int i = 0; i < game.units.size(); ++i) {
         Unit u = (Unit) game.units.elementAt(i);
         if (u.type == type) {
            // A second unit of the type fails rather than picking one.
            assertTrue("one unit of type " + type, found == null);
            found = u;
         }
      }
      assertTrue("a unit of type " + type, found != null);
      return found;
   }

   // Level 17's charger (type 14, a Chaser) winds up, turns on the player and dashes; the pillar
   // (object 120) between them takes 12 of its 10 hit points, and the frame then drops it.
   @Test
   public void theChargerRunsAtThePlayerAndDiesOnThePillar() throws Exception {
      loadBossArea(17);
      Unit chaser = only(14);
      assertTrue(chaser instanceof Chaser);
      int health = game.player.health;
      int start = GameCanvas2.pointDistance(chaser.position, game.player.position);
      int aim = -1;
      for (int i = 0; i < 500 && game.units.contains(chaser); ++i) {
         // Direction taken before the frame moves either unit, as the dash aim is set then.
         int toPlayer = GameCanvas2.directionBetween(chaser.position, game.player.position);
         frame();
         // Records only the first armed frame; later frames may change facing.
         if (chaser.armed && aim < 0) {
            aim = chaser.facing;
            assertEquals("dashes at the player", toPlayer, aim);
         }
      }
      assertTrue("it dashed", aim >= 0);
      assertFalse("dropped from the units", game.units.contains(chaser));
      // Fixed point, so 10 - 12 hit points is -512; health is not clamped at zero.
      assertEquals((10 - 12) << 8, chaser.health);
      // Population is indexed by type, then level.
      assertEquals(0, game.gameState.population[14][17]);
      assertTrue("closed in", GameCanvas2.pointDistance(chaser.position, game.player.position) < start);
      assertEquals("the player untouched", health, game.player.health);
   }

   // Level 18: a thrown rock (Turret2) that lands on the rocktopus (type 11, a Trap) reaches
   // Trap.takeHit from the collision pass; one rock of damage 13 ends its 10 hit points, and the
   // dead boss is dropped from the units on the next frame.
   @Test
   public void aRockOnTheRocktopusKillsItAndTheFrameDropsIt() throws Exception {
      loadBossArea(18);
      Unit trap = only(11);
      assertTrue(trap instanceof Trap);
      Turret2 rock = (Turret2) GameRunner.field(GameCanvas2.class, game, "sniperShot");
      // launch takes whole pixels, hence the >> 8.
      rock.launch(trap.position.x >> 8, trap.position.y >> 8, 3, 0);
      // At the front so the next pass collides it with the trap.
      game.units.insertElementAt(rock, 0);
      frame();
      assertEquals("the trap took the rock's 13", (10 - 13) << 8, trap.health);
      assertTrue("Trap.takeHit marked it removed", trap.removed);
      assertEquals(0, game.gameState.population[11][18]);
      // takeHit only marks the unit removed; the drop happens on the following frame.
      frame();
      assertFalse("dropped from the units", game.units.contains(trap));
      assertFalse("the rock went too", game.units.contains(rock));
   }

   // Level 15's exploder nest (type 5, a TurretSprite in stance 2) counts its own kill: a hit at
   // no health takes the level's one nest to 0, not below, and a later hit counts nothing.
   @Test
   public void theNestBossIsCountedOffOnce() throws Exception {
      loadBossArea(15);
      Unit nest = only(5);
      assertEquals(1, game.gameState.population[5][15]);
      nest.health = 0;
      // The first hit at zero health counts the kill; the second must leave the count at 0.
      nest.takeHit(game.player);
      nest.takeHit(game.player);
      assertTrue("dead", nest.removed);
      assertEquals(0, game.gameState.population[5][15]);
   }

   // A charging enemy (type 7, a TargetedEnemy) whose charge ran out heads back to where it started; a
   // start to its left is reached before it turns on the player again.
   @Test
   public void aChargingEnemyReturnsLeftToItsStart() throws Exception {
      game.loadLevel(5, 30, 0, 0);
      Unit charger = only(7);
      Point start = (Point) GameRunner.field(TargetedEnemy.class, charger, "chargeStart");
      start.x = charger.position.x - (60 << 8);
      start.y = charger.position.y;
      charger.target = game.player;
      // State 4, step 1, with nextModeTime already past: the charge is over on the next
      // attackStep.
      charger.state = 4;
      charger.stepCount = 1;
      charger.armed = true;
      charger.nextModeTime = game.gameTime - 1;
      charger.attackStep();
      assertEquals("turned back", 2, charger.stepCount);
      for (int i = 0; i < 3; ++i) {
         charger.move(41);
         game.gameTime += 41;
         charger.attackStep();
         // Step 2 holding means neither at the start nor chasing again.
         assertEquals("still on its way back", 2, charger.stepCount);
      }
   }

   // A unit's health bar: the full bar (enemyBar1) over the share of its width that is health
   // left, the empty bar (enemyBar2) over the rest.
   @Test
   public void theHealthBarFillsTheShareOfHealthLeft() throws Exception {
      Unit unit = null;
      for (int i = 0; i < game.units.size(); ++i) {
         Unit u = (Unit) game.units.elementAt(i);
         // The last match wins; with none, unit stays null and the test ends in a
         // NullPointerException.
         if (u.type != 0 && u.role != 3) unit = u;
      }
      game.enemyBar1 = SpriteSheetTest.solid(40, 4, 0x00ff00);
      game.enemyBar2 = SpriteSheetTest.solid(40, 4, 0xff0000);
      unit.health = unit.maxHealth / 4;
      unit.position = new Point(100, 100);
      Image screen = SpriteSheetTest.blackImage(200, 200);
      unit.drawHealthBar(screen.getGraphics(), new Point(0, 0));
      // A 40 px bar around x 100 spans 80 to 119; a quarter of health fills 80 to 89, so 81 is
      // full and 100 empty.
      int y = 100 - (unit.bodyHeight >> 2) - 20;
      assertEquals("full", 0xff00ff00, SpriteSheetTest.pixel(screen, 81, y));
      assertEquals("empty", 0xffff0000, SpriteSheetTest.pixel(screen, 100, y));
   }
}
