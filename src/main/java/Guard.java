import javax.microedition.lcdui.Graphics;

/**
 * Unit that first moves away from its mentor, then follows the player. After a 600 ms wind-up it
 * blasts the player and nestCenter if they are in range; once 12 seconds have passed it blasts
 * anyway.
 */
public final class Guard extends Unit implements Constants {
    private int halfRadius;
    int blastPhase;
    private long stateTimer;
    private long giveUpTime;
    private Point nestCenter;
    private int reach;
    private Animator sprite;

    Guard(GameCanvas2 world, int x, int y, Point nestCenter, int reachValue) {
        super(world, x, y, 20, 3);
        this.nestCenter = nestCenter;
        this.reach = reachValue;
        this.radius = 15;
        this.sprite = world.exploderSheet.copy();
        this.sprite.frameTime = 140;
        // Starts facing right (32) if the player is to its right, otherwise left (96).
        this.facing = this.heading = world.player.position.x > super.position.x ? 32 : 96;
        this.halfRadius = this.radius >> 1;
        this.giveUpTime = world.gameTime + 12000L;
        this.fleeing = true;
    }

    final void draw(Graphics g, Point camera) {
        // Screen offsets are kept in fixed point here; the effect is placed at them unshifted,
        // while the sprite path shifts by 8.
        int screenX = super.position.x - camera.x;
        int screenY = super.position.y - camera.y;
        switch (blastPhase) {
            case 3:
                super.world.boomItem.position.x = screenX;
                super.world.boomItem.position.y = screenY;
                super.world.boomItem.drawFrame(g, 3, -1);
                break;
            default:
                int direction = (255 & facing + 16) >> 5;
                sprite.draw(g, screenX >> 8, screenY >> 8, sprite.frame, direction, 3);
        }

    }

    final void updateBehavior() {
        switch (blastPhase) {
            case 0:
                speed = Math.max(MIN_SPEED, speed);
                decay();
                int reachToMentor = radius + mentor.radius;
                int mentorDistance = GameCanvas2.pointDistance(super.position, mentor.position);
                // It stays in state 0 until it is farther from the mentor than touching distance
                // plus halfRadius * 2.
                boolean nearMentor = mentorDistance < (halfRadius << 1) + reachToMentor;
                if (!nearMentor) {
                    blastPhase = 1;
                    fleeing = false;
                }
                break;
            case 1:
                // While the alert window lasts, or if there is no player, it only keeps moving.
                if (super.world.player == null || super.world.gameTime <= alertUntil) {
                    speed = Math.max(MIN_SPEED, speed);
                    decay();
                    return;
                }

                speed = Math.max(MIN_SPEED, speed);
                decay();
                if (super.world.gameTime > alertUntil) {
                    int reachToPlayer = radius + super.world.player.radius;
                    int playerDistance = GameCanvas2.pointDistance(super.position, super.world.player.position);
                    boolean playerInRange = playerDistance < halfRadius + reachToPlayer;
                    if (turnMode == 0 && super.world.randomInt(5) == 0) {
                        turnMode = 1;
                        targetFacing = 255 & GameCanvas2.directionBetween(super.position, super.world.player.position);
                    }

                    // It keeps chasing until the player is within halfRadius of touching or the 12
                    // second give-up time has passed.
                    if (!playerInRange && super.world.gameTime <= giveUpTime) {
                        return;
                    }

                    blastPhase = 2;
                    sprite.play(2);
                    stateTimer = super.world.gameTime + 600L;
                    // Stands still during the wind-up.
                    speed = 0;
                }
                break;
            case 2:
                if (super.world.gameTime > stateTimer) {
                    blastPhase = 3;
                    super.world.boomItem.currentAnimation.start();
                    int reachToPlayer = radius + super.world.player.radius;
                    int playerDistance = GameCanvas2.pointDistance(super.position, super.world.player.position);
                    int reachToTarget = radius + reach;
                    int targetDistance = GameCanvas2.pointDistance(super.position, nestCenter);
                    boolean playerHit = playerDistance < halfRadius + reachToPlayer;
                    // nestCenter is tested with reach in place of a unit radius.
                    boolean targetHit = targetDistance < halfRadius + reachToTarget;
                    if (playerHit) {
                        super.world.player.takeHit(this);
                    }

                    if (targetHit) {
                        mentor.takeHit(this);
                    }

                    super.world.playSound(5, false);
                }
                break;
            case 3:
                super.world.boomItem.advance(super.world.frameDelta);
                if (!super.world.boomItem.currentAnimation.running) {
                    removed = true;
                    // Once the blast has run out the exploder is dropped and the nest may spawn another.
                    --super.world.guardCount;
                }
        }

    }

    final void update(int delta) {
        super.update(delta);
        if (blastPhase == 1) {
            checkCollisions(1);
        }

        updateBehavior();
        move(delta);
        sprite.update(super.world.gameTime, false);
    }

    final void onContact(Unit other) {
        // Type 5 contacts do not set it off.
        if (other.type != 5) {
            reactTo(other);
        }

    }

    final void takeHit(Unit other) {
        if (blastPhase == 3) {
            super.takeHit(other);
        } else {
            reactTo(other);
        }

    }

    /**
     * Only the player (type 0), or type 5 once it has left state 0, can set it off, and only in
     * world mode 3. Types 20 and an exploder already in blastPhase 3 are ignored.
     */
    private void reactTo(Unit other) {
        if (other.type != 20 && blastPhase != 3) {
            if (other.type != 0 && other.type != 5) {
                return;
            }

            if (other.type == 0 || blastPhase != 0) {
                if (super.world.mode == 3) {
                    blastPhase = 3;
                    super.world.boomItem.currentAnimation.start();
                    other.takeHit(this);
                    super.world.playSound(5, false);
                }

            }
        }
    }
}
