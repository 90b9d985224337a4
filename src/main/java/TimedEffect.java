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
        // Starts marked as removed so Turret adds it to the world the first time it is dropped.
        removed = true;
    }

    final void spawnAt(int x, int y) {
        position.y = 0;
        position.x = 0;
        position.x = x;
        position.y = y;
        removed = false;
        // Each spawn lives for 3000; updateBehavior then marks it removed.
        expireTime = world.gameTime + 3000;
    }

    final void draw(Graphics canvas, Point camera) {
        int x = position.x - camera.x;
        int y = position.y - camera.y;
        world.slugSlime.draw(canvas, x >> 8, y >> 8, variant, 3);
    }

    final void update(int delta) {
        updateBehavior();
    }

    final void updateBehavior() {
        if (world.gameTime > expireTime) {
            removed = true;
        }
    }

    final void onContact(Unit other) {
        if (other.type != 0) {
            return;
        }
        if (world.mode == 1) {
            return;
        }
        PlayerCreature creature = (PlayerCreature) other;
        // Vibrates on every contact; only the hit and its timer are limited by effectTimers[0].
        world.vibrate();
        if (creature.effectTimers[0] < world.gameTime) {
            other.takeHit(this);
            creature.effectTimers[0] = world.gameTime + 1500;
        }
        // Plays sound 6 only if it is not already playing, so repeated contact does not restart
        // it.
        if (!world.musicPlayer.isPlaying() || world.musicPlayer.currentTrack != 6) {
            world.playSound(6, false);
        }
        world.showMessageAtPlayer(155, 0);
    }
}
