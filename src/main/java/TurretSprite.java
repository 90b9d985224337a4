import javax.microedition.lcdui.Graphics;

/**
 * A nest that spawns up to four exploders at a time and, when destroyed, grants credit and unlocks
 * stage 0.
 */
public final class TurretSprite extends Unit implements Constants {

    private int phase;
    private long cooldownEnd;
    private Animator sprite;
    private Guard exploder;
    private Point spawnPoint;
    private int spawnSize;

    TurretSprite(GameCanvas2 g, int x, int y) {
        super(g, 0, 0, 5, 3);
        radius = 35;
        sprite = g.explonestSheet.copy();
        sprite.frameTime = 140;
        // The exploders' area is taken from the first actor with timers[10] equal to 52. It is
        // centred on that actor's box, and its size is the larger side.
        for (int i = 0; i < g.actors.length; i++) {
            SpriteState ch = g.actors[i];
            if (ch.timers[10] == 52) {
                spawnPoint = new Point(ch.timers[1] + (ch.timers[3] >> 1), ch.timers[2] + (ch.timers[4] >> 1));
                spawnSize = Math.max(ch.timers[3], ch.timers[4]);
                break;
            }
        }
        g.placeSprite(this, false);
        heading = 64;
        facing = 64;
        g.guardCount = 0;
        paused = true;
    }

    final void draw(Graphics gc, Point cam) {
        int x = position.x - cam.x >> 8;
        int y = position.y - cam.y >> 8;
        // Facing is an angle from 0 to 255. Adding 32 before shifting right by 6 rounds it to the
        // nearest of four directions; for example, 64 gives 1.
        int dir = (facing + 32 & 255) >> 6;
        sprite.draw(gc, x, y, sprite.frame, dir, 3, 4);
    }

    // Spawns an exploder while the nest is active, then plays the firing animation back.
    final void updateBehavior() {
        switch (phase) {
        case 0:
            // An exploder spawns only in mode 3, after the 2000 ms cooldown, with fewer than four
            // exploders, and on animation frame 2.
            if (super.world.mode == 3 && super.world.gameTime > cooldownEnd && super.world.guardCount < 4 && sprite.frame == 2) {
                phase = 1;
                sprite.play(1, 1);
                Guard newExploder = exploder = new Guard(super.world, position.x >> 8, (position.y >> 8) + radius, spawnPoint, spawnSize);
                newExploder.target = super.world.player;
                newExploder.mentor = this;
                super.world.guardCount++;
                super.world.units.insertElementAt(exploder, 0);
                cooldownEnd = super.world.gameTime + 2000;
            }
            break;
        case 1:
            // Waits for the animation to end and for the exploder's blastPhase to leave 0, then plays the
            // animation back to frame 0.
            if (sprite.frame == sprite.endFrame && exploder.blastPhase != 0) {
                phase = 2;
                sprite.playMode = 1;
                sprite.direction = -1;
                sprite.endFrame = 0;
            }
            break;
        case 2:
            if (sprite.frame == sprite.endFrame) {
                phase = 0;
                sprite.play(0, 2);
            }
            break;
        }
    }

    /**
     * Each update also drives the spawn logic and advances the animation.
     */
    final void update(int delta) {
        super.update(delta);
        updateBehavior();
        sprite.update(super.world.gameTime, false);
    }

    final void onContact(Unit enemy) { }

    final void takeHit(Unit enemy) {
        // Death handling runs once, because dying becomes -1 and this check then fails.
        if (dying == 0) {
            super.takeHit(enemy);
            moveMode = 0;
            if (health <= 0) {
                for (int i = 0; i < super.world.actors.length; i++) {
                    SpriteState ch = super.world.actors[i];
                    if (ch.timers[10] == 52) ch.flags[4] = true;
                }
                // Reduces the stored count for this type on the current level.
                super.world.gameState.population[type][super.world.levelIndex]--;
                super.world.incrementCount(4);
                dying = -1;
                super.world.addCredit(195);
                super.world.handleAction(super.world.mode);
                super.world.mode = 0;
                super.world.player.reversed = false;
                removed = true;
                super.world.incrementCount(3);
                super.world.showStatLine(3, 168, GameCanvas2.screenHeight * 3 / 4);
                super.world.unlockStage(0);
            }
        }
    }
}
