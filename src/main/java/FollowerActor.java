/*
 * A unit that switches to chase state 3 when its target is the player, and otherwise may fall
 * idle. While idle and allowed to disguise, it changes into mode 2, drawn with the world's
 * fruitCreature sprite. It changes back once its state is no longer idle. update runs the base
 * update, then updateBehavior to pick the state, then either moves or steps that change through
 * the animator's frame and direction. Touching a dashing player while not disguised scores it
 * once, lowers the level's population for its unitType, adds credit and health, and starts its
 * death.
 */
import javax.microedition.lcdui.Graphics;

public final class FollowerActor extends Unit implements Constants
{
    int disguised;
    private int mode;

    private int canDisguise;
    private int unitType;

    private Animator animator;

    FollowerActor(final GameCanvas2 game, int x, int y, int unitType)
    {
        super(game, x, y, 3, 0);
        radius = 7;
        this.unitType = unitType;

        // The animator is a copy of one of game.creatures, picked by game.randomInt(5), so each
        // follower keeps its own frame and timing.
        animator = game.creatures[game.randomInt(5)].copy();
        animator.frameTime = 140;
        if (unitType == 3) {
            canDisguise = 0;
        }
        else {
            canDisguise = 1;
        }
    }

    final void draw(final Graphics graphics, final Point camera)
    {
        int x = position.x - camera.x;
        int y = position.y - camera.y;

        final int screenX = x >> 8;
        final int screenY = y >> 8;

        // facing runs over 256 units, and adding 16 then shifting by 5 splits it into eight
        // 32-unit sectors centred on each heading. For example, facing 250 gives (266 & 255) >> 5
        // = 0, and facing 48 gives 64 >> 5 = 2.
        final int direction = (facing + 16 & 0xFF) >> 5;

        if (mode == 2) {
            world.fruitCreature.draw(graphics, screenX, screenY, animator.frame, direction, 3);
        }
        else {
            animator.draw(graphics, screenX, screenY, animator.frame, direction, 3);
        }
    }

    final void updateBehavior()
    {
        // Followers whose canDisguise is not 1, or when there is no player, only chase a player
        // target. The others may also drop back to idle after idleUntil has passed.
        if (world.player == null || (canDisguise != 1) || world.player.partStance == 3) {
            if (state != 3 && target != null && target.type == 0) {
                state = 3;
                maxSpeed = baseSpeed;
            }
        }
        else {
            if (state == 1 && this.target != null && this.target.type == 0) {
                state = 3;
                maxSpeed = baseSpeed;
                // After this, later ticks take the else branch, so a chase begun at gameTime 10000
                // drops to state 0 once gameTime passes 13000, and a new idleUntil is drawn then.
                idleUntil = world.gameTime + 3000;
            }
            else {
                if (state != 0 && world.gameTime > idleUntil) {
                    state = 0;
                    idleUntil = world.gameTime + 3000 + world.randomInt(2000);
                }
            }
        }
        updateAi(world.gameTime);
        checkCollisions(1);
        // awake is cleared right after decay, so decay runs once each time awake gets set.
        if (awake) {
            decay();
            awake = false;
        }
    }

    final void update(int delta)
    {
        super.update(delta);
        updateBehavior();

        // In mode 2 the follower never moves. The three branches below run as a sequence over
        // several ticks: idle enters mode 2 and plays forward to frame 3, a non-idle state then
        // reverses toward frame 0, and reaching frame 0 returns to mode 0.
        if (mode != 2 && state != 0) {
            move(delta);
        }
        else if (state == 0 && mode == 0 && canDisguise == 1) {
            mode = 2;
            disguised = 1;
            animator.play(mode, 1, 100);
            animator.endFrame = 3;
        }
        else if (state != 0 && mode == 2 && animator.direction == 1) {
            animator.playMode = 1;
            animator.direction = -1;
            animator.endFrame = 0;
        }
        else if (state != 0 && mode == 2 && animator.direction == -1 && animator.frame == 0) {
            mode = 0;
            disguised = 0;
            animator.direction = 1;
            animator.play(mode, 2, 140);
        }
        animator.update(world.gameTime, false);
    }

    final void onContact(Unit attacker)
    {
        // Contacts from units of type 2 or 3 do nothing; only type 0, which is cast to
        // PlayerCreature, has an effect.
        if (attacker.type != 3 && attacker.type != 2) {
            if (attacker.type == 0) {
                PlayerCreature creature = (PlayerCreature) attacker;
                // only reacts while the player's dash is active
                if (world.gameTime <= creature.dashUntil) {
                    // A follower already in mode 2 or already removed is ignored, so it is scored
                    // only once.
                    if (disguised != 0 || removed) {
                        return;
                    }
                    // Scoring runs in this order: count, this unitType's population for the
                    // current level, credit, then health. Health is 8.8 fixed point, so 5 << 8
                    // adds 1280, five whole points, capped at maxHealth.
                    world.incrementCount(1);
                    world.gameState.population[unitType][world.levelIndex]--;

                    world.addCredit(1);

                    // restores health
                    world.player.health = Math.min(world.player.health + (5 << 8), world.player.maxHealth);

                    final Point point = new Point(position.x - world.cameraPos.x >> 8
                            , position.y - world.cameraPos.y >> 8);
                    point.slideTo(GameCanvas2.screenWidth >> 1, 0, 25);
                    world.showStatLine(1, 166, GameCanvas2.screenHeight * 3 / 4);
                    world.dirty = true;

                    dying = 1;
                    takeHit(attacker);
                }
            }
        }
    }
}
