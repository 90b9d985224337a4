import javax.microedition.lcdui.Graphics;

/**
 * Enemy with a timed state machine in phase: the charging kind cycles 0 through 5 (pause, turn,
 * wind up, dash), type 9 starts at 6 (blast countdown), and 7 plays the blast effect until it
 * finishes.
 */
public final class Chaser extends Unit implements Constants {
    private int phase;
    private long stateTimer;
    private Animator sprite;

    Chaser(GameCanvas2 world, int x, int y, int unitType, Animator animator, int role) {
        super(world, x, y, unitType, role);
        if (unitType == 9) {
            radius = 28;
        } else {
            radius = 65;
        }

        sprite = animator.copy();
        sprite.frameTime = 150;
        maxSpeed = baseSpeed;
        // Type 9 skips the charge cycle: it starts in the countdown state with five seconds left
        // and moves at base speed.
        if (type == 9) {
            phase = 6;
            nextModeTime = world.gameTime + 5000L;
            speed = baseSpeed;
        }

    }

    final void draw(Graphics g, Point camera) {
        int screenX;
        int screenY;
        // shake around the position while the hurt animation plays
        if (sprite.animation == 10 && dying == 0) {
            Point jittered = randomNearbyPoint();
            // Positions are fixed point with 8 fraction bits, so shifting right by 8 gives pixels;
            // a world offset of 2560 is 10 pixels.
            screenX = (jittered.x - camera.x) >> 8;
            screenY = (jittered.y - camera.y) >> 8;
        } else {
            screenX = (position.x - camera.x) >> 8;
            screenY = (position.y - camera.y) >> 8;
        }

        // Maps the 0..255 facing to one of 8 directions, offset by 16 so each sector is centred;
        // facing 0 to 15 and 240 to 255 both give 0.
        int direction = (255 & facing + 16) >> 5;
        if (dying == 0) {
            if (phase == 7) {
                // In state 7 the shared boom sprite is moved to this unit's screen spot and
                // drawn there as the blast, so the unit's own sprite is not drawn.
                world.boomAnim.position.x = screenX << 8;
                world.boomAnim.position.y = screenY << 8;
                world.boomAnim.drawFrame(g, 3, -1);
            } else {
                sprite.draw(g, screenX, screenY, sprite.frame, direction, 3);
            }

        }
    }

    final void updateBehavior() {
        // Stance 2 units stay idle unless the world is in state 3.
        if (stance == 2 && world.state != 3) {
            return;
        }

        // Mode 4 is the stagger set by takeHit; it lasts until stateTimer, and the state machine
        // does not advance during it.
        if (moveMode == 4) {
            if (world.gameTime > stateTimer) {
                moveMode = 0;
            }
        } else {
            attackStep();
        }

        // Only a moving type 14 in state 1 or any type 9 checks collisions.
        if (type == 14 && speed > MIN_SPEED && phase == 1 || type == 9) {
            checkCollisions(1);
        }

        // awake is a one-shot flag set by the state machine; it is cleared once decay has run.
        if (awake) {
            decay();
            awake = false;
        }
    }

    /**
     * Per-frame update. It runs only when the world is not paused and the unit is not dying, and
     * it advances state before moving by the given step.
     */
    final void update(int delta) {
        if (!world.dialogOpen) {
            if (dying == 0) {
                super.update(delta);
                updateBehavior();
                move(delta);
                if (speed > MIN_SPEED) {
                    if ((type == 9 || type == 14 && phase == 1) && sprite.animation != 6) {
                        sprite.play(6, 2, 150);
                    }
                } else if (phase != 3 && sprite.animation != 2 && phase != 4 && sprite.animation != 10) {
                    sprite.play(2, 2, 100);
                }

                sprite.update(world.gameTime, false);
            }

        }
    }

    final void onContact(Unit other) {
        if (other.type == 0) {
            PlayerCreature player = (PlayerCreature)other;
            // A dying unit can still be hit by a dashing player, at most once per 500 ms.
            if (dying == 1 && player.dashUntil > world.gameTime && world.gameTime > player.hitCooldownUntil) {
                player.hitCooldownUntil = world.gameTime + 500L;
                takeHit(other);
            } else if (dying == 0) {
                // Touching the player during the dash (state 5) hits the player, ends the dash and
                // faces the player again before a cooldown. The cooldown is 750 ms in move mode 1,
                // otherwise 1500 ms.
                if (phase == 5) {
                    other.takeHit(this);
                    armed = false;
                    phase = 0;
                    facing = heading = GameCanvas2.directionBetween(position, world.player.position);
                    nextModeTime = moveMode == 1 ? world.gameTime + 750L : world.gameTime + 1500L;
                } else if (phase == 6 && world.state != 1) {
                    other.takeHit(this);
                    phase = 7;
                    world.playSound(5, false);
                    world.boomAnim.currentAnimation.start();
                }
            }

        }
    }

    /**
     * Advances the state machine one step; every timed step compares with world.gameTime, so the
     * states last at least 750, 750, the wind-up animation, 500 and 750 ms.
     */
    final void attackStep() {
        long now = world.gameTime;
        switch (phase) {
            case 0:
                phase = 1;
                if (stance == 2) {
                    targetFacing = world.randomInt(256);
                    turnMode = 1;
                    stateTimer = now + 750L;
                }
                break;
            case 1:
                speed = baseSpeed;
                if (now > stateTimer) {
                    phase = 2;
                    speed = MIN_SPEED;
                    sprite.play(2, 2, 100);
                    stateTimer = now + 750L;
                }
                break;
            case 2:
                if (now > stateTimer) {
                    turnMode = 0;
                    stateTimer = now + 750L;
                    facing = heading = GameCanvas2.directionBetween(position, world.player.position);
                    sprite.play(0, 1, 100);
                    phase = 3;
                }
                break;
            case 3:
                // Holds on the end of the wind-up by looping its last two frames (from endFrame - 1).
                if (sprite.frame == sprite.endFrame) {
                    phase = 4;
                    sprite.playMode = 2;
                    sprite.frameTime = 100;
                    sprite.loopFrame = sprite.endFrame - 1;
                    stateTimer = now + 500L;
                }
                break;
            case 4:
                if (now > stateTimer) {
                    armed = true;
                    phase = 5;
                    sprite.play(4, 2, 150);
                    speed = maxSpeed << 1;
                    awake = true;
                    stateTimer = now + 750L;
                }
                break;
            case 5:
                if (now > stateTimer) {
                    armed = false;
                    phase = 0;
                    nextModeTime = moveMode != 1 ? now + 1500L : now + 750L;
                } else {
                    // Dash speed doubles every update but is capped at four times base speed, e.g.
                    // base 3 gives 6, 12, 12.
                    speed = Math.min(speed << 1, baseSpeed << 2);
                    awake = true;
                }
                break;
            case 6:
                // timed blast: hits the player if within range once the timer runs out
                if (world.gameTime > nextModeTime) {
                    int reachToPlayer = radius + world.player.radius;
                    int playerDistance = GameCanvas2.pointDistance(position, world.player.position);
                    // Blast range reaches half of a width taken from the player sprite sheet
                    // beyond the touching distance.
                    boolean inBlast = playerDistance < reachToPlayer + (world.boomAnim.sheet.fullWidth[0] >> 1);
                    if (inBlast) {
                        world.player.takeHit(this);
                    }

                    phase = 7;
                    world.playSound(5, false);
                    world.boomAnim.currentAnimation.start();
                    break;
                }

                awake = true;
                if (!fleeing && turnMode == 0 && world.randomInt(5) == 0) {
                    turnMode = 1;
                    targetFacing = GameCanvas2.directionBetween(position, world.player.position);
                    if (world.state == 1) {
                        // When the world is in state 1, the unit turns to face directly away from
                        // the player.
                        targetFacing = 255 & targetFacing + 128;
                    }
                }
                break;
            case 7:
                world.boomAnim.advance(world.frameDelta);
                if (!world.boomAnim.currentAnimation.running) {
                    // Once the blast animation has run out, removed is set and the unit is dropped.
                    removed = true;
                }
        }

    }

    final void takeHit(Unit other) {
        super.takeHit(other);
        // A surviving unit is staggered for one second and plays the hurt animation, which draw
        // shows with jitter.
        if (health > 0) {
            moveMode = 4;
            sprite.play(10, 1);
            stateTimer = world.gameTime + 1000L;
        }

    }
}
