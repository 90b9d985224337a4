/*
 * A unit drawn with frame 0 of world.fruitSprite, or fruitSprite2 when its type is 19, that moves
 * each update and reacts only when a dashing player touches it. Type 2 heals the player and takes
 * the hit. Every other type plays a sound, vibrates, sets the player's first effect timer 1500
 * ahead and removes 5 << 8 health.
 */
import javax.microedition.lcdui.Graphics;

public final class TimedActor extends Unit implements Constants
{
    private AnimatedSprite poisonEffect;
    long expireTime;

    TimedActor(final GameCanvas2 game, int x, int y, int kind)
    {
        super(game, 0, 0, kind, 0);
        // Radius is half the larger side of frame 0, so a 14x10 frame gives max(7, 5) = 7.
        radius = Math.max(game.fruitSprite.fullWidth[0] >> 1, game.fruitSprite.fullHeight[0] >> 1);

        // kind 19 also shows an animated effect for a while
        if (kind == 19) {
            // Only kind 19 creates poisonEffect; for every other kind expireTime stays 0, so draw never
            // reaches the poisonEffect.
            expireTime = game.gameTime + 1000;
            poisonEffect = new AnimatedSprite(game.poisonSheet, 67);
            poisonEffect.currentAnimation.start();
        }
        dying = 1;
        speed = Constants.MIN_SPEED;
    }

    final void draw(final Graphics graphics, final Point camera)
    {
        final int dx = position.x - camera.x;
        final int dy = position.y - camera.y;
        SpriteSheet spriteSheet;
        if (type == 19) {
            spriteSheet = world.fruitSprite2;
        }
        else {
            spriteSheet = world.fruitSprite;
        }

        spriteSheet.draw(graphics, dx >> 8, dy >> 8, 0, 3);

        // The effect is placed in the same 8.8 units as dx and dy, because its drawFrame shifts
        // position down by 8. It is only stepped while no dialog is open.
        if (expireTime > world.gameTime && !world.dialogOpen) {
            poisonEffect.advance(world.frameDelta);

            poisonEffect.position.x = dx;
            poisonEffect.position.y = dy;
            poisonEffect.drawFrame(graphics, 3, -1);
        }
    }

    final void update(int delta)
    {
        super.update(delta);
        move(delta);
    }

    final void updateBehavior() { }

    final void onContact(Unit other)
    {
        if (other.type == 0) {
            PlayerCreature p = (PlayerCreature) other;
            // only reacts while the player's dash is active
            if (world.gameTime > p.dashUntil) {
                return;
            }

            if (type == 2) {
                // restores health
                world.player.health = Math.min(world.player.health + (5 << 8), world.player.maxHealth);

                takeHit(other);
            }
            else {
                world.playSound(0, false);
                world.vibrate();
                p.effectTimers[0] = world.gameTime + 1500;

                p.health -= 5 << 8;
            }
        }
    }
}
