/**
 * Static tables of the levels: resource names, map order, unit tables.
 */
final class LevelTables {

   // Per level 0..18 (0 the beach, 1 the hub, 2..13 the areas, 14 the finale, 15..18 the boss
   // areas): {tile map, objects}. The tile map is /<[0]>.png and /<[0]>.bin (loadTileMap), the
   // objects /<[1]>.plc (loadLevel) and <[1]>.grid (TileGrid.loadGrid).
   static final String[][] files = {
      {"level0", "level0"},
      {"level1", "level1"},
      {"level2", "level2"},
      {"level3", "level3"},
      {"level4", "level4"},
      {"level5", "level5"},
      {"level6", "level6"},
      {"level7", "level7"},
      {"level8", "level8"},
      {"level9", "level9"},
      {"level10", "level10"},
      {"level11", "level11"},
      {"level12", "level12"},
      {"level13", "level13"},
      {"level14", "level14"},
      {"level15", "level15"},
      {"level16", "level16"},
      {"level17", "level17"},
      {"level18", "level18"}
   };

   // Unit types that can be befriended (role 2, placed by population.bin): Fighter, TargetedEnemy,
   // ShooterTower and Spider, the "spike", "spider", "chomp" and "sally" of levels 2-4, 5-7, 8-10
   // and 11-13. Their counts make a level's friend goal (goalCounts[level][0]).
   static final int[] friendTypes = {1, 7, 12, 18};

   // The world map: levelOrder[slot] is the level in map slot slot, and levelOrder[level] the slot
   // of a level below 14, so the table is its own inverse; levelIcons[level] is the arrow frame
   // that marks the level the player is on. One slot per level 0..13.
   static final int[] levelOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
   /**
    * Level n uses arrow frame n. There are 14 entries, so levels 14..18 have neither an icon nor a
    * map slot.
    */
   static final int[] levelIcons = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

   // 8.8 share of its size by which each upper layer of a stacked object (frameTable rows 1..6)
   // moves off the base toward the screen edge: a quarter, 8 pixels per 32-pixel layer at the edge.
   static final int[] depthScale = {64, 64, 64, 64, 64, 64, 64};

   // The social cues of a level, row levelIndex - 2 (levels 2..18): {op, ms}, op 1..4 a direction
   // (up, right, down, left), 5 fire, 6 a rest; an op of 0 is skipped. Played in a ring.
   static final int[][][] socialCues = {
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}},
      {{1, 1000}, {2, 1000}, {3, 1000}, {4, 1000}, {5, 1000}, {6, 1000}}
   };

   // Move modes a unit cycles through in attack, row actionIndex - 2 (levels 2..18): 0 chase, 1 its
   // attack (attackStep), 2 its charge, 3 skipped. A row must hold a mode other than 3.
   static final int[][] moveTable = {
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2},
      {0, 1, 2}
   };

   // First sheet frames copied over an Animator's grid[animation][direction] (its table read from
   // /anm.bin): Trap's rocktopus cell by cell (it plays animations 0..3), Fighter's spike (its
   // colors) with animations 2k and 2k + 1 sharing row k (it plays 0..12). Every animation starts
   // at sheet frame 0 in every direction, as in the plainest record; the rows cover 16 animations.
   static final int[][] defaultGrid = new int[16][8];
   /**
    * Fighter's animations 2k and 2k + 1 share row k, so its animations 0..12 use rows 0..6 of
    * these 8. Each row has 8 directions; all are 0, so every animation starts at sheet frame 0.
    */
   static final int[][] fighterColors = new int[8][8];

   // Charge time in ms of a TargetedEnemy by variant (levelIndex - 5, levels 5..7), as long as the
   // charge mode that pickMoveMode starts.
   static final int[] delays = {1000, 1000, 1000};

   // Sniper spots in turn on level 18 (indexes into that level's sniper spot list).
   static final int[] sniperOrder = {0};
}
