/*
 * Runs an enemy that switches movement modes, plays a body animation matching its state, and fires
 * one or two shots in a timed three-step attack. update moves it and calls updateBehavior for AI
 * and collisions, then picks the animation. attackStep walks stepCount from 0 to 2 and uses
 * nextModeTime as its timer. takeHit forces a 1000-long moveMode 4 stagger and grants kill
 * rewards, while onContact lets the player land a hit only in two situations.
 */
import javax.microedition.lcdui.Graphics;

public final class Fighter extends Unit implements Constants {
    private Animator bodySprite;
    private int kind;

    Fighter(GameCanvas2 world, int x, int y, int kind) {
        super(world, x, y, 1, 2);
        radius = 4 + 20 * bodyHeight / 65;

        // facing is a 256-step angle, as the & 255 wrapping in draw and attackStep shows.
        facing = world.randomInt(256);

        bodySprite = world.spikeCreature.copy();
        for (int r = 0, rLength = bodySprite.grid.length; r < rLength; r++) {
            for (int c = 0, cLength = bodySprite.grid[r].length; c < cLength; c++) {
                // Pairs of grid rows (animations) share one fighterColors row (r >> 1).
                bodySprite.grid[r][c] = LevelTables.fighterColors[r >> 1][c];
            }
        }

        radius = 23;
        this.kind = kind;
    }

    final void draw(Graphics canvas, Point camera) {
        int x, y;

        // While animation 0, which takeHit plays, is running, the body is drawn at
        // randomNearbyPoint instead of at its position.
        if (bodySprite.animation == 0 && dying == 0) {
            Point p = randomNearbyPoint();
            x = p.x - camera.x;
            y = p.y - camera.y;
        } else {
            x = position.x - camera.x;
            y = position.y - camera.y;
        }
        int dir;
        if (dying == 0) {
            // Rounds facing to one of 8 sectors, with the added 16 centring each 32-step sector:
            // facing 250 gives 266 & 255 = 10, which is sector 0, and facing 20 gives sector 1.
            dir = facing + 16 & 255;
            dir >>= 5;
            bodySprite.draw(canvas, x >> 8, y >> 8, bodySprite.frame, dir, 3);
            if (targetIndex >= 0) {
                world.cursorAnim.draw(canvas, x >> 8, (y >> 8) - (radius + world.cursorAnim.fullHeight[0]) - 2, targetIndex, 20);
            }
        } else {
            world.carcassItem.draw(canvas, x >> 8, y >> 8, 0, 3);
        }

        if (world.mode == 2) {
            drawPoison(canvas, camera);
        }
    }

    final void update(int delta) {
        super.update(delta);
        if (dying <= 0) {
            move(delta);
            updateBehavior();
            if (state == 4) {
                // Each animation is checked first, so play runs only when the animation changes,
                // not on every update.
                if (moveMode == 0 && bodySprite.animation != 12) {
                    bodySprite.play(12, 2);
                }
                if (moveMode == 2) {
                    if (bodySprite.animation != 8) {
                        bodySprite.play(8, 1);
                    } else if (world.gameTime > nextModeTime && !canSwitchMode &&
                            bodySprite.direction == 1) {
                        // After nextModeTime, animation 8 is set to run backwards to frame 0.
                        // Reaching frame 0 in reverse sets canSwitchMode, and after that this
                        // branch no longer fires.
                        bodySprite.playMode = 1;
                        bodySprite.direction = -1;
                        bodySprite.endFrame = 0;
                    } else if (bodySprite.direction == -1 && bodySprite.frame == 0) {
                        canSwitchMode = true;
                    }
                }
            } else if (state == 5) {
                if (bodySprite.animation != 2) {
                    bodySprite.play(2, 2);
                }
            } else if (speed <= MIN_SPEED) {
                if (bodySprite.animation != 12) {
                    bodySprite.play(12, 2);
                }
            } else if (bodySprite.animation != 10) {
                bodySprite.play(10, 2);
            }
            bodySprite.update(world.gameTime, true);
        }
    }

    final void updateBehavior() {
        updateAi(world.gameTime);
        if (moveMode == 4) {
            if (world.gameTime > nextModeTime) {
                bodySprite.play(12);
                pickMoveMode();
            }
        }
        if (state != 4) {
            checkCollisions(1);
        }

        // awake is a one-shot flag: decay runs once each time it is set, and the flag is then
        // cleared.
        if (awake) {
            decay();
            awake = false;
        }
    }

    final void onContact(Unit player) {
        if (player.type != 0) {
            return;
        }
        PlayerCreature creature = (PlayerCreature) player;
        // First case: while dying is 1, a dashing player whose hitCooldownUntil has passed lands a
        // hit and starts a 500 cooldown.
        if (dying == 1 && creature.dashUntil > world.gameTime &&
                world.gameTime > creature.hitCooldownUntil) {
            creature.hitCooldownUntil = world.gameTime + 500;
            takeHit(player);
            return;
        }
        // Second case: in state 4, a player with pathIndex 1 hits it and is sent back, with
        // pathIndex 0, reversed set, turned to its own facing and slowed to half baseSpeed.
        if (state == 4 && creature.pathIndex == 1) {
            creature.hitCooldownUntil = world.gameTime + 500;
            takeHit(player);
            creature.pathIndex = 0;
            creature.reversed = true;
            creature.turnOffset = creature.facing;
            creature.speed = creature.baseSpeed >> 1;
        }
    }

    final void takeHit(Unit attacker) {
        // dying is saved before super.takeHit, so the reward check sees the state from before this
        // hit; once dying was 1, further hits give no rewards.
        int wasDying = dying;
        super.takeHit(attacker);
        // Starts a stagger unless already in moveMode 2 or 4; updateBehavior ends it after 1000
        // and picks a new mode.
        if (moveMode != 2 && moveMode != 4) {
            moveMode = 4;
            bodySprite.play(0, 1);
            nextModeTime = world.gameTime + 1000;
        }
        if (health <= 0 && wasDying != 1) {
            world.incrementCount(0);
            world.addCredit(70);
            if (world.gameState.levelStars[world.levelIndex][0] == 3) {
                triggerAlarm();
                world.startLevel();
                world.showStatLine(3, 168, GameCanvas2.screenHeight * 3 / 4);
            }
            world.showStatLine(0, 165, GameCanvas2.screenHeight * 3 / 4);
            world.pendingMode = 0;
            state = 7;
        }
    }

    final void attackStep() {
        long now = world.gameTime;
        // Step 0 aims at the target and starts a 1000 wind-up, step 1 waits it out, and step 2
        // fires on the end frame and resets to 0.
        switch (stepCount) {
            case 0:
                nextModeTime = now + 1000;
                facing = heading = GameCanvas2.directionBetween(position, target.position);

                stepCount = 1;
                bodySprite.play(6, 2);
                break;
            case 1:
                if (bodySprite.frame == 4) {
                    bodySprite.loopFrame = 4;
                }
                if (now > nextModeTime) {
                    stepCount = 2;
                    bodySprite.play(4, 1);
                }
                break;
            case 2:
                if (bodySprite.frame == bodySprite.endFrame) {
                    // kind 2 fires shot kind 5 and other kinds fire shot kind 4; kind 1 fires two
                    // shots.
                    int shotKind = kind == 2 ? 5 : 4;
                    world.shots[0].launch(position.x >> 8, position.y >> 8, shotKind, facing);
                    // Inserting at index 0 places missiles first in the unit list.
                    world.units.insertElementAt(world.shots[0], 0);
                    if (kind == 1) {
                        // second shot, the two spread 16 units apart
                        world.shots[1].launch(position.x >> 8, position.y >> 8, shotKind, facing - 16 & 255);
                        world.units.insertElementAt(world.shots[1], 0);
                        // Example: at facing 100, shots[1] flies at 84 and shots[0] at 116.
                        world.shots[0].facing = world.shots[0].heading = facing + 16 & 255;
                    }
                    stepCount = 0;

                    velocity.y = 0;
                    velocity.x = 0;
                    speed = 0;

                    facing = heading = GameCanvas2.directionBetween(position, target.position);

                    moveMode = pickMoveMode();
                    // The next mode change comes 750 later for moveMode 1 and 1500 later
                    // otherwise.
                    nextModeTime = moveMode != 1
                            ? now + 1500
                            : now + 750;
                }
                break;
            default:
                break;
        }
    }
}
