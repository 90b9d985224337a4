/*
 * Holds the state and shared behaviour of one game creature, with positions and speeds in fixed
 * point (8 fractional bits), headings as 0–255 angle units and health scaled by 256. The
 * constructor reads the stats for the unit's type from world.creatureData. Each frame, updateAi
 * sets targetFacing and turnMode. The move method steers facing and heading and advances the
 * position. In mode 0, checkCollisions undoes a move that hits an obstacle by restoring
 * lastPosition, which it records only while no collision is found, so that call belongs after
 * move. The takeHit and acquireTarget methods pass damage and targets between units and the shared
 * world and player state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit implements Constants {
    GameCanvas2 world;
    Point position;
    Point velocity;
    /**
     * Scratch point that randomNearbyPoint overwrites and returns on every call, so a caller that
     * keeps the result sees it change on the next call.
     */
    private Point aimPoint;
    /**
     * Last position at which a mode-0 collision check found nothing; a later collision snaps
     * position back to it.
     */
    Point lastPosition;
    /**
     * Angles run 0–255 for a full turn and are masked with & 255 after each step. facing is where
     * the unit points; heading is steered toward it and drives movement.
     */
    int speed, maxSpeed, baseSpeed, heading, facing, targetFacing;
    int bodyHeight, bodyWidth;
    boolean selected;
    int radius, defense, damage, turnRate;
    private int aggroRange;
    int turnMode;
    int state; // 0 idle, 1 wander, 2 chase, 3 flee, 4 combat, 8 inactive
    int type, partMask, targetIndex, dying, scriptIndex, viewHeight, pathIndex, health, maxHealth;
    boolean awake, removed, active;
    boolean visible, hidden, ranged, fast;
    Unit target;
    /**
     * Slot 0 holds the end of the 3-second after-hit window and slot 1 the expiry of targetIndex.
     * Slot 2 holds the end of the poison effect and slot 3 the time of the next poison tick.
     */
    long idleUntil, alertUntil, timers[];
    int targetDistance, moveMode;
    int stepCount;
    long nextModeTime;
    boolean armed;
    int scriptOp;
    long spawnTime;
    boolean paused;
    int stance;
    boolean reversed;
    int turnOffset;
    boolean collided;
    int patternIndex;
    boolean canSwitchMode;
    boolean fleeing;
    int role;
    Unit mentor;

    /**
     * Columns of creatureData used: 0 base speed, 1 turn rate, 2 damage, 3 body height, 4 body
     * width, 5 aggro range as a percent, 7 hit points.
     */
    Unit(GameCanvas2 gamecanvas, int x, int y, int unitType, int role) {
        world = gamecanvas;
        type = unitType;
        position = new Point(x, y);
        velocity = new Point(0, 0);
        this.role = role;
        bodyHeight = world.creatureData[unitType][3];
        bodyWidth = world.creatureData[unitType][4];
        damage = world.creatureData[unitType][2];
        turnRate = world.creatureData[unitType][1];
        baseSpeed = world.creatureData[unitType][0];
        int halfWidth = GameCanvas2.screenWidth >> 1;
        int halfHeight = GameCanvas2.screenHeight >> 1;
        // For a 240×320 screen the halves are 120 and 160, so a column-5 value of 50 gives an
        // aggro range of 160*50/100 = 80.
        aggroRange = Math.max(halfWidth, halfHeight) * world.creatureData[unitType][5] / 100;
        defense = 0;
        maxSpeed = baseSpeed;
        int hp = world.creatureData[unitType][7];
        // Hit points are stored times 256, so 20 hit points become 5120; display code shifts right
        // by 8.
        health = hp << 8;
        maxHealth = hp << 8;
        timers = new long[4];
        position.targetX = 0;
        position.targetY = 0;
        aimPoint = new Point(0, 0);
        lastPosition = new Point(0, 0);
        // viewHeight is left at 0 for role 0.
        if (role != 0)
            viewHeight = unitType != 5 ? 240 : 320;
        active = true;
        targetIndex = -1;
        canSwitchMode = true;
    }

    void updateBehavior() {
    }

    void decay() {
        if (speed < maxSpeed)
            speed = (speed * ACCELERATION) >> 8;
        int diff = heading - facing;
        // Taking diff & 255 turns the shortest way around the circle: heading 10 and facing 250
        // give diff -240, and -240 & 255 = 16 < 128, so heading decreases and wraps down toward
        // 250.
        if (Math.abs(diff) <= turnRate) {
            heading = facing;
        } else if ((diff & 255) < 128) {
            heading -= turnRate;
        } else {
            heading += turnRate;
        }
        heading &= 255;
    }

    void takeHit(Unit unit) {
        if (unit.type == 0 && world.mode == 2)
            world.playSound(8, false);
        // The && binds tighter than the ||, so the first branch runs for a non-dying unit in
        // combat state 4, or for any unit other than type 0 while world.mode is 3.
        if (dying != 1 && state == 4 || world.mode == 3 && type != 0) {
            GameCanvas2.directionBetween(position, world.player.position);
            if (unit.type == 0 && moveMode != 2 && moveMode != 4 && type != 14) {
                // fixed-point 3/4 of the attacker's damage
                int baseAtk = 3;
                int effectiveAtk = baseAtk << 8;
                int critMultiplier = 4;
                int totalDmg = critMultiplier << 8;
                // (768<<8)/1024 = 192, so the damage is 192*unit.damage, which is 3/4 of the
                // attacker's damage in fixed point. An attacker damage of 10 gives 1920, shown as
                // 7.
                int damage = (effectiveAtk << 8) / totalDmg * (unit.damage << 8) >> 8;
                if (world.player.partStance == 0) {
                    // A roll below 30 starts poison on the attacker's target for 3 seconds;
                    // drawPoison and update read timers[2].
                    int roll = world.randomInt(100);
                    if (roll < 30) {
                        unit.target.timers[2] = world.gameTime + 3000L;
                        world.effectSprite.currentAnimation.start();
                    }
                }
                if (world.player.statusLevels[0] == 6 && world.gameTime < world.player.effectTimers[7])
                    damage = (2 << 8) * damage >> 8;
                health -= damage;
                // The floating "-N" text starts at the unit's screen position and slides to y 0
                // over 25.
                Point point = new Point((position.x - world.cameraPos.x) >> 8, (position.y - world.cameraPos.y) >> 8);
                point.slideTo((position.x - world.cameraPos.x) >> 8, 0, 25);
                if (type != 3 && type != 2)
                    world.queueMessage(1, "-" + Integer.toString(damage >> 8), point, world.menuFont, 1, 10);
            } else {
                // Types 5, 8 and 11 take the attacker's full damage, with no scaling and no
                // defense.
                if (type == 5 || type == 8 || type == 11)
                    health -= unit.damage << 8;
            }
            // In move mode 2 a hit is reflected back to the attacker once, unless tip 148 has just
            // opened (eventCode 148): then the counter-hit comes when the tip is closed. The phone
            // vibrates either way.
            if (moveMode == 2) {
                world.showMessageAt(148, position.x >> 8, position.y >> 8, 0);
                if (world.eventCode != 148)
                    unit.takeHit(this);
                world.vibrate();
            }
        } else if (dying != 1) {
            if (world.player.partStance != 2) {
                if (world.player.statusLevels[1] == 6 && world.gameTime < world.player.effectTimers[7]) {
                    if (world.mode != 3) {
                        int baseAtk = 3;
                        int effectiveAtk = baseAtk << 8;
                        int critMult = 4;
                        int totalDmg = critMult << 8;
                        // Same 3/4 scaling as above, but the damage goes to the player's current
                        // target rather than to this unit.
                        int damage = (effectiveAtk << 8) / totalDmg * (unit.damage << 8) >> 8;
                        world.player.target.health -= damage;
                        world.player.target.timers[0] = world.gameTime + 3000L;
                    }
                } else {
                    // Defense is subtracted before scaling, and the result is clamped at zero:
                    // damage 4 against defense 6 deals nothing.
                    int damage = Math.max(unit.damage - defense, 0);
                    health -= damage << 8;
                }
            } else {
                // Dodge roll: roll <= 30 succeeds on 31 of 100 values, compared with < 30 for the
                // poison roll above.
                int roll = world.randomInt(100);
                if (roll <= 30) {
                    world.player.effectTimers[6] = world.gameTime + 1500L;
                    world.dodgeItem.currentAnimation.start();
                    timers[0] = world.gameTime + 3000L;
                    world.player.autoTarget = true;
                    // Adding 64 turns the player a quarter turn from its facing, and the speed is
                    // set to twice its maximum for a 500 ms dash.
                    world.player.heading = world.player.facing + 64 & 255;
                    world.player.speed = world.player.maxSpeed << 1;
                    world.player.dashUntil = world.gameTime + 500L;
                    world.player.pendingAim = false;
                    world.playSound(9, false);
                    // Returning here skips the timers[0] refresh and the death and heal checks
                    // below, so a dodged hit leaves this unit unchanged.
                    return;
                }
                health -= Math.max(unit.damage - defense, 0) << 8;
            }
        }
        timers[0] = world.gameTime + 3000L;
        if (type != 0) {
            // A unit in stance 2 never starts the dying sequence here; its own takeHit counts it off.
            if (health <= 0 && dying == 0) {
                if (stance != 2) {
                    dying = 1;
                    if (unit.type == 0)
                        world.player.hitCooldownUntil = world.gameTime + 500L;
                    // The per-level population count for this type goes down once, when dying
                    // first changes from 0 to 1.
                    world.gameState.population[type][world.levelIndex]--;
                }
                return;
            }
            if (dying > 0 && unit.type == 0) {
                // While this unit is dying, each hit from a type-0 attacker heals the player by 10
                // (or 5 for types 2 and 3), capped at maxHealth. Role 2 applies the heal twice.
                int healAmount = type != 2 && type != 3 ? 10 : 5;
                world.player.health = Math.min(world.player.health + (healAmount << 8), world.player.maxHealth);
                if (role == 2)
                    world.player.health = Math.min(world.player.health + (healAmount << 8), world.player.maxHealth);
                // The removed flag makes this one-time phase change and extra heal fire only on
                // the first such hit.
                if (type == 2 && !removed) {
                    world.incrementCount(2);
                    world.gameState.population[2][world.levelIndex]--;
                    world.player.health = Math.min(world.player.health + (5 << 8), world.player.maxHealth);
                    world.showStatLine(2, 167, GameCanvas2.screenHeight * 3 / 4);
                }
                removed = true;
            }
        }
    }

    /**
     * Nothing moves while world.state is 1 or 2.
     */
    final void move(int deltaTime) {
        if (world.state == 2 || world.state == 1)
            return;
        int turnRate = this.turnRate;
        if (type != 0) {
            // While turnMode is set, facing turns toward targetFacing by turnRate per call.
            // Reaching it clears turnMode, and only then does heading start to follow facing.
            if (turnMode != 0) {
                int diff = facing - targetFacing;
                if (Math.abs(diff) <= turnRate) {
                    facing = targetFacing;
                    turnMode = 0;
                } else if ((diff & 255) < 128) {
                    facing -= turnRate;
                } else {
                    facing += turnRate;
                }
                facing &= 255;
            } else if (facing != heading) {
                int diff = heading - facing;
                if (Math.abs(diff) <= turnRate) {
                    heading = facing;
                } else if ((diff & 255) < 128) {
                    heading -= turnRate;
                } else {
                    heading += turnRate;
                }
                heading &= 255;
            }
        }
        // Heading also creeps one unit per call toward facing for every type, including type 0,
        // which skips the turn-rate steering above.
        int hdiff = 255 & heading - facing;
        if (hdiff != 0) {
            if (hdiff < 128)
                heading--;
            else
                heading++;
        }
        heading &= 255;
        if (speed > Constants.MIN_SPEED) {
            // When reversed, the unit moves along turnOffset + 128, the opposite of turnOffset,
            // instead of its heading.
            int moveAngle = 255 & (!reversed ? heading : turnOffset + 128);
            // Velocity is speed times elapsed time times the table cosine, shifted right by 8. At
            // MIN_SPEED or below, the unit stands still.
            velocity.x = (speed * deltaTime * GameCanvas2.cosLookup(moveAngle)) >> 8;
            velocity.y = (speed * deltaTime * GameCanvas2.sinLookup(moveAngle)) >> 8;
        } else {
            velocity.x = 0;
            velocity.y = 0;
        }
        int dashThreshold = fast ? 400 : 100;
        // The reversed flag is cleared only after this frame's velocity is computed, once friction
        // has brought speed below 400 for fast units or 100 for others.
        if (reversed && speed < dashThreshold)
            reversed = false;
        position.x += velocity.x;
        position.y += velocity.y;
        int friction = fast && type == 0 ? Constants.FAST_FRICTION : Constants.FRICTION;
        // Friction scales speed by friction/256 each call, never dropping below MIN_SPEED.
        speed = (friction * speed) >> 8;
        if (speed < Constants.MIN_SPEED)
            speed = Constants.MIN_SPEED;
    }

    void checkCollisions(int mode) {
        if (type == 21)
            return;
        int px;
        int py;
        // Mode 1 probes a point margin ahead along facing so the unit can turn before it touches
        // an obstacle. The probe is skipped for the second after the last avoidance turn.
        if (mode == 1) {
            if (world.gameTime <= alertUntil)
                return;
            px = (position.x + GameCanvas2.margin * GameCanvas2.cosLookup(facing)) >> 8;
            py = (position.y + GameCanvas2.margin * GameCanvas2.sinLookup(facing)) >> 8;
        } else {
            px = position.x >> 8;
            py = position.y >> 8;
            collided = false;
        }
        for (int i = 0; i < world.entities.size(); i++) {
            SpriteState sprite = (SpriteState) world.entities.elementAt(i);
            if (sprite.flags[4])
                continue;
            short x1 = sprite.timers[1];
            short y1 = sprite.timers[2];
            short w1 = sprite.timers[3];
            short h1 = sprite.timers[4];
            boolean hit = false;
            // timers[0] of an entity gives its shape: 0 is a box at (timers[1], timers[2]) sized
            // timers[3] by timers[4], and 1 is a circle whose radius is timers[3]. Any other shape
            // value never hits.
            switch (sprite.timers[0]) {
                case 0:
                    // The unit counts as a square of half-size radius, and it hits when the square
                    // overlaps the box on both axes.
                    hit = px + radius > x1 && px - radius < x1 + w1 && py + radius > y1 && py - radius < y1 + h1;
                    break;
                case 1:
                    int totalR = radius + w1;
                    int dist = GameCanvas2.approxDistance(px, py, x1, y1);
                    hit = dist < totalR;
                    break;
            }
            if (hit) {
                if (mode == 1) {
                    // Obstacle code 52 blocks the avoidance turn while the player's facing is
                    // below 32 or above 96; the break then ends the scan without turning.
                    if (sprite.timers[10] == 52 && (world.player.facing < 32 || world.player.facing > 96)) {
                        break;
                    }
                    int dir = world.random.nextInt() < 0 ? -1 : 1;
                    turnMode = 2;
                    int reroll;
                    if (state == 1)
                        reroll = world.randomInt(128);
                    else
                        reroll = world.randomInt(32);
                    // Turns 64 to 191 units away while wandering (state 1), and 64 to 95
                    // otherwise. With facing 0, dir -1 and reroll 10, targetFacing = 255 & -74 =
                    // 182.
                    targetFacing = 255 & facing + dir * (reroll + 64);
                    awake = true;
                    alertUntil = world.gameTime + 1000L;
                    // Only the first obstacle hit is handled per probe.
                    break;
                }
                SpriteState effect;
                // Type 22 takes a hit from the player on contact, except with code 38, and never
                // snaps back.
                if (type == 22) {
                    if (sprite.timers[10] != 38)
                        takeHit(world.player);
                    return;
                }
                if (type == 20 && sprite.timers[10] == 52)
                    takeHit(mentor);
                collided = true;
                sprite.flags[2] = true;
                // For code 39, the snap back is skipped while its primary animation is 0.
                if (sprite.timers[10] == 39) {
                    sprite.flags[2] = true;
                    if (sprite.primaryAnim.animation == 0)
                        continue;
                }
                // The && short-circuits, so effect is assigned before the code-43 test reads it. A
                // type-4 unit whose linked object has code 40 or 43 reverses direction.
                if (type == 4 && ((effect = (SpriteState) world.objectsByType[4].elementAt(scriptIndex)).timers[10] == 40 || effect.timers[10] == 43))
                    facing = heading = 255 & facing + 128;
                // An armed type-14 unit touching code 120 loses 12 hit points, is disarmed and
                // also takes a player hit. If its health ends at zero or below, it pays 300
                // credit, updates counters and unlocks stage 3.
                if (sprite.timers[10] == 120 && type == 14 && armed) {
                    world.playSound(5, false);
                    health -= 12 << 8;
                    world.pickupObject = sprite;
                    world.poofSprite.currentAnimation.start();
                    armed = false;
                    stepCount = 0;
                    takeHit(world.player);
                    if (health <= 0) {
                        if (type == 14) {
                            world.addCredit(300);
                            world.incrementCount(4);
                            if (world.gameState.population[type][world.levelIndex] > 0)
                                world.gameState.population[type][world.levelIndex]--;
                            removed = true;
                            world.incrementCount(3);
                            world.showStatLine(3, 168, GameCanvas2.screenHeight * 3 / 4);
                            world.unlockStage(3);
                        }
                        world.handleAction(world.mode);
                        world.mode = 0;
                    }
                }
                // Undoes this frame's move by returning to the last collision-free position.
                position.assignFrom(lastPosition);
            }
        }

        // lastPosition advances only after a full scan in mode 0 finds no obstacle.
        if (mode == 0 && !collided) {
            if (type == 9)
                fleeing = false;
            lastPosition.assignFrom(position);
        }
    }

    final void updateAi(long time) {
        if (state == 8)
            return;
        if (world.mode == 1 && state != 5 || world.mode == 2 && state != 4) {
            int x = (position.x - world.cameraPos.x) >> 8;
            int y = (position.y - world.cameraPos.y) >> 8;
            // The tested area is 3/4 of the screen size, padded by radius on each side. Off it,
            // maxSpeed is restored to baseSpeed; on it, the unit sometimes turns away from the
            // player's target.
            if (x <= -radius || x >= radius + (3 * GameCanvas2.screenWidth >> 2) || y <= -radius || y >= radius + (3 * GameCanvas2.screenHeight >> 2)) {
                maxSpeed = baseSpeed;
            } else {
                awake = true;
                if (world.player.target != null && world.randomInt(5) == 0) {
                    turnMode = 1;
                    // Adding 128 points away from the player's target, and subtracting 0–31 adds a
                    // random spread.
                    targetFacing = 255 & GameCanvas2.directionBetween(position, world.player.target.position) + 128 - world.randomInt(32);
                }
            }
        }
        switch (state) {
            case 0:
                // State 0 lasts until idleUntil, then enterIdle switches to wandering (state 1).
                if (time > idleUntil)
                    enterIdle();
                break;

            case 1:
                // Wandering caps speed at half of baseSpeed: a base of 300 gives 150.
                if (maxSpeed >= baseSpeed)
                    maxSpeed = 50 * baseSpeed / 100;
                if (time > idleUntil) {
                    state = 0;
                    // After wandering, the unit rests in state 0 for 3 to 5 seconds.
                    idleUntil = time + 3000L + world.randomInt(2000);
                    awake = false;
                    return;
                }
                // About one call in 100 picks a new random facing while no turn is running.
                if (turnMode == 0 && world.randomInt(100) == 0) {
                    turnMode = 1;
                    targetFacing = world.randomInt(256);
                }
                awake = true;
                return;

            case 2:
                if (target == null) {
                    enterIdle();
                    return;
                }
                awake = true;
                if (turnMode == 0 && world.randomInt(5) == 0) {
                    turnMode = 1;
                    targetFacing = GameCanvas2.directionBetween(position, target.position);
                    targetFacing &= 255;
                }
                break;

            case 3:
                if (target == null) {
                    enterIdle();
                    return;
                }
                awake = true;
                if (turnMode == 0 && world.randomInt(5) == 0) {
                    turnMode = 1;
                    targetFacing = GameCanvas2.directionBetween(position, target.position) + 128;
                    targetFacing &= 255;
                }
                break;

            // Combat decisions wait while the camera is moving. Mode 1 attacks every call; other
            // modes face the target and pick the next move mode once nextModeTime passes.
            case 4:
                if (!world.cameraPos.moving) {
                    int mode = moveMode;
                    switch (mode) {
                        case 1:
                            if (target != null)
                                attackStep();
                            break;
                        default:
                            // Mode 2 cannot be left while canSwitchMode is false; pickMoveMode
                            // clears that flag when it enters mode 2.
                            if (target == null || time <= nextModeTime || moveMode == 2 && !canSwitchMode)
                                break;
                            facing = heading = GameCanvas2.directionBetween(position, target.position);
                            moveMode = pickMoveMode();
                            break;
                    }
                }
                break;

            case 5:
                // State 5 steps through world.cues: each entry is {op, duration}. cueIndex wraps
                // with modulo, so the list repeats.
                if (time > world.nextStageTime) {
                    if (world.labelIndex == 0 && scriptOp != 6)
                        world.countdown -= 15;
                    world.player.pressed = false;
                    int[] entry = (int[]) world.cues.elementAt(world.cueIndex);
                    scriptOp = entry[0];
                    world.nextStageTime = time + entry[1];
                    world.cueIndex = (world.cueIndex + 1) % world.cues.size();
                    // Op 5 uses label animation 0; any other op uses animation 1.
                    world.labelSprite.currentAnimation = scriptOp == 5 ? world.labelSprite.animations[0] : world.labelSprite.animations[1];
                    world.labelSprite.currentAnimation.start();
                    world.labelIndex = 0;
                }
                break;

            default:
                break;
        }
    }

    void onContact(Unit unit) {
    }

    void acquireTarget(Unit other, int distance) {
        // Targets with role 1 or 3, and hidden ones, are never acquired, nor are any while the
        // world is in these modes or states.
        if (world.mode == 2 && (type == 0 || state == 4) || other.role == 1 || other.role == 3 || other.hidden)
            return;
        if (world.state == 5 || world.mode == 1 && (type == 0 || state == 5))
            return;
        if (target == null) {
            // The first target must be within aggroRange and of a different type; a type-0 unit
            // also shows a tip for some target kinds.
            if (distance < aggroRange && other.type != type) {
                if (type == 0) {
                    if (other.role == 2) {
                        if (world.player.dashUntil > world.gameTime)
                            return;
                        world.showMessageAt(136, other.position.x >> 8, other.position.y >> 8, 0);
                    } else if (other.type == 19) {
                        world.showMessageAt(149, other.position.x >> 8, other.position.y >> 8, 0);
                    } else if (other.type == 2 || other.type == 3) {
                        world.showMessageAt(135, other.position.x >> 8, other.position.y >> 8, 0);
                    }
                }
                target = other;
                targetDistance = distance;
            }
        } else {
            // A new unit replaces the current target only if it is closer than the stored
            // targetDistance and still within aggroRange.
            if (target != other) {
                if (other.type != type && distance < aggroRange && distance < targetDistance) {
                    if (type == 0) {
                        if (other.type != 2 && other.type != 3) {
                            if (other.type == 19) {
                                world.showMessageAt(149, other.position.x >> 8, other.position.y >> 8, 0);
                            } else if (!world.gameState.tipsSeen[11] && other.role == 2) {
                                // A role-2 target is not taken while the player's dash is running.
                                if (world.player.dashUntil > world.gameTime)
                                    return;
                                world.showMessageAt(136, other.position.x >> 8, other.position.y >> 8, 0);
                            }
                        } else if (!world.gameState.tipsSeen[10]) {
                            world.showMessageAt(135, other.position.x >> 8, other.position.y >> 8, 0);
                        }
                        if (other.role == 2 && world.player.dashUntil > world.gameTime)
                            return;
                        world.rewardCount = 0;
                    }
                    target = other;
                    targetDistance = distance;
                }
            } else {
                // Below mode 2, a target that moves beyond aggroRange is dropped; from mode 2 on
                // it is kept.
                if (world.mode < 2 && distance > aggroRange)
                    target = null;
            }
        }
        // From mode 2 on, a target picked by the type-0 unit is put into combat state 4 with move
        // mode 0.
        if (type == 0 && target != null && world.mode >= 2 && target.state != 4) {
            target.state = 4;
            target.moveMode = 0;
        }
    }

    void attackStep() {
    }

    final int pickMoveMode() {
        do {
            // Steps cyclically through the move table for the level, with levelIndex 2 mapping to
            // row 0, and skips every entry equal to 3.
            patternIndex = (patternIndex + 1) % LevelTables.moveTable[world.levelIndex - 2].length;
            moveMode = LevelTables.moveTable[world.levelIndex - 2][patternIndex];
        } while (moveMode == 3);
        // Mode 0 waits 750 ms and mode 1 attacks at once. Mode 2 lasts 1000 ms (3000 ms for type
        // 18) and blocks switching. Any other mode leaves nextModeTime unchanged.
        switch (moveMode) {
            case 0:
                nextModeTime = world.gameTime + 750L;
                break;

            case 1:
                attackStep();
                break;

            case 2:
                int duration = type == 18 ? 3000 : 1000;
                nextModeTime = world.gameTime + duration;
                canSwitchMode = false;
                break;
        }
        return moveMode;
    }

    final Point randomNearbyPoint() {
        // nextInt() % 5 ranges from -4 to 4, so the point lies within 4 pixels of the unit on each
        // axis.
        int x = world.random.nextInt() % 5;
        aimPoint.x = position.x + (x << 8);
        int y = world.random.nextInt() % 5;
        aimPoint.y = position.y + (y << 8);
        return aimPoint;
    }

    void draw(Graphics g, Point cam) {
    }

    /**
     * Draws the poison effect and string 273 at the unit's screen position while timers[2] lies in
     * the future.
     */
    final void drawPoison(Graphics g, Point cam) {
        if (world.gameTime < timers[2]) {
            world.effectSprite.position.x = position.x - cam.x;
            world.effectSprite.position.y = position.y - cam.y;
            world.effectSprite.drawFrame(g, 3, -1);
            world.smallFontAlt.drawText(g, world.strings[273], (position.x - cam.x) >> 8, (position.y - cam.y) >> 8, 3);
        }
    }

    final void enterIdle() {
        // State 1 is wandering at half speed for 10 to 15 seconds; updateAi then drops it back to
        // state 0.
        state = 1;
        idleUntil = world.gameTime + 10000L + world.randomInt(5000);
        maxSpeed = 50 * baseSpeed / 100;
    }

    /**
     * Starts the shield animation and keeps the hint for 2 seconds.
     */
    final void triggerAlarm() {
        world.shieldSprite.currentAnimation.start();
        world.hintUntil = world.gameTime + 2000L;
    }

    final void drawHealthBar(Graphics g, Point cam) {
        Image fill = world.enemyBar1;
        Image bg = world.enemyBar2;
        if (role == 3) {
            fill = world.epicBar1;
            bg = world.epicBar2;
        }
        int x0;
        int clipW;
        // Health is converted to a whole percent: 5120 of 10240 gives 20*100/40 = 50, so the clip
        // is half the bar's width.
        int hpPct = 100 * (health >> 8) / (maxHealth >> 8);
        clipW = fill.getWidth() * hpPct / 100;
        x0 = (position.x >> 8) - (cam.x >> 8) - fill.getWidth() / 2;
        int y0 = (position.y >> 8) - (cam.y >> 8) - (bodyHeight >> 2) - 20;
        if (role == 3) {
            // A role-3 unit's bar is centered at the bottom of the screen with an icon and a
            // 2-pixel gap, instead of above the unit.
            x0 = (GameCanvas2.screenWidth >> 1) - ((fill.getWidth() + world.epicIcon.getWidth() + 2) >> 1);
            y0 = GameCanvas2.screenHeight - (fill.getHeight() << 2);
            // Anchor 6 is VCENTER|LEFT, which is why the clip starts half the bar's height above
            // y0.
            g.drawImage(world.epicIcon, x0, y0, 6);
            x0 += world.epicIcon.getWidth() + 2;
        }
        g.drawImage(bg, x0, y0, 6);
        // The full bar is drawn only inside a clip as wide as the health percentage, then the
        // clip is reset to the full screen.
        g.setClip(x0, y0 - (fill.getHeight() >> 1), clipW, fill.getHeight());
        g.drawImage(fill, x0, y0, 6);
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
    }

    void update(int delta) {
        // Clears targetIndex once the time in timers[1] has passed; a targetIndex of 0 is left as
        // it is.
        if (targetIndex > 0 && world.gameTime > timers[1])
            targetIndex = -1;
        // Poison tick in mode 2: while timers[2] has not expired, health drops by 1 hit point
        // every 500 ms, and each tick shows a floating "-1".
        if (world.mode == 2 && timers[2] > world.gameTime && world.gameTime > timers[3]) {
            world.effectSprite.advance(world.frameDelta);
            timers[3] = world.gameTime + 500L;
            health -= 1 << 8;
            Point point = new Point((position.x - world.cameraPos.x) >> 8, (position.y - world.cameraPos.y) >> 8);
            point.slideTo((position.x - world.cameraPos.x) >> 8, 0, 25);
            world.queueMessage(1, "-" + Integer.toString(1), point, world.menuFont, 1, 10);
        }
    }
}
