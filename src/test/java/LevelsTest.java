import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

// Every level loads through loadLevel(level, transport, x, y); the map size, the nest
// (object type 30) the player is sent to, and the units come from level<L>.plc and population.bin.
public class LevelsTest {

   @AfterClass
   public static void stop() throws Exception {
      // Stops the game thread, so it cannot end the next test class's MIDlet.
      GameRunner.stop();
   }

   // Population.bin as res1 wrote it: {level, unit type, count}; every other pair is 0.
   static final int[][] POPULATION = {
      {0, 2, 2}, {0, 3, 2}, {1, 2, 1}, {14, 0, 1}, {14, 2, 1}, {15, 5, 1}, {16, 8, 1}, {16, 19, 2},
      {17, 14, 1}, {18, 11, 1}};

   // FollowerActor spawns for rows 3 and 16 alike and is always type 3.
   static int expectedUnits(int level, int type) {
      if (type == 3) return row(level, 3) + row(level, 16);
      if (type == 16) return 0;
      return row(level, type);
   }

   /**
    * Listed rows come first and override the ranges below: level 0 has 2 units of type 2, not the
    * default 1.
    */
   static int row(int level, int type) {
      for (int[] p : POPULATION) if (p[0] == level && p[1] == type) return p[2];
      if (type == 2 && level <= 13) return 1;
      if (type == 3 && (level >= 2 && level <= 4 || level >= 8 && level <= 13)) return 1;
      if ((type == 1 || type == 17) && level >= 2 && level <= 4) return 1;
      if ((type == 4 || type == 7 || type == 16) && level >= 5 && level <= 7) return 1;
      if ((type == 6 || type == 12) && level >= 8 && level <= 10) return 1;
      if ((type == 17 || type == 18) && level >= 11 && level <= 13) return 1;
      return 0;
   }

   @Test
   public void everyLevelTakesItsMapNestAndUnitsFromItsFiles() throws Exception {
      GameCanvas2 game = GameRunner.play();
      game.hideNotify(); // the game thread only sleeps now; the test thread has the world
      GameRunner.asleep(game);
      try {
         for (int level = 0; level <= 18; ++level) {
            // Gate 30 puts the player on the nest.
            game.loadLevel(level, 30, 0, 0);
            assertEquals(level, game.levelIndex);
            // the far-corner object (def 0, 8x8) fixes the map size: 640x576 for the hub, 800x800 for
            // the boss areas, else 480x480
            int side = level >= 15 ? 800 : 480;
            // The field comes back as a boxed Integer, so the expected value is boxed too, for an
            // object comparison.
            assertEquals("map width of " + level, (Object) (level == 1 ? 640 : side), GameRunner.field(GameCanvas2.class, game, "mapWidth"));
            assertEquals("map height of " + level, (Object) (level == 1 ? 576 : side), GameRunner.field(GameCanvas2.class, game, "mapHeight"));
            // the player stands at the centre of the 48x48 nest image
            int nestX = level == 0 ? 300 : level == 1 ? 296 : 216;
            int nestY = level == 0 ? 170 : level == 1 ? 480 : 200;
            // Positions are fixed point with 8 fraction bits; +24 is half of the 48 px nest.
            assertEquals("nest x of " + level, nestX + 24, game.player.position.x >> 8);
            assertEquals("nest y of " + level, nestY + 24, game.player.position.y >> 8);
            // Indexed by unit type, so a type of 23 or more throws. The player is not counted.
            int[] counts = new int[23];
            for (int i = 0; i < game.units.size(); ++i) {
               Unit u = (Unit) game.units.elementAt(i);
               if (u != game.player) counts[u.type]++;
            }
            for (int type = 0; type < counts.length; ++type) {
               assertEquals("units of type " + type + " on level " + level, expectedUnits(level, type), counts[type]);
            }
         }
      } finally {
         // Runs even when an assertion fails, so the game thread goes on and can be stopped.
         game.showNotify();
      }
   }

   // startLoading .. stopLoading: a level is being loaded.
   private static boolean loading(GameCanvas2 game) throws Exception {
      return (Boolean) GameRunner.field(GameCanvas2.class, game, "loadingScreen");
   }

   // Holds a key down until the condition holds.
   private static void hold(int key, String what, GameRunner.Condition until) throws Exception {
      // press waits for a frame first; the finally block lets the key go on a timeout as well.
      GameRunner.press(key);
      try {
         GameRunner.waitFor(what, until);
      } finally {
         Emulator.release(key);
      }
   }

   // Walking into level 2's part (object 14, right of and below the nest) unlocks the part of
   // Constants.boneParts row 1 (horn style 0: levelProgress[0][1], the row's count, the editor's
   // "new" mark) and shows its "category: name" message.
   @Test
   public void walkingIntoALevelsPartUnlocksItWithItsMessage() throws Exception {
      final GameCanvas2 game = GameRunner.playOn(2, 30);
      hold(-4, "the creature above the part", new GameRunner.Condition() {
         public boolean holds() {
            // Past x 396 the creature is above the part, and walking down reaches it.
            return game.player.position.x >> 8 > 396;
         }
      });
      hold(-2, "the part picked up", new GameRunner.Condition() {
         public boolean holds() {
            return game.gameState.levelProgress[0][1] == 1;
         }
      });
      assertEquals(1, game.gameState.levelProgress[0][0]);
      assertEquals(1, game.flags[0][1]);
      assertEquals("EN 59: EN 88", game.message);
   }

   // In the hub, walking up toward level 2's gate (object 62) and holding FIRE dashes into
   // it and loads level 2 below its own gate; '#' then opens the world map on level 2, UP picks the
   // hub (visited) and FIRE takes the player there, below the hub's first gate (object 61).
   @Test
   public void aHubGateAndTheWorldMapTakeThePlayerToTheirLevels() throws Exception {
      final GameCanvas2 game = GameRunner.playOn(1, 62);
      hold(-1, "the creature near the gate", new GameRunner.Condition() {
         public boolean holds() {
            return game.player.position.y >> 8 <= 100;
         }
      });
      hold(-5, "level 2", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            // Visited alone is not enough; loading must be over before the player's position is
            // read.
            return game.gameState.levelVisited[2] && !loading(game);
         }
      });
      assertEquals(3, game.state);
      assertEquals(208 + 32, game.player.position.x >> 8);
      game.gameState.mapIntroSeen = true; // the map's intro was read before
      // Key code 35 is '#', as MIDP key codes match the characters.
      hold(35, "the map", new GameRunner.Condition() {
         public boolean holds() {
            return game.state == 1 && game.menu.currentMenu == game.menu.selectMenu;
         }
      });
      // The map opens with the current level, 2, selected.
      assertEquals(2, game.menu.selectedIndex);
      GameRunner.tapUntil(-1, "the hub chosen", new GameRunner.Condition() {
         public boolean holds() {
            return game.menu.selectedIndex == 1;
         }
      });
      GameRunner.tapUntil(-5, "the hub", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            return game.levelIndex == 1 && game.state == 3 && !loading(game);
         }
      });
      assertEquals(24 + 32, game.player.position.x >> 8);
      // The same 50 + radius + 2 below a gate that playOn uses.
      assertEquals(16 + 32 + 50 + game.player.radius + 2, game.player.position.y >> 8);
   }

   // On level 2, walking down onto the nest shows its tip (128) the first time; FIRE closes
   // it and marks it read (tipsSeen[3]), and it stays closed while the creature walks on over the nest.
   @Test
   public void aTipShowsOnceAndFireClosesIt() throws Exception {
      final GameCanvas2 game = GameRunner.playOn(2, 62);
      // Only the nest's tip is marked unread again, since playOn marked every tip read.
      game.gameState.tipsSeen[3] = false;
      hold(-2, "the nest's tip", new GameRunner.Condition() {
         public boolean holds() {
            return game.state == 5;
         }
      });
      assertEquals(128, game.eventCode);
      GameRunner.tapUntil(-5, "the tip closed", new GameRunner.Condition() {
         public boolean holds() {
            return game.state == 3;
         }
      });
      assertTrue(game.gameState.tipsSeen[3]);
      hold(-2, "the creature over the nest's centre", new GameRunner.Condition() {
         public boolean holds() {
            // Fails at once if the tip reopens while the creature crosses the nest.
            assertEquals("no tip again", 3, game.state);
            return game.player.position.y >> 8 >= 224;
         }
      });
      assertEquals(3, game.state);
   }

   // On level 14, FIRE while the creature pushes against the fire (object 113) starts the
   // finale (the tribe frozen for 7 s), then the return screen (exitMenu); FIRE there loads an
   // attract level behind the title menu, which clears the finale.
   @Test
   public void theFireOfLevel14PlaysTheFinaleAndReturnsToTheTitle() throws Exception {
      final GameCanvas2 game = GameRunner.playOn(14, 30);
      // The fire (object 113 at 224,330, 32x32) lies below the nest; the creature faces it within
      // 48 px of its top-left corner, so from above, or from the left when the tribe member,
      // placed at random, stands in the way down.
      Unit tribe = null;
      // The last type-0 unit other than the player is kept as the tribe member.
      for (Object unit : game.units) if (((Unit) unit).type == 0 && unit != game.player) tribe = (Unit) unit;
      int key = -2;
      // A tribe member within 40 px of x 240 (the fire's centre) and above y 340 blocks the way
      // down. The creature then goes round by x 170 and pushes right.
      if (Math.abs((tribe.position.x >> 8) - 240) < 40 && tribe.position.y >> 8 < 340) {
         GameRunner.walkTo(game, 170, 224);
         GameRunner.walkTo(game, 170, 338);
         key = -4;
      }
      // bossRef is the object the creature faces; 113 is the fire.
      final GameRunner.Condition facingTheFire = () -> game.bossRef != null && game.bossRef.timers[10] == 113;
      hold(key, "the creature facing the fire", facingTheFire);
      GameRunner.waitFor("the finale", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            // held, FIRE runs the creature at the fire; its release while they touch lights it
            hold(-5, "the creature at the fire", () -> game.player.collided && facingTheFire.holds());
            GameRunner.nextFrame(); // two frame starts: the one that reads the release has run out
            GameRunner.nextFrame();
            return game.rockLoaded;
         }
      });
      assertTrue("the creature's finale stride", game.player.ranged);
      GameRunner.waitFor("the return screen", new GameRunner.Condition() {
         public boolean holds() {
            return game.state == 1 && game.menu.currentMenu == game.menu.exitMenu;
         }
      });
      GameRunner.tapUntil(-5, "the title", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            return game.menu.currentMenu == game.menu.splashMenu && !loading(game);
         }
      });
      assertEquals(1, game.state);
      assertTrue("an attract level", game.levelIndex >= 2 && game.levelIndex <= 6);
      assertFalse("the finale cleared", game.rockLoaded || game.player.ranged || game.autoPlay);
   }

   // Every level<N>.plc closes its map with solid objects along the four edges, so a
   // held direction key stops the creature at the edge of the map instead of walking it off.
   @Test
   public void aHeldKeyStopsTheCreatureAtTheEdgeOfTheMap() throws Exception {
      final GameCanvas2 game = GameRunner.playOn(0, 30);
      // The last x seen and the time it changed; the creature counts as stopped after a second
      // without change.
      final int[] last = {0};
      final long[] since = {0};
      hold(-4, "the creature to stop", new GameRunner.Condition() {
         public boolean holds() {
            int x = game.player.position.x >> 8;
            if (x != last[0]) {
               last[0] = x;
               since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 1000;
         }
      });
      int mapWidth = (Integer) GameRunner.field(GameCanvas2.class, game, "mapWidth");
      // The creature stops within 48 px of the right edge and never crosses it.
      assertTrue("at the edge: " + last[0], last[0] > mapWidth - 48 && last[0] + game.player.radius <= mapWidth);
   }

   // Level 18's thrower (its first object 51, the only one LevelTables.sniperOrder takes)
   // stands below the rocktopus, so a rock thrown at a creature beyond it hits it (Trap.takeHit) and
   // the boss dies.
   @Test
   public void theThrowersRockKillsTheRocktopusThePlayerStandsBeyond() throws Exception {
      final GameCanvas2 game = GameRunner.playOn(18, 30);
      final Unit boss = game.bossUnit;
      Point spot = (Point) game.sniperSpots.elementAt(0);
      game.hideNotify();
      GameRunner.asleep(game);
      // The shift applies after the subtraction, so both offsets are in pixels.
      int dx = boss.position.x - spot.x >> 8, dy = boss.position.y - spot.y >> 8;
      // The spot must not lie on the boss, or the divisions below divide by zero.
      int length = (int) Math.sqrt(dx * dx + dy * dy);
      // Offsets 30 and 40 give a length of 50 and put the creature 54 and 72 px past the boss,
      // shifted back to fixed point.
      game.player.position.x = boss.position.x + (90 * dx / length << 8); // 90 px beyond, out of its reach
      game.player.position.y = boss.position.y + (90 * dy / length << 8);
      // lastPosition is set to match, so both start from the new spot.
      game.player.lastPosition.assignFrom(game.player.position);
      game.showNotify();
      GameRunner.waitFor("the rocktopus killed", new GameRunner.Condition() {
         public boolean holds() throws Exception {
            if (game.state == 1) GameRunner.tap(-5); // the pause menu: resume
            Thread.sleep(50);
            return boss.health <= 0;
         }
      });
      // population is indexed [type][level]: type 11 on level 18, the only rocktopus listed there.
      assertEquals(0, game.gameState.population[11][18]);
   }
}
