/**
 * Values and tables shared by the classes that implement it.
 */
interface Constants {

   // ---- Speeds. A speed is in 8.8 pixels per frame (velocity = speed * cos >> 8); a factor is
   // 8.8, so 256 keeps the speed as it is.

   // Floor of every speed: Unit.move never lets friction take a speed below it, and a speed
   // not above it counts as standing still (no velocity, idle animation).
   int MIN_SPEED = 16;
   // Upper clamp of a speed after a collision bounce: 8 pixels a frame, twice the dash speed
   // (maxSpeed << 1) of a creature of base speed 512.
   int MAX_SPEED = 2048;
   // Speed at which the legs run at their normal rate ((walkSpeed << 8) / maxSpeed = 256 for a
   // creature of base speed 512).
   int walkSpeed = 512;

   // Acceleration applied while speed < maxSpeed. It must lift MIN_SPEED (16 * 320 >> 8 = 20), and
   // with FRICTION applied in the same frame it must still gain (320 * 224 >> 8 = 280 > 256).
   int ACCELERATION = 320;
   // Friction applied every frame in Unit.move; the fast player glides longer.
   int FRICTION = 224;
   /**
    * With 240, about 94% of the speed is kept each frame against 87.5% with FRICTION; acceleration
    * still gains over it (320 * 240 >> 8 = 300 > 256).
    */
   int FAST_FRICTION = 240;
   // Slow-down of the player on a sharp turn or in object 114, floored at MIN_SPEED.
   int speedDecay = 128;

   // ---- Trigonometry: a turn is 256 steps, values are 8.8.

   // sinTable[i] = round(256 * sin(2 * pi * i / 256)).
   int[] sinTable = {
      0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92,
      98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177,
      181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234,
      237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256,
      256, 256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239,
      237, 234, 231, 229, 226, 223, 220, 216, 213, 209, 206, 202, 198, 194, 190, 185,
      181, 177, 172, 167, 162, 157, 152, 147, 142, 137, 132, 126, 121, 115, 109, 104,
      98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6,
      0, -6, -13, -19, -25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92,
      -98, -104, -109, -115, -121, -126, -132, -137, -142, -147, -152, -157, -162, -167, -172, -177,
      -181, -185, -190, -194, -198, -202, -206, -209, -213, -216, -220, -223, -226, -229, -231, -234,
      -237, -239, -241, -243, -245, -247, -248, -250, -251, -252, -253, -254, -255, -255, -256, -256,
      -256, -256, -256, -255, -255, -254, -253, -252, -251, -250, -248, -247, -245, -243, -241, -239,
      -237, -234, -231, -229, -226, -223, -220, -216, -213, -209, -206, -202, -198, -194, -190, -185,
      -181, -177, -172, -167, -162, -157, -152, -147, -142, -137, -132, -126, -121, -115, -109, -104,
      -98, -92, -86, -80, -74, -68, -62, -56, -50, -44, -38, -31, -25, -19, -13, -6
   };

   // tanTable[i] = round(256 * tan(2 * pi * i / 256)) for the first quarter turn (i < 64); it
   // rises all the way, as nearestAngleIndex's scan needs.
   int[] tanTable = {
      0, 6, 13, 19, 25, 32, 38, 44, 51, 57, 64, 71, 78, 85, 92, 99,
      106, 113, 121, 129, 137, 145, 153, 162, 171, 180, 190, 200, 210, 221, 232, 244,
      256, 269, 282, 297, 312, 328, 345, 363, 383, 404, 427, 452, 479, 509, 541, 578,
      618, 664, 715, 775, 844, 925, 1022, 1140, 1287, 1475, 1726, 2076, 2599, 3471, 5211, 10428
   };

   // ---- Part rewards. A row is {category, style, label, name}: category 0..9 is the part type
   // 1 << category (horn, eye, ear, mouth, pointy, scale, arm, shell, leg, tail), the row of
   // levelProgress and flags; style 0..2 is its column - 1; label is the category's name string
   // (51..60) and name the part's name string (61..90), shown as "label: name".

   // The part the first tip chain gives on the beach (tip 127, after its bone): the first legs,
   // which the editor's tutorial then asks to fit.
   int[][] TIP_DATA = {
      {8, 0, 51, 61}
   };

   // The part the bone of each level gives, row actionIndex - 1 (levels 1..18). The bone types
   // 13..25 look up the same rows to hide a bone whose part is owned: the beach's bone
   // is type 13 (row 0, the tutorial legs), the bone of level 2..13 is type 12 + level. Levels 1
   // and 14..18 have no bone; their rows repeat the tutorial legs and the boss parts.
   int[][] boneParts = {
      {8, 0, 51, 61},
      {0, 0, 59, 88},
      {0, 1, 59, 89},
      {0, 2, 59, 90},
      {1, 1, 53, 77},
      {1, 2, 53, 78},
      {2, 0, 60, 82},
      {2, 1, 60, 83},
      {2, 2, 60, 84},
      {3, 0, 57, 67},
      {3, 1, 57, 68},
      {3, 2, 57, 69},
      {4, 0, 56, 73},
      {8, 2, 51, 63},
      {8, 2, 51, 63},
      {9, 0, 54, 70},
      {9, 2, 54, 72},
      {9, 1, 54, 71}
   };

   // The part startLevel gives on a level (third friend or a boss), row levelIndex - 2 (levels
   // 2..18). Levels 14..18 repeat the boss parts that tryUnlock picks for them.
   int[][] LEVEL_INTROS = {
      {4, 1, 56, 74},
      {4, 2, 56, 75},
      {5, 0, 58, 85},
      {5, 1, 58, 86},
      {5, 2, 58, 87},
      {6, 0, 52, 64},
      {6, 1, 52, 65},
      {6, 2, 52, 66},
      {7, 0, 55, 79},
      {7, 1, 55, 80},
      {7, 2, 55, 81},
      {8, 1, 51, 62},
      {8, 2, 51, 63},
      {8, 2, 51, 63},
      {9, 0, 54, 70},
      {9, 2, 54, 72},
      {9, 1, 54, 71}
   };

   // The boss parts (unlockStage; tryUnlock: levels 15..18 use rows 0, 1, 3, 2). Four rows, as
   // unlockStage's name text 236 + index must stay below its format text 240.
   int[][] BONUS_UNLOCKS = {
      {8, 2, 51, 63},
      {9, 0, 54, 70},
      {9, 1, 54, 71},
      {9, 2, 54, 72}
   };

   // Energy a right social key gives, by group of three levels ((actionIndex - 2) / 3, levels
   // 2..18); a wrong key costs 15.
   int[] bonusTable = {10, 10, 10, 10, 10, 10};

   // Body offset {dx, dy} for each step of the leg animation (rows indexed by its pos, below the
   // u8 length of an animation script): none.
   int[][] frameOffsetsA = new int[256][2];
   /**
    * As frameOffsetsA: 256 rows, one for every u8 step position, all without offset.
    */
   int[][] frameOffsetsB = new int[256][2];
   /**
    * As frameOffsetsA: 256 rows, one for every u8 step position, all without offset.
    */
   int[][] frameOffsetsC = new int[256][2];

   // Draw order of the part slots by type (sortSlots drops a type not listed, so all ten are).
   int[] slotOrder = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512};

   // ---- Menus.

   // Keys of the cheat code on the main menu (raw key codes: '4', '6', '4', '6'). It must start
   // with 52, and two equal keys in a row would match on one press, as lastKey stays set.
   int[] CHEAT_KEYS = {52, 54, 52, 54};

   // "More games" product ids. productCodes[3] is the Italian edition of productCodes[2]. A
   // product i with productEnabled[i] has the label sheets /pck.bin 117 + 4 * (i - 1) .. + 3, so
   // only 1 and 2.
   String[] productCodes = {"MG0", "MG1", "MG2", "MG3"};
   /**
    * Indexed like productCodes. Products 1 and 2 use label sheets 117..120 and 121..124.
    */
   boolean[] productEnabled = {false, true, true, false};

   // Pop-in of an AnimatedBox: per stage {size in % of the box, duration in ms}. It grows from 0
   // to the full box in the first stage and holds it in the others.
   int[][] BOX_STAGES = {
      {100, 150},
      {100, 50},
      {100, 50},
      {100, 50}
   };
}
