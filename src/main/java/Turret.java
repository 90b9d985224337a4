import javax.microedition.lcdui.Graphics;

public final class Turret extends Unit implements Constants {
    private long nextFire;
    int phase;

    private Animator barrel;
    private TimedEffect[] shots = new TimedEffect[3];
    private int nextShot;

    Turret(GameCanvas2 world, int x, int y) {
        super(world, 0, 0, 4, 1);
        radius = 23;
        barrel = world.spriteAnim.copy();
        barrel.speed = 140;
        nextFire = 0;
        for (int i = 0; i < shots.length; i++) {
            shots[i] = new TimedEffect(world, 0, 0);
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
        barrel.draw(canvas, x >> 8, y >> 8, barrel.frame, dir, 3);
    }

    final void onSpawn() {
        if (dying != 0) {
            return;
        }
        if (phase == 0) {
            updateAi(world.gameTime);
            checkCollisions(1);
            awake = true;
        } else {
            // Phase other than 0 only damps speed, shown as a 8.8 multiply by DECAY, and
            // skips AI and collisions.
            state = 8;
            if (speed < maxSpeed) {
                speed = speed * DECAY >> 8;
            }
        }
        if (world.gameTime > nextFire) {
            // Fires again after a random delay below 1000, reusing three TimedEffect objects round
            // robin.
            nextFire = world.gameTime + world.randomInt(1000);
            // a shot that was already removed has to be added back to the world
            boolean wasAttacked = shots[nextShot].attacked;
            shots[nextShot].spawnAt(position.x, position.y);
            if (wasAttacked) {
                world.actors2.addElement(shots[nextShot]);
            }
            nextShot = (nextShot + 1) % shots.length;
        }
        if (awake) {
            decay();
            awake = false;
        }
    }

    final void showDamageNumber(int dmg) {
        super.showDamageNumber(dmg);
        // Movement and AI are skipped in world mode 1 or while the player's status 3 equals 6
        // until its timers2[7]; the barrel still animates.
        if ((world.player.statusLevels[3] != 6 || world.gameTime >= world.player.timers2[7]) && world.mode != 1) {
            onSpawn();
            move(dmg);
        }
        barrel.update(world.gameTime, false);
    }

    final void onAttacked(Unit player) {
        if (player.type != 0) {
            return;
        }
        if (world.mode == 1) {
            return;
        }
        PlayerCreature poly = (PlayerCreature) player;
        if (dying != 0) {
            return;
        }
        // timers2[0] limits the player to one hit per 1500 time units.
        if (poly.timers2[0] < world.gameTime) {
            world.vibrate();
            poly.timers2[0] = world.gameTime + 1500;
            world.playSound(6, false);
            world.showMessageAtPlayer(155, 0);
            player.attack(this);
        }
    }
}
