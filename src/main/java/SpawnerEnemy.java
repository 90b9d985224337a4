/*
 * Enemy driven by a phase machine in updateBehavior. It waits hidden in phase 0 and then plays
 * animation 0 in phase 1 and animation 1 in phase 2. After that it either idles (phase 4) or makes
 * strikes (phases 5 and 6), then plays animation 6 in phase 3 and moves to a new spawn point.
 * update advances the animator before updateBehavior, so frame tests see the current update's
 * frame. A type 19 unit that touches it in phase 2 during world mode 3 is grabbed in phase 7, and
 * the spawner then takes a hit with that unit as attacker.
 */
import javax.microedition.lcdui.Graphics;

public final class SpawnerEnemy extends Unit implements Constants {
   private long nextActionTime;
   int phase;
   private int hitCount;
   private int targetHits;
   /**
    * Flips between 0 and 1 after each phase 2, starting at 0, so the first cycle idles in phase 4
    * and the next one strikes in phase 5.
    */
   private int toggle;
   private Animator animator;
   private boolean struck;
   private Unit grabbedActor;
   /**
    * A single spark object, relaunched and re-added to world.units for each strike.
    */
   private Turret2 spark;

   SpawnerEnemy(GameCanvas2 world, int x, int y, int variant, Animator template) {
      super(world, 0, 0, 8, 3);
      this.target = world.player;
      this.animator = template.copy();
      this.radius = 62;
      this.animator.frameTime = 200;
      // Places itself on a spawn object of its type when built and again each time it rises.
      world.placeSprite(this, true);
      this.paused = true;
      this.facing = 64;
      this.spark = new Turret2(world, 0, 0, 0, 0);
   }

   final void draw(Graphics graphics, Point camera) {
      // Nothing is drawn in phase 0.
      if (this.phase != 0) {
         this.animator.draw(graphics, (this.position.x - camera.x) >> 8, (this.position.y - camera.y) >> 8, this.animator.frame, 0, 3);
      }

   }

   final void updateBehavior() {
      long now = this.world.gameTime;
      int frame = this.animator.frame;
      switch(this.phase) {
      case 0:
         if (now > this.nextActionTime) {
            this.phase = 1;
            this.nextActionTime = now + 1000L;
            this.animator.play(0, 2, 200);
         }
         break;
      case 1:
         if (now > this.nextActionTime) {
            this.phase = 2;
            this.animator.play(1, 1, 200);
         }
         break;
      case 2:
         if (frame == this.animator.endFrame) {
            if (this.toggle != 0) {
               // targetHits is the number of strikes this cycle; each strike waits 2000 ms in
               // phase 5 first, and hitCount counts them.
               this.targetHits = this.world.randomInt(3) + 1;
               this.phase = 5;
               this.animator.play(2, 2, 200);
               this.nextActionTime = now + 2000L;
               this.hitCount = 0;
            } else {
               this.phase = 4;
               this.nextActionTime = now + 2000L;
               this.animator.play(3, 2, 200);
            }

            this.toggle = (this.toggle + 1) % 2;
         }
         break;
      case 3:
         if (frame == this.animator.endFrame) {
            this.phase = 0;
            // The spawner stays hidden for 2000 ms plus randomInt(3000), then placeSprite moves it
            // to a new spawn point.
            this.nextActionTime = now + 2000L + this.world.randomInt(3000);
            this.world.placeSprite(this, true);
         }
         break;
      case 4:
         if (now > this.nextActionTime) {
            this.phase = 3;
            this.animator.play(6, 1, 200);
         }
         break;
      case 5:
         if (now > this.nextActionTime) {
            this.phase = 6;
            this.struck = false;
            this.animator.play(5, 1, 100);
         }
         break;
      case 6:
         // struck keeps frame 4 from launching more than one spark per strike animation. The spark
         // starts at the centre x and at half the animation height minus 20 below the centre, so a
         // height of 80 places it 20 pixels down.
         if (frame == 4 && !this.struck) {
            ++this.hitCount;
            this.struck = true;
            this.spark.launch(this.position.x >> 8, (this.position.y >> 8) + (this.animator.height >> 1) - 20, 0, this.facing);
            this.world.units.addElement(this.spark);
         }

         if (frame == this.animator.endFrame) {
            // Once enough strikes are made it goes to phase 3; otherwise it waits another 2000 ms
            // in phase 5 and strikes again.
            if (this.hitCount >= this.targetHits) {
               this.phase = 3;
               this.animator.play(6, 1, 200);
            } else {
               this.animator.play(2, 2, 200);
               this.nextActionTime = now + 2000L;
               this.phase = 5;
            }
         }
         break;
      case 7:
         if (frame == this.animator.endFrame) {
            this.phase = 3;
            this.animator.play(6, 1, 200);
            // The grabbed unit is passed as the attacker to the spawner's own takeHit.
            this.takeHit(this.grabbedActor);
         }
      }

   }

   final void update(int delta) {
      super.update(delta);
      this.animator.update(this.world.gameTime, false);
      this.updateBehavior();
   }

   final void onContact(Unit other) {
      if (other.type == 0) {
         Unit player = other;
         // In phase 2 a touching player is pushed back: reversed, turnOffset set to its facing,
         // and speed set to half its base speed.
         if (this.phase == 2) {
            player.reversed = true;
            player.turnOffset = player.facing;
            player.speed = player.baseSpeed >> 1;
         }
      }

      // Grabbing needs world mode 3, a unit of type 19 and phase 2; the frame-3 test is covered
      // by the plain phase-2 test.
      if (this.world.mode == 3 && other.type == 19 && (this.phase == 2 && this.animator.frame == 3 || this.phase == 2)) {
         this.world.placeSprite(other, null);
         this.phase = 7;
         this.animator.play(4, 1, 200);
         this.grabbedActor = other;
      }

   }

   final void takeHit(Unit attacker) {
      // Sound 0 is played before the hit is applied.
      this.world.playSound(0, false);
      super.takeHit(attacker);
      this.moveMode = 0;
      if (this.health <= 0) {
         this.world.incrementCount(4);
         this.world.addCredit(300);
         // On death the level count for this type is zeroed, the world mode is ended and reset to
         // 0, and bonus stage 1 is unlocked.
         this.world.gameState.population[this.type][this.world.levelIndex] = 0;
         this.removed = true;
         this.world.handleAction(this.world.mode);
         this.world.mode = 0;
         this.world.incrementCount(3);
         this.world.showStatLine(3, 168, GameCanvas2.screenHeight * 3 / 4);
         this.world.unlockStage(1);
      }

   }
}
