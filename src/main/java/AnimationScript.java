import java.io.DataInputStream;

/**
 * Frame sequence read from the resource stream. Each step has a frame,
 * a delay and a command that selects the next step.
 */
public final class AnimationScript {
    byte[] frames; // frame positions
    short[] delays; // per-step delays, used when there is no fixed delay
    short[] commands; // next-step commands, low byte forwards and high byte backwards
    int pos;
    private int elapsed;
    int direction;
    boolean running;
    int fixedDelay;
    int offset;
    int baseY;
    private int nextTick;

    AnimationScript() {
    }

    private AnimationScript(DataInputStream inputStream) {
        int length;

        try {
            // Stored times are in units of 25, so a byte of 4 means 100.
            fixedDelay = inputStream.readUnsignedByte() * 25;
            offset = inputStream.readByte();
            baseY = inputStream.readByte();
            length = inputStream.readUnsignedByte();

            frames = new byte[length];
            commands = new short[length];
            if (fixedDelay == 0) {
                // delays exists only when fixedDelay is 0; advance depends on this.
                delays = new short[length];
            }
            for (int i = 0; i < length; i++) {
                frames[i] = inputStream.readByte();
                if (fixedDelay == 0) {
                    delays[i] = (short) (inputStream.readUnsignedByte() * 25);
                }
                commands[i] = inputStream.readShort();
            }

            direction = 1;
            running = true; // enable animation
        } catch (Exception ex) {
        }
    }

    /**
     * Reads animation data entries from an input stream to a
     * array of animation script objects.
     */
    static AnimationScript[] readAll() {
        AnimationScript[] animations;
        int length;

        try {
            animations = new AnimationScript[length = GameCanvas2.recordStream.readUnsignedByte()];
            for (int i = 0; i < length; i++) {
                animations[i] = new AnimationScript(GameCanvas2.recordStream);
            }
        } catch (Exception ex) {
            // Any read error yields an empty array, so callers never get null.
            animations = new AnimationScript[0];
        }
        return animations;
    }

    final void setPosition(int pos) {
        this.pos = pos;
        running = true; // enable animation
    }

    /**
     * Disables animation.
     */
    final void stop() {
        pos = 0;
        elapsed = 0;
        running = false; // disable animation
    }

    /**
     * Enables animation.
     */
    final void start() {
        pos = 0;
        elapsed = 0;
        running = true; // enable animation
    }

    final boolean advance(int timeDelta, int power) {
        if (running && power != 0) {
            boolean result = false;
            int delayVal;
            int threshold;
            elapsed += timeDelta;

            delayVal = fixedDelay > 0 ? fixedDelay : delays[pos];
            // Scales the delay by power as 8.8 fixed point, 256 being normal speed; 512 halves the
            // delay. If that makes the delay longer than its base, the previous tick threshold is
            // used.
            if ((threshold = ((delayVal << 8) << 8) / power >> 8) > delayVal) {
                threshold = nextTick;
            }

            if (elapsed > threshold) {
                nextTick = ((delayVal << 8) << 8) / power >> 8;
                // Forward reads the low byte, backward the high byte, both sign-extended so -1 to
                // -3 act as commands.
                int cmd = direction > 0 ? (byte) commands[pos]
                        : (byte) (commands[pos] >> 8 & 0xff);

                switch (cmd) {
                    // Any other value jumps to that step; only a jump returns true.
                    default:
                        pos = cmd;
                        result = true;
                        break;
                    // -3 reverses direction and then steps, so it bounces; -2 steps; -1 stops.
                    case -3:
                        direction = -direction;
                        // falls through
                    case -2:
                        pos += direction;
                        break;
                    case -1:
                        running = false; // disable animation
                        break;
                }
                // Keeps pos inside frames whatever the command or jump target was.
                pos = Math.max(0, Math.min(pos, frames.length - 1));
                elapsed = 0;
            }
            return result;
        }
        // no animation
        return false;
    }

    final int currentFrame() {
        // Masked so frames 128 to 255 are not read as negative.
        return frames[pos] & 0xff;
    }
}
