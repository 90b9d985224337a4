/*
 * Models the player's creature as a torso with up to ten kinds of attached part, each kind
 * identified by a single bit (1 to 512) in partMask. It loads the sprites for those parts, draws
 * them around the torso from per-facing offset tables, advances their animations, turns key and
 * pointer input into facing and speed, and tests world entities for contact. Parts are added
 * through addSlotAt, which builds each slot with configureSlot, then calls recalcStats and
 * setStance; setPlayerSprite loads the matching images. Many sprites live on the shared
 * GameCanvas2 world, and creatures without localControl copy theirs from world.player. Positions
 * and speeds carry 8 fractional bits, and facings run 0 to 255.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerCreature
extends Unit
implements Constants {
    /**
     * First index into world.laneQueues and world.cellGrid when slots pick their offset tables, so
     * every slot's tables depend on it. resetState clears busy flags only for torso indices 0 and
     * 1, and with defaults it resets this to 0.
     */
    int torsoIndex;
    /**
     * Body bob in whole pixels, copied in update from a Constants.frameOffsets table at the active
     * leg's animation frame. draw adds it to the torso and to every part except legs and arms, so
     * those stay planted while the body bobs.
     */
    private int offsetX;
    private int offsetY;
    private int lastInput;
    /**
     * Position in slots of the part that gets the highlight dot. resetState sets it to -1, but
     * draw calls slots.elementAt with it whenever highlightUntil is above -1, so it must name an
     * existing slot before highlighting starts.
     */
    int selectedIndex;
    /**
     * Set by addSlotAt whenever a colour is supplied. The eye palette index is eyeColor +
     * partStyle * 7, so the default eye (colour 1, style 0) loads palette 1, and colour 3 with
     * style 1 would load palette 10.
     */
    int eyeColor;
    /**
     * Offset added to each part's base palette number (57 torso, 47 ears, 52 mouth, 42 scales, 32
     * arms, 27 legs, 37 tail). resetState sets it to 0 when equipping defaults.
     */
    int variant;
    /**
     * Chooses which of the three leg sprites supplies the frame that update uses for the body bob.
     * It indexes three-element arrays, so it must stay within 0..2.
     */
    private int activeLegIndex;
    /**
     * Mode 1 only: the held-key bits of the current hold. A different combination restarts the
     * one-second hold timer in holdDeadline, and releasing all keys sets this back to 0.
     */
    private int lastDirection;
    /**
     * -1 after resetState; setStance sets 0, 1, 2 or 3. Value 1 enables slow health regeneration
     * in update, and value 2 on world.player enables the dodge display in draw and update.
     */
    int partStance;
    /**
     * -1 when no teleport runs, otherwise 0, 1 or 2. draw hides the creature during phase 1, and
     * processInput and handlePointer ignore input while a teleport runs.
     */
    int teleportPhase;
    /**
     * Held-key bits from the previous accelerating frame; while skidding fast, a change from this
     * value makes processInput return without accelerating or turning.
     */
    private int lastHeldKeys;
    /**
     * Health bonus with 8 fractional bits, tier * 10 << 8 from initSprites. resetRound adds it to
     * maxHealth, and regeneration turns it into tier + 2 health steps: tier 3 gives 7680, 30 extra
     * health and 5 steps.
     */
    int energyBase;
    /**
     * Thirty rows of four signed status deltas read from /attributes.bin; each part type owns
     * three consecutive rows, one per style. Creatures without localControl share world.player's
     * array, so changes to it affect both.
     */
    byte[][] attributeTable;
    /**
     * AnimationData slots in drawing order; draw walks it twice, once for parts behind the torso
     * and once for parts in front. sortSlots reorders it, and resetState empties it.
     */
    Vector slots;
    /**
     * Equipped style per part type, indexed through flagToIndex; -1 means none. recalcStats adds
     * it to the type's row base, so a style of a type set in partMask must be 0..2.
     */
    int[] partStyles = new int[10];
    /**
     * -1 turns the highlight off. Any other value makes draw mark the selected slot with a pulsing
     * dot; update only moves the deadline 200 ms further whenever it has passed, never back to -1.
     */
    long highlightUntil;
    /**
     * While gameTime is below this, contact removes type 19 units and counts dying units toward
     * rewardCount, decay on released keys is suspended, and touching a level portal loads its
     * level.
     */
    long dashUntil;
    /**
     * End of the current auto-target dash window, started 2000 ms ahead. update zeroes rewardCount
     * once it has passed, so a reward streak only grows within one window.
     */
    private long autoDashUntil;
    /**
     * processInput allows auto-targeting only after this time.
     */
    long hitCooldownUntil;
    /**
     * Mode 1 deadline for holding one key combination; passing it calls world.handleAction and
     * returns the world to mode 0.
     */
    private long holdDeadline;
    /**
     * Fifteen deadlines in gameTime milliseconds, each index its own effect: 1 heal animation and
     * regeneration block, 3 single-image body effect, 4 hurt flash, 5 ability cooldown, 7 ability
     * duration, 8 and 9 message throttles, 10 slide, 11 and 12 projectile spawning, 14 healing
     * zone pulse, and 0, 2 and 13 block input or show the head spin.
     */
    long[] effectTimers = new long[15];
    /**
     * Set when the 0x1020 keys are held with an aimable target; while set in mode 0, processInput
     * steers toward lastTarget and the mouth uses its alternate animation row.
     */
    boolean autoTarget;
    /**
     * Re-armed whenever the 0x1020 keys are released and cleared when an aim begins, so one hold
     * starts at most one auto-target dash.
     */
    boolean pendingAim;
    boolean charging;
    /**
     * Set by recalcStats when any status level reaches 6; processInput only checks ability keys
     * and the left soft key while it is true.
     */
    boolean abilityUnlocked;
    /**
     * Set by the status 1 ability for two seconds. While set, draw hides legs, arms, mouth and
     * tail plus ears and scales, the eye switches to another row, processInput ignores input, and
     * update clears it after effectTimers[7].
     */
    private boolean locked;
    /**
     * Mode 1 latch set on the first recognised answer key; while true, processInput judges no
     * further answers.
     */
    boolean pressed;
    /**
     * Mode 1 stride after a correct answer: the alternate legs play animations 6 and 7 first.
     * update hands over to secondPhase, restarting the main legs' 6 and 7, once an alternate leg
     * reaches its last frame.
     */
    private boolean firstPhase;
    private boolean secondPhase;
    /**
     * Target remembered while the 0x1020 keys are held, so auto-targeting can resume after
     * direction keys set target to null.
     */
    Unit lastTarget;
    /**
     * Four status levels kept in 0..6 by recalcStats: level 0 adds damage, level 1 defense, level
     * 2 speed, and level 3 the mode 1 countdown bonus. Each level reaching 6 enables its own
     * ability in processInput.
     */
    byte[] statusLevels;
    AnimatedSprite tailSprite;
    /**
     * plusSprite, minusSprite and slashSprite are the world's single instances, assigned in
     * initSprites, so every creature shares their animation state.
     */
    AnimatedSprite plusSprite;
    private AnimatedSprite minusSprite;
    private AnimatedSprite slashSprite;
    /**
     * Three leg sprites for the near side and three in the Alt arrays for the mirrored side;
     * setPlayerSprite fills each with its own copy so their animations run independently. Arms use
     * the same layout.
     */
    AnimatedSprite[] rightLegs = new AnimatedSprite[3];
    AnimatedSprite[] rightLegsAlt = new AnimatedSprite[3];
    AnimatedSprite[] rightArms = new AnimatedSprite[3];
    AnimatedSprite[] rightArmsAlt = new AnimatedSprite[3];
    /**
     * Recomputed by each checkCollisions call and true only while touching a kind-30 entity; it
     * enables healing and makes takeHit ignore hits.
     */
    private boolean inReach;
    /**
     * Where phase 1 of a teleport puts the creature, taken from another kind-119 entity.
     */
    private Point rallyPoint;
    /**
     * Pointer walking flag. update keeps speed at maxSpeed while it holds and drops it when
     * world.touchActiveUntil passes; collisions, hits and several states clear it.
     */
    boolean moving;
    /**
     * With true, the creature loads its own images and attribute table. With false it shares
     * world.player's table, copies world.player's leg, arm and tail sprites, and loads nothing for
     * torso, horns, eyes, mouth, scales, shell or spikes.
     */
    private boolean localControl;
    /**
     * dragTarget is the path goal in world pixels; touchPoint is where the path search started.
     * update steers along world.tileGrid.path while dragTarget is set.
     */
    Point dragTarget;
    Point touchPoint;
    /**
     * Facing from the previous update; update snaps changes smaller than 5 back to it, so the
     * facing does not jitter.
     */
    private int lastFacing;
    /**
     * Set by a mode 1 tap so that the next pointer event of kind 2 is swallowed and does not start
     * walking.
     */
    private boolean hadTouch;
    /**
     * Cycles 0, 2, 4, 6 while highlighting, widening the white ring around the highlight dot by
     * that many pixels.
     */
    private int pulseFrame;

    /**
     * Turns an aligned facing into the transform code passed to drawFrame. Facings 0 and 32 give
     * 0, 64 and 96 give 5, 128 and 160 give 3, and 192 and 224 give 6; a diagonal shares its
     * straight neighbour's code because draw picks a separate diagonal animation row.
     */
    private static int facingTransform(int angle) {
        if (angle <= 32) return 0;
        if (angle <= 96) return 5;
        if (angle <= 160) return 3;
        return 6;
    }

    /**
     * Starts with four empty status levels and a four-entry timers array, inactive, with highlight
     * and teleport off. resetState(true) loads or shares the attribute table without equipping
     * parts; the shared effect sprites stay null until initSprites, and draw and update
     * dereference them.
     */
    PlayerCreature(GameCanvas2 world, int x, int y, boolean localControl) {
        super(world, x, y, 0, 4);
        this.localControl = localControl;
        this.statusLevels = new byte[4];
        int n3 = 0;
        while (n3 < 4) {
            this.statusLevels[n3] = 0;
            ++n3;
        }
        this.slots = new Vector();
        this.timers = new long[4];
        this.active = false;
        // For a creature without localControl this reads world.player.attributeTable, so
        // world.player must already exist.
        this.resetState(true);
        this.highlightUntil = -1;
        this.teleportPhase = -1;
        this.moving = false;
        this.pulseFrame = 0;
    }

    /**
     * Sets the collision radius, recomputes stats, and creates the plus, minus and slash sprites
     * on the world the first time any creature needs them, then points this creature at those
     * shared instances. energyBase is set before resetRound(true), so the refilled maxHealth
     * already includes the tier bonus.
     */
    final void initSprites() {
        this.radius = 6;
        this.recalcStats();
        this.world.animateLoading();
        if (this.world.plusSprite == null) {
            this.world.plusSprite = new AnimatedSprite(new SpriteSheet("plus", 97), 66);
            this.world.minusSprite = new AnimatedSprite(new SpriteSheet("minus", 40), 23);
            this.world.animateLoading();
            this.world.slashSprite = new AnimatedSprite(new SpriteSheet("slash", 105), 74);
        }
        this.slashSprite = this.world.slashSprite;
        this.plusSprite = this.world.plusSprite;
        this.minusSprite = this.world.minusSprite;
        // The slash effect stays stopped until the status 0 ability starts it.
        this.slashSprite.currentAnimation.stop();
        // Example: tier 2 gives a bonus of 20, stored as 20 << 8 = 5120.
        int tierBonus = this.world.getTier() * 10;
        this.energyBase = tierBonus << 8;
        this.resetRound(true);
    }

    /**
     * Clears slots, part styles and frame busy flags; with skipDefaults false it equips the default
     * torso and eye so the creature can be drawn.
     */
    final void resetState(boolean skipDefaults) {
        this.partStance = -1;
        // Only the local creature reads the file; exceptions are swallowed, so a missing or short
        // file leaves the unread rows at zero and those parts add nothing to the stats.
        if (this.localControl) {
            this.attributeTable = new byte[30][4];
            this.world.animateLoading();
            try {
                InputStream resourceStream = Spore2.game.getClass().getResourceAsStream("/attributes.bin");
                DataInputStream stream = new DataInputStream(resourceStream);
                int n = 0;
                while (n < 30) {
                    this.attributeTable[n] = new byte[4];
                    int n2 = 0;
                    while (n2 < 4) {
                        this.attributeTable[n][n2] = stream.readByte();
                        ++n2;
                    }
                    ++n;
                }
                stream.close();
            }
            catch (Exception exception) {}
        } else {
            // Shares the reference, not a copy.
            this.attributeTable = this.world.player.attributeTable;
        }
        this.world.animateLoading();
        int n = 0;
        // Styles go back to -1 here, and partMask is zeroed further down, so recalcStats never
        // reads a -1 style.
        while (n < 10) {
            this.partStyles[n] = -1;
            ++n;
        }
        n = 0;
        // Byte 1 of every offset array is a busy flag: configureSlot writes 0 on arrays it takes
        // and 1 on arrays it releases. The slots' current arrays are freed first, then every array
        // of both torso indices.
        while (n < this.slots.size()) {
            AnimationData slot = (AnimationData)this.slots.elementAt(n);
            slot.straightOffsets[1] = 1;
            slot.diagonalOffsets[1] = 1;
            ++n;
        }
        n = 0;
        while (n < 2) {
            int n2 = 0;
            while (n2 < 10) {
                Vector framesA = this.world.laneQueues[n][n2];
                Vector framesB = this.world.cellGrid[n][n2];
                int n3 = 0;
                while (n3 < framesA.size()) {
                    byte[] frameA = (byte[])framesA.elementAt(n3);
                    // Assumes each cellGrid list is the same length as its laneQueues list.
                    byte[] frameB = (byte[])framesB.elementAt(n3);
                    frameA[1] = 1;
                    frameB[1] = 1;
                    ++n3;
                }
                ++n2;
            }
            ++n;
        }
        this.world.animateLoading();
        // Emptying slots and partMask together keeps update and draw from touching sprites of
        // parts no longer equipped.
        this.slots.removeAllElements();
        this.partMask = 0;
        this.selectedIndex = -1;
        // With skipDefaults true the creature has no parts at all, not even an eye or torso
        // sprite.
        if (skipDefaults) return;
        this.torsoIndex = 0;
        this.variant = 0;
        // Loads the torso sprites; the torso has no partMask bit and no slot.
        this.setPlayerSprite(-1, this.torsoIndex);
        // The default eye: type 2, style 0, index 0 and colour 1, which sets eyeColor so the eye
        // load that follows reads palette 1.
        this.addSlotAt(2, 0, 0, 1);
        this.setPlayerSprite(2, 0);
        this.partStyles[1] = 0;
        // cursorView is the eye sprite loaded just before; its animation is started at once.
        this.world.cursorView.currentAnimation.running = true;
    }

    /**
     * Gives the sprite's pixel position when the slot is the selected one, otherwise (-1, -1). The
     * caller keeps searching while x >> 8 is -1, and -1 >> 8 stays -1, so the marker survives that
     * test.
     */
    private Point spritePos(AnimationData animationData, AnimatedSprite animatedSprite) {
        if (animationData.equals(this.slots.elementAt(this.selectedIndex))) {
            return new Point(animatedSprite.position.x >> 8, animatedSprite.position.y >> 8);
        }
        return new Point(-1, -1);
    }

    /**
     * Draws in layers: the second torso copy, then legs, arms, mouth and tail, then the torso,
     * then horns, ears, scales, eyes, spikes and shell, then the highlight and effect overlays.
     * While highlighting it also remembers where the selected part and its mirrored copy were
     * drawn.
     */
    final void draw(Graphics graphics, Point camera) {
        int alignedFacing;
        if (this.teleportPhase == 1) {
            return;
        }
        Point highlight = null;
        Point mirrorHighlight = null;
        // Position and camera have 8 fractional bits; the shift gives whole screen pixels relative
        // to the camera.
        int screenX = this.position.x - camera.x >> 8;
        int screenY = this.position.y - camera.y >> 8;
        // Example: facing 93 aligns to 96 and gives transform 5; diagonalRow is 96 / 32 % 2 = 1,
        // while 128 gives row 0.
        int transform = PlayerCreature.facingTransform(alignedFacing = PlayerCreature.alignDirection(this.facing));
        int diagonalRow = alignedFacing / 32 % 2;
        // While the effectTimers[3] effect runs the creature is drawn as a single body image instead
        // of its parts, rotated for straight facings and using the rotated image for diagonals.
        if (this.effectTimers[3] > this.world.gameTime) {
            if (alignedFacing == 0 || alignedFacing == 64 || alignedFacing == 128 || alignedFacing == 192) {
                RegionCanvas.drawRegion(graphics, this.world.arcticImage, 0, 0, this.world.arcticImage.getWidth(), this.world.arcticImage.getHeight(), transform, this.position.x - camera.x >> 8, this.position.y - camera.y >> 8, 3);
                return;
            }
            RegionCanvas.drawRegion(graphics, this.world.arctic45Image, 0, 0, this.world.arctic45Image.getWidth(), this.world.arctic45Image.getHeight(), transform, this.position.x - camera.x >> 8, this.position.y - camera.y >> 8, 3);
            return;
        }
        // The two marker points exist only while highlighting; every later read is guarded by the
        // same test, so they are never read while null.
        if (this.highlightUntil > -1) {
            highlight = new Point(-1, -1);
            mirrorHighlight = new Point(-1, -1);
        }
        // pieceSprite is the torso image loaded with palette 62. It is drawn first, 3 pixels right
        // and down from the torso drawn later, using the torso's own frame.
        this.world.pieceSprite.currentAnimation = this.world.playerAnimation.animations[diagonalRow];
        this.world.pieceSprite.position.x = screenX + this.offsetX - 1 + 3 << 8;
        this.world.pieceSprite.position.y = screenY + this.offsetY - 1 + 3 << 8;
        this.world.pieceSprite.sheet.drawFrame(graphics, this.world.pieceSprite.position.x >> 8, this.world.pieceSprite.position.y >> 8, this.world.pieceSprite.currentAnimation.currentFrame(), 3, transform);
        // limbs, mouth and tail are drawn behind the torso
        int n7 = 0;
        while (n7 < this.slots.size()) {
            AnimationData animationData = (AnimationData)this.slots.elementAt(n7);
            // Legs, arms, mouth and tail are skipped entirely while locked.
            if ((animationData.partType == 256 || animationData.partType == 64 || animationData.partType == 8 || animationData.partType == 512) && !this.locked) {
                // Each offset table holds a rotation step at index 0, x offsets from index 2 and y
                // offsets from index 11, one per 32-step facing, so alignedFacing / 32 selects the
                // entry, e.g. facing 96 reads x at 5 and y at 14.
                byte[] offsets = PlayerCreature.offsetTable(alignedFacing, animationData, 0);
                switch (animationData.partType) {
                    case 256: 
                    case 64: {
                        AnimatedSprite mirrorSprite = null;
                        AnimatedSprite animatedSprite = null;
                        if (animationData.partType == 256) {
                            // partIndex indexes the three-entry leg and arm arrays, so it must
                            // stay in 0..2.
                            mirrorSprite = this.rightLegsAlt[animationData.partIndex];
                            animatedSprite = this.rightLegs[animationData.partIndex];
                        }
                        if (animationData.partType == 64) {
                            mirrorSprite = this.rightArmsAlt[animationData.partIndex];
                            animatedSprite = this.rightArms[animationData.partIndex];
                        }
                        // No offsetX or offsetY here, so legs and arms stay in place while the
                        // body bobs.
                        animatedSprite.position.x = screenX + offsets[2 + alignedFacing / 32] << 8;
                        animatedSprite.position.y = screenY + offsets[11 + alignedFacing / 32] << 8;
                        // Animation rows are chosen by diagonalRow (0 for straight, 1 for diagonal) plus a
                        // state base: +10 ranged, +4 in game state 2 or slow, +6 for the
                        // second-phase stride, +8 while the hurt timer runs, +0 otherwise.
                        if (animationData.partType == 256 && this.ranged) {
                            animatedSprite.currentAnimation = animatedSprite.animations[diagonalRow + 10];
                        } else if (this.world.state == 2) {
                            // In state 2 a leg playing its row+2 animation keeps it until the last
                            // frame and only then switches to row+4; any part in another animation
                            // switches to row+4 at once.
                            if (animationData.partType == 256 && animatedSprite.currentAnimation.equals(animatedSprite.animations[diagonalRow + 2]) && animatedSprite.currentAnimation.pos == animatedSprite.currentAnimation.frames.length - 1 || !animatedSprite.currentAnimation.equals(animatedSprite.animations[diagonalRow + 2])) {
                                animatedSprite.currentAnimation = animatedSprite.animations[diagonalRow + 4];
                            }
                        } else if (animationData.partType == 256 && this.world.mode == 1 && (this.firstPhase || this.secondPhase)) {
                            animatedSprite.currentAnimation = animatedSprite.animations[diagonalRow + 6];
                        } else if (animationData.partType == 256 && this.world.gameTime < this.effectTimers[4]) {
                            animatedSprite.currentAnimation = animatedSprite.animations[diagonalRow + 8];
                        } else if (animationData.partType == 64 && this.pathIndex == 1) {
                            animatedSprite.currentAnimation = animatedSprite.animations[diagonalRow + 4];
                        } else if (animationData.partType == 256 && this.speed <= 250) {
                            animatedSprite.currentAnimation = animatedSprite.animations[diagonalRow + 4];
                        } else {
                            animatedSprite.currentAnimation = animatedSprite.animations[diagonalRow];
                        }
                        animatedSprite.drawFrame(graphics, 3, PlayerCreature.facingTransform(PlayerCreature.alignDirection(this.facing)));
                        // highlight and mirrorHighlight only exist while highlightUntil is above -1,
                        // and -1 marks "not yet found"; the selected slot's first and mirrored
                        // copies fill them.
                        if (this.highlightUntil > -1 && highlight.x >> 8 == -1) {
                            highlight = this.spritePos(animationData, animatedSprite);
                        }
                        // The mirrored copy uses the slot's mirror tables and repeats the same row
                        // choice, except that for arms mode >= 2 takes the place of pathIndex ==
                        // 1.
                        byte[] mirrorOffsets = PlayerCreature.offsetTable(alignedFacing, animationData, 1);
                        mirrorSprite.position.x = screenX + mirrorOffsets[2 + alignedFacing / 32] << 8;
                        mirrorSprite.position.y = screenY + mirrorOffsets[11 + alignedFacing / 32] << 8;
                        if (animationData.partType == 256 && this.ranged) {
                            mirrorSprite.currentAnimation = mirrorSprite.animations[diagonalRow + 10];
                        } else if (this.world.state == 2) {
                            if (animationData.partType == 256 && mirrorSprite.currentAnimation.equals(mirrorSprite.animations[diagonalRow + 2]) && mirrorSprite.currentAnimation.pos == mirrorSprite.currentAnimation.frames.length - 1 || !mirrorSprite.currentAnimation.equals(mirrorSprite.animations[diagonalRow + 2])) {
                                mirrorSprite.currentAnimation = mirrorSprite.animations[diagonalRow + 4];
                            }
                        } else if (animationData.partType == 256 && this.world.mode == 1 && (this.firstPhase || this.secondPhase)) {
                            mirrorSprite.currentAnimation = mirrorSprite.animations[diagonalRow + 6];
                        } else if (animationData.partType == 256 && this.world.gameTime < this.effectTimers[4]) {
                            mirrorSprite.currentAnimation = mirrorSprite.animations[diagonalRow + 8];
                        } else if (animationData.partType == 64 && this.world.mode >= 2) {
                            mirrorSprite.currentAnimation = mirrorSprite.animations[diagonalRow + 4];
                        } else if (animationData.partType == 256 && this.speed <= 250) {
                            mirrorSprite.currentAnimation = mirrorSprite.animations[diagonalRow + 4];
                        } else {
                            mirrorSprite.currentAnimation = mirrorSprite.animations[diagonalRow];
                        }
                        // mirrorFacingTransform gives the flipped transform for the other side,
                        // e.g. facing 96 gives 2.
                        mirrorSprite.drawFrame(graphics, 3, PlayerCreature.mirrorFacingTransform(alignedFacing));
                        if (this.highlightUntil > -1 && mirrorHighlight.x >> 8 == -1) {
                            mirrorHighlight = this.spritePos(animationData, mirrorSprite);
                        }
                        if (animationData.partType == 256) {
                            // Remembers which leg slot was drawn last so the body bob offsets in
                            // update follow that leg's animation frame.
                            this.activeLegIndex = animationData.partIndex;
                        }
                        break;
                    }
                    default: {
                        AnimatedSprite animatedSprite = null;
                        switch (animationData.partType) {
                            case 8: {
                                animatedSprite = this.world.altSprite;
                                break;
                            }
                            case 512: {
                                animatedSprite = this.tailSprite;
                                break;
                            }
                        }
                        // Mouth and tail go through drawPart, which rotates them by the table's
                        // rotation step and adds the body bob.
                        this.drawPart(graphics, animatedSprite, transform, offsets, alignedFacing, screenX, screenY, animationData);
                        if (this.highlightUntil > -1 && highlight.x >> 8 == -1) {
                            highlight = this.spritePos(animationData, animatedSprite);
                        }
                    }
                }
            }
            ++n7;
        }
        // The torso is drawn over the parts already placed behind it, at the body bob position
        // shifted one pixel up and left.
        this.world.playerAnimation.currentAnimation = this.world.playerAnimation.animations[diagonalRow];
        this.world.playerAnimation.position.x = screenX + this.offsetX - 1 << 8;
        this.world.playerAnimation.position.y = screenY + this.offsetY - 1 << 8;
        this.world.playerAnimation.drawFrame(graphics, 3, transform);
        // horns, ears, scales, eyes, spikes and shell are drawn over the torso
        int n8 = 0;
        while (n8 < this.slots.size()) {
            AnimationData animationData = (AnimationData)this.slots.elementAt(n8);
            // Parts of types 256, 64, 8 and 512 were drawn in the first pass; ears (4) and scales
            // (32) are also skipped while locked.
            if (animationData.partType != 256 && animationData.partType != 64 && animationData.partType != 8 && animationData.partType != 512 && (animationData.partType != 4 && animationData.partType != 32 || !this.locked)) {
                byte[] offsets = PlayerCreature.offsetTable(alignedFacing, animationData, 0);
                switch (animationData.partType) {
                    case 1: 
                    case 4: 
                    case 32: {
                        AnimatedSprite pairedSprite = null;
                        AnimatedSprite centreSprite = null;
                        switch (animationData.partType) {
                            case 1: {
                                pairedSprite = this.world.titleSprite;
                                break;
                            }
                            case 4: {
                                pairedSprite = this.world.miscSprite;
                                break;
                            }
                            case 32: {
                                pairedSprite = this.world.nextArrow;
                                centreSprite = this.world.markerSprite;
                                break;
                            }
                        }
                        // Paired front parts add the body bob, so they move with the torso.
                        pairedSprite.position.x = screenX + this.offsetX + offsets[2 + alignedFacing / 32] << 8;
                        pairedSprite.position.y = screenY + this.offsetY + offsets[11 + alignedFacing / 32] << 8;
                        pairedSprite.currentAnimation = pairedSprite.animations[diagonalRow];
                        int partTransform = PlayerCreature.facingTransform(PlayerCreature.alignDirection(this.facing));
                        // Scales keep the plain facing transform; horns and ears are rotated by
                        // offsets[0] steps of 32, one step less on diagonals. Example: offsets[0]
                        // of 2 at facing 96 gives one step, facing 128 and transform 3.
                        if (animationData.partType != 32) {
                            int rotationStep = offsets[0];
                            if (alignedFacing == 32 || alignedFacing == 96 || alignedFacing == 160 || alignedFacing == 224) {
                                --rotationStep;
                            }
                            partTransform = PlayerCreature.facingTransform(PlayerCreature.alignDirection(this.facing + (rotationStep << 5)));
                        }
                        pairedSprite.drawFrame(graphics, 3, partTransform);
                        // For horns and ears the first copy fills mirrorHighlight and the mirrored
                        // copy fills highlight, the reverse of legs and arms; scales and the eye
                        // never get a marker.
                        if (this.highlightUntil > -1 && (animationData.partType == 1 || animationData.partType == 4) && mirrorHighlight.x >> 8 == -1 && animationData.equals(this.slots.elementAt(this.selectedIndex))) {
                            mirrorHighlight = new Point(pairedSprite.position.x >> 8, pairedSprite.position.y >> 8);
                        }
                        byte[] mirrorOffsets = PlayerCreature.offsetTable(alignedFacing, animationData, 1);
                        int mirrorTransform;
                        if (animationData.partType != 32) {
                            int rotationStep = mirrorOffsets[0];
                            if (alignedFacing == 32 || alignedFacing == 96 || alignedFacing == 160 || alignedFacing == 224) {
                                --rotationStep;
                            }
                            mirrorTransform = PlayerCreature.mirrorFacingTransform(PlayerCreature.alignDirection(this.facing + (rotationStep << 5)));
                        } else {
                            mirrorTransform = PlayerCreature.mirrorFacingTransform(alignedFacing);
                        }
                        pairedSprite.position.x = screenX + this.offsetX + mirrorOffsets[2 + alignedFacing / 32] << 8;
                        pairedSprite.position.y = screenY + this.offsetY + mirrorOffsets[11 + alignedFacing / 32] << 8;
                        pairedSprite.currentAnimation = pairedSprite.animations[diagonalRow];
                        pairedSprite.drawFrame(graphics, 3, mirrorTransform);
                        if (this.highlightUntil > -1 && (animationData.partType == 1 || animationData.partType == 4) && highlight.x >> 8 == -1 && animationData.equals(this.slots.elementAt(this.selectedIndex))) {
                            highlight = new Point(pairedSprite.position.x >> 8, pairedSprite.position.y >> 8);
                        }
                        // Scales add a centre piece from the slot's third offset tables, drawn
                        // with the mirrored copy's transform.
                        if (animationData.partType == 32) {
                            byte[] centreOffsets = PlayerCreature.offsetTable(alignedFacing, animationData, 2);
                            centreSprite.position.x = screenX + this.offsetX + centreOffsets[2 + alignedFacing / 32] << 8;
                            centreSprite.position.y = screenY + this.offsetY + centreOffsets[11 + alignedFacing / 32] << 8;
                            centreSprite.currentAnimation = centreSprite.animations[diagonalRow];
                            centreSprite.drawFrame(graphics, 3, mirrorTransform);
                        }
                        break;
                    }
                    default: {
                        AnimatedSprite singleSprite;
                        switch (animationData.partType) {
                            case 2: {
                                singleSprite = this.world.cursorView;
                                break;
                            }
                            case 16: {
                                singleSprite = this.world.carrierSprite;
                                break;
                            }
                            case 128: {
                                singleSprite = this.world.extraSprite;
                                break;
                            }
                            // A slot of any other type ends draw here, so later slots and all
                            // overlays are skipped for that frame.
                            default: {
                                return;
                            }
                        }
                        this.drawPart(graphics, singleSprite, transform, offsets, alignedFacing, screenX, screenY, animationData);
                        if (this.highlightUntil > -1 && animationData.partType == 16 && highlight.x >> 8 == -1 && animationData.equals(this.slots.elementAt(this.selectedIndex))) {
                            highlight = new Point(singleSprite.position.x >> 8, singleSprite.position.y >> 8);
                        }
                    }
                }
            }
            ++n8;
        }
        // Each found marker is a red 4-pixel dot inside a white ring 4 + pulseFrame pixels across,
        // centred by shifting half of pulseFrame.
        if (this.highlightUntil > -1) {
            if (highlight.x >> 8 >= 0) {
                graphics.setColor(0xFFFFFF);
                graphics.drawArc((highlight.x >> 8) - 2 - (this.pulseFrame >> 1), (highlight.y >> 8) - 2 - (this.pulseFrame >> 1), 4 + this.pulseFrame, 4 + this.pulseFrame, 0, 360);
                graphics.setColor(0xFF0000);
                graphics.fillArc((highlight.x >> 8) - 2, (highlight.y >> 8) - 2, 4, 4, 0, 360);
            }
            if (mirrorHighlight.x >> 8 >= 0) {
                graphics.setColor(0xFFFFFF);
                graphics.drawArc((mirrorHighlight.x >> 8) - 2 - (this.pulseFrame >> 1), (mirrorHighlight.y >> 8) - 2 - (this.pulseFrame >> 1), 4 + this.pulseFrame, 4 + this.pulseFrame, 0, 360);
                graphics.setColor(0xFF0000);
                graphics.fillArc((mirrorHighlight.x >> 8) - 2, (mirrorHighlight.y >> 8) - 2, 4, 4, 0, 360);
            }
            this.pulseFrame = (this.pulseFrame + 2) % 8;
        }
        // The head spin uses position and camera still in fixed point, raised by the collision
        // radius.
        if ((this.effectTimers[0] > this.world.gameTime || this.effectTimers[13] > this.world.gameTime) && !this.world.autoPlay) {
            this.world.headSpinAnim.position.x = this.position.x - camera.x;
            this.world.headSpinAnim.position.y = this.position.y - camera.y - (this.radius << 8);
            this.world.headSpinAnim.drawFrame(graphics, 33, -1);
        }
        if (this.slashSprite.currentAnimation.running) {
            this.slashSprite.position.x = screenX << 8;
            this.slashSprite.position.y = screenY << 8;
            this.slashSprite.drawFrame(graphics, 3, -1);
            // At status 0 level 6 the slash is drawn a second time with transform 2 on the same
            // spot.
            if (this.statusLevels[0] == 6) {
                this.slashSprite.position.x = screenX << 8;
                this.slashSprite.position.y = screenY << 8;
                this.slashSprite.drawFrame(graphics, 3, 2);
            }
        }
        // The dodge effect and its caption (string 37) appear only in mode 2 while world.player
        // has stance 2 and effectTimers[6] runs.
        if (this.world.mode == 2 && this.world.player.partStance == 2 && this.world.gameTime < this.effectTimers[6] && this.world.dodgeItem.currentAnimation.running) {
            this.world.dodgeItem.position.x = screenX << 8;
            this.world.dodgeItem.position.y = screenY << 8;
            this.world.dodgeItem.drawFrame(graphics, 3, -1);
            this.world.smallFontAlt.drawText(graphics, this.world.strings[37], screenX, screenY, 3);
        }
        // The plus effect shows during the heal window, or during a healing zone pulse while
        // health is below maximum.
        if (this.world.gameTime < this.effectTimers[1] || this.world.gameTime < this.effectTimers[14] && this.health < this.maxHealth) {
            this.plusSprite.position.x = screenX << 8;
            this.plusSprite.position.y = screenY << 8;
            this.plusSprite.drawFrame(graphics, 3, -1);
        }
        // During the body-image effect the minus effect is raised by half that image's height, so
        // it sits above the image rather than over its centre.
        if (this.world.gameTime < this.effectTimers[4] || this.world.gameTime < this.timers[3]) {
            this.minusSprite.position.x = screenX << 8;
            this.minusSprite.position.y = screenY << 8;
            if (this.effectTimers[3] > this.world.gameTime) {
                if (alignedFacing == 0 || alignedFacing == 64 || alignedFacing == 128 || alignedFacing == 192) {
                    this.minusSprite.position.y -= this.world.arcticImage.getHeight() >> 1 << 8;
                } else {
                    this.minusSprite.position.y -= this.world.arctic45Image.getHeight() >> 1 << 8;
                }
            }
            this.minusSprite.drawFrame(graphics, 3, -1);
        }
        // The poof is drawn three times: 10 pixels up and left, centred, and 10 pixels up and
        // right.
        if (this.teleportPhase >= 0 && this.world.poofSprite.currentAnimation.running) {
            this.world.poofSprite.position.x = screenX - 10 << 8;
            this.world.poofSprite.position.y = screenY - 10 << 8;
            this.world.poofSprite.drawFrame(graphics, 3, -1);
            this.world.poofSprite.position.x = screenX << 8;
            this.world.poofSprite.position.y = screenY << 8;
            this.world.poofSprite.drawFrame(graphics, 3, -1);
            this.world.poofSprite.position.x = screenX + 10 << 8;
            this.world.poofSprite.position.y = screenY - 10 << 8;
            this.world.poofSprite.drawFrame(graphics, 3, -1);
        }
    }

    /**
     * Draws one unpaired part. The rotated facing picks the transform and the animation row; the
     * offset tables are still indexed by the unrotated alignedFacing.
     */
    private void drawPart(Graphics graphics, AnimatedSprite animatedSprite, int transform, byte[] offsets, int alignedFacing, int screenX, int screenY, AnimationData animationData) {
        int rotationStep = offsets[0];
        if (alignedFacing == 32 || alignedFacing == 96 || alignedFacing == 160 || alignedFacing == 224) {
            --rotationStep;
        }
        // Example: offsets[0] of 1 at facing 32 rotates 0 steps, so partFacing stays 32 and
        // diagonalRow is 1.
        int partFacing = PlayerCreature.alignDirection(this.facing + (rotationStep << 5));
        int partTransform = PlayerCreature.facingTransform(partFacing);
        int diagonalRow = partFacing / 32 % 2;
        // Row+2 is used for mouth or tail in state 2 and for the eye while locked. Otherwise the
        // mouth uses row+4 while auto-targeting or in mode >= 2, and the eye row+4 during effects
        // 2, 4 or 10 or while fast.
        if ((animationData.partType != 512 && animationData.partType != 8 || this.world.state != 2) && (animationData.partType != 2 || !this.locked)) {
            if (animationData.partType == 8 && (this.autoTarget || this.world.mode >= 2)) {
                animatedSprite.currentAnimation = animatedSprite.animations[diagonalRow + 4];
            } else if (animationData.partType == 2 && (this.world.gameTime < this.effectTimers[2] || this.world.gameTime < this.effectTimers[4] || this.world.gameTime < this.effectTimers[10] || this.fast)) {
                animatedSprite.currentAnimation = animatedSprite.animations[diagonalRow + 4];
            } else {
                animatedSprite.currentAnimation = animatedSprite.animations[diagonalRow];
            }
        } else {
            animatedSprite.currentAnimation = animatedSprite.animations[diagonalRow + 2];
        }
        // Every part drawn here adds the body bob.
        animatedSprite.position.x = screenX + this.offsetX + offsets[2 + alignedFacing / 32] << 8;
        animatedSprite.position.y = screenY + this.offsetY + offsets[11 + alignedFacing / 32] << 8;
        animatedSprite.drawFrame(graphics, 3, partTransform);
    }

    /**
     * Chooses which per-facing offset table of a slot to use: diagonal facings (32, 96, 160, 224)
     * read the second set of tables, straight facings the first; copy selects the first copy (0),
     * the mirrored copy (1) or the centre scale copy (2).
     */
    private static byte[] offsetTable(int alignedFacing, AnimationData animationData, int copy) {
        if (alignedFacing == 32 || alignedFacing == 96 || alignedFacing == 160 || alignedFacing == 224) {
            switch (copy) {
                case 1: {
                    return animationData.mirrorDiagonalOffsets;
                }
                case 2: {
                    return animationData.centreDiagonalOffsets;
                }
            }
            return animationData.diagonalOffsets;
        }
        switch (copy) {
            case 1: {
                return animationData.mirrorStraightOffsets;
            }
            case 2: {
                return animationData.centreStraightOffsets;
            }
        }
        return animationData.straightOffsets;
    }

    /**
     * Advances part animations at a rate that follows speed, sets the body bob from the leg
     * frames, then, unless the camera moves or the world is in state 2, runs movement, path
     * following, timers, regeneration and teleport phases. super.update and move are called in
     * that order after the animation work.
     */
    final void update(int deltaTime) {
        int speedRate;
        // Speed must equal maxSpeed exactly, so the status 2 ability doubles it only once rather
        // than every frame.
        if (this.statusLevels[2] == 6 && this.world.gameTime < this.effectTimers[7] && this.speed == this.maxSpeed) {
            this.speed = this.maxSpeed << 1;
        }
        // speedRate has 8 fractional bits: speed 500 against maxSpeed 1000 gives 128, half rate;
        // state 2 always animates at the full 256.
        if (this.world.state == 2) {
            speedRate = 1 << 8;
        } else {
            speedRate = (this.speed << 8) / this.maxSpeed;
        }
        int animRate = speedRate;
        // Ranged legs animate at walkSpeed << 6 / maxSpeed, a quarter of the mode 1 rate, and
        // always take their bob from frameOffsetsA.
        if (this.ranged) {
            animRate = (Constants.walkSpeed << 6) / this.maxSpeed;
            int n4 = 0;
            while (n4 < 3) {
                this.rightLegsAlt[n4].currentAnimation.advance(this.world.frameDelta, animRate);
                this.rightLegs[n4].currentAnimation.advance(this.world.frameDelta, animRate);
                ++n4;
            }
            this.offsetX = Constants.frameOffsetsA[this.rightLegs[this.activeLegIndex].currentAnimation.pos][0];
            this.offsetY = Constants.frameOffsetsA[this.rightLegs[this.activeLegIndex].currentAnimation.pos][1];
        } else if ((this.partMask & 0x100) != 0 && (this.world.state == 3 && (this.speed > Constants.MIN_SPEED || this.world.mode == 1) || this.world.state == 2)) {
            // In mode 1 the legs run at the walking rate whatever the current speed.
            if (this.world.mode == 1) {
                animRate = (Constants.walkSpeed << 8) / this.maxSpeed;
            }
            int n4 = 0;
            while (n4 < 3) {
                this.rightLegsAlt[n4].currentAnimation.advance(this.world.frameDelta, animRate);
                this.rightLegs[n4].currentAnimation.advance(this.world.frameDelta, animRate);
                ++n4;
            }
            // A reversed creature stops pointer walking.
            if (this.reversed) {
                this.moving = false;
            }
            int n5 = PlayerCreature.alignDirection(this.facing);
            if (this.world.mode == 1 && this.firstPhase) {
                // Only the active leg's alternate animations 6 and 7 decide when the stride hands
                // over to the main legs.
                if (this.rightLegsAlt[this.activeLegIndex].animations[6].pos == this.rightLegsAlt[this.activeLegIndex].animations[6].frames.length - 1 || this.rightLegsAlt[this.activeLegIndex].animations[7].pos == this.rightLegsAlt[this.activeLegIndex].animations[7].frames.length - 1) {
                    int n6 = 0;
                    while (n6 < 3) {
                        this.rightLegs[n6].animations[6].start();
                        this.rightLegs[n6].animations[7].start();
                        ++n6;
                    }
                    this.firstPhase = false;
                    this.secondPhase = true;
                }
                this.offsetX = Constants.frameOffsetsA[this.rightLegs[this.activeLegIndex].currentAnimation.pos][0];
                this.offsetY = Constants.frameOffsetsA[this.rightLegs[this.activeLegIndex].currentAnimation.pos][1];
                if (this.secondPhase) {
                    this.offsetX = Constants.frameOffsetsA[this.rightLegsAlt[this.activeLegIndex].currentAnimation.pos][0];
                    this.offsetY = Constants.frameOffsetsA[this.rightLegsAlt[this.activeLegIndex].currentAnimation.pos][1];
                }
            } else if (this.world.state != 2) {
                // Diagonal facings read frameOffsetsC and straight ones frameOffsetsB; in state 2
                // the previous bob is kept.
                if (n5 == 32 || n5 == 96 || n5 == 160 || n5 == 224) {
                    this.offsetX = Constants.frameOffsetsC[this.rightLegs[this.activeLegIndex].currentAnimation.pos][0];
                    this.offsetY = Constants.frameOffsetsC[this.rightLegs[this.activeLegIndex].currentAnimation.pos][1];
                } else {
                    this.offsetX = Constants.frameOffsetsB[this.rightLegs[this.activeLegIndex].currentAnimation.pos][0];
                    this.offsetY = Constants.frameOffsetsB[this.rightLegs[this.activeLegIndex].currentAnimation.pos][1];
                }
            }
        }
        // Arms, tail and mouth use animRate, so they slow down with the legs.
        if ((this.partMask & 0x40) != 0) {
            int n4 = 0;
            while (n4 < 3) {
                this.rightArmsAlt[n4].currentAnimation.advance(this.world.frameDelta, animRate);
                this.rightArms[n4].currentAnimation.advance(this.world.frameDelta, animRate);
                ++n4;
            }
        }
        if ((this.partMask & 0x200) != 0) {
            int n4 = 0;
            while (n4 < this.tailSprite.animations.length) {
                this.tailSprite.animations[n4].advance(this.world.frameDelta, animRate);
                ++n4;
            }
        }
        if ((this.partMask & 8) != 0) {
            int n4 = 0;
            while (n4 < this.world.altSprite.animations.length) {
                this.world.altSprite.animations[n4].advance(this.world.frameDelta, animRate);
                ++n4;
            }
        }
        if ((this.partMask & 2) != 0) {
            // The eye animation advances twice per update at full rate, independent of speed.
            this.world.cursorView.currentAnimation.advance(this.world.frameDelta, 1 << 8);
            this.world.cursorView.currentAnimation.advance(this.world.frameDelta, 1 << 8);
        }
        // The reward streak resets once the auto-dash window has passed.
        if (this.world.gameTime > this.autoDashUntil && this.world.rewardCount > 0) {
            this.world.rewardCount = 0;
        }
        if (this.highlightUntil > -1 && this.world.gameTime > this.highlightUntil) {
            this.highlightUntil = this.world.gameTime + 200;
        }
        // The healing sound started in checkCollisions stops, with queued sounds dropped, once
        // health is full or the creature has left the healing zone.
        if (this.world.wasFiring && (this.health == this.maxHealth || !this.inReach)) {
            if (this.world.pendingSounds.size() > 0) {
                this.world.pendingSounds.removeAllElements();
            }
            this.world.wasFiring = false;
            this.world.musicPlayer.stop();
        }
        // Nothing below runs while the camera is moving or in game state 2; movement, timers and
        // phases pause.
        if (this.world.cameraPos != null && this.world.cameraPos.moving || this.world.state == 2) {
            return;
        }
        // The hint effect stops when world.hintUntil passes.
        if (this.world.shieldSprite.currentAnimation.running && this.world.gameTime > this.world.hintUntil) {
            this.world.shieldSprite.currentAnimation.stop();
        }
        // Unit's update runs first, and the speed changes below apply on top of it.
        super.update(deltaTime);
        if (this.moving && this.world.touchActiveUntil < this.world.gameTime) {
            this.moving = false;
        }
        // Pointer walking holds speed at maxSpeed (doubled while the status 2 ability runs) unless
        // the creature is skidding fast above a quarter of maxSpeed.
        if (this.moving && (!this.fast || this.speed <= this.maxSpeed >> 2)) {
            if (this.statusLevels[2] == 6 && this.effectTimers[7] > this.world.gameTime) {
                this.speed = this.maxSpeed << 1;
            } else {
                this.speed = this.maxSpeed;
                this.decay();
            }
        }
        if (this.world.state == 3) {
            // A press of key bit 32 in mode 0 with nothing to act on is discarded.
            if (this.world.mode == 0 && this.world.pressedKey == 32 && this.target == null && this.world.bossRef == null) {
                this.world.pressedKey = 0;
            }
            Vector path = this.world.tileGrid.path;
            if (Math.abs(this.facing - this.lastFacing) < 5) {
                this.heading = this.facing = this.lastFacing;
            }
            this.lastFacing = this.facing;
            // Path following: within 20 pixels of dragTarget the path ends; within 20 pixels of
            // the next waypoint the path is searched again. Either way the creature turns toward
            // the waypoint at full speed.
            if (path != null && path.size() > 0 && this.dragTarget != null) {
                Point waypoint = (Point)path.elementAt(0);
                int n4 = waypoint.x >> 8;
                int n5 = waypoint.y >> 8;
                int n6 = this.dragTarget.x >> 8;
                int n7 = this.dragTarget.y >> 8;
                Math.sqrt((n6 - n4) * (n6 - n4) + (n7 - n5) * (n7 - n5));
                int n8 = this.position.x >> 8;
                int n9 = this.position.y >> 8;
                int waypointDistance = (int)Math.sqrt((n8 - n4) * (n8 - n4) + (n9 - n5) * (n9 - n5));
                int dragDistance = (int)Math.sqrt((n8 - n6) * (n8 - n6) + (n9 - n7) * (n9 - n7));
                if (dragDistance < 20) {
                    this.world.tileGrid.path.removeAllElements();
                    // If dragTarget lies inside the box of the nearby object (timers 1 to 4), the
                    // creature dashes for 750 ms and keyState is set to 4128, the same bits as the
                    // 0x1020 mask.
                    if (this.world.bossRef != null) {
                        short boxX = this.world.bossRef.timers[1];
                        short boxY = this.world.bossRef.timers[2];
                        short boxWidth = this.world.bossRef.timers[3];
                        short boxHeight = this.world.bossRef.timers[4];
                        if (this.dragTarget.x >> 8 > boxX && this.dragTarget.y >> 8 > boxY && this.dragTarget.x >> 8 < boxX + boxWidth && this.dragTarget.y >> 8 < boxY + boxHeight) {
                            System.out.println("dash at placements");
                            this.dashUntil = this.world.gameTime + 750;
                            this.world.keyReleased(this.world.getKeyCode(8));
                            this.world.keyState = 4128;
                        }
                    } else if (this.target != null && this.target.type != 19 && this.target.type != 2) {
                        // Otherwise a target that is neither type 19 nor type 2 is engaged by
                        // pressing key 8.
                        this.world.keyPressed(this.world.getKeyCode(8));
                    }
                } else if (waypointDistance < 20) {
                    this.world.tileGrid.findPath(this.position, this.dragTarget, false);
                    if (this.world.tileGrid.path != null && this.world.tileGrid.path.size() > 0) {
                        waypoint = (Point)path.elementAt(0);
                    }
                }
                // Example: a direction of 240 plus 16 wraps to facing 0.
                this.heading = this.facing = (GameCanvas2.directionBetween(new Point(n8, n9), waypoint) + 16) % 256;
                this.speed = this.maxSpeed;
                this.decay();
            }
        }
        if ((this.effectTimers[0] > this.world.gameTime || this.effectTimers[13] > this.world.gameTime) && !this.world.autoPlay) {
            this.world.headSpinAnim.advance(this.world.frameDelta);
        }
        // nextFlashTime of -1 means no health flash is running; while the effectTimers[3] effect runs
        // the creature loses 5 health (5 << 8 fixed point) at most once per flash.
        if (this.effectTimers[3] > this.world.gameTime && this.world.nextFlashTime == -1L) {
            this.world.nextFlashTime = this.world.gameTime + 150;
            this.health -= 5 << 8;
        }
        // While effectTimers[10] runs, the position moves step by step toward the target set by
        // the slide.
        if (this.effectTimers[10] > this.world.gameTime) {
            this.position.stepTowardTarget();
        }
        // The plus effect stops once both heal windows are over, or the zone window is over with
        // health full.
        if (this.world.gameTime >= this.effectTimers[1] && (this.world.gameTime >= this.effectTimers[14] || this.health >= this.maxHealth)) {
            if (this.plusSprite != null) {
                this.plusSprite.currentAnimation.stop();
            }
        } else {
            this.plusSprite.advance(this.world.frameDelta);
            // While in a healing zone, each update that shows the last plus frame heals 5 health,
            // capped at maxHealth.
            if (this.plusSprite.currentAnimation.pos == this.plusSprite.sheet.frameTotal - 1 && this.inReach) {
                this.health = Math.min(this.health + (5 << 8), this.maxHealth);
            }
        }
        if (this.effectTimers[4] > this.world.gameTime || this.effectTimers[3] > this.world.gameTime) {
            this.minusSprite.advance(this.world.frameDelta);
        }
        // The mode >= 2 charge doubles speed each update, up to twice baseSpeed, and ends at
        // nextModeTime.
        if (this.world.mode >= 2 && this.target != null) {
            if (this.pathIndex == 1 && this.pathIndex == 1) {
                this.speed = Math.min(this.speed << 1, this.baseSpeed << 1);
                if (this.world.gameTime > this.nextModeTime) {
                    this.pathIndex = 0;
                }
            }
            if (this.world.player.partStance == 2 && this.world.gameTime < this.effectTimers[6]) {
                this.world.dodgeItem.advance(this.world.frameDelta);
            }
        }
        // slow regeneration; the heal effect starts when the health bar gains a step
        if (this.world.player.partStance == 1 && this.health < this.maxHealth && this.world.gameTime > this.effectTimers[1] && this.world.gameTime > this.effectTimers[4]) {
            // Worked example with maxHealth 25600 and health 12800: the new health is 13056, the
            // fraction 130/256, the percentage 50, the step count 2 with no energyBase, and the
            // filled count 50 * 4 / 100 = 2, which is kept because it is even.
            int n4 = Math.min(this.health + (1 << 8), this.maxHealth);
            int n5 = (n4 << 8) / this.maxHealth;
            int n6 = (100 << 8) * n5 >> 8;
            int n7 = 2;
            // energyBase adds one step per 10 health of bonus: tier 3 gives 5 steps instead of 2.
            if (this.energyBase > 0) {
                n7 = (this.energyBase >> 8) / 10 + 2;
            }
            int n8 = (n6 >> 8) * (n7 << 1) / 100;
            if (n8 % 2 != 0) {
                --n8;
            }
            // The heal effect starts when the filled count passes twice healthCells, and then blocks
            // regeneration for 5 seconds.
            if (n8 > this.world.healthCells << 1) {
                this.plusSprite.currentAnimation.start();
                this.effectTimers[1] = this.world.gameTime + 5000;
            }
            this.health = n4;
        }
        // The status 1 lock ends when its ability duration passes.
        if (this.locked && this.world.gameTime > this.effectTimers[7]) {
            this.locked = false;
        }
        this.move(deltaTime);
        // The slash advances at full rate whenever it runs.
        if (this.slashSprite.currentAnimation.running) {
            this.slashSprite.currentAnimation.advance(this.world.frameDelta, 256);
        }
        if (this.teleportPhase >= 0) {
            // Teleport phases: 0 plays the start effect, 1 jumps to rallyPoint and waits for the
            // camera ease, 2 plays the arrival effect, then -1 ends it.
            switch (this.teleportPhase) {
                case 0: 
                case 2: {
                    if (this.world.poofSprite.currentAnimation.running) {
                        this.world.poofSprite.advance(this.world.frameDelta);
                        break;
                    }
                    // Phase 1 is reached from 0 and phase 3 from 2; past 2 the sequence ends and
                    // teleportPhase returns to -1.
                    if (++this.teleportPhase <= 2) break;
                    this.teleportPhase = -1;
                    break;
                }
                case 1: {
                    // Phase 1 first moves to rallyPoint; on a later update, once x already
                    // matches, it waits until the camera has at most 5 easing steps left, then
                    // starts the arrival poof.
                    if (this.position.x != this.rallyPoint.x) {
                        this.position.x = this.rallyPoint.x;
                        this.position.y = this.rallyPoint.y;
                        break;
                    }
                    if (this.world.cameraPos.easeSteps > 5) break;
                    ++this.teleportPhase;
                    this.world.poofSprite.currentAnimation.start();
                    break;
                }
            }
        }
        // A selected creature stops pointer walking every update.
        if (this.selected) {
            this.moving = false;
        }
    }

    /**
     * Does nothing for this creature.
     */
    final void updateAi() {
    }

    /**
     * Rebuilds the four status levels from the attribute table for each equipped part type,
     * clamped to 0..6; any level reaching 6 sets abilityUnlocked.
     */
    final void recalcStats() {
        int n = 0;
        while (n < 4) {
            this.statusLevels[n] = 0;
            ++n;
        }
        this.abilityUnlocked = false;
        int bit = 0;
        while (bit < 10) {
            int flag = 1 << bit;
            if ((this.partMask & flag) != 0) {
                // Each part type owns three consecutive rows of the 30-row table; the part index
                // from partStyles picks the row, e.g. legs (bit 8) index 2 reads row 26.
                int row = PlayerCreature.flagSlotOffset(bit);
                // Example: legs (bit 8) start at row 24; style 2 reads row 26.
                row += this.partStyles[PlayerCreature.flagToIndex(flag)];
                n = 0;
                while (n < 4) {
                    this.statusLevels[n] = (byte)(this.statusLevels[n] + this.attributeTable[row][n]);
                    // The clamp runs after each part, so a negative delta can lower a level that
                    // an earlier part raised.
                    this.statusLevels[n] = (byte)Math.max(this.statusLevels[n], 0);
                    this.statusLevels[n] = (byte)Math.min(this.statusLevels[n], 6);
                    if (this.statusLevels[n] == 6) {
                        this.abilityUnlocked = true;
                    }
                    ++n;
                }
            }
            ++bit;
        }
        // Example: speed level 5 gives a bonus of 128/256, so a base of 200 becomes 300. Damage
        // gains 2 per status 0 level, and defense is 3 * level / 2, so level 3 gives 4.
        byte speedLevel = this.statusLevels[2];
        int scaledLevel = speedLevel << 8;
        int levelScale = 10 << 8;
        int speedBonus = (scaledLevel << 8) / levelScale;
        this.baseSpeed = this.world.creatureData[0][0];
        this.baseSpeed += speedBonus * this.baseSpeed >> 8;
        this.damage = this.world.creatureData[0][2] + (this.statusLevels[0] << 1);
        this.defense = 3 * this.statusLevels[1] / 2;
    }

    /**
     * Every case returns 3 * bit, the first of the part type's three attribute rows; a bit not
     * listed returns 0.
     */
    static int flagSlotOffset(int bit) {
        switch (1 << bit) {
            case 128: {
                return 21;
            }
            case 256: {
                return 24;
            }
            case 512: {
                return 27;
            }
            case 64: {
                return 18;
            }
            case 32: {
                return 15;
            }
            case 16: {
                return 12;
            }
            case 8: {
                return 9;
            }
            case 4: {
                return 6;
            }
            case 2: {
                return 3;
            }
            case 1: {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Returns the bit position of a single-bit flag. Anything else, including the torso's -1,
     * gives 0, so a torso lookup shares the horns' partStyles entry.
     */
    private static int flagToIndex(int flag) {
        int index = 0;
        switch (flag) {
            case 1: {
                index = 0;
                break;
            }
            case 2: {
                index = 1;
                break;
            }
            case 4: {
                index = 2;
                break;
            }
            case 8: {
                index = 3;
                break;
            }
            case 16: {
                index = 4;
                break;
            }
            case 32: {
                index = 5;
                break;
            }
            case 64: {
                index = 6;
                break;
            }
            case 128: {
                index = 7;
                break;
            }
            case 256: {
                index = 8;
                break;
            }
            case 512: {
                index = 9;
            }
        }
        return index;
    }

    /**
     * Adds a part with no colour; the eye colour and eyeColor stay unchanged.
     */
    final void addSlot(int partType, int partStyle, int partIndex) {
        this.addSlotAt(partType, partStyle, partIndex, -1);
    }

    /**
     * Adds a part slot of type partType and index partIndex, marks the type in partMask, records
     * partStyle in partStyles and recomputes stats and stance; partColor of -1 means no colour.
     */
    final void addSlotAt(int partType, int partStyle, int partIndex, int partColor) {
        int lane = PlayerCreature.typeToLane(partType);
        Vector placements = this.world.laneQueues[this.torsoIndex][lane];
        int mirrorIndex = -1;
        // For legs, arms, ears and horns the mirror copy uses the placement at the other end of
        // the lane: with 3 placements index 0 mirrors to 2, and index 1 mirrors to itself. Scales
        // at index 0 mirror to 1.
        if (partType == 256 || partType == 64 || partType == 4 || partType == 1) {
            mirrorIndex = placements.size() - partIndex - 1;
        } else if (partType == 32 && partIndex == 0) {
            mirrorIndex = 1;
        }
        AnimationData animationData = new AnimationData(partType, partStyle, partIndex, mirrorIndex);
        if (partColor >= 0) {
            animationData.partColor = partColor;
            this.eyeColor = partColor;
        } else {
            animationData.partColor = -1;
        }
        // configureSlot overwrites the offset tables and recomputes the mirror index.
        animationData = this.configureSlot(animationData, partType, partIndex);
        this.slots.addElement(animationData);
        // Several slots of one type share one partMask bit and one partStyles entry, so the last
        // style added wins for stats and sprite lookup.
        if ((this.partMask & partType) == 0) {
            this.partMask |= partType;
        }
        this.partStyles[PlayerCreature.flagToIndex(partType)] = partStyle;
        // recalcStats runs before setStance, so statusLevels already include the new part when the
        // stance changes.
        this.recalcStats();
        this.setStance(partType, partStyle);
    }

    /**
     * Only four type and index pairs set a stance; any other pair leaves partStance as it was.
     */
    final void setStance(int partType, int partStyle) {
        if (partType == 256 && partStyle == 2) {
            this.partStance = 2;
            return;
        }
        if (partType == 32 && partStyle == 0) {
            this.partStance = 0;
            return;
        }
        if (partType == 2 && partStyle == 2) {
            this.partStance = 3;
            return;
        }
        if (partType == 128 && partStyle == 1) {
            this.partStance = 1;
        }
    }

    /**
     * Points the slot's offset tables at the lane's placement arrays for the current torso,
     * freeing the old ones and marking the new ones busy. The lane must hold at least partIndex +
     * 1 entries, or three for scales, and the slot's old arrays must be non-null.
     */
    final AnimationData configureSlot(AnimationData animationData, int partType, int partIndex) {
        int lane = PlayerCreature.typeToLane(partType);
        animationData.partIndex = partIndex;
        Vector placements = this.world.laneQueues[this.torsoIndex][lane];
        int mirrorIndex = -1;
        int centreIndex = -1;
        if (partType == 256 || partType == 64 || partType == 4 || partType == 1) {
            mirrorIndex = placements.size() - partIndex - 1;
        } else if (partType == 32 && partIndex == 0) {
            mirrorIndex = 1;
            centreIndex = 2;
        }
        // The old array is freed before the new one is taken, so re-configuring a slot at the same
        // index leaves it marked busy.
        animationData.straightOffsets[1] = 1;
        animationData.straightOffsets = (byte[])placements.elementAt(partIndex);
        animationData.straightOffsets[1] = 0;
        // cellGrid holds the diagonal tables at the same positions as laneQueues holds the
        // straight ones.
        placements = this.world.cellGrid[this.torsoIndex][lane];
        animationData.diagonalOffsets[1] = 1;
        animationData.diagonalOffsets = (byte[])placements.elementAt(partIndex);
        animationData.diagonalOffsets[1] = 0;
        // Only scales at index 0 get centre tables, always from placement 2.
        if (centreIndex >= 0) {
            placements = this.world.laneQueues[this.torsoIndex][lane];
            animationData.centreStraightOffsets[1] = 1;
            animationData.centreStraightOffsets = (byte[])placements.elementAt(2);
            animationData.centreStraightOffsets[1] = 0;
            placements = this.world.cellGrid[this.torsoIndex][lane];
            animationData.centreDiagonalOffsets[1] = 1;
            animationData.centreDiagonalOffsets = (byte[])placements.elementAt(2);
            animationData.centreDiagonalOffsets[1] = 0;
        }
        if (mirrorIndex >= 0) {
            placements = this.world.laneQueues[this.torsoIndex][lane];
            animationData.mirrorStraightOffsets[1] = 1;
            animationData.mirrorStraightOffsets = (byte[])placements.elementAt(mirrorIndex);
            animationData.mirrorStraightOffsets[1] = 0;
            placements = this.world.cellGrid[this.torsoIndex][lane];
            animationData.mirrorDiagonalOffsets[1] = 1;
            animationData.mirrorDiagonalOffsets = (byte[])placements.elementAt(mirrorIndex);
            animationData.mirrorDiagonalOffsets[1] = 0;
        }
        return animationData;
    }

    /**
     * Gives the lane of each part type in the placement tables; an unknown type returns -1, which
     * would fail as an index.
     */
    static int typeToLane(int partType) {
        switch (partType) {
            case 128: {
                return 7;
            }
            case 256: {
                return 2;
            }
            case 512: {
                return 8;
            }
            case 64: {
                return 3;
            }
            case 32: {
                return 6;
            }
            case 16: {
                return 5;
            }
            case 8: {
                return 4;
            }
            case 4: {
                return 1;
            }
            case 2: {
                return 9;
            }
            case 1: {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Main key handling; pressedKeys holds newly pressed key bits, heldKeys held bits and time the
     * current time.
     */
    final void processInput(int pressedKeys, int heldKeys, long time) {
        // Returns without acting while any blocking effect, an intro splash, a reversal, a
        // teleport, the rock event, the lock or a camera lock is active.
        if (time < this.effectTimers[2] || time < this.effectTimers[4] || time < this.effectTimers[13] || this.world.skipIntro && this.world.splashAnim != null && this.world.splashAnim.playMode != 0 || this.reversed || this.teleportPhase >= 0 || this.world.rockLoaded || this.locked || this.world.cameraLocked) {
            return;
        }
        // In mode 0, holding the 0x1020 keys against a living role-2 target leaves input
        // untouched.
        if (this.target != null && this.target.role == 2 && this.world.mode == 0 && (this.world.pressedKey & 0x1020) != 0 && this.target.dying != 1) {
            return;
        }
        if (time < this.effectTimers[3]) {
            // During the effectTimers[3] effect each fire press shortens it by 300 ms.
            if ((pressedKeys & 0x1020) != 0) {
                this.effectTimers[3] = this.effectTimers[3] - 300L;
            }
            return;
        }
        if (this.abilityUnlocked) {
            // Fires the special ability of whichever status reached 6, with a 6 s cooldown kept in
            // effectTimers[5]; only one ability triggers per press in the order shown.
            if (this.world.currentKey == -6 && this.world.gameTime > this.effectTimers[5]) {
                int n3 = 0;
                // The status 0 charge aims at target, so it assumes a target in mode 2.
                if (this.statusLevels[0] == 6 && this.world.mode == 2) {
                    this.facing = (this.heading = GameCanvas2.directionBetween(this.position, this.target.position));
                    this.pathIndex = 1;
                    this.nextModeTime = time + 750;
                    this.speed = this.maxSpeed;
                    this.slashSprite.currentAnimation.running = true;
                    n3 = 1;
                    this.effectTimers[7] = this.world.gameTime + 2000;
                } else if (this.statusLevels[1] == 6 && this.world.mode >= 2) {
                    this.locked = true;
                    n3 = 1;
                    this.effectTimers[7] = this.world.gameTime + 2000;
                } else if (this.statusLevels[2] == 6) {
                    n3 = 1;
                    this.effectTimers[7] = this.world.gameTime + 4000;
                } else if (this.statusLevels[3] == 6 && this.world.mode == 0) {
                    n3 = 1;
                    this.effectTimers[7] = this.world.gameTime + 13000;
                }
                // Any triggered ability starts the 6-second cooldown.
                if (n3 != 0) {
                    this.effectTimers[5] = this.world.gameTime + 6000;
                    this.world.leftSoftKey = 9;
                }
            }
            // Left soft key 6 means the ability is ready and 7 that it is cooling down; 9 is set
            // when no ability applies in the current mode. Right after a trigger the 9 is replaced
            // here by 7 while the cooldown runs.
            if (this.statusLevels[0] == 6 && this.world.mode == 2 || this.statusLevels[1] == 6 && this.world.mode >= 2 || this.statusLevels[2] == 6 || this.statusLevels[3] == 6 && this.world.mode == 0) {
                if (time > this.effectTimers[5] && this.world.leftSoftKey != 6) {
                    this.world.leftSoftKey = 6;
                } else if (time < this.effectTimers[5] && this.world.leftSoftKey != 7) {
                    this.world.leftSoftKey = 7;
                }
            } else {
                this.world.leftSoftKey = 9;
            }
        }
        if (this.world.mode == 1) {
            // Mode 1 answers: codes 1 or 50 match scriptOp 1, 6 or 56 match 3, 2 or 52 match 4, 5
            // or 54 match 2, and 8 or 53 match 5. Only the first recognised code is judged, and
            // target must be set.
            if (!((this.world.currentKey != 1 && this.world.currentKey != 6 && this.world.currentKey != 2 && this.world.currentKey != 5 && this.world.currentKey != 8 && this.world.currentKey != 50 && this.world.currentKey != 56 && this.world.currentKey != 52 && this.world.currentKey != 54 && this.world.currentKey != 53 || this.pressed))) {
                this.pressed = true;
                int n3 = (this.world.currentKey == 1 || this.world.currentKey == 50) && this.target.scriptOp == 1 || (this.world.currentKey == 6 || this.world.currentKey == 56) && this.target.scriptOp == 3 || (this.world.currentKey == 2 || this.world.currentKey == 52) && this.target.scriptOp == 4 || (this.world.currentKey == 5 || this.world.currentKey == 54) && this.target.scriptOp == 2 || (this.world.currentKey == 8 || this.world.currentKey == 53) && this.target.scriptOp == 5 ? 1 : 0;
                // A right answer starts the stride on the alternate legs and adds the level bonus
                // plus twice status 3.
                if (n3 != 0) {
                    int n4 = 0;
                    while (n4 < 3) {
                        this.rightLegsAlt[n4].animations[6].start();
                        this.rightLegsAlt[n4].animations[7].start();
                        this.rightLegs[n4].animations[6].stop();
                        this.rightLegs[n4].animations[7].stop();
                        ++n4;
                    }
                    this.firstPhase = true;
                    this.secondPhase = false;
                    this.world.labelIndex = 2;
                    // The bonus depends on levelIndex in groups of three, so levelIndex must be
                    // at least 2 for a valid table index.
                    this.world.countdown = this.world.countdown + Constants.bonusTable[(this.world.levelIndex - 2) / 3] + (this.statusLevels[3] << 1);
                    if (this.world.countdown < 100) {
                        this.world.playSound(24, false);
                    }
                    this.world.showMessageAtPlayer(143, 0);
                } else {
                    // A wrong answer costs 15 countdown.
                    this.world.vibrate();
                    this.world.playSound(23, false);
                    this.world.showMessageAtPlayer(144, 0);
                    this.world.labelIndex = 1;
                    this.world.countdown = this.world.countdown - 15;
                }
            }
            // Holding the same keys for more than a second leaves mode 1 through handleAction.
            if (heldKeys != 0) {
                if (this.lastDirection != heldKeys) {
                    this.holdDeadline = time + 1000;
                    this.lastDirection = heldKeys;
                }
                if (time > this.holdDeadline) {
                    this.world.handleAction(this.world.mode);
                    this.world.mode = 0;
                    return;
                }
            } else {
                this.lastDirection = 0;
            }
            return;
        }
        if (this.world.mode == 2) {
            // In mode 2 a held 0x1020 key starts a 750 ms charge at maxSpeed toward target; while
            // a charge or reversal runs, all other input is ignored.
            if (this.pathIndex != 0 || this.reversed) {
                return;
            }
            if ((heldKeys & 0x1020) != 0 && this.pathIndex == 0) {
                this.pathIndex = 1;
                this.facing = (this.heading = GameCanvas2.directionBetween(this.position, this.target.position));
                this.nextModeTime = time + 750;
                this.speed = this.maxSpeed;
                return;
            }
        }
        // Near a kind-113 object with the 0x1020 keys held, the creature faces the object's anchor
        // at full speed.
        if (this.world.bossRef != null && this.world.bossRef.timers[10] == 113 && (heldKeys & 0x1020) != 0) {
            this.facing = (this.heading = GameCanvas2.directionBetween(this.position, new Point(this.world.bossRef.timers[5], this.world.bossRef.timers[6])));
            this.speed = this.maxSpeed;
        }
        if ((heldKeys & 0x1020) == 0) {
            this.autoTarget = false;
            this.pendingAim = true;
        }
        if ((pressedKeys & 0x1EF1E) != 0 && pressedKeys != this.lastInput) {
            this.lastInput = pressedKeys;
        }
        // Auto-aim needs a visible target that is either not type 1 or is dying.
        if (time > this.hitCooldownUntil && (heldKeys & 0x1020) != 0 && this.world.mode == 0 && this.world.bossRef == null) {
            this.lastTarget = this.target;
            if (this.pendingAim && this.target != null && (this.target.type != 1 || this.target.dying == 1) && !this.target.hidden) {
                this.autoTarget = true;
            }
        }
        if (this.world.cameraTarget != null && this.target != null && this.target.type == 2 && (heldKeys & 0x1020) != 0) {
            this.autoTarget = true;
        }
        if (this.world.mode == 0 && time > this.hitCooldownUntil && this.autoTarget && this.lastTarget != null && this.world.bossRef == null) {
            if (this.target == null) {
                this.target = this.lastTarget;
            }
            int n3 = GameCanvas2.directionBetween(this.position, this.target.position);
            // Example: facing 10 against a target direction of 200 gives 0xFF & -190 = 66, a
            // quarter turn away, so the creature slows instead of turning.
            int n4 = 0xFF & this.facing - n3;
            // Turning more than a quarter circle away from the target slows down instead of
            // turning, to no less than MIN_SPEED.
            if (n4 >= 64 && n4 <= 192 && this.world.mode < 2) {
                this.speed = Constants.speedDecay * this.speed >> 8;
                if (this.speed < Constants.MIN_SPEED) {
                    this.speed = Constants.MIN_SPEED;
                }
            } else {
                this.heading = n3;
                this.facing = n3;
                this.speed = this.maxSpeed << 1;
            }
            // Every aiming frame refreshes dashUntil from the current two-second window.
            if (this.autoDashUntil < time) {
                this.autoDashUntil = time + 2000;
            }
            this.dashUntil = this.autoDashUntil;
            this.pendingAim = false;
            this.turnMode = 0;
        }
        // target facing from the held direction keys
        // Direction key bits map to eight facings in steps of 32; with no direction held the
        // facing stays unchanged.
        int wantedFacing = (heldKeys & 0x202) == 0 && (heldKeys & 0x100) == 0 && (heldKeys & 0x400) == 0 ? ((heldKeys & 0x8004) == 0 && (heldKeys & 0x4000) == 0 && (heldKeys & 0x10000) == 0 ? ((heldKeys & 0x808) != 0 ? 128 : ((heldKeys & 0x2010) != 0 ? 0 : this.facing)) : ((heldKeys & 0x808) == 0 && (heldKeys & 0x4000) == 0 ? ((heldKeys & 0x2010) == 0 && (heldKeys & 0x10000) == 0 ? 64 : 32) : 96)) : ((heldKeys & 0x808) == 0 && (heldKeys & 0x100) == 0 ? ((heldKeys & 0x2010) == 0 && (heldKeys & 0x400) == 0 ? 192 : 224) : 160);
        // The key groups combine into diagonals, e.g. bits 0x8004 with 0x2010 give 32 and bits
        // 0x202 with 0x808 give 160. Turning takes the short way: facing 250 toward 10 with
        // turnRate 8 steps to 258, which wraps to 2.
        if (this.facing != wantedFacing) {
            if (Math.abs(this.facing - wantedFacing) <= this.turnRate) {
                this.facing = wantedFacing;
            } else if ((0xFF & this.facing - wantedFacing) < 128) {
                this.facing -= this.turnRate;
            } else {
                this.facing += this.turnRate;
            }
            this.facing = 0xFF & this.facing;
        }
        // No movement keys: speed decays unless a dash runs or the creature is selected; with
        // movement keys any dash ends and, in mode 0, the target is dropped.
        if ((heldKeys & 0x1EF1E) == 0) {
            if (this.speed > Constants.MIN_SPEED && this.dashUntil < time && !this.selected) {
                // With no keys held speed falls to 96% each frame, e.g. 1000 becomes 960, never
                // below MIN_SPEED.
                this.speed = Math.max((960 << 8) / 1000 * this.speed >> 8, Constants.MIN_SPEED);
                return;
            }
        } else {
            this.dashUntil = 0L;
            if (this.world.mode == 0) {
                this.target = null;
            }
            // While skidding above three quarters of maxSpeed, a new key combination is ignored
            // until speed falls.
            if (this.fast && this.speed > 3 * this.maxSpeed >> 2 && this.lastHeldKeys != heldKeys) {
                return;
            }
            this.lastHeldKeys = heldKeys;
            // decay runs three times, so held keys accelerate and turn three steps per frame.
            this.decay();
            this.decay();
            this.decay();
        }
    }

    /**
     * x and y are screen pixels; n3 selects the event handling: 0 taps, 1 steers, and other values
     * walk along a path.
     */
    final void handlePointer(int x, int y, int n3) {
        if (this.world.mode == 1) {
            // In mode 1, n3 is reused as the target's screen x. A tap within 25 pixels of the
            // target sends key 8; a tap on a label-sized box below, above, right or left of that
            // square sends key 6, 1, 5 or 2.
            if (n3 == 0) {
                this.hadTouch = true;
                n3 = this.target.position.x - this.world.cameraPos.x >> 8;
                int n4 = this.target.position.y - this.world.cameraPos.y >> 8;
                short labelWidth = this.world.labelSprite.sheet.fullWidth[0];
                short labelHeight = this.world.labelSprite.sheet.fullHeight[0];
                if (x > n3 - 25 && x < n3 + 25 && y > n4 - 25 && y < n4 + 25) {
                    this.world.keyPressed(this.world.getKeyCode(8));
                    this.world.keyReleased(this.world.getKeyCode(8));
                }
                if (x > n3 - (labelWidth >> 1) && x < n3 + (labelWidth >> 1)) {
                    if (y > n4 + 25 && y < n4 + 25 + labelHeight) {
                        this.world.keyPressed(this.world.getKeyCode(6));
                        this.world.keyReleased(this.world.getKeyCode(6));
                        return;
                    }
                    if (y < n4 - 25 && y > n4 - 25 - labelHeight) {
                        this.world.keyPressed(this.world.getKeyCode(1));
                        this.world.keyReleased(this.world.getKeyCode(1));
                        return;
                    }
                } else if (y > n4 - (labelHeight >> 1) && y < n4 + (labelHeight >> 1)) {
                    if (x > n3 + 25 && x < n3 + 25 + labelWidth) {
                        this.world.keyPressed(this.world.getKeyCode(5));
                        this.world.keyReleased(this.world.getKeyCode(5));
                        return;
                    }
                    if (x < n3 - 25 && x > n3 - 25 - labelWidth) {
                        this.world.keyPressed(this.world.getKeyCode(2));
                        this.world.keyReleased(this.world.getKeyCode(2));
                    }
                }
            }
            return;
        }
        // The event after a mode 1 tap is swallowed once.
        if (n3 == 2 && this.hadTouch) {
            this.hadTouch = false;
            return;
        }
        // Touches within 10 pixels of any screen edge go to the world's pointer handling instead.
        if (x < 10 || x > GameCanvas2.screenWidth - 10 || y < 10 || y > GameCanvas2.screenHeight - 10) {
            this.world.pointerReleased(x, y);
            return;
        }
        if (this.effectTimers[3] > this.world.gameTime || this.ranged || this.teleportPhase != -1 || this.reversed) {
            this.moving = false;
            this.touchPoint = null;
            this.dragTarget = null;
            return;
        }
        // Other event kinds release key 8 and, outside mode 2, search a path from the current
        // position to the touched world point for update to follow.
        if (n3 != 0 && n3 != 1) {
            this.world.keyReleased(this.world.getKeyCode(8));
            this.moving = false;
            if (this.world.mode != 2) {
                this.dragTarget = new Point(x + (this.world.cameraPos.x >> 8), y + (this.world.cameraPos.y >> 8));
                this.touchPoint = this.position.copy();
                this.world.tileGrid.findPath(this.touchPoint, this.dragTarget, true);
            }
            return;
        }
        // While skidding fast above a quarter of maxSpeed, taps and drags are ignored.
        if (this.fast && this.speed > this.maxSpeed >> 2) {
            this.moving = false;
            return;
        }
        int n4 = this.position.x - this.world.cameraPos.x >> 8;
        int n5 = this.position.y - this.world.cameraPos.y >> 8;
        // The facing points from the creature's screen position to the touch, plus 16, the same
        // offset used when following a path.
        this.heading = this.facing = GameCanvas2.directionBetween(new Point(n4, n5), new Point(x, y)) + 16;
        int tapsTarget = 0;
        if (n3 == 0) {
            int targetX = 0;
            int targetY = 0;
            int reach = 0;
            int size;
            // Tap reach around the centre: for a nearby object half its width is the size and
            // reach is 1.5 times that, e.g. width 40 gives 30. A type 3 target uses 3 * radius,
            // type 19 half the radius, and other targets (radius >> 1) * 3, so radius 6 gives 9.
            if (this.world.bossRef != null) {
                size = this.world.bossRef.sprite.getWidth() >> 1;
                targetX = this.world.bossRef.timers[5] - (this.world.cameraPos.x >> 8) + size;
                targetY = this.world.bossRef.timers[6] - (this.world.cameraPos.y >> 8) + size;
                reach = (size >> 1) * 3;
            } else if (this.target != null) {
                targetX = this.target.position.x - this.world.cameraPos.x >> 8;
                targetY = this.target.position.y - this.world.cameraPos.y >> 8;
                size = this.target.radius;
                if (this.target.type == 3) {
                    reach = size * 3;
                } else if (this.target.type == 19) {
                    reach = size / 2;
                } else {
                    reach = (size >> 1) * 3;
                }
            }
            if ((this.target != null || this.world.bossRef != null) && x > targetX - reach && x < targetX + reach && y > targetY - reach && y < targetY + reach) {
                tapsTarget = 1;
            }
        }
        // A tap on the target presses key 8 and drops any path; anything else walks directly
        // toward the touch with no path.
        if (tapsTarget != 0) {
            this.world.keyPressed(this.world.getKeyCode(8));
            this.touchPoint = null;
            this.dragTarget = null;
        } else {
            this.world.keyReleased(this.world.getKeyCode(8));
            this.moving = true;
            this.world.tileGrid.path = null;
        }
    }

    /**
     * Accelerates by ACCELERATION up to maxSpeed and turns heading toward facing by turnRate,
     * wrapping to 0..255.
     */
    final void decay() {
        // ACCELERATION multiplies with 8 fractional bits, so a speed of 0 stays 0 and only a
        // positive speed grows.
        if (this.speed < this.maxSpeed) {
            this.speed = Constants.ACCELERATION * this.speed >> 8;
        }
        if (this.speed > this.maxSpeed) {
            this.speed = this.maxSpeed;
        }
        if (Math.abs(this.heading - this.facing) <= this.turnRate) {
            this.heading = this.facing;
        } else if ((0xFF & this.heading - this.facing) < 128) {
            this.heading -= this.turnRate;
        } else {
            this.heading += this.turnRate;
        }
        this.heading = 0xFF & this.heading;
    }

    /**
     * Handles touching another unit: disguised type 3 units hit, and during a dash type 19 units
     * are collected and dying units add to the reward streak.
     */
    final void onContact(Unit unit) {
        // timers[0] is the hit cooldown that kind-39 hazards also set.
        if (unit.type == 3 && this.timers[0] < this.world.gameTime) {
            FollowerActor followerActor = (FollowerActor)unit;
            if (followerActor.disguised == 1) {
                this.takeHit(unit);
                return;
            }
        }
        if (unit.type == 19 && this.dashUntil > this.world.gameTime) {
            // On level 16 a collected type 19 unit is placed and expires in a second; elsewhere
            // the level's type 19 population drops by one and the unit is removed.
            if (this.world.levelIndex == 16) {
                this.world.placeSprite(unit, null);
                TimedActor fruit = (TimedActor)unit;
                fruit.expireTime = this.world.gameTime + 1000;
                return;
            }
            this.world.gameState.population[19][this.world.levelIndex] = (byte)(this.world.gameState.population[19][this.world.levelIndex] - 1);
            unit.removed = true;
            return;
        }
        if (unit.dying == 1 && this.dashUntil > this.world.gameTime) {
            ++this.world.rewardCount;
            if (this.world.rewardCount > this.world.gameState.bestRewardCount) {
                this.world.gameState.bestRewardCount = this.world.rewardCount;
            }
            // Streak sounds 1 to 5: the sixth kill on replays sound 5.
            int soundIndex = 0 + Math.min(this.world.rewardCount, 5);
            this.world.playSound(soundIndex, false);
            if (this.world.rewardCount > 1) {
                BitmapFont bitmapFont;
                Point point = new Point(this.position.x >> 8, this.position.y >> 8);
                // The label drifts along the heading by 40 times the lookup plus 128, in fixed
                // point; a lookup of 0 gives 5120, i.e. 20 pixels.
                int driftX = 40 * (GameCanvas2.cosLookup(this.heading) + 128);
                int driftY = 40 * (GameCanvas2.sinLookup(this.heading) + 128);
                point.slideTo(this.position.x + driftX >> 8, this.position.y + driftY >> 8, 25);
                // From the second kill the count is shown, in a larger font at 5 and again at 10.
                if (this.world.rewardCount < 5) {
                    bitmapFont = this.world.fontTiny;
                } else if (this.world.rewardCount < 10) {
                    bitmapFont = this.world.smallFontAlt;
                } else {
                    bitmapFont = this.world.menuFont;
                }
                this.world.queueMessage(0, Integer.toString(this.world.rewardCount), point, bitmapFont, 0, 0);
            }
        }
    }

    /**
     * Mode 1 and healing zones make the creature immune. A hit stops walking and releases key 8,
     * flashes red unless the dodge window or the status 1 ability protects it, and switches the
     * world to state 4 when health reaches zero.
     */
    final void takeHit(Unit unit) {
        if (this.world.mode == 1 || this.inReach) {
            return;
        }
        this.world.vibrate();
        if (this.world.mode == 2 && unit.role != 2) {
            this.world.showMessageAt(147, this.position.x >> 8, this.position.y >> 8, 0);
        }
        // Unit's takeHit applies the damage before the checks below read health.
        super.takeHit(unit);
        this.moving = false;
        this.world.keyReleased(this.world.getKeyCode(8));
        if (this.world.gameTime > this.effectTimers[6] && (this.world.player.statusLevels[1] != 6 || this.world.gameTime >= this.effectTimers[7])) {
            this.world.flashRed = true;
            this.world.playSound(20, false);
            this.world.nextFlashTime = this.world.gameTime + 150;
            this.effectTimers[4] = this.world.gameTime + 400;
        }
        if (this.health <= 0) {
            this.world.pendingMode = 0;
            this.world.state = 4;
            this.world.playSound(17, false);
            this.moving = false;
        }
    }

    /**
     * Speed is reset to three quarters of base speed; with refillHealth true, health is refilled to a
     * maximum that includes the level bonus.
     */
    final void resetRound(boolean refillHealth) {
        this.maxSpeed = 3 * this.baseSpeed / 4;
        this.moving = false;
        if (refillHealth) {
            // Example: a creatureData value of 40 gives 10240, plus energyBase.
            this.maxHealth = this.world.creatureData[this.type][7] << 8;
            this.maxHealth += this.energyBase;
            this.health = this.maxHealth;
        }
        // Position and its target go to the origin, and target, timers and ranged are cleared.
        this.position.targetX = 0;
        this.position.targetY = 0;
        this.position.x = 0;
        this.position.y = 0;
        this.targetIndex = -1;
        this.target = null;
        int n = 0;
        while (n < this.timers.length) {
            this.timers[n] = 0L;
            ++n;
        }
        this.ranged = false;
    }

    /**
     * Tests every world entity against the creature. It recomputes bossRef, collided, inReach and
     * fast, applies object effects, and steps back to lastPosition when blocked; the mode argument
     * is not read.
     */
    final void checkCollisions(int mode) {
        int nearestDistance = Integer.MAX_VALUE;
        int playerX = this.position.x >> 8;
        int playerY = this.position.y >> 8;
        // bossRef and the flags below are rebuilt from this call's contacts alone.
        if (this.world.bossRef != null) {
            this.world.bossRef = null;
        }
        this.collided = false;
        this.inReach = false;
        // fast is recomputed from kind-114 contacts; leaving that ground ends any reversal.
        boolean wasFast = this.fast;
        this.fast = false;
        for (int entityIndex = 0; entityIndex < this.world.entities.size(); ++entityIndex) {
            SpriteState spriteState = (SpriteState)this.world.entities.elementAt(entityIndex);
            // Kind-60 objects are ignored when legs are equipped, and entities with flags[4] are
            // ignored altogether.
            if (spriteState.timers[10] == 60 && (this.partMask & 0x100) != 0 || spriteState.flags[4]) continue;
            // timers[1] to [4] give the entity's box, timers[5] and [6] its anchor, timers[10] its
            // kind and timers[0] its shape.
            int objectX = spriteState.timers[1];
            int objectY = spriteState.timers[2];
            int objectWidth = spriteState.timers[3];
            int objectHeight = spriteState.timers[4];
            boolean touching = false;
            // shops and other objects that can be approached or entered
            if (this.world.gameTime > this.effectTimers[3] && (spriteState.timers[10] == 113 || spriteState.timers[10] == 111 || spriteState.timers[10] == 122 || spriteState.timers[10] == 107 || spriteState.timers[10] == 103 || spriteState.timers[10] >= 61 && spriteState.timers[10] <= 78)) {
                // n6 is 0 when the object's score gate is open and 1 when closed; 113 also needs
                // the game not paused, except on level 14. Kinds without a case stay open.
                int n6 = 0;
                switch (spriteState.timers[10]) {
                    case 103: {
                        n6 = this.world.gameState.score >= 3200 ? 0 : 1;
                        break;
                    }
                    case 107: {
                        n6 = this.world.gameState.score >= 5575 ? 0 : 1;
                        break;
                    }
                    case 111: {
                        n6 = this.world.gameState.score >= 850 ? 0 : 1;
                        break;
                    }
                    case 113: {
                        n6 = !this.world.gameState.paused && this.world.gameState.score >= 7950 || this.world.levelIndex == 14 ? 0 : 1;
                        break;
                    }
                    case 122: {
                        n6 = this.world.gameState.score >= 3200 ? 0 : 1;
                        break;
                    }
                }
                if (spriteState.timers[10] != 107 && spriteState.timers[10] != 103) {
                    // Open objects in mode 0 become bossRef when they are the nearest within hover
                    // range and in front, within a quarter turn of the facing.
                    if (n6 == 0 && this.world.mode == 0) {
                        Point point = new Point(spriteState.timers[5], spriteState.timers[6]);
                        int n11 = GameCanvas2.directionBetween(this.position, point);
                        int n12 = 0xFF & this.facing - n11;
                        int distance = GameCanvas2.pointDistance(this.position, point);
                        int spriteWidth = spriteState.sprite.getWidth();
                        int spriteHeight = spriteState.sprite.getHeight();
                        // Example: a 40 by 20 sprite gives a range of max(60, 30) = 60.
                        int hoverRange = Math.max(spriteWidth + (spriteWidth >> 1), spriteHeight + (spriteHeight >> 1));
                        if (distance <= nearestDistance && distance <= hoverRange && (n12 < 64 || n12 > 192)) {
                            nearestDistance = distance;
                            this.world.bossRef = spriteState;
                            this.collided = false;
                            if (spriteState.timers[10] >= 61 && spriteState.timers[10] <= 78 && spriteState.timers[10] != 74) {
                                // Kind 61 shows 79 and kinds 62 to 78 show 81 to 97, e.g. 65 shows
                                // 84; kind 74 changes nothing.
                                int menuCode = spriteState.timers[10] == 61 ? 79 : 81 + (spriteState.timers[10] - 62);
                                if (this.world.worldIndex != menuCode) {
                                    this.world.worldIndex = menuCode;
                                    this.world.updateHudScore();
                                }
                            }
                        }
                    }
                } else if (n6 != 0 && this.world.gameTime > this.effectTimers[9] && this.world.gameTime > this.effectTimers[4]) {
                    // Closed 103 and 107 gates warn once every 3 seconds, only when approached
                    // head-on and while the creature is not hurt.
                    Point point = new Point(spriteState.timers[5], spriteState.timers[6]);
                    int n11 = GameCanvas2.directionBetween(this.position, point);
                    int n12 = 0xFF & this.facing - n11;
                    int gateWidth = spriteState.timers[10] == 107 ? spriteState.sprite.getWidth() : spriteState.owner.sheet.fullWidth[0];
                    int gateHeight = spriteState.timers[10] == 107 ? spriteState.sprite.getHeight() : spriteState.owner.sheet.fullHeight[0];
                    if (GameCanvas2.pointDistance(this.position, new Point(spriteState.timers[5] + (gateWidth >> 1), spriteState.timers[6] + (gateHeight >> 1))) <= Math.max(gateWidth, gateHeight) && (n12 < 64 || n12 > 192)) {
                        this.world.showMessageAt(153, this.position.x >> 8, this.position.y >> 8, 0);
                        this.effectTimers[8] = this.world.gameTime + 100;
                        this.effectTimers[9] = this.world.gameTime + 3000;
                        this.world.bubbleFrame = 4;
                    }
                }
            }
            switch (spriteState.timers[0]) {
                case 0: {
                    // Type 0 objects use a rectangle test against the radius, type 1 a circle with
                    // radius objectWidth.
                    touching = playerX + this.radius > objectX && playerX - this.radius < objectX + objectWidth && playerY + this.radius > objectY && playerY - this.radius < objectY + objectHeight;
                    break;
                }
                case 1: {
                    int n6 = this.radius + objectWidth;
                    touching = GameCanvas2.approxDistance(playerX, playerY, objectX, objectY) < n6;
                    break;
                }
            }
            if (!touching) continue;
            // While fast, touching anything but kind 114 drops speed to MIN_SPEED; kind 114 only
            // slows it.
            if (this.fast) {
                if (spriteState.timers[10] != 114) {
                    this.speed = Constants.MIN_SPEED;
                } else {
                    this.speed = Constants.speedDecay * this.speed >> 8;
                    if (this.speed < Constants.MIN_SPEED) {
                        this.speed = Constants.MIN_SPEED;
                    }
                }
            }
            if (spriteState.timers[10] == 39) {
                spriteState.flags[2] = true;
                // A kind-39 hazard whose first animation has played forward to its last frame is
                // skipped; otherwise it costs 5 health at most once every 3 seconds.
                if (spriteState.primaryAnim.direction == 1 && spriteState.primaryAnim.animation == 0 && spriteState.primaryAnim.frame == spriteState.primaryAnim.frameCount - 1) continue;
                if (this.world.gameTime > this.timers[0]) {
                    this.timers[0] = this.world.gameTime + 3000;
                    this.effectTimers[4] = this.world.gameTime + 400;
                    this.minusSprite.currentAnimation.running = true;
                    this.health -= 5 << 8;
                    this.world.flashRed = true;
                    this.world.playSound(20, false);
                }
            }
            // Kinds 79 to 97 refresh the banner unless bossRef is a level portal; a banner for the
            // same kind is not reshown before bannerUntil.
            if (spriteState.timers[10] >= 79 && spriteState.timers[10] <= 97) {
                if (this.world.bossRef == null || this.world.bossRef.timers[10] < 61 || this.world.bossRef.timers[10] > 78) {
                    if (this.world.gameTime > this.world.bannerUntil || this.world.worldIndex != spriteState.timers[10]) {
                        this.world.worldIndex = spriteState.timers[10];
                        this.world.updateHudScore();
                    }
                    if (spriteState.timers[10] >= 81 && spriteState.timers[10] <= 83) {
                        this.world.showMessageAt(134, this.position.x >> 8, this.position.y >> 8, 1);
                    }
                    if (spriteState.timers[10] == 94) {
                        this.world.showMessageAt(140, spriteState.timers[1] + (spriteState.timers[3] >> 1), spriteState.timers[2] + (spriteState.timers[4] >> 1), 0);
                    }
                }
                this.world.bannerUntil = this.world.gameTime + 1500;
            } else if (spriteState.timers[10] == 30) {
                // Kind 30 heals and enables the state 2 switch; it does not block movement.
                this.world.bossRef = spriteState;
                if (!this.world.gameState.tipsSeen[3]) {
                    this.world.showMessageAt(128, objectX + (objectWidth >> 1), objectY + objectHeight, 0);
                }
                this.inReach = true;
                // Pulses once a second: queues sound 19 when hurt and sound is on, and restarts
                // the plus effect.
                if (this.world.gameTime > this.effectTimers[14]) {
                    if (this.health < this.maxHealth) {
                        if (this.world.gameState.soundOn) {
                            this.world.wasFiring = true;
                            Object[] command = new Object[2];
                            command[0] = new Integer(19);
                            command[1] = new Boolean(false);
                            this.world.pendingSounds.addElement(command);
                        }
                    }
                    this.effectTimers[14] = this.world.gameTime + 1000;
                    this.plusSprite.currentAnimation.running = true;
                }
                // With cheatsEnabled and keyState bit 0x80 in mode 0, every level's progress flags
                // and star counts are filled.
                if (this.world.cheatsEnabled && (this.world.keyState & 0x80) != 0 && this.world.mode == 0) {
                    int n6 = 0;
                    while (n6 < this.world.gameState.levelProgress.length) {
                        this.world.flags[n6][0] = 1;
                        this.world.gameState.levelProgress[n6][0] = (byte)(this.world.gameState.levelProgress[n6][0] + 1);
                        int n11 = 0;
                        while (n11 < this.world.gameState.levelProgress[n6].length) {
                            this.world.flags[n6][n11] = 1;
                            this.world.gameState.levelProgress[n6][n11] = 1;
                            ++n11;
                        }
                        ++n6;
                    }
                    n6 = 0;
                    while (n6 < this.world.gameState.levelStars.length) {
                        this.world.gameState.levelStars[n6][3] = this.world.goalCounts[n6][3];
                        ++n6;
                    }
                }
                // The 0x1020 keys in mode 0, outside a dash and with the camera free, stop the
                // creature and switch the world to state 2.
                if ((this.world.keyState & 0x1020) != 0 && this.world.mode == 0 && this.world.gameTime > this.dashUntil && !this.world.cameraLocked) {
                    if (this.world.skipIntro) {
                        this.world.skipIntro = false;
                    }
                    this.speed = Constants.MIN_SPEED;
                    this.world.state = 2;
                }
            } else {
                // By default a touched entity blocks and is flagged in flags[2].
                this.collided = true;
                spriteState.flags[2] = true;
                if (spriteState.timers[10] == 118) {
                    this.collided = false;
                } else if (spriteState.timers[10] >= 61 && spriteState.timers[10] <= 78 && this.world.bossRef != null && this.world.bossRef.equals(spriteState) && this.world.gameTime < this.dashUntil) {
                    // Dashing into the nearby portal sets levelIndex to kind - 60, e.g. kind 65
                    // gives 5; kind 61 from level 1 gives 0. Level 1 also drops the saved game.
                    this.world.lives = this.world.levelIndex;
                    if (this.world.levelIndex == 1 && this.world.bossRef.timers[10] == 61) {
                        this.world.levelIndex = 0;
                    } else {
                        this.world.levelIndex = this.world.bossRef.timers[10] - 61 + 1;
                    }
                    this.world.loaded = true;
                    if (this.world.levelIndex == 1) {
                        this.world.gameState.active = false;
                        this.world.hasSavedGame = false;
                    }
                } else {
                    if (spriteState.timers[10] >= 101 && spriteState.timers[10] <= 119 || spriteState.timers[10] >= 121) {
                        // Kinds in these ranges default to blocking unless their case says
                        // otherwise.
                        int blocking = 1;
                        switch (spriteState.timers[10]) {
                            case 101: {
                                // Kind 101 blocks only creatures without legs, stopping them with
                                // message 129.
                                blocking = (this.partMask & 0x100) != 0 ? 0 : 1;
                                if (blocking != 0) {
                                    this.speed = 0;
                                    this.world.gameState.tipsSeen[4] = false;
                                    this.world.showMessageAt(129, this.position.x >> 8, this.position.y >> 8, 0);
                                    this.moving = false;
                                    this.touchPoint = null;
                                    this.dragTarget = null;
                                }
                                break;
                            }
                            case 103: {
                                blocking = this.world.gameState.score >= 3200 ? 0 : 1;
                                if (blocking != 0 && this.world.gameTime > this.effectTimers[0]) {
                                    this.world.vibrate();
                                    this.effectTimers[0] = this.world.gameTime + 1500;
                                    this.world.playSound(6, false);
                                    this.world.showMessageAtPlayer(155, 0);
                                    this.health -= 5 << 8;
                                    this.effectTimers[8] = 0L;
                                }
                                break;
                            }
                            case 105: {
                                blocking = 1;
                                // Kind 105 starts the 3-second body-image effect, and only once at
                                // least a second has passed since the last one ended.
                                if (this.world.gameTime > this.effectTimers[3] + 1000) {
                                    this.effectTimers[3] = this.world.gameTime + 3000;
                                    this.world.playSound(16, false);
                                    this.world.nextFlashTime = this.world.gameTime + 150;
                                    this.minusSprite.currentAnimation.running = true;
                                }
                                break;
                            }
                            case 107: {
                                blocking = this.world.gameState.score >= 5575 ? 0 : 1;
                                // A closed 107 gate hurts, reverses the creature and flashes, at
                                // most once a second after the last hurt ends.
                                if (blocking != 0 && this.world.gameTime > this.effectTimers[4] + 1000) {
                                    this.world.vibrate();
                                    this.world.playSound(20, false);
                                    this.effectTimers[4] = this.world.gameTime + 400;
                                    this.health -= 5 << 8;
                                    this.reversed = true;
                                    this.world.flashRed = true;
                                    this.minusSprite.currentAnimation.running = true;
                                    this.effectTimers[8] = 0L;
                                }
                                break;
                            }
                            case 109: {
                                blocking = 0;
                                // Kind 109 slides the creature to its centre in 750 ms, no more
                                // often than 2 seconds after the last slide ends.
                                if (this.world.gameTime > this.effectTimers[10] + 2000) {
                                    this.world.showMessageAt(151, this.position.x >> 8, this.position.y >> 8, 0);
                                    this.effectTimers[10] = this.world.gameTime + 2000;
                                    this.position.slideWithSpeed(spriteState.timers[5] + (spriteState.sprite.getWidth() >> 1), spriteState.timers[6] + (spriteState.sprite.getHeight() >> 1), 750);
                                }
                                break;
                            }
                            case 111: {
                                blocking = this.world.gameState.score >= 850 ? 0 : 1;
                                break;
                            }
                            case 113: {
                                blocking = this.world.levelIndex == 14 ? 0 : (this.world.gameState.score >= 7950 ? 0 : 1);
                                // In mode 0 with the gate open and unpaused, or on level 14 before
                                // the rock event, the object becomes bossRef, and pressing 0x1020
                                // with no pickup starts a 1.5-second dash and gives it a fire
                                // animation.
                                if (blocking == 0 && !this.world.gameState.paused && this.world.mode == 0 && spriteState.primaryAnim == null || this.world.levelIndex == 14 && !this.world.rockLoaded) {
                                    this.world.bossRef = spriteState;
                                    if ((this.world.pressedKey & 0x1020) != 0 && this.world.mode == 0 && this.world.pickupObject == null) {
                                        this.world.pickupObject = spriteState;
                                        this.world.poofSprite.currentAnimation.start();
                                        this.autoTarget = true;
                                        this.facing = this.heading;
                                        this.speed = this.maxSpeed << 1;
                                        this.dashUntil = this.world.gameTime + 1500;
                                        this.pendingAim = false;
                                        SpriteSheet2 fireSheet = new SpriteSheet2("fire", 22);
                                        spriteState.primaryAnim = new Animator(fireSheet, 15);
                                        spriteState.primaryAnim.play(0, 2, 140);
                                        // Fire frames are staggered by entity position.
                                        spriteState.primaryAnim.frame = entityIndex % spriteState.primaryAnim.frameCount;
                                        // On level 14 every type 0 unit switches to its ranged leg
                                        // rows at a staggered frame, and the game ends 7 seconds
                                        // later.
                                        if (this.world.levelIndex == 14) {
                                            this.world.playSound(27, false);
                                            int n6 = 0;
                                            while (n6 < this.world.units.size()) {
                                                Unit unit = (Unit)this.world.units.elementAt(n6);
                                                if (unit.type == 0) {
                                                    PlayerCreature playerCreature = (PlayerCreature)unit;
                                                    unit.ranged = true;
                                                    int diagonalRow = PlayerCreature.alignDirection(this.facing) / 32 % 2;
                                                    int n11 = entityIndex % playerCreature.rightLegs[0].animations[diagonalRow + 10].commands.length;
                                                    int n12 = 0;
                                                    while (n12 < 3) {
                                                        playerCreature.rightLegs[n12].currentAnimation = playerCreature.rightLegs[n12].animations[diagonalRow + 10];
                                                        playerCreature.rightLegsAlt[n12].currentAnimation = playerCreature.rightLegsAlt[n12].animations[diagonalRow + 10];
                                                        playerCreature.rightLegs[n12].currentAnimation.pos = (playerCreature.rightLegsAlt[n12].currentAnimation.pos = n11);
                                                        ++n12;
                                                    }
                                                }
                                                ++n6;
                                            }
                                            this.world.rockLoaded = true;
                                            this.world.gameEndTime = this.world.gameTime + 7000;
                                            this.collided = false;
                                            break;
                                        }
                                        // Elsewhere the game is paused and every kind-112 actor is
                                        // flagged to be ignored.
                                        this.world.gameState.paused = true;
                                        int n6 = 0;
                                        while (n6 < this.world.actors.length) {
                                            SpriteState actor = this.world.actors[n6];
                                            if (actor.timers[10] == 112) {
                                                actor.flags[4] = true;
                                            }
                                            ++n6;
                                        }
                                    }
                                }
                                break;
                            }
                            case 114: {
                                blocking = 0;
                                // Kind 114 never blocks and marks the creature fast.
                                this.fast = true;
                                break;
                            }
                            case 115: {
                                blocking = 0;
                                if (this.world.gameTime > this.effectTimers[11]) {
                                    this.effectTimers[11] = this.world.gameTime + 2000;
                                    this.effectTimers[12] = this.world.gameTime + 350;
                                    // nextInt can be negative, so the spawn lands up to half a
                                    // screen either side, half a screen above, and no more than
                                    // once every 2 seconds.
                                    int n6 = this.world.random.nextInt() % (GameCanvas2.screenWidth >> 1);
                                    Turret2 projectile = new Turret2(this.world, (this.position.x >> 8) + n6, (this.position.y >> 8) - (GameCanvas2.screenHeight >> 1), 3, PlayerCreature.alignDirection(this.facing));
                                    this.world.units.insertElementAt(projectile, 0);
                                }
                                break;
                            }
                            case 116: 
                            case 117: {
                                // Kinds 116 and 117 hurt like the 107 gate but still block.
                                if (this.world.gameTime > this.effectTimers[4] + 1000) {
                                    this.effectTimers[4] = this.world.gameTime + 400;
                                    this.health -= 5 << 8;
                                    this.world.flashRed = true;
                                    this.world.playSound(20, false);
                                    this.minusSprite.currentAnimation.running = true;
                                }
                                break;
                            }
                            case 119: {
                                this.world.bossRef = spriteState;
                                this.collided = false;
                                // Pressing 0x1020 on a kind-119 pad in mode 0 teleports to the
                                // first other pad whose x and y both differ; the continue means a
                                // pad never blocks.
                                if ((this.world.keyState & 0x1020) != 0 && this.world.mode == 0 && this.world.gameTime > this.dashUntil && this.teleportPhase == -1) {
                                    int n11 = 0;
                                    while (n11 < this.world.entities.size()) {
                                        SpriteState destination = (SpriteState)this.world.entities.elementAt(n11);
                                        if (destination.timers[10] == 119 && objectX != destination.timers[1] && objectY != destination.timers[2]) {
                                            this.teleportPhase = 0;
                                            this.rallyPoint = new Point(destination.timers[1], destination.timers[2]);
                                            this.world.poofSprite.currentAnimation.start();
                                            this.world.playSound(16, false);
                                            break;
                                        }
                                        ++n11;
                                    }
                                }
                                continue;
                            }
                            case 121: {
                                blocking = 0;
                                this.world.showMessageAt(130, spriteState.timers[5] + (spriteState.sprite.getWidth() >> 1), spriteState.timers[6] + (spriteState.sprite.getHeight() >> 1), 0);
                                break;
                            }
                        }
                        // Passable kinds end here without a step back; kinds 111 and 113 never
                        // pass through, even when open.
                        if (blocking == 0 && spriteState.timers[10] != 111 && spriteState.timers[10] != 113) {
                            this.collided = false;
                            continue;
                        }
                        // Closed 111 and 113 show message 153 at most every 100 ms.
                        if (blocking != 0 && (spriteState.timers[10] == 113 || spriteState.timers[10] == 111) && this.world.gameTime > this.effectTimers[8]) {
                            this.world.showMessageAt(153, this.position.x >> 8, this.position.y >> 8, 0);
                            this.effectTimers[8] = this.world.gameTime + 100;
                            this.world.bubbleFrame = 4;
                        }
                    }
                    if (spriteState.timers[10] >= 13 && spriteState.timers[10] <= 25) {
                        // Kinds 13 to 25 are picked up once: the flag removes them from later
                        // checks, and from level 1 on, row levelIndex - 1 of Constants.boneParts
                        // names the recorded part.
                        spriteState.flags[4] = true;
                        if (this.world.skipIntro) {
                            this.world.showMessageAt(127, this.position.x >> 8, this.position.y >> 8, 0);
                        }
                        this.world.playSound(22, false);
                        if (this.world.levelIndex != 0) {
                            int n6 = this.world.levelIndex - 1;
                            this.world.recordHit(Constants.boneParts[n6][0], Constants.boneParts[n6][1], this.world.levelIndex);
                            this.world.shieldSprite.currentAnimation.start();
                            this.world.hintUntil = this.world.gameTime + 2000;
                            this.world.message = new StringBuffer().append(this.world.strings[Constants.boneParts[n6][2]]).append(": ").append(this.world.strings[Constants.boneParts[n6][3]]).toString();
                            this.world.showStatLine(3, 168, GameCanvas2.screenHeight * 3 / 4);
                        }
                    }
                    // blocked: step back to the last free position
                    this.position.assignFrom(this.lastPosition);
                }
            }
        }
        // lastPosition only advances on frames without a block, so the step back always lands on
        // the last free spot.
        if (!this.collided) {
            this.lastPosition.assignFrom(this.position);
        }
        if (this.collided) {
            this.moving = false;
            this.touchPoint = null;
            this.dragTarget = null;
        }
        // A nearby 111, 122 or portal is dropped in state 5 or during a dash; otherwise pressing
        // 0x1020 in mode 0 dashes toward it for 1.5 seconds. 111 and 122 need no pickup and no
        // healing zone.
        if (this.world.bossRef != null && (this.world.bossRef.timers[10] == 111 || this.world.bossRef.timers[10] == 122 || this.world.bossRef.timers[10] >= 61 && this.world.bossRef.timers[10] <= 78)) {
            if (this.world.state == 5 || this.dashUntil > this.world.gameTime) {
                this.world.bossRef = null;
                return;
            }
            if ((this.world.keyState & 0x1020) != 0 && this.world.mode == 0 && (this.world.bossRef.timers[10] != 111 && this.world.bossRef.timers[10] != 122 || this.world.pickupObject == null && !this.inReach)) {
                Point point = new Point(this.world.bossRef.timers[5], this.world.bossRef.timers[6]);
                int n6 = GameCanvas2.directionBetween(this.position, point);
                GameCanvas2.pointDistance(this.position, point);
                Math.max(this.world.bossRef.sprite.getWidth(), this.world.bossRef.sprite.getHeight());
                this.autoTarget = true;
                this.speed = this.maxSpeed << 1;
                this.dashUntil = this.world.gameTime + 1500;
                this.pendingAim = false;
                this.heading = n6;
                this.facing = n6;
                // Dashing at 111 or 122 also picks the object up.
                if (this.world.bossRef.timers[10] == 111 || this.world.bossRef.timers[10] == 122) {
                    this.world.vibrate();
                    this.world.pickupObject = this.world.bossRef;
                    this.world.poofSprite.currentAnimation.start();
                    this.world.playSound(10, false);
                }
            }
        }
        if (this.health <= 0) {
            this.world.pendingMode = 0;
            this.world.state = 4;
            this.world.playSound(17, false);
        }
        // Leaving kind-114 ground ends a reversal.
        if (wasFast && !this.fast) {
            this.reversed = false;
        }
    }

    /**
     * Rounds to the 32-step grid, rounding up only within 4 below the next step: 28 gives 32, 20
     * gives 0, and 252 wraps to 0.
     */
    static int alignDirection(int angle) {
        return 0xFF & angle + 4 >> 5 << 5;
    }

    /**
     * Returns the first slot of that type, or -1.
     */
    final int indexOfSlotType(int partType) {
        int index = 0;
        while (index < this.slots.size()) {
            AnimationData animationData = (AnimationData)this.slots.elementAt(index);
            if (animationData.partType == partType) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    final int countSlotType(int partType) {
        int count = 0;
        int index = 0;
        while (index < this.slots.size()) {
            AnimationData animationData = (AnimationData)this.slots.elementAt(index);
            if (animationData.partType == partType) {
                ++count;
            }
            ++index;
        }
        return count;
    }

    /**
     * Rebuilds slots in the type order of Constants.slotOrder, keeping the insertion order within
     * a type; a slot whose type is not listed is dropped. draw uses this order for layering.
     */
    final void sortSlots() {
        Vector sorted = new Vector<AnimationData>();
        int n = 0;
        while (n < 10) {
            int n2 = 0;
            while (n2 < this.slots.size()) {
                AnimationData animationData = (AnimationData)this.slots.elementAt(n2);
                if (animationData.partType == Constants.slotOrder[n]) {
                    sorted.addElement(animationData);
                }
                ++n2;
            }
            ++n;
        }
        this.slots.removeAllElements();
        n = 0;
        while (n < sorted.size()) {
            AnimationData animationData = (AnimationData)sorted.elementAt(n);
            this.slots.addElement(animationData);
            ++n;
        }
    }

    final void refreshSprites() {
        if ((this.partMask & 256) != 0) {
            int n = 0;
            while (n < 3) {
                // The middle limb starts at frame 1 (7 on the mirrored side) and the outer limbs
                // at 0 (6), so the three are staggered; animations from index 4 up are only set
                // running.
                int firstFrame = n == 1 ? 1 : 0;
                int mirrorFrame = n == 1 ? 7 : 6;
                int n4 = this.rightLegs[n].animations.length;
                while (--n4 >= 0) {
                    if (n4 >= 4) {
                        this.rightLegsAlt[n].animations[n4].running = true;
                        this.rightLegs[n].animations[n4].running = true;
                        continue;
                    }
                    this.rightLegsAlt[n].animations[n4].setPosition(mirrorFrame);
                    this.rightLegs[n].animations[n4].setPosition(firstFrame);
                }
                ++n;
            }
        }
        if ((this.partMask & 64) != 0) {
            int n = 0;
            while (n < 3) {
                int firstFrame = n == 1 ? 1 : 0;
                int mirrorFrame = n == 1 ? 7 : 6;
                int n4 = this.rightArms[n].animations.length;
                while (--n4 >= 0) {
                    if (n4 >= 4) {
                        this.rightArmsAlt[n].animations[n4].running = true;
                        this.rightArms[n].animations[n4].running = true;
                        continue;
                    }
                    this.rightArmsAlt[n].animations[n4].setPosition(mirrorFrame);
                    this.rightArms[n].animations[n4].setPosition(firstFrame);
                }
                ++n;
            }
        }
        // Tail, mouth and eye animations are all set running.
        if ((this.partMask & 512) != 0) {
            int n = this.tailSprite.animations.length;
            while (--n >= 0) {
                this.tailSprite.animations[n].running = true;
            }
        }
        if ((this.partMask & 8) != 0) {
            int n = this.world.altSprite.animations.length;
            while (--n >= 0) {
                this.world.altSprite.animations[n].running = true;
            }
        }
        if ((this.partMask & 2) != 0) {
            int n = this.world.cursorView.animations.length;
            while (--n >= 0) {
                this.world.cursorView.animations[n].running = true;
            }
        }
    }

    /**
     * Loads the sprite for part type partType in style partStyle, skipping reloads of the same style
     * except for eyes and torso.
     */
    final void setPlayerSprite(int partType, int partStyle) {
        // The torso (-1) always reloads and the eye (2) reloads even for the same style, since its
        // colour can change; partStyles itself is not updated here.
        if (partStyle == this.partStyles[PlayerCreature.flagToIndex(partType)] && partType >= 0 && partType != 2) {
            return;
        }
        this.world.animateLoading();
        switch (partType) {
            case -1: {
                if (this.localControl) {
                    String resourceName = new StringBuffer().append("player_").append(Integer.toString(partStyle)).append("_torso").toString();
                    // Two torso sprites from one image name: playerAnimation with palette 57 +
                    // variant and pieceSprite with palette 62, the copy draw places first.
                    Image image = GameCanvas2.loadPaletteImage(resourceName, this.world.loadPalette(57 + this.variant));
                    this.world.playerAnimation = new AnimatedSprite(new SpriteSheet(image, partStyle + 88), partStyle + 57);
                    Image image2 = GameCanvas2.loadPaletteImage(resourceName, this.world.loadPalette(62));
                    this.world.pieceSprite = new AnimatedSprite(new SpriteSheet(image2, partStyle + 88), partStyle + 57);
                }
                break;
            }
            case 1: {
                if (this.localControl) {
                    this.world.titleSprite = new AnimatedSprite(new SpriteSheet(new StringBuffer().append("player_").append(Integer.toString(partStyle)).append("_r_horn").toString(), partStyle + 73), partStyle + 42);
                    return;
                }
                break;
            }
            case 2: {
                if (this.localControl) {
                    String resourceName = new StringBuffer().append("player_").append(Integer.toString(partStyle)).append("_eye").toString();
                    // The eye is decoded through PngCodec with palette eyeColor + partStyle * 7.
                    Image image = PngCodec.encodeImage(new StringBuffer().append("/").append(resourceName).append(".png").toString(), this.world.loadPalette(0 + this.eyeColor + partStyle * 7));
                    this.world.cursorView = new AnimatedSprite(new SpriteSheet(image, partStyle + 58), partStyle + 27);
                    return;
                }
                break;
            }
            case 4: {
                // Ears check for world.player itself rather than localControl.
                if (this.equals(this.world.player)) {
                    String resourceName = new StringBuffer().append("player_").append(Integer.toString(partStyle)).append("_r_ear").toString();
                    Image image = GameCanvas2.loadPaletteImage(resourceName, this.world.loadPalette(47 + this.variant));
                    this.world.miscSprite = new AnimatedSprite(new SpriteSheet(image, partStyle + 70), partStyle + 39);
                    return;
                }
                break;
            }
            case 8: {
                if (this.localControl) {
                    String resourceName = new StringBuffer().append("player_").append(Integer.toString(partStyle)).append("_mouth").toString();
                    Image image = GameCanvas2.loadPaletteImage(resourceName, this.world.loadPalette(52 + this.variant));
                    this.world.altSprite = new AnimatedSprite(new SpriteSheet(image, partStyle + 61), partStyle + 30);
                    // The mouth's animations start stopped until refreshSprites sets them running.
                    int n3 = this.world.altSprite.animations.length;
                    while (--n3 >= 0) {
                        this.world.altSprite.animations[n3].stop();
                    }
                }
                break;
            }
            case 16: {
                if (this.localControl) {
                    this.world.carrierSprite = new AnimatedSprite(new SpriteSheet(new StringBuffer().append("player_").append(Integer.toString(partStyle)).append("_pointy").toString(), partStyle + 64), partStyle + 33);
                    return;
                }
                break;
            }
            case 32: {
                if (this.localControl) {
                    String resourceName = new StringBuffer().append("player_").append(Integer.toString(partStyle)).append("_r_scale").toString();
                    Image image = GameCanvas2.loadPaletteImage(resourceName, this.world.loadPalette(42 + this.variant));
                    this.world.nextArrow = new AnimatedSprite(new SpriteSheet(image, partStyle + 79), partStyle + 48);
                    String centreResourceName = new StringBuffer().append("player_").append(Integer.toString(partStyle)).append("_c_scale").toString();
                    Image image2 = GameCanvas2.loadPaletteImage(centreResourceName, this.world.loadPalette(42 + this.variant));
                    this.world.markerSprite = new AnimatedSprite(new SpriteSheet(image2, partStyle + 55), partStyle + 24);
                    return;
                }
                break;
            }
            case 64: {
                String resourceName = new StringBuffer().append("player_").append(Integer.toString(partStyle)).append("_r_arm").toString();
                AnimatedSprite animatedSprite = null;
                if (this.localControl) {
                    Image image = GameCanvas2.loadPaletteImage(resourceName, this.world.loadPalette(32 + this.variant));
                    SpriteSheet spriteSheet = new SpriteSheet(image, partStyle + 67);
                    animatedSprite = new AnimatedSprite(spriteSheet, partStyle + 36);
                }
                // Each of the three limbs per side gets its own copy with all animations stopped;
                // a creature without localControl copies world.player's limbs, which must already
                // be loaded.
                int n3 = 0;
                while (n3 < 3) {
                    if (this.localControl) {
                        this.rightArms[n3] = animatedSprite.copy();
                        this.rightArmsAlt[n3] = animatedSprite.copy();
                    } else {
                        this.rightArms[n3] = this.world.player.rightArms[n3].copy();
                        this.rightArmsAlt[n3] = this.world.player.rightArmsAlt[n3].copy();
                    }
                    int n4 = this.rightArmsAlt[n3].animations.length;
                    while (--n4 >= 0) {
                        this.rightArmsAlt[n3].animations[n4].stop();
                        this.rightArms[n3].animations[n4].stop();
                    }
                    ++n3;
                }
                break;
            }
            case 128: {
                if (this.localControl) {
                    this.world.extraSprite = new AnimatedSprite(new SpriteSheet(new StringBuffer().append("player_").append(Integer.toString(partStyle)).append("_shell").toString(), partStyle + 82), partStyle + 51);
                    return;
                }
                break;
            }
            case 256: {
                String resourceName = new StringBuffer().append("player_").append(Integer.toString(partStyle)).append("_r_leg").toString();
                AnimatedSprite animatedSprite = null;
                if (this.localControl) {
                    Image image = GameCanvas2.loadPaletteImage(resourceName, this.world.loadPalette(27 + this.variant));
                    SpriteSheet spriteSheet = new SpriteSheet(image, partStyle + 76);
                    animatedSprite = new AnimatedSprite(spriteSheet, partStyle + 45);
                }
                int n3 = 0;
                while (n3 < 3) {
                    if (this.localControl) {
                        this.rightLegs[n3] = animatedSprite.copy();
                        this.rightLegsAlt[n3] = animatedSprite.copy();
                    } else {
                        this.rightLegs[n3] = this.world.player.rightLegs[n3].copy();
                        this.rightLegsAlt[n3] = this.world.player.rightLegsAlt[n3].copy();
                    }
                    int n4 = this.rightLegsAlt[n3].animations.length;
                    while (--n4 >= 0) {
                        this.rightLegsAlt[n3].animations[n4].stop();
                        this.rightLegs[n3].animations[n4].stop();
                    }
                    ++n3;
                }
                break;
            }
            case 512: {
                String resourceName = new StringBuffer().append("player_").append(Integer.toString(partStyle)).append("_tail").toString();
                if (this.localControl) {
                    Image image = GameCanvas2.loadPaletteImage(resourceName, this.world.loadPalette(37 + this.variant));
                    this.tailSprite = new AnimatedSprite(new SpriteSheet(image, partStyle + 85), partStyle + 54);
                } else {
                    // A creature without localControl copies world.player's tail, so world.player
                    // must have a tail sprite.
                    this.tailSprite = this.world.player.tailSprite.copy();
                }
                int n3 = this.tailSprite.animations.length;
                while (--n3 >= 0) {
                    this.tailSprite.animations[n3].stop();
                }
                break;
            }
        }
    }

    /**
     * Transform for the mirrored copy at an aligned facing, e.g. 0 and 224 give 1, 96 and 128 give
     * 2; a facing off the 32-step grid gives 0.
     */
    private static int mirrorFacingTransform(int alignedFacing) {
        switch (alignedFacing) {
            case 0: 
            case 224: {
                return 1;
            }
            case 96: 
            case 128: {
                return 2;
            }
            case 160: 
            case 192: {
                return 7;
            }
            case 32: 
            case 64: {
                return 4;
            }
        }
        return 0;
    }
}
