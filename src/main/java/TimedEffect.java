import javax.microedition.lcdui.Graphics;

public final class TimedEffect extends Unit implements Constants {
    private int variant;
    long expireTime;

    TimedEffect(GameCanvas2 world, int x, int y) {
        super(world, 0, 0, 21, 1);
        radius = 16;
        health = 0;
        variant = world.randomInt(3);
        spawnAt(position.x, position.y);
        // Starts marked as attacked so Turret adds it to the world the first time it is fired.
        attacked = true;
    }

    final void spawnAt(int x, int y) {
        position.y = 0;
        position.x = 0;
        position.x = x;
        position.y = y;
        attacked = false;
        // Each spawn lives for 3000; onSpawn then marks it attacked.
        expireTime = world.gameTime + 3000;
    }

    final void draw(Graphics canvas, Point camera) {
        int x = position.x - camera.x;
        int y = position.y - camera.y;
        world.slugSlime.draw(canvas, x >> 8, y >> 8, variant, 3);
    }

    final void showDamageNumber(int dmg) {
        onSpawn();
    }

    final void onSpawn() {
        if (world.gameTime > expireTime) {
            attacked = true;
        }
    }

    final void onAttacked(Unit flake) {
        if (flake.type != 0) {
            return;
        }
        if (world.mode == 1) {
            return;
        }
        PlayerCreature creature = (PlayerCreature) flake;
        // Vibrates on every contact; only the hit and its timer are limited by timers2[0].
        world.vibrate();
        if (creature.timers2[0] < world.gameTime) {
            flake.attack(this);
            creature.timers2[0] = world.gameTime + 1500;
        }
        // Plays sound 6 only if it is not already playing, so repeated contact does not restart
        // it.
        if (!world.animator.isPlaying() || world.animator.currentTrack != 6) {
            world.playSound(6, false);
        }
        world.showMessageAtPlayer(155, 0);
    }
}
