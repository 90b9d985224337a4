/*
 * Charging enemy built on a copy of world.spiderEnemy. attackStep aims at the target, waits 750
 * ms, and then charges with speed that doubles each update, for a time taken from
 * LevelTables.delays by variant. It then heads back to where the charge began before picking a new
 * move mode. Touching the player during step 1 cuts the charge short and hits the player. takeHit
 * stuns the enemy for 1000 ms in move mode 4 and gives the kill rewards only on the hit that first
 * kills. Positions are fixed point, shifted right by 8 to get pixels.
 */
import javax.microedition.lcdui.Graphics;

public final class TargetedEnemy extends Unit implements Constants {
   private int variant;
   private Animator animator;
   /**
    * Position saved when a charge begins; the return step steers back to it.
    */
   private Point chargeStart;

   TargetedEnemy(GameCanvas2 world, int x, int y, int variant) {
      super(world, 0, 0, 7, 2);
      this.variant = variant;
      this.facing = world.randomInt(256);
      this.animator = world.spiderEnemy.copy();
      this.animator.frameTime = 140;
      this.radius = 25;
      this.chargeStart = new Point(0, 0);
   }

   final void draw(Graphics graphics, Point camera) {
      int offsetX;
      int offsetY;
      // Animation 8 is the stun from takeHit; only on its last frame, while alive, is the body
      // drawn at the point randomNearbyPoint returns.
      if (this.animator.animation == 8 && this.animator.frame == this.animator.endFrame && this.dying == 0) {
         Point drawn = this.randomNearbyPoint();
         offsetX = drawn.x - camera.x;
         offsetY = drawn.y - camera.y;
      } else {
         offsetX = this.position.x - camera.x;
         offsetY = this.position.y - camera.y;
      }

      if (this.dying == 0) {
         // facing (0-255) reduced to one of eight direction frames
         int direction = (255 & this.facing + 16) >> 5;
         // facing 100 gives (116 & 255) >> 5 = 3.
         this.animator.draw(graphics, offsetX >> 8, offsetY >> 8, this.animator.frame, direction, 3);
         if (this.targetIndex >= 0) {
            // The cursor is raised by the radius, the cursor's height and 2 more pixels above the
            // body.
            this.world.cursorAnim.draw(graphics, offsetX >> 8, (offsetY >> 8) - this.radius - this.world.cursorAnim.fullHeight[0] - 2, this.targetIndex, 20);
         }
      } else {
         this.world.carcassItem.draw(graphics, offsetX >> 8, offsetY >> 8, 0, 3);
      }

      if (this.world.mode == 2) {
         this.drawPoison(graphics, camera);
      }

   }

   final void updateBehavior() {
      this.updateAi(this.world.gameTime);
      if (this.moveMode == 4 && this.world.gameTime > this.nextModeTime) {
         this.animator.play(0);
         this.pickMoveMode();
      }

      // While in state 4, updateBehavior does not call checkCollisions.
      if (this.state != 4) {
         this.checkCollisions(1);
      }

      // attackStep sets awake on each charging update; decay runs once and the flag is cleared.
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
         if (this.state == 4) {
            if (this.moveMode == 0 && this.animator.animation != 0) {
               this.animator.play(0, 2, 180);
            }

            if (this.moveMode == 2) {
               // endFrame is set to the last frame so animation 4... animation 6 plays through;
               // after nextModeTime it runs backward to frame 0, where canSwitchMode is set and
               // the direction stays -1.
               if (this.animator.animation != 6) {
                  this.animator.play(6, 1, 100);
                  this.animator.endFrame = this.animator.frameCount - 1;
               } else if (this.world.gameTime > this.nextModeTime && !this.canSwitchMode && this.animator.direction == 1) {
                  this.animator.playMode = 1;
                  this.animator.direction = -1;
                  this.animator.endFrame = 0;
               } else if (this.animator.direction == -1 && this.animator.frame == 0) {
                  this.canSwitchMode = true;
               }
            }
         } else if (this.state == 5) {
            if (this.animator.animation != 12) {
               this.animator.play(12, 2, 140);
            }
         } else if (this.speed <= MIN_SPEED) {
            if (this.animator.animation != 0) {
               this.animator.play(0, 2, 180);
            }
         } else if (this.animator.animation != 2) {
            this.animator.play(2, 2, 140);
         }

         this.animator.update(this.world.gameTime, false);
      }

   }

   final void onContact(Unit other) {
      if (other.type == 0) {
         PlayerCreature player = (PlayerCreature)other;
         // A dying enemy can still be struck by a dashing player, at most once per 500 ms
         // cooldown.
         if (this.dying == 1 && player.dashUntil > this.world.gameTime && this.world.gameTime > player.hitCooldownUntil) {
            player.hitCooldownUntil = this.world.gameTime + 500L;
            this.takeHit(other);
            return;
         }

         if (this.state == 4) {
            // Contact in step 1, while winding up or charging, ends it at once: return step with a
            // 750 ms limit, speed MIN_SPEED << 4, heading back to chargeStart, and the player
            // takes a hit from this enemy.
            if (this.stepCount == 1) {
               this.armed = false;
               this.stepCount = 2;
               this.nextModeTime = this.world.gameTime + 750L;
               this.speed = MIN_SPEED << 4;
               this.heading = GameCanvas2.directionBetween(this.position, this.chargeStart);
               this.facing = this.heading;
               // Variant 2 also sets the player's timer 3 for 1500 ms and plays sound 16.
               if (this.variant == 2) {
                  player.effectTimers[3] = this.world.gameTime + 1500L;
                  this.world.playSound(16, false);
               }

               other.takeHit(this);
            }

            // This test runs after the charge handling, so one contact can both hit the player
            // and, on path 1, damage the enemy and bounce the player.
            if (player.pathIndex == 1) {
               player.hitCooldownUntil = this.world.gameTime + 500L;
               this.takeHit(other);
               player.pathIndex = 0;
               player.reversed = true;
               player.turnOffset = player.facing;
               player.speed = player.baseSpeed >> 1;
               return;
            }
         }
      }

   }

   final void attackStep() {
      long now = this.world.gameTime;
      long deadline;
      switch(this.stepCount) {
      // Aims at the target, plays animation 10 and allows 750 ms of wind-up.
      case 0:
         this.heading = GameCanvas2.directionBetween(this.position, this.target.position);
         this.facing = this.heading;
         this.stepCount = 1;
         this.animator.play(10);
         deadline = now + 750L;
         break;
      case 1:
         // Not armed and before the deadline: keep winding up. Not armed and past it: start the
         // charge. Armed and past it: end the charge and start the return. Armed and before it:
         // the test fails and speed grows below.
         if (now > this.nextModeTime || !this.armed) {
            if (now <= this.nextModeTime) {
               return;
            }

            if (!this.armed) {
               // remember where the charge started
               this.chargeStart.x = this.position.x;
               this.chargeStart.y = this.position.y;
               this.armed = true;
               this.animator.play(4, 2, 140);
               // The charge starts at twice maxSpeed, and each later update doubles speed up to
               // baseSpeed << 2; with base 40 that caps at 160.
               this.speed = this.maxSpeed << 1;
               this.awake = true;
               deadline = now + LevelTables.delays[this.variant];
               break;
            }

            this.armed = false;
            this.stepCount = 2;
            this.nextModeTime = now + 750L;
            this.speed = MIN_SPEED << 4;
            this.heading = GameCanvas2.directionBetween(this.position, this.chargeStart);
            this.facing = this.heading;
            return;
         }

         this.speed = Math.min(this.speed << 1, this.baseSpeed << 2);
         this.awake = true;
         return;
      case 2:
         // On the way back speed doubles each update but is capped lower, at twice baseSpeed.
         this.speed = Math.min(this.speed << 1, this.baseSpeed << 1);
         this.heading = GameCanvas2.directionBetween(this.position, this.chargeStart);
         this.facing = this.heading;
         // The return ends on timeout, on arriving, or once both velocity parts are at or below
         // MIN_SPEED in size.
         if (this.world.gameTime <= this.nextModeTime && (this.position.x != this.chargeStart.x || this.position.y != this.chargeStart.y) && (Math.abs(this.velocity.x) > MIN_SPEED || Math.abs(this.velocity.y) > MIN_SPEED)) {
            return;
         }

         this.stepCount = 0;
         this.speed = 0;
         this.velocity.y = 0;
         this.velocity.x = 0;
         this.facing = GameCanvas2.directionBetween(this.position, this.target.position);
         this.heading = this.facing;
         // Mode 1 gets 750 ms before the next change, other modes 1500 ms.
         this.moveMode = this.pickMoveMode();
         if (this.moveMode == 1) {
            deadline = now + 750L;
            break;
         }

         deadline = now + 1500L;
         break;
      default:
         return;
      }

      // Only the cases that break store a deadline here; cases that return either keep
      // nextModeTime or set it themselves.
      this.nextModeTime = deadline;
   }

   final void takeHit(Unit attacker) {
      // dying is read before super.takeHit changes it, so the rewards below are given only once.
      int wasDying = this.dying;
      super.takeHit(attacker);
      // A hit stuns only outside modes 2 and 4, playing animation 8 for 1000 ms.
      if (this.moveMode != 2 && this.moveMode != 4) {
         this.moveMode = 4;
         this.animator.play(8, 1);
         this.nextModeTime = this.world.gameTime + 1000L;
      }

      if (this.health <= 0 && wasDying != 1) {
         this.world.incrementCount(0);
         this.world.addCredit(225);
         if (this.world.gameState.levelStars[this.world.levelIndex][0] == 3) {
            this.triggerAlarm();
            this.world.startLevel();
            this.world.showStatLine(3, 168, GameCanvas2.screenHeight * 3 / 4);
         }

         this.world.showStatLine(0, 165, GameCanvas2.screenHeight * 3 / 4);
         // On death the current world mode is not ended here; pendingMode is set to 0 and state to
         // 7.
         this.world.pendingMode = 0;
         this.state = 7;
      }

   }
}
