import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Test;

// Issue 15: every level loads through loadLevel(level, transport, x, y); the map size, the nest
// (object type 30) the player is sent to, and the units come from level<L>.plc and population.bin.
public class LevelsTest {

   @AfterClass
   public static void stop() throws Exception {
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
      Thread.sleep(300);
      try {
         for (int level = 0; level <= 18; ++level) {
            game.loadLevel(level, 30, 0, 0);
            assertEquals(level, game.levelIndex);
            // the far-corner object (def 0, 8x8) fixes the map size: 640x576 for the hub, 800x800 for
            // the boss areas, else 480x480
            int side = level >= 15 ? 800 : 480;
            assertEquals("map width of " + level, (Object) (level == 1 ? 640 : side), GameRunner.field(GameCanvas2.class, game, "mapWidth"));
            assertEquals("map height of " + level, (Object) (level == 1 ? 576 : side), GameRunner.field(GameCanvas2.class, game, "mapHeight"));
            // the player stands at the centre of the 48x48 nest image
            int nestX = level == 0 ? 300 : level == 1 ? 296 : 216;
            int nestY = level == 0 ? 170 : level == 1 ? 480 : 200;
            assertEquals("nest x of " + level, nestX + 24, game.player.position.x >> 8);
            assertEquals("nest y of " + level, nestY + 24, game.player.position.y >> 8);
            int[] counts = new int[23];
            for (int i = 0; i < game.actors2.size(); ++i) {
               Unit u = (Unit) game.actors2.elementAt(i);
               if (u != game.player) counts[u.type]++;
            }
            for (int type = 0; type < counts.length; ++type) {
               assertEquals("units of type " + type + " on level " + level, expectedUnits(level, type), counts[type]);
            }
         }
      } finally {
         game.showNotify();
      }
   }
}
