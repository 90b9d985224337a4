/*
 * Pairs a SpriteSheet with AnimationScripts read from one record of /anm.bin, and draws the
 * current script's frame at a position kept in 8.8 fixed point. Callers set position, call advance
 * with elapsed time to step the current script, then draw. copy gives a second sprite that shares
 * the sheet and frame data but plays on its own.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite
{
    SpriteSheet sheet;
    Point position;
    AnimationScript[] animations;
    AnimationScript currentAnimation;

    AnimatedSprite()
    {
    }

    AnimatedSprite(final SpriteSheet spriteSheet, final int index)
    {
        sheet = spriteSheet;
        // openRecord, readAll and closeRecord share GameCanvas2's static record stream, so they
        // must run in this order with no other record opened in between; the first script read
        // becomes the current one.
        GameCanvas2.openRecord("/anm.bin", index);
        animations = AnimationScript.readAll();
        GameCanvas2.closeRecord();
        currentAnimation = animations[0];
        position = new Point(0, 0);
    }

    final AnimatedSprite copy()
    {
        final AnimatedSprite result = new AnimatedSprite();
        result.sheet = sheet;
        result.position = new Point(0, 0);
        result.animations = new AnimationScript[animations.length];
        for (int i = 0; i < animations.length; i++) {
            // The clone shares the frame, delay and command arrays with the source but gets its own
            // playback state, always running and starting forward.
            final AnimationScript source = this.animations[i];
            final AnimationScript script = new AnimationScript();
            script.frames = source.frames;
            script.delays = source.delays;
            script.commands = source.commands;
            script.direction = 1;
            script.running = true;
            script.offset = source.offset;
            script.baseY = source.baseY;
            script.fixedDelay = source.fixedDelay;
            result.animations[i] = script;
        }
        result.currentAnimation = result.animations[0];
        return result;
    }

    final void draw(final Graphics graphics, final int anchor)
    {
        // A transform of -1 tells the sheet to use the frame's own stored rotation code.
        drawFrame(graphics, anchor, -1);
    }

    final void drawFrame(final Graphics graphics, final int anchor, final int transform)
    {
        // Position is shifted down by 8 to get pixels, so an x of 0x1280 draws at pixel 18.
        sheet.drawRot(graphics, this.position.x >> 8, this.position.y >> 8, this.currentAnimation.currentFrame(), anchor, transform);
    }

    final void advance(final int timeDelta)
    {
        // A power of 256 plays the animation at its normal speed.
        this.currentAnimation.advance(timeDelta, 256);
    }
}
