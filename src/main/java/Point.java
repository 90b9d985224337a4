// Coordinates are kept as fixed-point values with 8 fractional bits.
final class Point implements Constants {

    int x, y;
    int targetX, targetY;
    private int stepX, stepY;
    int framesLeft;
    int easeSteps;
    private long startTime, endTime;
    boolean timed;
    int phase;
    private int amplitude;
    private long shakePeriod, nextShakeTime;
    private int axis;
    private int speed;
    boolean moving;

    /**
     * Mirrors x against maxX and y against maxY, and swaps the axes for orientations 4 to 7; any
     * other value keeps (x, y). For example, orientation 3 with (10, 20), maxX 100 and maxY 50
     * gives (90, 30), while orientation 5 gives (30, 10).
     */
    static Point createOriented(int x, int y, int maxX, int maxY, int orientation) {
    switch(orientation) {
    case 0: return new Point(x,y);
    case 1: return new Point(x, maxY - y);
    case 2: return new Point(maxX - x, y);
    case 3: return new Point(maxX - x, maxY - y);
    case 4: return new Point(y, x);
    case 5: return new Point(maxY - y, x);
    case 6: return new Point(y, maxX - x);
    case 7: return new Point(maxY - y, maxX - x);
    }
        return new Point(x,y);
    }

    /**
     * Pixel inputs are shifted into fixed point, so 5 becomes 1280. The target starts equal to the
     * position, so no step method moves the point until a new target is set. Phase -1 keeps
     * updateShake idle, because it acts only when phase is 0 or more.
     */
    Point(int x, int y) {
        this.x = targetX = x << 8;
        this.y = targetY = y << 8;
        phase = -1;
    }

    /**
     * Shifting right by 8 drops the fractional bits: an x of 1300, about 5.08 px, copies as 1280.
     */
    final Point copy() {
        return new Point(x >> 8, y >> 8);
    }

    /**
     * Copies only the current position; targets, step values and the moving, timed and phase state
     * stay as they were.
     */
    final void assignFrom(Point p) {
        x = p.x;
        y = p.y;
    }

    /**
     * Arms a 25-frame slide that stepFrames advances one frame per call.
     */
    final void slideTo(int newX, int newY, int duration) {
        targetX = newX << 8;
        targetY = newY << 8;
        framesLeft = 25;
    }

    final void easeTo(int newX, int newY, int ease) {
        targetX = newX << 8;
        targetY = newY << 8;
        // An ease of 0 jumps straight to the target. Otherwise stepEase closes 1/easeSteps of the
        // remaining gap per call.
        easeSteps = ease;
        if (easeSteps == 0) {
            x = targetX;
            y = targetY;
        }
    }

    final void stepEase() {
        if (easeSteps > 0) {
            // Each call covers a fraction of what remains, so the motion slows near the end. With
            // a gap of 1000 and easeSteps 4, the step is 250.
            int dx = (targetX - x) / easeSteps;
            int dy = (targetY - y) / easeSteps;
            // When integer division gives zero on both axes, the point snaps to the target, or it
            // could stall a few sub-pixel units short.
            if (dx == 0 && dy == 0) {
                x = targetX;
                y = targetY;
                easeSteps = 0;
            } else {
                x += dx;
                y += dy;
            }
            // Within one pixel on both axes, easeSteps halves. At 1 the next step covers the whole
            // gap, and it drops to 0 only after landing.
            if (Math.abs((targetX >> 8) - (x >> 8)) <= 1 &&
                Math.abs((targetY >> 8) - (y >> 8)) <= 1) {
                easeSteps >>= 1;
            }
        }
    }

    final void stepFrames() {
        if (framesLeft > 0) {
            --framesLeft;
            if (framesLeft > 0) {
                // Spreads the remaining gap over the frames left. A gap of 2400 with 24 frames
                // left moves 100 per call. The last frame snaps, so rounding leftovers never
                // remain.
                int dx = (targetX - x) / framesLeft;
                int dy = (targetY - y) / framesLeft;
                x += dx;
                y += dy;
            } else {
                x = targetX;
                y = targetY;
            }
        }
    }

    final void startTimedMove(int newX, int newY, long duration, long now) {
        targetX = newX << 8;
        targetY = newY << 8;
        timed = true;
        if (duration > 0) {
        // Per-time-unit steps are truncated. For example, a gap of 1000 over 300 gives 3. The
        // remainder is covered when updateTimed snaps at endTime.
        stepX = (int) ((targetX - x) / duration);
            stepY = (int) ((targetY - y) / duration);
        } else {
            x = targetX;
            y = targetY;
            timed = false;
        }
        startTime = now;
        endTime = now + duration;
    }

    final void slideWithSpeed(int newX, int newY, int speedVal) {
        targetX = newX << 8;
        targetY = newY << 8;
        // Speed is in fixed-point units per stepTowardTarget call; 0 jumps at once. moving is set
        // even then, and the next step clears it.
        speed = speedVal;
        if (speed == 0) {
            x = targetX;
            y = targetY;
        }
    moving = true;
    }

    final void stepTowardTarget() {
    moving = false;
    if (x == targetX && y == targetY) {
        // Already at target, do nothing
    } else {
        moving = true;
        int absX = Math.abs(targetX - x);
        int absY = Math.abs(targetY - y);
        // Divides speed between the axes by each axis's share of the combined distance, with 8
        // fractional bits. For absX 300, absY 100 and speed 256: 76800/400 = 192, so stepX is 192
        // and stepY is 64. The sum cannot be zero here, because the point is not at its target.
        int stepX = ((absX << 8) / (absX + absY) * speed) >> 8;
        int stepY = ((absY << 8) / (absX + absY) * speed) >> 8;
        if (targetX - x > 0) {
            // Clamping with min and max keeps the point from overshooting the target.
            x = Math.min(x + stepX, targetX);
        } else {
            x = Math.max(x - stepX, targetX);
        }
        if (targetY - y > 0) {
            y = Math.min(y + stepY, targetY);
        } else {
            y = Math.max(y - stepY, targetY);
        }
        if (x == targetX && y == targetY) {
            moving = false;
            }
        }
    }

    final void updateTimed(long now) {
    // Moves by the per-unit step times the time elapsed since the last call. Then startTime
    // resets, so the next call counts only new time. At or after endTime the point snaps to the
    // target.
    int deltaTime = (int) (now - startTime);
        if (now < endTime) {
        x += stepX * deltaTime;
        y += stepY * deltaTime;
    } else {
            x = targetX;
            y = targetY;
        }
        startTime = now;
    }

    final void startShake(int axisVal, int startOffset) {
    // Starts with amplitude 8 and a 250 ms period. Axes 0 and 1 shake y and set its baseline to
    // startOffset; other axes set x instead.
    phase = 2;
    amplitude = 8;
    shakePeriod = 250;
        axis = axisVal;
        if (axis == 0 || axis == 1) {
        y = targetY = startOffset << 8;
    } else {
        x = targetX = startOffset << 8;
    }
    }

    final void updateShake( long now) {
        updateTimed(now);
        // Phase 2 halves the amplitude and cuts the period by 50, and phase 1 flips the sign. So 8
        // runs 4, -4, -2, 2, -1, 1, 0, and at phase 2 with 0 the shake ends with phase -1. Each
        // new move is aimed relative to the current y.
        if (now > nextShakeTime && phase >= 0) {
            switch(phase) {
            case 1: amplitude = -amplitude; break;
            case 2: if (amplitude == 0) { phase = -1; return; } else { amplitude >>= 1; phase = 0; shakePeriod -= 50; }
            }
            phase++;
            nextShakeTime = now + shakePeriod;
            int baseY = y >> 8;
            if (axis == 0) {
                startTimedMove(0, baseY + amplitude, shakePeriod, now);
            } else if (axis == 1) {
                startTimedMove(0, baseY - amplitude, shakePeriod, now);
            }
        }
    }
}
