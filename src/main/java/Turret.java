import javax.microedition.lcdui.Graphics;

public final class Turret extends Unit implements Constants {
    private long nextSlimeTime;
    int phase;

    private Animator sprite;
    private TimedEffect[] slimes = new TimedEffect[3];
    private int nextSlime;

    Turret(GameCanvas2 world, int x, int y) {
        super(world, 0, 0, 4, 1);
        radius = 23;
        sprite = world.slugAnim.copy();
        sprite.frameTime = 140;
        nextSlimeTime = 0;
        for (int i = 0; i < slimes.length; i++) {
            slimes[i] = new TimedEffect(world, 0, 0);
        }
    }

    final void draw(Graphics canvas, Point camera) {
        int x = position.x - camera.x;
        int y = position.y - camera.y;
        // Adds a 64 quarter turn and a 16 half-sector before splitting 256 into 8 directions of
        // 32, e.g. facing 0 gives 80 >> 5 = 2.
        int dir = facing + 16 + 64 & 255;
        dir >>= 5;
        // Returns before drawing anything while dying.
        if (dying != 0) {
            return;
        }
        sprite.draw(canvas, x >> 8, y >> 8, sprite.frame, dir, 3);
    }

    final void updateBehavior() {
        if (dying != 0) {
            return;
        }
        if (phase == 0) {
            updateAi(world.gameTime);
            checkCollisions(1);
            awake = true;
        } else {
            // Phase other than 0 only speeds up to maxSpeed, as an 8.8 multiply by ACCELERATION, and
            // skips AI and collisions.
            state = 8;
            if (speed < maxSpeed) {
                speed = speed * ACCELERATION >> 8;
            }
        }
        if (world.gameTime > nextSlimeTime) {
            // Drops slime again after a random delay below 1000, reusing three TimedEffect objects round
            // robin.
            nextSlimeTime = world.gameTime + world.randomInt(1000);
            // a slime that was already removed has to be added back to the world
            boolean wasRemoved = slimes[nextSlime].removed;
            slimes[nextSlime].spawnAt(position.x, position.y);
            if (wasRemoved) {
                world.units.addElement(slimes[nextSlime]);
            }
            nextSlime = (nextSlime + 1) % slimes.length;
        }
        if (awake) {
            decay();
            awake = false;
        }
    }

    final void update(int delta) {
        super.update(delta);
        // Movement and AI are skipped in world mode 1 or while the player's status 3 equals 6
        // until its effectTimers[7]; the sprite still animates.
        if ((world.player.statusLevels[3] != 6 || world.gameTime >= world.player.effectTimers[7]) && world.mode != 1) {
            updateBehavior();
            move(delta);
        }
        sprite.update(world.gameTime, false);
    }

    final void onContact(Unit player) {
        if (player.type != 0) {
            return;
        }
        if (world.mode == 1) {
            return;
        }
        PlayerCreature creature = (PlayerCreature) player;
        if (dying != 0) {
            return;
        }
        // effectTimers[0] limits the player to one hit per 1500 time units.
        if (creature.effectTimers[0] < world.gameTime) {
            world.vibrate();
            creature.effectTimers[0] = world.gameTime + 1500;
            world.playSound(6, false);
            world.showMessageAtPlayer(155, 0);
            player.takeHit(this);
        }
    }
}
