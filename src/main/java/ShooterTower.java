/*
 * Enemy unit that aims at its target, winds up for 500 ms and then fires one, two or three Turret2
 * shots, as set by shotPattern. update runs move, then updateBehavior, then picks an animation
 * from state, moveMode and speed, and advances the animator on world game time. attackStep walks a
 * three-step cycle kept in stepCount. takeHit stuns the tower in move mode 4 and hands out kill
 * rewards once. Positions are fixed point, and >> 8 turns them into screen pixels.
 */
import javax.microedition.lcdui.Graphics;

public final class ShooterTower extends Unit implements Constants {
   private int shotPattern;
   private long nextFireTime;
   private boolean fired;
   private Animator animator;
   /**
    * Three reusable shots; each volley relaunches these same objects and adds them to world.units
    * again.
    */
   private Turret2[] shots = new Turret2[3];

   ShooterTower(GameCanvas2 world, int x, int y, int shotPattern, Animator template) {
      super(world, 0, 0, 12, 2);
      this.shotPattern = shotPattern;
      this.animator = template.copy();
      this.animator.frameTime = 150;
      this.radius = 14;

      for(int i = 0; i < this.shots.length; ++i) {
         this.shots[i] = new Turret2(world, 0, 0, 1, 0);
      }

   }

   final void draw(Graphics graphics, Point camera) {
      int screenX;
      int screenY;
      // Animation 12 is the stun that takeHit plays; while it runs and the tower is alive, it is
      // drawn at the point randomNearbyPoint returns rather than at its position.
      if (this.animator.animation == 12 && this.dying == 0) {
         Point drawn = this.randomNearbyPoint();
         screenX = (drawn.x - camera.x) >> 8;
         screenY = (drawn.y - camera.y) >> 8;
      } else {
         screenX = (this.position.x - camera.x) >> 8;
         screenY = (this.position.y - camera.y) >> 8;
      }

      // facing (0-255) reduced to one of eight direction frames
      int direction = (255 & this.facing + 16) >> 5;
      // Adding 16 centres each 32-step sector: facing 250 gives (266 & 255) >> 5 = 0, and facing
      // 48 gives 64 >> 5 = 2. A dying tower draws the carcass item instead.
      if (this.dying == 0) {
         this.animator.draw(graphics, screenX, screenY, this.animator.frame, direction, 3);
         if (this.targetIndex >= 0) {
            // The target cursor sits above the tower, raised by the radius, the cursor's height
            // and 2 more pixels, and uses frame targetIndex.
            this.world.cursorAnim.draw(graphics, screenX, screenY - this.radius - this.world.cursorAnim.fullHeight[0] - 2, this.targetIndex, 20);
         }
      } else {
         this.world.carcassItem.draw(graphics, screenX, screenY, 0, 3);
      }

      if (this.world.mode == 2) {
         this.drawPoison(graphics, camera);
      }

   }

   final void updateBehavior() {
      this.updateAi(this.world.gameTime);
      // Mode 4 is the stunned mode that takeHit sets; once its deadline passes the tower returns to
      // idle and picks a new mode.
      if (this.moveMode == 4 && this.world.gameTime > this.nextModeTime) {
         this.animator.play(10);
         this.pickMoveMode();
      }

      // stepCount 2 is the firing step of attackStep, so collisions are not checked while it runs.
      if (this.stepCount != 2) {
         this.checkCollisions(1);
      }

      // The awake flag asks for one decay call, so it is cleared right after.
      if (this.awake) {
         this.decay();
         this.awake = false;
      }

   }

   final void update(int delta) {
      super.update(delta);
      if (this.dying <= 0) {
         this.move(delta);
         this.updateBehavior();
         // In state 4 the animation follows moveMode. State 5 plays animation 8. Otherwise a speed
         // above MIN_SPEED plays animation 0, and anything slower plays 10.
         if (this.state == 4) {
            if (this.moveMode == 0 && this.animator.animation != 10) {
               this.animator.play(10, 2, 100);
            }

            if (this.moveMode == 2) {
               // In mode 2, animation 4 plays forward. After nextModeTime it is set to run
               // backward to frame 0, and on reaching that frame canSwitchMode is set and the
               // direction restored. The !canSwitchMode test keeps the reversal from repeating.
               if (this.animator.animation != 4) {
                  this.animator.play(4, 1, 100);
               } else if (this.world.gameTime > this.nextModeTime && !this.canSwitchMode && this.animator.direction == 1) {
                  this.animator.playMode = 1;
                  this.animator.direction = -1;
                  this.animator.endFrame = 0;
               } else if (this.animator.direction == -1 && this.animator.frame == 0) {
                  this.canSwitchMode = true;
                  this.animator.direction = 1;
               }
            }
         } else if (this.state == 5) {
            if (this.animator.animation != 8) {
               this.animator.play(8, 2, 140);
            }
         } else if (this.speed > MIN_SPEED) {
            if (this.animator.animation != 0) {
               this.animator.play(0, 2, 150);
            }
         } else if (this.animator.animation != 10) {
            this.animator.play(10, 2, 100);
         }

         this.animator.update(this.world.gameTime, false);
      }

   }

   final void onContact(Unit other) {
      // Only type 0 is treated as the player and cast to PlayerCreature; any other unit makes the
      // tower aim the opposite way, since 128 is half of the 256-step circle.
      if (other.type == 0) {
         PlayerCreature player = (PlayerCreature)other;
         // A dying tower can still be struck by a dashing player, at most once per 500 ms
         // cooldown.
         if (this.dying == 1 && player.dashUntil > this.world.gameTime && this.world.gameTime > player.hitCooldownUntil) {
            player.hitCooldownUntil = this.world.gameTime + 500L;
            this.takeHit(other);
            return;
         }

         // In state 4, a player on path 1 damages the tower and is bounced: reversed, turnOffset
         // set to its facing, and speed set to half its base speed.
         if (this.state == 4 && player.pathIndex == 1) {
            player.hitCooldownUntil = this.world.gameTime + 500L;
            this.takeHit(other);
            player.pathIndex = 0;
            player.reversed = true;
            player.turnOffset = player.facing;
            player.speed = player.baseSpeed >> 1;
            return;
         }
      } else {
         this.targetFacing = 255 & this.facing + 128;
         return;
      }

   }

   final void attackStep() {
      // Step 0 aims at the target and starts a 500 ms wind-up with animation 6; step 1 waits it
      // out; step 2 plays animation 2, fires on frame 2 and ends on endFrame.
      switch(this.stepCount) {
      case 0:
         this.heading = GameCanvas2.directionBetween(this.position, this.target.position);
         this.facing = this.heading;
         this.nextFireTime = this.world.gameTime + 500L;
         this.stepCount = 1;
         this.animator.play(6, 1);
         return;
      case 1:
         // Before the deadline, case 1 falls through to default and does nothing this update.
         if (this.world.gameTime > this.nextFireTime) {
            this.stepCount = 2;
            this.animator.play(2, 1);
            this.fired = false;
            return;
         }
      default:
         break;
      case 2:
         // Frame 2 can last for several updates; the fired flag keeps it to one volley.
         if (this.animator.frame == 2 && !this.fired) {
            this.fired = true;
            // radius times the cos or sin lookup is added to the fixed-point position before >> 8,
            // so launch receives pixel coordinates a radius ahead along facing.
            int shotX = (this.position.x + this.radius * GameCanvas2.cosLookup(this.facing)) >> 8;
            int shotY = (this.position.y + this.radius * GameCanvas2.sinLookup(this.facing)) >> 8;
            // Pattern 0 fires one shot straight ahead. Pattern 1 fires two at facing ±16, which is
            // 22.5 degrees each side on the 256-step circle. Pattern 2 fires three, at facing and
            // ±21, and passes 2 to launch instead of 1.
            switch(this.shotPattern) {
            case 0:
               this.shots[0].launch(shotX, shotY, 1, this.facing);
               this.world.units.addElement(this.shots[0]);
               break;
            case 1:
               this.shots[0].launch(shotX, shotY, 1, this.facing + 16);
               this.shots[1].launch(shotX, shotY, 1, this.facing - 16);
               this.world.units.addElement(this.shots[0]);
               this.world.units.addElement(this.shots[1]);
               break;
            case 2:
               this.shots[0].launch(shotX, shotY, 2, this.facing);
               this.shots[1].launch(shotX, shotY, 2, this.facing + 21);
               this.shots[2].launch(shotX, shotY, 2, this.facing - 21);
               this.world.units.addElement(this.shots[0]);
               this.world.units.addElement(this.shots[1]);
               this.world.units.addElement(this.shots[2]);
            }
         }

         // On the last frame the tower stops, faces the target again and picks a move mode; mode 1
         // waits 750 ms before the next change, other modes wait 1500 ms.
         if (this.animator.frame == this.animator.endFrame) {
            this.stepCount = 0;
            this.speed = 0;
            this.velocity.y = 0;
            this.velocity.x = 0;
            this.facing = GameCanvas2.directionBetween(this.position, this.target.position);
            this.heading = this.facing;
            this.moveMode = this.pickMoveMode();
            long deadline;
            if (this.moveMode == 1) {
               deadline = this.world.gameTime + 750L;
            } else {
               deadline = this.world.gameTime + 1500L;
            }

            this.nextModeTime = deadline;
            return;
         }
      }

   }

   final void takeHit(Unit attacker) {
      // The dying value is read before super.takeHit changes it, so the kill rewards below run only
      // on the hit that first kills.
      int wasDying = this.dying;
      super.takeHit(attacker);
      // A hit stuns only if the tower is not already in mode 2 or 4. It plays animation 12 for
      // 1000 ms, after which updateBehavior returns it to idle.
      if (this.moveMode != 2 && this.moveMode != 4) {
         this.moveMode = 4;
         this.animator.play(12, 1);
         this.nextModeTime = this.world.gameTime + 1000L;
      }

      if (this.health <= 0 && wasDying != 1) {
         this.world.incrementCount(0);
         this.world.addCredit(225);
         // Extra alarm and stat line only when this kill brings the level's stat 0 to exactly 3.
         if (this.world.gameState.levelStars[this.world.levelIndex][0] == 3) {
            this.triggerAlarm();
            this.world.startLevel();
            this.world.showStatLine(3, 168, GameCanvas2.screenHeight * 3 / 4);
         }

         this.world.showStatLine(0, 165, GameCanvas2.screenHeight * 3 / 4);
         // The current world mode is ended with handleAction, and the mode is then reset to 0.
         this.world.handleAction(this.world.mode);
         this.world.mode = 0;
      }

   }
}
