import javax.microedition.lcdui.Graphics;

/**
 * Creature of levels 11 to 13 (unit type 18), built by spawnEnemies from the shared sally
 * animator. It wanders, fights and dies through Unit's loop like the other creatures of a level
 * group: a hit staggers it for 1000 ms, its move mode 2 (3000 ms for type 18 in pickMoveMode)
 * may end once that time has passed, and its move mode 1 only turns it to its target for 750 ms
 * before the next mode is picked.
 */
public final class Spider extends Unit implements Constants {
   private Animator animator;

   Spider(GameCanvas2 world, int x, int y, Animator template, int variant) {
      // As in ShooterTower, x and y are not passed up: spawnEnemies places the unit. The variant
      // (levelIndex - 11) is not read; the template already has the level's palette.
      super(world, 0, 0, 18, 2);
      // Each sally gets its own copy so frame and timing state are not shared with the others.
      this.animator = template.copy();
      // Half the larger side of sheet frame 0: 64 x 48 gives 32.
      this.radius = Math.max(this.animator.width, this.animator.height) >> 1;
   }

   final void draw(Graphics graphics, Point camera) {
      // Positions are 8.8, so >> 8 gives pixels on screen.
      int screenX = (this.position.x - camera.x) >> 8;
      int screenY = (this.position.y - camera.y) >> 8;
      if (this.dying == 0) {
         // facing (0-255) reduced to one of eight direction frames
         int direction = (255 & this.facing + 16) >> 5;
         // Anchor 3 is HCENTER | VCENTER.
         this.animator.draw(graphics, screenX, screenY, this.animator.frame, direction, 3);
         if (this.targetIndex >= 0) {
            // Above the head: radius, then the cursor's height, then a 2-pixel gap; anchor 20 is
            // TOP | LEFT.
            this.world.cursorAnim.draw(graphics, screenX, screenY - this.radius - this.world.cursorAnim.fullHeight[0] - 2, this.targetIndex, 20);
         }
      } else {
         this.world.carcassItem.draw(graphics, screenX, screenY, 0, 3);
      }

      // Poison is drawn whether or not the unit is dying.
      if (this.world.mode == 2) {
         this.drawPoison(graphics, camera);
      }

   }

   final void updateBehavior() {
      this.updateAi(this.world.gameTime);
      // Move mode 2 may be left once its time has passed; Unit.updateAi then picks the next mode,
      // as it does when the stagger (move mode 4) is over.
      if (this.moveMode == 2 && this.world.gameTime > this.nextModeTime) {
         this.canSwitchMode = true;
      }

      if (this.state != 4) {
         this.checkCollisions(1);
      }

      // awake is cleared after one decay, so decay runs once each time awake is set.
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
         // false: frames advance at the frame time of the last play, not the record's delay.
         this.animator.update(this.world.gameTime, false);
      }

   }

   final void onContact(Unit other) {
      if (other.type == 0) {
         PlayerCreature player = (PlayerCreature)other;
         // A dying sally can still be hit by a dashing player, at most once per 500 ms.
         if (this.dying == 1 && player.dashUntil > this.world.gameTime && this.world.gameTime > player.hitCooldownUntil) {
            player.hitCooldownUntil = this.world.gameTime + 500L;
            this.takeHit(other);
            return;
         }

         // The player's lunge (path index 1) while the sally fights in state 4 is a hit; the
         // player is then bounced back at half speed.
         if (this.state == 4 && player.pathIndex == 1) {
            player.hitCooldownUntil = this.world.gameTime + 500L;
            this.takeHit(other);
            player.pathIndex = 0;
            player.reversed = true;
            player.turnOffset = player.facing;
            player.speed = player.baseSpeed >> 1;
         }
      }

   }

   final void attackStep() {
      long now = this.world.gameTime;
      if (this.stepCount == 0) {
         // Turns to the target and holds still for 750 ms.
         this.heading = GameCanvas2.directionBetween(this.position, this.target.position);
         this.facing = this.heading;
         this.speed = 0;
         this.nextModeTime = now + 750L;
         this.stepCount = 1;
      } else if (now > this.nextModeTime) {
         // pickMoveMode sets the new mode's time itself (and comes back here for move mode 1).
         this.stepCount = 0;
         this.moveMode = this.pickMoveMode();
      }

   }

   final void takeHit(Unit attacker) {
      // The dying value is read before super.takeHit changes it, so the kill below counts once.
      int wasDying = this.dying;
      super.takeHit(attacker);
      // A hit interrupts neither a charge nor a stagger already running, so it cannot extend the
      // 1000 ms.
      if (this.moveMode != 2 && this.moveMode != 4) {
         this.moveMode = 4;
         this.nextModeTime = this.world.gameTime + 1000L;
      }

      // Only the hit that takes health to 0 counts the kill; later hits on a dying sally do not.
      if (this.health <= 0 && wasDying != 1) {
         this.world.incrementCount(0);
         this.world.addCredit(225);
         if (this.world.gameState.levelStars[this.world.levelIndex][0] == 3) {
            this.triggerAlarm();
            this.world.startLevel();
            // Three quarters down the screen: 240 on a 320-pixel screen.
            this.world.showStatLine(3, 168, GameCanvas2.screenHeight * 3 / 4);
         }

         this.world.showStatLine(0, 165, GameCanvas2.screenHeight * 3 / 4);
         // pendingMode 0 makes the world end its mode (handleAction) at the end of the frame.
         this.world.pendingMode = 0;
         this.state = 7;
      }

   }
}
