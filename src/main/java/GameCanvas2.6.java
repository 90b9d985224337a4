import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game screen that reads input into keysDown bits, loads tile maps and level objects, and handles
 * pausing when hidden.
 */
public final class GameCanvas2 extends RegionCanvas implements Runnable, Constants {
   private static int[] tileTable;

   MIDlet midlet;
   private Graphics graphics;
   private boolean running;
   SaveManager gameState;
   MenuController menu;
   SpriteState currentMap;
   boolean finished;
   boolean autoPlay;
   int state;
   int cameraX;
   int phase;
   private int lastKey;
   int frameCounter;
   int mode;
   int dropCount;
   long startTime;
   long deadline;
   private boolean flashing;
   private boolean active;
   private int pendingKey;
   private int pendingTouchX;
   int pendingTouchY;
   int attackCooldown;
   int pressY;
   private int dragX;
   private int dragOrigin;
   private String footerText;
   private String helpText2;
   private boolean alive;
   boolean hasSavedGame;
   long gameTime;
   private long lastTime;
   private long startTick;
   private long frameStart;
   private int animTick;
   String[] strings;
   BitmapFont textRenderer;
   private int enemyCount;
   private int mapOffsetY;
   private int columnCount;
   private int mapCols;
   private int mapRows;
   private int tileSizeFixed;
   private int bossIndex;
   private int bossPhase;
   private int clipY;
   private int mapWidth;
   private int mapHeight;
   private Image backgroundImage2;
   private short[][] tileMap;
   PlayerCreature player;
   private Image[][] tileImages;
   SpriteState[] actors;
   Vector entities;
   private Vector activeSprites;
   private Vector backObjects;
   Vector[] objectsByType;
   private short[][] frameTable;
   SpriteSheet effectLayer;
   private AnimatedSprite bones;
   int levelIndex;
   SpriteState bossRef;
   private int animTick2;
   Vector hitboxes;
   private int margin2;
   static int screenWidth;
   static int screenHeight;
   MidiPlayer animator;
   private boolean landscape = false;

   public final void paint(Graphics g) {
      this.graphics = g;
      // In landscape only the help message is drawn, and key events are ignored.
      if (this.landscape) {
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(255, 255, 255);
         // The wrapped text is stored back into helpText2, so each repaint wraps the previous
         // result again.
         char[] wrapped = this.textRenderer.wrapText(this.helpText2, screenWidth - 20);
         this.helpText2 = new String(wrapped);
         this.textRenderer.drawText(g, this.helpText2, screenWidth >> 1, (screenHeight >> 1) - this.textRenderer.textWidth(this.strings[293].toCharArray()), 3);
      }
   }

    protected final void keyPressed(int key) {
      if (this.landscape) {
         return;
      }

      if ((long)0 > System.currentTimeMillis()) {
         return;
      }

      this.lastKey = key;
      // Bit per key in keysDown: the soft keys use 131072 and 262144, '#' and '*' use 1048576 and
      // 524288, and digit d uses 128 << d. The game actions map as UP 2, DOWN 4, LEFT 8, RIGHT 16
      // and FIRE 32.
      switch(key) {
      case -7:
      case 7:
         super.keysDown |= 262144;
         break;
      case -6:
      case 6:
         super.keysDown |= 131072;
         break;
      case 35:
         super.keysDown |= 1048576;
         break;
      case 42:
         super.keysDown |= 524288;
         break;
      case 48:
         super.keysDown |= 128;
         break;
      case 49:
         super.keysDown |= 256;
         break;
      case 50:
         super.keysDown |= 512;
         break;
      case 51:
         super.keysDown |= 1024;
         break;
      case 52:
         super.keysDown |= 2048;
         break;
      case 53:
         super.keysDown |= 4096;
         break;
      case 54:
         super.keysDown |= 8192;
         break;
      case 55:
         super.keysDown |= 16384;
         break;
      case 56:
         super.keysDown |= 32768;
         break;
      case 57:
         super.keysDown |= 65536;
         break;
      // getGameAction may throw IllegalArgumentException for a code with no mapping, which is
      // swallowed here.
      default:
         try {
            this.frameCounter = this.getGameAction(key);
            switch(this.frameCounter) {
            case 1:
               super.keysDown |= 2;
               break;
            case 2:
               super.keysDown |= 8;
               break;
            case 5:
               super.keysDown |= 16;
               break;
            case 6:
               super.keysDown |= 4;
               break;
            case 8:
               super.keysDown |= 32;
            }
         } catch (Exception e) {
         }
      }

      // frameCounter holds the game action. The raw key code is stored only when it is still 0
      // afterwards, so the two kinds of value share this field.
      if (this.frameCounter == 0) {
         this.frameCounter = key;
      }

   }

   protected final void keyReleased(int key) {
      if (this.landscape) {
         return;
      }

      if ((long)0 > System.currentTimeMillis()) {
         return;
      }

      // This mapping must match keyPressed bit for bit, or a released key keeps its bit.
      switch(key) {
      case -7:
      case 7:
         this.consumeKey(262144);
         break;
      case -6:
      case 6:
         this.consumeKey(131072);
         break;
      case 35:
         this.consumeKey(1048576);
         break;
      case 42:
         this.consumeKey(524288);
         break;
      case 48:
         this.consumeKey(128);
         break;
      case 49:
         this.consumeKey(256);
         break;
      case 50:
         this.consumeKey(512);
         break;
      case 51:
         this.consumeKey(1024);
         break;
      case 52:
         this.consumeKey(2048);
         break;
      case 53:
         this.consumeKey(4096);
         break;
      case 54:
         this.consumeKey(8192);
         break;
      case 55:
         this.consumeKey(16384);
         break;
      case 56:
         this.consumeKey(32768);
         break;
      case 57:
         this.consumeKey(65536);
         break;
      default:
         try {
            switch(this.getGameAction(key)) {
            case 1:
               this.consumeKey(2);
               break;
            case 2:
               this.consumeKey(8);
               break;
            case 3:
            case 4:
            case 7:
            default:
               break;
            case 5:
               this.consumeKey(16);
               break;
            case 6:
               this.consumeKey(4);
               break;
            case 8:
               this.consumeKey(32);
            }
         } catch (Exception e) {
         }
      }

   }

    /**
     * pendingKey records the last touch phase: 0 pressed, 1 dragged, 2 released. startTime is
     * pushed 700 ms ahead on each press and drag.
     */
    protected final void pointerPressed(int x, int y) {
      System.currentTimeMillis();
      this.startTime = System.currentTimeMillis() + 700L;
      this.deadline = System.currentTimeMillis();
      this.flashing = true;
      this.pendingKey = 0;
      this.pendingTouchX = x;
      this.pendingTouchY = y;
      this.attackCooldown = x;
      this.pressY = y;
      this.dragX = x;
      this.dragOrigin = y;
   }

   protected final void pointerDragged(int x, int y) {
      this.startTime = System.currentTimeMillis() + 700L;
      this.pendingTouchX = x;
      this.pendingTouchY = y;
      // Drag coordinates are only taken while a press is still held.
      if (this.flashing) {
         this.pendingKey = 1;
         this.dragX = x;
         this.dragOrigin = y;
      }

   }

   protected final void pointerReleased(int x, int y) {
      this.pendingKey = 2;
      this.flashing = false;
      this.pendingTouchX = x;
      this.pendingTouchY = y;
      this.dragX = x;
      this.dragOrigin = y;
   }

   /**
    * running marks the canvas as hidden. lastTime set to -1 tells showNotify to reload it from
    * gameTime. Keys are cleared so none stay held while hidden.
    */
   protected final void hideNotify() {
      super.keysDown = 0;
      if (!this.running) {
         System.out.println("HideNotify()");
         this.lastTime = -1L;
         this.running = true;
      }

      if (this.animator != null) {
         System.out.println("Pause sounds");
         this.animator.pause();
         GameCanvas2 self = this;
         this.animator.stopAll();
      }

   }

   protected final void showNotify() {
      if (this.running) {
         this.returnToMenu();
         System.out.println("ShowNotify()");
         if (this.lastTime == -1L) {
            this.lastTime = this.gameTime;
         }
      }

      // A track that is waiting is replayed once, then cleared back to -1.
      if (this.animator != null && this.gameState != null && this.gameState.loaded && this.animator.pendingTrack != -1) {
         this.animator.play(this.animator.pendingTrack, true);
         this.animator.pendingTrack = -1;
      }

      // Input state is cleared on return, so presses made before hiding are not acted on.
      super.keysDown = 0;
      this.frameCounter = 0;
      super.keysPressed = 0;
      this.running = false;
   }

   final void playSound(int track, boolean loop) {
      // Sound plays only after loading has finished and while the canvas is shown.
      if (this.gameState.loaded && !this.running) {
         this.animator.play(track, loop);
      }

   }

   private void returnToMenu() {
      // This only acts in state 3, and not when alive is set and animTick2 is 1. Level 14 and
      // setup mode go to the team setup menu instead of the team menu.
      if (this.state == 3) {
         if (!this.alive || this.animTick2 != 1) {
            if (this.mode == 0) {
               ((Unit)this.player).target = null;
            }

            if (this.levelIndex == 14 || this.gameState.setupMode) {
               this.menu.showMenu(this.menu.teamSetupMenu);
            } else {
               this.menu.showMenu(this.menu.teamMenu);
            }

            this.autoPlay = true;
            this.menu.layoutHeaderFooter();
            this.state = 1;
         }

      }
   }

   final void vibrate() {
      if (this.gameState.started) {
         int duration = 500;
         Spore2.display.vibrate(500);
      }

   }

   private void loadSprites(String filename, int[] data) {
      // Header: two bytes that are skipped, then tile size, columns and rows as shorts. A read
      // error leaves the earlier fields as they were.
      try {
         this.backgroundImage2 = Image.createImage("/" + filename + ".png");
         InputStream in = this.midlet.getClass().getResourceAsStream("/" + filename + ".bin");
         DataInputStream stream = new DataInputStream(in);
         stream.readByte();
         stream.readByte();
         this.columnCount = stream.readShort();
         // Tile size in 8.8 fixed point, matching the fixed-point map bounds below.
         this.tileSizeFixed = this.columnCount << 8;
         this.mapCols = stream.readShort();
         this.mapRows = stream.readShort();
         // tileMap is indexed [column][row], although the file lists tiles row by row.
         this.tileMap = new short[this.mapCols][];

         int col;
         for(col = 0; col < this.mapCols; ++col) {
            this.tileMap[col] = new short[this.mapRows];
            this.animateLoading();
         }

         // tiles are stored row by row
         int row;
         for(row = 0; row < this.mapRows; ++row) {
            for(col = 0; col < this.mapCols; ++col) {
               this.tileMap[col][row] = stream.readShort();
               this.animateLoading();
            }
         }

         // Multiplication binds before the shift, so this is the map width in pixels in 8.8 fixed
         // point: 40 columns of 16 pixels give 640 << 8 = 163840.
         this.bossIndex = this.mapCols * this.columnCount << 8;
         this.bossPhase = this.mapRows * this.columnCount << 8;
         // Number of tiles needed to cover the screen, rounded up: 240 / 16 gives 15, while 250 /
         // 16 gives 16 so a partial column is still drawn.
         this.enemyCount = screenWidth % this.columnCount == 0 ? screenWidth / this.columnCount : screenWidth / this.columnCount + 1;
         this.mapOffsetY = screenHeight % this.columnCount == 0 ? screenHeight / this.columnCount : screenHeight / this.columnCount + 1;
      } catch (Exception e) {
      }

   }

   private void loadLevel(String mapName) {
      this.currentMap = null;
      this.mapWidth = 0;
      this.mapHeight = 0;
      AnimationData huskFrames = null;
      AnimationData huskShadowFrames = null;
      AnimationData quicksandFrames = null;
      SpriteSheet cloudSheet = null;
      this.frameTable = (short[][])null;

      // Any read error ends the load silently. Fields already set keep their values, and the
      // actors after the failing record stay null.
      try {
         InputStream in = this.midlet.getClass().getResourceAsStream("/" + mapName + ".plc");
         DataInputStream stream = new DataInputStream(in);
         // File layout: variant count byte, definition count, definitions, object count, then one
         // record per object.
         byte variantCount = stream.readByte();
         int defCount = stream.readUnsignedShort();
         // per image: kind, x, y, width, height
         short[][] defs = new short[defCount][];

         int def;
         for(def = 0; def < defCount; ++def) {
            defs[def] = new short[5];
            defs[def][0] = (short)stream.readUnsignedByte();
            defs[def][1] = (short)stream.readUnsignedShort();
            defs[def][2] = (short)stream.readUnsignedShort();
            defs[def][3] = (short)stream.readUnsignedShort();
            // Only kind 0 definitions carry a height. For other kinds the stored width is halved
            // and the height stays 0.
            if (defs[def][0] == 0) {
               defs[def][4] = (short)stream.readUnsignedShort();
            } else {
               short[] entry = defs[def];
               entry[3] >>= 1;
            }
         }

         int objectCount = stream.readUnsignedShort();
         this.objectsByType = new Vector[23];

         for(int type = 0; type < this.objectsByType.length; ++type) {
            this.objectsByType[type] = new Vector();
            this.animateLoading();
         }

         this.hitboxes = new Vector();
         if (this.levelIndex >= 2 && this.levelIndex <= 4) {
            cloudSheet = this.effectLayer;
         } else if (this.levelIndex >= 5 && this.levelIndex <= 7) {
            Image cloudImage = Image.createImage("/gascloud.png");
            cloudSheet = new SpriteSheet(cloudImage, 28);
         } else if (this.levelIndex >= 11 && this.levelIndex <= 13) {
            huskFrames = new AnimationData("husk", 32);
            huskShadowFrames = new AnimationData("husk_shadow", 33);
            quicksandFrames = new AnimationData("quicksand", 100);
         }

         this.bossRef = null;
         this.tileImages = new Image[200][];

         for(int id = 0; id < this.tileImages.length; ++id) {
            // Each image id gets slot 0 for the default image plus one slot per palette variant.
            this.tileImages[id] = new Image[variantCount + 1];
         }

         this.actors = new SpriteState[objectCount];
         this.frameTable = new short[7][];
         if (this.levelIndex >= 2 && this.levelIndex <= 4 || this.levelIndex == 15) {
            this.frameTable[1] = new short[]{14, 15, 16, 17};
            this.frameTable[3] = new short[]{31, 32, 33, 34};
         }

         if (this.levelIndex >= 8 && this.levelIndex <= 10 || this.levelIndex == 18) {
            this.frameTable[5] = new short[]{46, 47, 48};
         }

         if (this.levelIndex >= 11 && this.levelIndex <= 13 || this.levelIndex == 17) {
            this.frameTable[4] = new short[]{65, 66, 67, 68};
         }

         if (this.levelIndex >= 5 && this.levelIndex <= 7 || this.levelIndex == 15) {
            this.frameTable[6] = new short[]{83, 84, 85};
         }

         int index;
         int lowFlags;
         // frameTable row 0 is never filled, so the preload starts at row 1. Every id listed there
         // is loaded into its default slot 0.
         for(index = 1; index < this.frameTable.length; ++index) {
            if (this.frameTable[index] != null) {
               for(lowFlags = 0; lowFlags < this.frameTable[index].length; ++lowFlags) {
                  this.tileImages[this.frameTable[index][lowFlags]][0] = loadImage(this.frameTable[index][lowFlags]);
                  this.animateLoading();
               }
            }
         }

         for(index = 0; index < this.actors.length; ++index) {
            SpriteState actor = new SpriteState();
            // timers layout: 0 kind, 1 and 2 bound origin, 3 and 4 bound size, 5 and 6 raw
            // position, 7 definition and image id, 8 variant, 9 copy of small types, 10 object
            // type.
            short posX = actor.timers[5] = (short)readVarInt(stream);
            short posY = actor.timers[6] = (short)readVarInt(stream);
            actor.timers[7] = (short)readVarInt(stream);
            stream.readByte();
            actor.timers[10] = (short)stream.readByte();
            // The variant is a signed byte, and -1 means the default image. Image slots are always
            // variant + 1, so -1 lands in slot 0.
            actor.timers[8] = (short)stream.readByte();
            // Low byte bit 0 picks the front list (activeSprites) over backObjects, and bit 1
            // means no image is loaded. High byte bit 0 goes to flags[1], and bits 1 to 3 give an
            // orientation from 0 to 7.
            lowFlags = stream.readUnsignedByte();
            int highFlags = stream.readUnsignedByte();
            actor.flags[0] = (lowFlags & 1) != 0;
            actor.flags[1] = (highFlags & 1) != 0;
            boolean noImage = (lowFlags & 2) != 0;
            actor.animationIndex = highFlags >> 1 & 7;

            actor.timers[0] = defs[actor.timers[7]][0];
            actor.timers[1] = (short)(posX + defs[actor.timers[7]][1]);
            actor.timers[2] = (short)(posY + defs[actor.timers[7]][2]);
            actor.timers[3] = defs[actor.timers[7]][3];
            actor.timers[4] = defs[actor.timers[7]][4];
            // mapWidth and mapHeight grow to the furthest right and bottom edge of any actor. Both
            // start at 0 for each level.
            if (actor.timers[1] + actor.timers[3] >= this.mapWidth) {
               this.mapWidth = actor.timers[1] + actor.timers[3];
            }

            if (actor.timers[2] + actor.timers[4] >= this.mapHeight) {
               this.mapHeight = actor.timers[2] + actor.timers[4];
            }

            int slotIndex;
            if (actor.timers[10] == 111 || actor.timers[10] == 122 || actor.timers[10] == 103) {
               // History records are {level, type, raw x, raw y}. A matching record hides the
               // object through flags[4].
               for(slotIndex = 0; slotIndex < this.gameState.history.size(); ++slotIndex) {
                  int[] record = (int[])this.gameState.history.elementAt(slotIndex);
                  if (this.levelIndex == record[0] && actor.timers[10] == record[1] && actor.timers[5] == record[2] && actor.timers[6] == record[3]) {
                     actor.flags[4] = true;
                  }
               }
            }

            if (actor.timers[10] >= 13 && actor.timers[10] <= 25) {
               actor.owner = this.bones;
               // Types 13 to 25 index slotTable rows 0 to 12.
               slotIndex = actor.timers[10] - 13;
               if (this.gameState.levelProgress[slotTable[slotIndex][0]][slotTable[slotIndex][1] + 1] == 1) {
                  actor.flags[4] = true;
               }
            } else if (actor.timers[10] != 103 && actor.timers[10] != 105) {
               if (actor.timers[10] == 117) {
                  actor.primaryAnim = new Animator(quicksandFrames, 69);
                  actor.primaryAnim.configure(0, 2, 140);
                  // The actor index sets the start frame, so neighbouring copies run out of phase:
                  // with 4 frames, actor 6 starts on frame 2.
                  actor.primaryAnim.frameIndex = index % actor.primaryAnim.frameCount;
               } else if (actor.timers[10] == 52) {
                  if (this.gameState.levelStars[15][4] == 0) {
                     actor.owner = new AnimatedSprite(new SpriteSheet("exploder_tail", 20), 13);
                     actor.owner.currentAnimation.reset();
                     actor.owner.currentAnimation.frameNumber = index % actor.owner.currentAnimation.frames.length;
                  } else {
                     actor.flags[4] = true;
                  }
               } else if (actor.timers[10] == 112 && this.gameState.active) {
                  // Types 112 and 113 load their image into the variant slot even when it is
                  // already filled, and type 112 is then hidden.
                  this.tileImages[actor.timers[7]][actor.timers[8] + 1] = loadImage(actor.timers[7]);
                  actor.flags[4] = true;
               } else if (this.levelIndex != 14 && actor.timers[10] == 113 && this.gameState.active) {
                  AnimationData fireFrames = new AnimationData("fire", 22);
                  actor.primaryAnim = new Animator(fireFrames, 15);
                  actor.primaryAnim.configure(0, 2, 140);
                  actor.primaryAnim.frameIndex = index % actor.primaryAnim.frameCount;
                  this.tileImages[actor.timers[7]][actor.timers[8] + 1] = loadImage(actor.timers[7]);
               } else if (!noImage && this.tileImages[actor.timers[7]][actor.timers[8] + 1] == null) {
                  if (actor.timers[8] == -1) {
                     // Image id 100 never gets a default image here.
                     if (actor.timers[7] != 100) {
                        this.tileImages[actor.timers[7]][actor.timers[8] + 1] = loadImage(actor.timers[7]);
                     }
                  } else {
                     Image[] variants = this.tileImages[actor.timers[7]];
                     int slot = actor.timers[8] + 1;
                     short imageId = actor.timers[7];
                     short variant = actor.timers[8];
                     int[] palette = this.readPalette("/" + 110 + ".bin", variant);
                     Image image;
                     // Without a palette for this variant the plain image is used. If that also
                     // fails, the slot stays null and only an error line is printed.
                     if (palette == null) {
                        if ((image = loadImage(imageId)) == null) {
                           System.gc();
                           System.out.println("error: imageID: " + imageId);
                        }
                     } else {
                        System.gc();
                        image = loadPaletteImage(Integer.toString(imageId), palette);
                     }

                     variants[slot] = image;
                  }
               }
            } else {
               // cloudSheet is only assigned for levels 2 to 7, and everywhere else it is null at
               // this point.
               if (actor.timers[10] == 103) {
                  actor.owner = new AnimatedSprite(cloudSheet, 67);
               } else {
                  actor.owner = new AnimatedSprite(cloudSheet, 18);
               }

               actor.owner.currentAnimation.reset();
               actor.owner.currentAnimation.frameNumber = index % actor.owner.currentAnimation.frames.length;
            }

            actor.sprite = this.tileImages[actor.timers[7]][actor.timers[8] + 1];
            if (this.levelIndex == 14 && actor.timers[10] == 113) {
               this.objectsByType[0].addElement(actor);
            }

            // re-anchor the bounds for rotated or mirrored placements
            if (actor.animationIndex != 0) {
               short defX = defs[actor.timers[7]][1];
               short defY = defs[actor.timers[7]][2];
               short defW = defs[actor.timers[7]][3];
               short defH = defs[actor.timers[7]][4];
               int width = actor.sprite.getWidth();
               int height = actor.sprite.getHeight();
               // A mirrored or rotated kind 0 placement can swap its corners, so the smaller
               // transformed coordinate is taken as the new top-left.
               if (actor.timers[0] == 0) {
                  FixedPoint corner = FixedPoint.createOriented(defX, defY, width, height, actor.animationIndex);
                  FixedPoint farCorner = FixedPoint.createOriented(defX + defW, defY + defH, width, height, actor.animationIndex);
                  actor.timers[1] = (short)(posX + Math.min(roundFixed(corner.x), roundFixed(farCorner.x)));
                  actor.timers[2] = (short)(posY + Math.min(roundFixed(corner.y), roundFixed(farCorner.y)));
               } else {
                  FixedPoint corner = FixedPoint.createOriented(defX, defY, width, height, actor.animationIndex);
                  actor.timers[1] = (short)(posX + roundFixed(corner.x));
                  actor.timers[2] = (short)(posY + roundFixed(corner.y));
               }
            }

            if (actor.timers[0] == 0) {
               switch(actor.animationIndex) {
               // Orientations 4 to 7 turn the bounds a quarter turn, so width and height trade
               // places. This runs after the re-anchoring above, which still uses the unswapped
               // definition size.
               case 4:
               case 5:
               case 6:
               case 7:
                  short swap = actor.timers[3];
                  actor.timers[3] = actor.timers[4];
                  actor.timers[4] = swap;
               default:
               }
            }

            if (actor.timers[10] > 0 && actor.timers[10] <= 6) {
               actor.timers[9] = actor.timers[10];
            } else if (actor.timers[10] >= 30 && actor.timers[10] <= 59) {
               if (actor.timers[10] != 40 && actor.timers[10] != 43) {
                  if (actor.timers[10] == 51) {
                     if (this.state == 3 && !this.autoPlay) {
                        FixedPoint hitPoint = new FixedPoint(actor.timers[5], actor.timers[6]);
                        // The hit point is the sprite's bottom centre. Half the width is shifted
                        // into 8.8 fixed point: a 40 pixel wide sprite adds 20 << 8 = 5120.
                        hitPoint.x += actor.sprite.getWidth() >> 1 << 8;
                        hitPoint.y += actor.sprite.getHeight() << 8;
                        // On level 18 the hitbox is left out once levelStars[18][4] is positive.
                        if (this.gameState.levelStars[18][4] <= 0 || this.levelIndex != 18) {
                           this.hitboxes.addElement(hitPoint);
                        }

                        // Math.max(15, 25) is always 25, so a 40 pixel sprite gives a margin of
                        // 65.
                        this.margin2 = actor.sprite.getWidth() + Math.max(15, 25);
                     }
                  } else if (actor.timers[10] == 39) {
                     // huskFrames and huskShadowFrames are only created for levels 11 to 13, and
                     // are null on other levels.
                     actor.primaryAnim = new Animator(huskFrames, 20);
                     actor.secondaryAnim = new Animator(huskShadowFrames, 21);
                     actor.primaryAnim.configure(1, 2, 140);
                     actor.primaryAnim.frameIndex = index % actor.primaryAnim.frameCount;
                     actor.stateCode = 1;
                     actor.lastTime = 2000L;
                  } else {
                     int typeIndex;
                     // Object types 30 to 52 map onto the 23 vectors at type minus 30, with type
                     // 46 redirected into slot 3; types 40 and 43 go to slot 4 instead.
                     if ((typeIndex = actor.timers[10] - 30) == 16) {
                        this.objectsByType[3].addElement(actor);
                     } else {
                        this.objectsByType[typeIndex].addElement(actor);
                     }

                     if (actor.timers[10] == 35) {
                        actor.flags[4] = true;
                     }
                  }
               } else {
                  this.objectsByType[4].addElement(actor);
               }
            }

            // Type 30 is always added to entities, even when hidden or when flags[1] is set.
            if (!actor.flags[1] && !actor.flags[4] || actor.timers[10] == 30) {
               this.entities.addElement(actor);
            }

            if (actor.flags[0]) {
               this.activeSprites.addElement(actor);
            } else {
               this.backObjects.addElement(actor);
            }

            this.actors[index] = actor;
            this.animateLoading();
         }
      } catch (Exception e) {
      }

   }
}
