import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the frames of a SpriteSheet2 (a /pck.bin record) as the animations of an /anm.bin record.
 *
 * The /anm.bin record, every value an unsigned byte:
 *   animCount                          at least 1
 *   animCount x {
 *      frameCount                      steps in the animation, at least 1
 *      delay                           in units of 25 ms; the frame time when update asks for the
 *                                      animation's own delay
 *      8 x firstFrame                  grid[anim][dir]: sheet frame of step 0 facing dir 0 to 7
 *                                      (dir 0 is facing 0, then 32 more per dir); step n is
 *                                      firstFrame + n
 *   }
 * Sheet frame p is part p of the SpriteSheet2 record: source x, y, width and height in the image,
 * and partTransform as the drawRegion transform. width and height are those of sheet frame 0.
 */
final class Animator {
    /**
     * Frames come from this sheet; copy gives each copy its own sheet object.
     */
    SpriteSheet2 sheet;
    int[][] grid; // first sheet frame per animation and direction
    private byte[] lengths; // steps per animation
    private short[] delays; // the record's frame time per animation, in ms
    /**
     * Size of sheet frame 0; stays 0 when the sheet has no parts.
     */
    int width;
    int height;
    int animCount;
    int animation;
    int frame;
    int frameCount;
    /**
     * Last step before a loop restarts or a single play stops; play sets frameCount - 1.
     */
    int endFrame;
    /**
     * Step a loop goes back to; play sets 0.
     */
    int loopFrame;
    /**
     * Step added on each advance; play sets 1 (forward).
     */
    int direction;
    int playMode; // 2 loops, 1 plays once, 0 has stopped
    int frameTime; // frame time in ms
    /**
     * Deadline of the current step; -1 means the next update only starts the clock.
     */
    private long nextTime;

    private Animator() {
    }

    Animator(String name, int pckIndex, int anmIndex) {
        this(new SpriteSheet2(name, pckIndex), anmIndex);
    }

    Animator(SpriteSheet2 sheet, int anmIndex) {
        this.sheet = sheet;
        try {
            GameCanvas2.openRecord("/anm.bin", anmIndex);
            DataInputStream dataInput = GameCanvas2.recordStream;
            animCount = dataInput.readUnsignedByte();
            grid = new int[animCount][8];
            lengths = new byte[animCount];
            delays = new short[animCount];
            for (int i = 0; i < animCount; i++) {
                // The byte cast turns lengths 128..255 negative, so readers mask with 0xff.
                lengths[i] = (byte) dataInput.readUnsignedByte();
                // Stored times are in units of 25, as in AnimationScript.
                delays[i] = (short) (dataInput.readUnsignedByte() * 25);
                for (int dir = 0; dir < 8; dir++) {
                    grid[i][dir] = dataInput.readUnsignedByte();
                }
            }
            GameCanvas2.closeRecord();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        if (sheet.partCount > 0) {
            width = sheet.partData[2];
            height = sheet.partData[3];
        }
        // Animation 0 loops at the record's own delay, so a new animator shows something without a
        // play call.
        play(0, 2, delays[0]);
    }

    /**
     * Returns an animator with its own playback state that shares the frame tables. Its sheet is
     * a new SpriteSheet2 with the same image and part data, so setting copy.sheet.image recolours
     * only the copy.
     */
    final Animator copy() {
        Animator result = new Animator();
        SpriteSheet2 frames = new SpriteSheet2();
        frames.image = sheet.image;
        frames.frameCount = sheet.frameCount;
        frames.frameWidth = sheet.frameWidth;
        frames.partCount = sheet.partCount;
        frames.pitch = sheet.pitch;
        frames.partData = sheet.partData;
        frames.partTransform = sheet.partTransform;
        result.sheet = frames;
        result.grid = grid;
        result.lengths = lengths;
        result.delays = delays;
        result.width = width;
        result.height = height;
        result.animCount = animCount;
        result.animation = animation;
        result.frame = frame;
        result.frameCount = frameCount;
        result.endFrame = endFrame;
        result.loopFrame = loopFrame;
        result.direction = direction;
        result.playMode = playMode;
        result.frameTime = frameTime;
        // The copy starts its own clock on its first update instead of sharing the original's
        // deadline.
        result.nextTime = -1L;
        return result;
    }

    final void play(int anim) {
        play(anim, 2);
    }

    final void play(int anim, int mode) {
        // Keeps the current frame time.
        play(anim, mode, frameTime);
    }

    /**
     * Starts animation anim on its first step, forward; mode 1 plays it once, 2 loops it.
     */
    final void play(int anim, int mode, int frameDelay) {
        animation = anim;
        playMode = mode;
        frameTime = frameDelay;
        // Masking restores lengths above 127 from the signed byte.
        frameCount = lengths[anim] & 0xff;
        frame = 0;
        loopFrame = 0;
        endFrame = frameCount - 1;
        direction = 1;
        // The first update starts the clock, so step 0 shows for a whole frame time.
        nextTime = -1L;
    }

    /**
     * Moves at most one step once the frame time has passed: frameTime, or the animation's delay
     * from the record when ownDelay is true. At endFrame a loop goes back to loopFrame and a single
     * play stops there with playMode 0.
     */
    final void update(long now, boolean ownDelay) {
        if (playMode == 0) {
            return;
        }
        // The own delay is read per call, so changing ownDelay between calls switches timing at
        // once.
        int delay = ownDelay ? delays[animation] : frameTime;
        if (nextTime < 0L) {
            nextTime = now + delay;
            return;
        }
        if (now < nextTime) {
            return;
        }
        // Timed from now, not from the old deadline, so a late update never catches up more than
        // one step.
        nextTime = now + delay;
        int next = frame + direction;
        // Leaving the animation's steps counts as reaching the end.
        if (frame == endFrame || next < 0 || next >= frameCount) {
            if (playMode == 1) {
                playMode = 0;
                // A single play stays on endFrame.
                return;
            }
            next = loopFrame;
        }
        frame = next;
    }

    final void draw(Graphics graphics, int x, int y, int step, int dir, int anchor) {
        draw(graphics, x, y, step, dir, anchor, 8);
    }

    /**
     * Draws step of the current animation facing dir, one of dirs directions around the circle.
     */
    final void draw(Graphics graphics, int x, int y, int step, int dir, int anchor, int dirs) {
        // The table holds 8 directions; with 4, dir 1 is column 2.
        int part = grid[animation][(dir << 3) / dirs & 7] + step;
        // Four ints per part (x, y, width, height): part 3 starts at index 12.
        int i = part << 2;
        // x and y are taken as 16-bit unsigned; & 7 keeps the transform in drawRegion's 0..7
        // range.
        RegionCanvas.drawRegion(graphics, sheet.image, sheet.partData[i] & 0xffff, sheet.partData[i + 1] & 0xffff,
                sheet.partData[i + 2], sheet.partData[i + 3], sheet.partTransform[part] & 7, x, y, anchor);
    }
}
