import javax.microedition.lcdui.Graphics;

public final class TimedActor extends Unit implements Constants
{
    private AnimatedSprite anchor;
    long expireTime;

    TimedActor(final GameCanvas2 game, int x, int y, int kind)
    {
        super(game, 0, 0, kind, 0);
        // The radius is half of the larger of the first small frame's two stored extents.
        radius = Math.max(game.fruitSprite.frameSrc[0] >> 1, game.fruitSprite.frameW[0] >> 1);

        // kind 19 also shows an animated effect for a while
        if (kind == 19) {
            // Only kind 19 creates anchor; for every other kind expireTime stays 0, so draw never
            // reaches the anchor.
            expireTime = game.gameTime + 1000;
            anchor = new AnimatedSprite(game.effectLayer, 67);
            anchor.currentAnimation.start();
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

        // Positions are fixed-point with 8 fraction bits, so a shift right by 8 gives pixels.
        spriteSheet.draw(graphics, dx >> 8, dy >> 8, 0, 3);

        if (expireTime > world.gameTime && !world.dialogOpen) {
            anchor.setAnimation(world.frameDelta);

            anchor.position.x = dx;
            anchor.position.y = dy;
            anchor.drawFrame(graphics, 3, -1);
        }
    }

    final void showDamageNumber(int tick)
    {
        super.showDamageNumber(tick);
        move(tick);
    }

    final void onSpawn() { }

    final void onAttacked(Unit by_unit)
    {
        if (by_unit.type == 0) {
            PlayerCreature p = (PlayerCreature) by_unit;
            // only reacts while the player's dash is active
            if (world.gameTime > p.dashUntil) {
                return;
            }

            if (type == 2) {
                // restores health
                world.player.health = Math.min(world.player.health + (5 << 8), world.player.maxHealth);

                attack(by_unit);
            }
            else {
                world.playSound(0, false);
                world.vibrate();
                // This sets player timer 0 to end 1.5 seconds from now.
                p.timers2[0] = world.gameTime + 1500;

                p.health -= 5 << 8;
            }
        }
    }
}
