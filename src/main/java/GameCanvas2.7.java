import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends BaseCanvas implements Runnable, GameListener {
   private static int[] tileTable;
   MIDlet midlet;
   private Graphics graphics;
   SaveManager gameState;
   MenuController menu;
   SpriteState currentMap;
   private boolean fireHeld;
   boolean finished;
   boolean autoPlay;
   int cameraX;
   int phase;
   int frameCounter;
   int mode;
   int dropCount;
   int blinkCount2;
   int colorIndex;
   private boolean active;
   int attackCooldown;
   private int dragOrigin;
   private boolean alive;
   long gameTime;
   private long startTick;
   int frameDelta;
   private int animTick;
   BitmapFont textRenderer;
   AnimatedSprite cursorView;
   Point cameraPos;
   PlayerCreature player;
   private Image[][] tileImages;
   SpriteState[] actors;
   private Vector activeSprites;
   private Vector backObjects;
   Vector actors2;
   SpriteSheet lockArrows;
   private short[][] frameTable;
   private Animator chargerEnemy;
   AnimatedSprite cursorModel;
   int levelIndex;
   SpriteState bossRef;
   boolean rockLoaded;
   static int screenWidth, screenHeight;

   /**
    * Draws one pass of world objects, the background list or the active list, and hidden objects
    * (flags[4]) are skipped. A negative timers[9] means a single image, animation or owner sprite;
    * otherwise timers[9] selects a stacked tile entry in frameTable.
    */
   private void paintSprites(Graphics g, boolean background) {
      Vector list;
      if (background) {
         list = this.backObjects;
      } else {
         list = activeSprites;
      }

      for (int i = 0; i < list.size(); i++) {
         SpriteState obj;
         if ((obj = (SpriteState)list.elementAt(i)).flags[4] == false) {
            if (obj.timers[9] < 0) {
               // Object positions are whole pixels while cameraPos is 8.8 fixed point. For
               // example, timers[5] = 100 with x = 12800 (50 px) gives x = (25600 - 12800) >> 8
               // = 50.
               int x = ((obj.timers[5] << 8) - this.cameraPos.x) >> 8;
               int y = ((obj.timers[6] << 8) - this.cameraPos.y) >> 8;
               // Type 100 in timers[7] is only a 120x120 black square, drawn before culling and
               // with none of the later handling.
               if (obj.timers[7] == 100) {
                  g.setColor(0);
                  g.fillRect(x, y, 120, 120);
                  continue;
               }

               int w;
               int h;
               if (obj.primaryAnim != null) {
                  w = obj.primaryAnim.width;
                  h = obj.primaryAnim.height;
               } else if (obj.owner == null) {
                  w = obj.sprite.getWidth();
                  h = obj.sprite.getHeight();
               } else {
                  w = obj.owner.sheet.frameW[0];
                  h = obj.owner.sheet.frameSrc[0];
               }

               // transforms 4 to 7 swap width and height
               if (obj.animationIndex >= 4) {
                  int tmp = w;
                  w = h;
                  h = tmp;
               }

               // The selected object is never culled, so its pick-up handling below still runs
               // when it is off screen.
               if ((x + w < 0 || x > screenWidth || y + h < 0 || y > screenHeight) && !obj.equals(this.currentMap)) {
                  continue;
               }

               if (obj.primaryAnim != null) {
                  if (obj.timers[10] != 117 && obj.timers[10] != 113) {
                     if (obj.timers[10] == 39) {
                        if (this.autoPlay == false && this.player != null) {
                           obj.primaryAnim.update(this.gameTime, false);
                           // The cooldown counts down by the frame time and is clamped at 0.
                           obj.lastTime -= (long)this.frameDelta;
                           obj.lastTime = Math.max(obj.lastTime, 0L);
                           int reach = (obj.primaryAnim.width >> 1) + ((Unit)this.player).radius;
                           boolean inRange;
                           // Player coordinates are converted from 8.8 to pixels. The trigger
                           // reach is half this object's width plus the player radius plus half
                           // the screen width.
                           if (approxDistance(obj.timers[5], obj.timers[6], ((Unit)this.player).position.x >> 8, ((Unit)this.player).position.y >> 8) < reach + (screenWidth >> 1)) {
                              inRange = true;
                           } else {
                              inRange = false;
                           }

                           if (obj.stateCode == 1 && obj.lastTime <= 0L && obj.flags[3] == false && inRange && (this.player.statusLevels[3] != 6 || this.gameTime >= this.player.timers2[7]) && this.mode != 1) {
                              obj.primaryAnim.play(0, 1);
                              obj.lastTime = 2000L;
                           }

                           // flags[3] makes the chaser release happen only once per object.
                           if (obj.stateCode == 1 && obj.primaryAnim.animIndex == 0 && obj.primaryAnim.currentFrame == obj.primaryAnim.endFrame && obj.flags[3] == false) {
                              obj.flags[3] = true;

                              // three chasers with headings spread around the circle
                              for (int n = 0; n < 3; n++) {
                                 Unit unit;
                                 (unit = new Chaser(this, obj.timers[5] + (obj.primaryAnim.width >> 1), obj.timers[6] + (obj.primaryAnim.height >> 1), 9, this.chargerEnemy, 1)).heading = unit.facing = n * 85;
                                 // Chasers start with the previous position equal to the current
                                 // one.
                                 unit.lastPosition.assignFrom(unit.position);
                                 unit.fleeing = true;
                                 this.actors2.addElement(unit);
                              }
                           }

                           // Once the opening animation has ended and the cooldown has expired, it
                           // plays backwards to frame 0. flags[2] holds it open, but it is cleared
                           // after every draw, so it must be set again each frame.
                           if (this.mode != 1 && obj.primaryAnim.animIndex == 0 && obj.primaryAnim.currentFrame == obj.primaryAnim.endFrame && obj.primaryAnim.state == 1 && obj.lastTime <= 0L && obj.flags[2] == false) {
                              obj.primaryAnim.state = -1;
                              obj.primaryAnim.endFrame = 0;
                              obj.primaryAnim.nextStep = 1;
                           }

                           // When the reverse play reaches frame 0, an armed object (stateCode 1)
                           // goes back to 0 and animation 1 starts with a fresh 2000 ms cooldown.
                           if (obj.primaryAnim.state == -1 && obj.primaryAnim.currentFrame == obj.primaryAnim.endFrame) {
                              if (obj.stateCode == 1) {
                                 obj.stateCode = 0;
                              }

                              obj.primaryAnim.play(1, 2);
                              obj.lastTime = 2000L;
                           }
                        }

                        // The secondary animation mirrors the primary's animation index and frame.
                        obj.secondaryAnim.animIndex = obj.primaryAnim.animIndex;
                        obj.secondaryAnim.draw(g, x, y, obj.primaryAnim.currentFrame, 0, 20, 4);
                     } else {
                        obj.primaryAnim.update(this.gameTime, false);
                        if (obj.primaryAnim.currentFrame == obj.primaryAnim.endFrame) {
                           // This cycles through all animations. Animation 0 is held for 1200 per
                           // step and the others for 100.
                           obj.primaryAnim.play((obj.primaryAnim.animIndex + 1) % obj.primaryAnim.animCount, 1);
                           obj.primaryAnim.delay = obj.primaryAnim.animIndex == 0 ? 1200 : 100;
                        }
                     }
                  } else if (this.autoPlay == false) {
                     obj.primaryAnim.update(this.gameTime, false);
                  }

                  obj.primaryAnim.draw(g, x, y, obj.primaryAnim.currentFrame, 0, 20, 4);
                  // For stateCode 2, the owner is drawn centred on the animation once its first
                  // animation finishes. Its position is set in 8.8.
                  if (obj.stateCode == 2 && obj.primaryAnim.animIndex == 0 && obj.primaryAnim.currentFrame == obj.primaryAnim.endFrame) {
                     obj.owner.setAnimation(this.frameDelta);
                     obj.owner.position.x = (x << 8) + ((obj.primaryAnim.width >> 1) << 8);
                     obj.owner.position.y = (y << 8) + ((obj.primaryAnim.height >> 1) << 8);
                     obj.owner.draw(g, 3, -1);
                  }
               } else if (obj.owner == null) {
                  Image image = obj.sprite;
                  int imageW = image.getWidth();
                  int imageH = image.getHeight();
                  // Types 123 to 125 paint a column from 52 px below the top down one screen
                  // height. Type 123 is shifted 30 px right, and type 125 is 30 px narrower.
                  if (obj.timers[10] == 123) {
                     g.setColor(3166323);
                     g.fillRect(x + 30, y + 52, imageW, screenHeight);
                  } else if (obj.timers[10] == 124) {
                     g.setColor(3166323);
                     g.fillRect(x, y + 52, imageW, screenHeight);
                  }

                  if (obj.timers[10] == 125) {
                     g.setColor(3166323);
                     g.fillRect(x, y + 52, imageW - 30, screenHeight);
                  }

                  // animationIndex is used as the drawRegion transform, and anchor 20 is TOP |
                  // LEFT.
                  BaseCanvas.drawRegion(g, image, 0, 0, imageW, imageH, obj.animationIndex, x, y, 20);
               } else {
                  if (this.autoPlay == false) {
                     obj.owner.setAnimation(this.frameDelta);
                  }

                  obj.owner.position.x = x << 8;
                  obj.owner.position.y = y << 8;
                  obj.owner.draw(g, 20, -1);
               }

               // When the cursor animation has finished, three marks are drawn around the centre:
               // left and right ones 10 px higher, and one in the middle. Anchor 3 is HCENTER |
               // VCENTER.
               if (this.currentMap != null && obj.equals(this.currentMap) && this.cursorModel.currentAnimation.finished) {
                  this.cursorModel.setAnimation(this.frameDelta);
                  this.cursorModel.position.x = (x + (w >> 1) - 10) << 8;
                  this.cursorModel.position.y = (y + (h >> 1) - 10) << 8;
                  this.cursorModel.draw(g, 3, -1);
                  this.cursorModel.position.x = x + (w >> 1) << 8;
                  this.cursorModel.position.y = y + (h >> 1) << 8;
                  this.cursorModel.draw(g, 3, -1);
                  this.cursorModel.position.x = (x + (w >> 1) + 10) << 8;
                  this.cursorModel.position.y = (y + (h >> 1) - 10) << 8;
                  this.cursorModel.draw(g, 3, -1);
               } else if (this.currentMap != null && obj.equals(this.currentMap) && !this.cursorModel.currentAnimation.finished) {
                  if (obj.timers[10] != 113) {
                     obj.flags[4] = true;
                     if (obj.timers[10] == 111 || obj.timers[10] == 122) {
                        // A history entry is level index, type, x and y.
                        int[] entry;
                        (entry = new int[4])[0] = this.levelIndex;
                        entry[1] = obj.timers[10];
                        entry[2] = obj.timers[5];
                        entry[3] = obj.timers[6];
                        this.gameState.history.addElement(entry);
                        if (obj.timers[10] == 122) {
                           // the nearest remaining object of type 103 is taken along
                           SpriteState nearest = null;
                           int best = Integer.MAX_VALUE;

                           // This requires at least one unhidden type 103 object in actors; the
                           // closest one is hidden and recorded with this one.
                           for (int n = 0; n < this.actors.length; n++) {
                              SpriteState other;
                              int dist;
                              if ((other = this.actors[n]).timers[10] == 103 && other.flags[4] == false && (dist = approxDistance(obj.timers[5], obj.timers[6], other.timers[5], other.timers[6])) < best) {
                                 nearest = other;
                                 best = dist;
                              }
                           }

                           nearest.flags[4] = true;
                           int[] linked;
                           (linked = new int[4])[0] = this.levelIndex;
                           linked[1] = nearest.timers[10];
                           linked[2] = nearest.timers[5];
                           linked[3] = nearest.timers[6];
                           this.gameState.history.addElement(linked);
                        }
                     }
                  }

                  this.currentMap = null;
               }
            } else {
               short worldX = obj.timers[5];
               short worldY = obj.timers[6];
               short[] layers = this.frameTable[obj.timers[9]];
               short depth = obj.timers[9];
               int width = this.tileImages[layers[0]][0].getWidth();
               int height = this.tileImages[layers[0]][0].getHeight();
               // These are the centre of the base tile in 8.8 screen space.
               int fixedX = (worldX << 8) - this.cameraPos.x + ((width >> 1) << 8);
               int fixedY = (worldY << 8) - this.cameraPos.y + ((height >> 1) << 8);
               int centerX = fixedX >> 8;
               int centerY = fixedY >> 8;
               if (centerX + (width >> 1) >= 0 && centerX - (width >> 1) <= screenWidth && centerY + (height >> 1) >= 0 && centerY - (height >> 1) <= screenHeight) {
                  g.drawImage(this.tileImages[layers[0]][0], centerX, centerY, 3);
                  // upper layers shift away from the screen centre by their depth
                  int offsetX = 0;
                  int offsetY = 0;
                  // The slope is the distance from the screen centre scaled to 8.8 with its sign
                  // flipped: 0 at the centre and -256 at the right edge. With screenWidth 240 and
                  // centerX 180, slopeX = -(15360 << 8) / 30720 = -128.
                  int deltaY = fixedY - ((screenHeight >> 1) << 8);
                  int slopeY = -((deltaY << 8) / ((screenHeight >> 1) << 8));
                  int deltaX = fixedX - ((screenWidth >> 1) << 8);
                  int slopeX = -((deltaX << 8) / ((screenWidth >> 1) << 8));

                  for (int n = 1; n < layers.length; n++) {
                     // Each layer adds its own size scaled by depthScale / 256, so higher layers
                     // shift further.
                     offsetX += (this.tileImages[layers[n]][0].getWidth() << 8) * LevelTables.depthScale[depth] >> 8;
                     offsetY += (this.tileImages[layers[n]][0].getHeight() << 8) * LevelTables.depthScale[depth] >> 8;
                     // The product stays in 8.8. Because it is subtracted, a negative slope moves
                     // the layer outward.
                     int shiftX = offsetX * slopeX >> 8;
                     int shiftY = offsetY * slopeY >> 8;
                     g.drawImage(this.tileImages[layers[n]][0], centerX - (shiftX >> 8), centerY - (shiftY >> 8), 3);
                  }
               }
            }
         }

         // This is cleared for every listed object, hidden or not, on every pass.
         obj.flags[2] = false;
      }

      // The lock arrows are drawn after the list so they lie on top. They are skipped once
      // rockLoaded is set, and also for a type 30 boss while mode is positive. The radius is half
      // the larger side, centred on the boss.
      if (this.bossRef != null && (this.bossRef.timers[10] != 30 || this.mode <= 0) && !this.rockLoaded) {
         int bossX = this.bossRef.timers[5] - (this.cameraPos.x >> 8);
         int bossY = this.bossRef.timers[6] - (this.cameraPos.y >> 8);
         int bossW;
         int bossH;
         if (this.bossRef.primaryAnim != null) {
            bossW = this.bossRef.primaryAnim.width;
            bossH = this.bossRef.primaryAnim.height;
         } else if (this.bossRef.owner == null) {
            bossW = this.bossRef.sprite.getWidth();
            bossH = this.bossRef.sprite.getHeight();
         } else {
            bossW = this.bossRef.owner.sheet.frameW[0];
            bossH = this.bossRef.owner.sheet.frameSrc[0];
         }

         this.drawOrbit(g, this.lockArrows, Math.max(bossW, bossH) >> 1, bossX + (bossW >> 1), bossY + (bossH >> 1));
      }

   }
}
