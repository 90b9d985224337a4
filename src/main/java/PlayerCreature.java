import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerCreature
extends Unit
implements Constants {
    int side;
    private int offsetX;
    private int offsetY;
    private int lastInput;
    int selectedIndex;
    int pendingId;
    int variant;
    private int activeSlot;
    private int lastDirection;
    int stance2;
    int phase;
    private int lastFlags;
    int energyBase;
    byte[][] attributeTable;
    Vector slots;
    int[] cooldowns = new int[10];
    long highlightUntil;
    long dashUntil;
    private long recoverUntil;
    long lastHitTime;
    private long menuDeadline;
    long[] timers2 = new long[15];
    boolean autoTarget;
    boolean pendingAim;
    boolean charging;
    boolean alarmed;
    private boolean locked;
    boolean pressed;
    private boolean reversed2;
    private boolean secondPhase;
    Unit lastTargetSprite;
    byte[] statusLevels;
    AnimatedSprite tailSprite;
    AnimatedSprite plusSprite;
    private AnimatedSprite minusSprite;
    private AnimatedSprite slashSprite;
    AnimatedSprite[] rightLegs = new AnimatedSprite[3];
    AnimatedSprite[] rightLegsAlt = new AnimatedSprite[3];
    AnimatedSprite[] rightArms = new AnimatedSprite[3];
    AnimatedSprite[] rightArmsAlt = new AnimatedSprite[3];
    private boolean inReach;
    private Point rallyPoint;
    boolean moving;
    private boolean localControl;
    Point dragTarget;
    Point touchPoint;
    private int lastS;
    private boolean hadTouch;
    private int pulseFrame;

    /**
     * Maps an aligned facing (0..224 in steps of 32) to a draw transform index; the ranges are
     * only ever hit at the aligned values, so 32 maps to 5, 64 to 5, 96 to 3, 128 and 160 to 3,
     * and 192 or 224 to 6.
     */
    private static int angleToFrame(int n) {
        if (n <= 32) return 0;
        if (n <= 96) return 5;
        if (n <= 160) return 3;
        return 6;
    }

    PlayerCreature(GameCanvas2 wd, int n, int n2, boolean bl) {
        super(wd, n, n2, 0, 4);
        this.localControl = bl;
        this.statusLevels = new byte[4];
        int n3 = 0;
        while (n3 < 4) {
            this.statusLevels[n3] = 0;
            ++n3;
        }
        this.slots = new Vector();
        this.timers = new long[4];
        this.active = false;
        PlayerCreature self = this;
        self.resetState(true);
        this.highlightUntil = -1;
        this.phase = -1;
        this.moving = false;
        this.pulseFrame = 0;
    }

    final void initSprites() {
        this.radius = 6;
        this.recalcStats();
        this.world.animateLoading();
        if (this.world.trailSprite == null) {
            this.world.trailSprite = new AnimatedSprite(new SpriteSheet("plus", 97), 66);
            this.world.ropeSprite = new AnimatedSprite(new SpriteSheet("minus", 40), 23);
            this.world.animateLoading();
            this.world.shadowSprite = new AnimatedSprite(new SpriteSheet("slash", 105), 74);
        }
        this.slashSprite = this.world.shadowSprite;
        this.plusSprite = this.world.trailSprite;
        this.minusSprite = this.world.ropeSprite;
        this.slashSprite.currentAnimation.stop();
        int n = this.world.getTier() * 10;
        this.energyBase = n << 8;
        this.resetRound(true);
    }

    /**
     * Clears slots, cooldowns and frame busy flags; with skipDefaults false it equips the default
     * torso and eye so the creature can be drawn.
     */
    final void resetState(boolean skipDefaults) {
        this.stance2 = -1;
        if (this.localControl) {
            this.attributeTable = new byte[30][4];
            this.world.animateLoading();
            try {
                // If the attribute file is missing or short the exception is swallowed and
                // remaining rows keep zeros, so all attribute bonuses become 0.
                InputStream resourceStream = ((Object)Spore2.game).getClass().getResourceAsStream("/attributes.bin");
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
            // Creatures not under local control share the local player's table, so the local
            // player must be set up first.
            this.attributeTable = this.world.player.attributeTable;
        }
        this.world.animateLoading();
        int n = 0;
        while (n < 10) {
            this.cooldowns[n] = -1;
            ++n;
        }
        n = 0;
        while (n < this.slots.size()) {
            AnimationData slot = (AnimationData)this.slots.elementAt(n);
            // Marks the released frame arrays as free again before the slots are cleared.
            slot.headerBytes[1] = 1;
            slot.pixelBytes[1] = 1;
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
        this.slots.removeAllElements();
        this.scrollOffset = 0;
        this.selectedIndex = -1;
        if (skipDefaults) return;
        this.side = 0;
        this.variant = 0;
        this.setPlayerSprite(-1, this.side);
        this.addSlotAt(2, 0, 0, 1);
        this.setPlayerSprite(2, 0);
        this.cooldowns[1] = 0;
        this.world.cursorView.currentAnimation.running = true;
    }

    private Point spritePos(AnimationData animationData, AnimatedSprite animatedSprite) {
        // Returns the on-screen position of the sprite only for the currently selected slot;
        // selectedIndex must be a valid slot index whenever a highlight is shown.
        if (animationData.equals((AnimationData)this.slots.elementAt(this.selectedIndex))) {
            return new Point(animatedSprite.position.x >> 8, animatedSprite.position.y >> 8);
        }
        return new Point(-1, -1);
    }

    final void draw(Graphics graphics, Point point) {
        int n;
        if (this.phase == 1) {
            return;
        }
        Point point2 = null;
        Point point3 = null;
        int n2 = this.position.x - point.x >> 8;
        int n3 = this.position.y - point.y >> 8;
        int n4 = PlayerCreature.angleToFrame(n = PlayerCreature.alignDirection(this.facing));
        int n5 = n;
        int n6 = n / 32 % 2;
        // While the timers2[3] effect runs the creature is drawn as a single body image instead of
        // its parts, rotated for straight facings and using the rotated image for diagonals.
        if (this.timers2[3] > this.world.gameTime) {
            if (n == 0 || n == 64 || n == 128 || n == 192) {
                RegionCanvas.drawRegion(graphics, this.world.arcticImage, 0, 0, this.world.arcticImage.getWidth(), this.world.arcticImage.getHeight(), n4, this.position.x - point.x >> 8, this.position.y - point.y >> 8, 3);
                return;
            }
            RegionCanvas.drawRegion(graphics, this.world.arctic45Image, 0, 0, this.world.arctic45Image.getWidth(), this.world.arctic45Image.getHeight(), n4, this.position.x - point.x >> 8, this.position.y - point.y >> 8, 3);
            return;
        }
        if (this.highlightUntil > -1) {
            point2 = new Point(-1, -1);
            point3 = new Point(-1, -1);
        }
        this.world.pieceSprite.currentAnimation = this.world.playerAnimation.animations[n6];
        this.world.pieceSprite.position.x = n2 + this.offsetX - 1 + 3 << 8;
        this.world.pieceSprite.position.y = n3 + this.offsetY - 1 + 3 << 8;
        this.world.pieceSprite.sheet.drawFrame(graphics, this.world.pieceSprite.position.x >> 8, this.world.pieceSprite.position.y >> 8, this.world.pieceSprite.currentAnimation.currentFrame(), 3, n4);
        // limbs, mouth and tail are drawn behind the torso
        int n7 = 0;
        while (n7 < this.slots.size()) {
            AnimationData animationData = (AnimationData)this.slots.elementAt(n7);
            // Only legs (256), arms (64), mouth (8) and tail (512) are drawn in this pass; they
            // are skipped entirely while locked is set.
            if ((animationData.originX == 256 || animationData.originX == 64 || animationData.originX == 8 || animationData.originX == 512) && !this.locked) {
                // Each offset table holds a rotation step at index 0, x offsets from index 2 and y
                // offsets from index 11, one per 32-step facing, so n5 / 32 selects the entry,
                // e.g. facing 96 reads x at 5 and y at 14.
                byte[] byArray = PlayerCreature.frameData(n5, animationData, 0);
                switch (animationData.originX) {
                    case 256: 
                    case 64: {
                        AnimatedSprite animatedSprite2 = null;
                        AnimatedSprite animatedSprite = null;
                        if (animationData.originX == 256) {
                            // frameWidth is the slot's part index and indexes the three-entry leg
                            // and arm arrays, so it must stay in 0..2.
                            animatedSprite2 = this.rightLegsAlt[animationData.frameWidth];
                            animatedSprite = this.rightLegs[animationData.frameWidth];
                        }
                        if (animationData.originX == 64) {
                            animatedSprite2 = this.rightArmsAlt[animationData.frameWidth];
                            animatedSprite = this.rightArms[animationData.frameWidth];
                        }
                        animatedSprite.position.x = n2 + byArray[2 + n5 / 32] << 8;
                        animatedSprite.position.y = n3 + byArray[11 + n5 / 32] << 8;
                        // Animation rows are chosen by n6 (0 for straight, 1 for diagonal) plus a
                        // state base: +10 ranged, +4 in game state 2 or slow, +6 for the
                        // second-phase stride, +8 while the hurt timer runs, +0 otherwise.
                        if (animationData.originX == 256 && this.ranged) {
                            animatedSprite.currentAnimation = animatedSprite.animations[n6 + 10];
                        } else if (this.world.state == 2) {
                            // In game state 2 the leg only switches to the +4 row once its +2 row
                            // has reached its last frame, so an interrupted step finishes first;
                            // any other row switches at once.
                            if (animationData.originX == 256 && animatedSprite.currentAnimation.equals(animatedSprite.animations[n6 + 2]) && animatedSprite.currentAnimation.pos == animatedSprite.currentAnimation.frames.length - 1 || !animatedSprite.currentAnimation.equals(animatedSprite.animations[n6 + 2])) {
                                animatedSprite.currentAnimation = animatedSprite.animations[n6 + 4];
                            }
                        } else if (animationData.originX == 256 && this.world.mode == 1 && (this.reversed2 || this.secondPhase)) {
                            animatedSprite.currentAnimation = animatedSprite.animations[n6 + 6];
                        } else if (animationData.originX == 256 && this.world.gameTime < this.timers2[4]) {
                            animatedSprite.currentAnimation = animatedSprite.animations[n6 + 8];
                        } else if (animationData.originX == 64 && this.pathIndex == 1) {
                            animatedSprite.currentAnimation = animatedSprite.animations[n6 + 4];
                        } else if (animationData.originX == 256 && this.speed <= 250) {
                            animatedSprite.currentAnimation = animatedSprite.animations[n6 + 4];
                        } else {
                            animatedSprite.currentAnimation = animatedSprite.animations[n6];
                        }
                        animatedSprite.drawFrame(graphics, 3, PlayerCreature.angleToFrame(PlayerCreature.alignDirection(this.facing)));
                        // point2 and point3 only exist while highlightUntil is above -1, and -1
                        // marks "not yet found"; the selected slot's first and mirrored copies
                        // fill them.
                        if (this.highlightUntil > -1 && point2.x >> 8 == -1) {
                            point2 = this.spritePos(animationData, animatedSprite);
                        }
                        byte[] byArray2 = PlayerCreature.frameData(n5, animationData, 1);
                        animatedSprite2.position.x = n2 + byArray2[2 + n5 / 32] << 8;
                        animatedSprite2.position.y = n3 + byArray2[11 + n5 / 32] << 8;
                        if (animationData.originX == 256 && this.ranged) {
                            animatedSprite2.currentAnimation = animatedSprite2.animations[n6 + 10];
                        } else if (this.world.state == 2) {
                            if (animationData.originX == 256 && animatedSprite2.currentAnimation.equals(animatedSprite2.animations[n6 + 2]) && animatedSprite2.currentAnimation.pos == animatedSprite2.currentAnimation.frames.length - 1 || !animatedSprite2.currentAnimation.equals(animatedSprite2.animations[n6 + 2])) {
                                animatedSprite2.currentAnimation = animatedSprite2.animations[n6 + 4];
                            }
                        } else if (animationData.originX == 256 && this.world.mode == 1 && (this.reversed2 || this.secondPhase)) {
                            animatedSprite2.currentAnimation = animatedSprite2.animations[n6 + 6];
                        } else if (animationData.originX == 256 && this.world.gameTime < this.timers2[4]) {
                            animatedSprite2.currentAnimation = animatedSprite2.animations[n6 + 8];
                        } else if (animationData.originX == 64 && this.world.mode >= 2) {
                            animatedSprite2.currentAnimation = animatedSprite2.animations[n6 + 4];
                        } else if (animationData.originX == 256 && this.speed <= 250) {
                            animatedSprite2.currentAnimation = animatedSprite2.animations[n6 + 4];
                        } else {
                            animatedSprite2.currentAnimation = animatedSprite2.animations[n6];
                        }
                        animatedSprite2.drawFrame(graphics, 3, PlayerCreature.facingToPart(n5));
                        if (this.highlightUntil > -1 && point3.x >> 8 == -1) {
                            point3 = this.spritePos(animationData, animatedSprite2);
                        }
                        if (animationData.originX == 256) {
                            // Remembers which leg slot was drawn last so the body bob offsets in
                            // showDamageNumber follow that leg's animation frame.
                            this.activeSlot = animationData.frameWidth;
                        }
                        break;
                    }
                    default: {
                        AnimatedSprite animatedSprite = null;
                        switch (animationData.originX) {
                            case 8: {
                                animatedSprite = this.world.altSprite;
                                break;
                            }
                            case 512: {
                                animatedSprite = this.tailSprite;
                                break;
                            }
                        }
                        this.drawPart(graphics, animatedSprite, n4, byArray, n5, n2, n3, animationData);
                        if (this.highlightUntil > -1 && point2.x >> 8 == -1) {
                            point2 = this.spritePos(animationData, animatedSprite);
                        }
                    }
                }
            }
            ++n7;
        }
        this.world.playerAnimation.currentAnimation = this.world.playerAnimation.animations[n6];
        this.world.playerAnimation.position.x = n2 + this.offsetX - 1 << 8;
        this.world.playerAnimation.position.y = n3 + this.offsetY - 1 << 8;
        this.world.playerAnimation.drawFrame(graphics, 3, n4);
        // horns, ears, scales, eyes, spikes and shell are drawn over the torso
        int n8 = 0;
        while (n8 < this.slots.size()) {
            AnimationData animationData = (AnimationData)this.slots.elementAt(n8);
            // Second pass: every remaining part is drawn over the torso, except that ears (4) and
            // scales (32) are hidden while locked.
            if (animationData.originX != 256 && animationData.originX != 64 && animationData.originX != 8 && animationData.originX != 512 && (animationData.originX != 4 && animationData.originX != 32 || !this.locked)) {
                byte[] byArray = PlayerCreature.frameData(n5, animationData, 0);
                switch (animationData.originX) {
                    case 1: 
                    case 4: 
                    case 32: {
                        AnimatedSprite animatedSprite3 = null;
                        AnimatedSprite animatedSprite4 = null;
                        switch (animationData.originX) {
                            case 1: {
                                animatedSprite3 = this.world.titleSprite;
                                break;
                            }
                            case 4: {
                                animatedSprite3 = this.world.miscSprite;
                                break;
                            }
                            case 32: {
                                animatedSprite3 = this.world.nextArrow;
                                animatedSprite4 = this.world.markerSprite;
                                break;
                            }
                        }
                        animatedSprite3.position.x = n2 + this.offsetX + byArray[2 + n5 / 32] << 8;
                        animatedSprite3.position.y = n3 + this.offsetY + byArray[11 + n5 / 32] << 8;
                        animatedSprite3.currentAnimation = animatedSprite3.animations[n6];
                        int n9 = PlayerCreature.angleToFrame(PlayerCreature.alignDirection(this.facing));
                        if (animationData.originX != 32) {
                            int n10 = byArray[0];
                            // On diagonal facings the stored rotation step is one too high, so it
                            // is reduced before being added as a multiple of 32 to the facing.
                            if (n5 == 32 || n5 == 96 || n5 == 160 || n5 == 224) {
                                --n10;
                            }
                            n9 = PlayerCreature.angleToFrame(PlayerCreature.alignDirection(this.facing + (n10 << 5)));
                        }
                        animatedSprite3.drawFrame(graphics, 3, n9);
                        if (this.highlightUntil > -1 && (animationData.originX == 1 || animationData.originX == 4) && point3.x >> 8 == -1 && animationData.equals((AnimationData)this.slots.elementAt(this.selectedIndex))) {
                            point3 = new Point(animatedSprite3.position.x >> 8, animatedSprite3.position.y >> 8);
                        }
                        byte[] byArray2 = PlayerCreature.frameData(n5, animationData, 1);
                        int n11;
                        if (animationData.originX != 32) {
                            int n10 = byArray2[0];
                            if (n5 == 32 || n5 == 96 || n5 == 160 || n5 == 224) {
                                --n10;
                            }
                            n11 = PlayerCreature.facingToPart(PlayerCreature.alignDirection(this.facing + (n10 << 5)));
                        } else {
                            n11 = PlayerCreature.facingToPart(n5);
                        }
                        animatedSprite3.position.x = n2 + this.offsetX + byArray2[2 + n5 / 32] << 8;
                        animatedSprite3.position.y = n3 + this.offsetY + byArray2[11 + n5 / 32] << 8;
                        animatedSprite3.currentAnimation = animatedSprite3.animations[n6];
                        animatedSprite3.drawFrame(graphics, 3, n11);
                        if (this.highlightUntil > -1 && (animationData.originX == 1 || animationData.originX == 4) && point2.x >> 8 == -1 && animationData.equals((AnimationData)this.slots.elementAt(this.selectedIndex))) {
                            point2 = new Point(animatedSprite3.position.x >> 8, animatedSprite3.position.y >> 8);
                        }
                        if (animationData.originX == 32) {
                            byte[] byArray3 = PlayerCreature.frameData(n5, animationData, 2);
                            animatedSprite4.position.x = n2 + this.offsetX + byArray3[2 + n5 / 32] << 8;
                            animatedSprite4.position.y = n3 + this.offsetY + byArray3[11 + n5 / 32] << 8;
                            animatedSprite4.currentAnimation = animatedSprite4.animations[n6];
                            animatedSprite4.drawFrame(graphics, 3, n11);
                        }
                        break;
                    }
                    default: {
                        AnimatedSprite animatedSprite5;
                        switch (animationData.originX) {
                            case 2: {
                                animatedSprite5 = this.world.cursorView;
                                break;
                            }
                            case 16: {
                                animatedSprite5 = this.world.carrierSprite;
                                break;
                            }
                            case 128: {
                                animatedSprite5 = this.world.extraSprite;
                                break;
                            }
                            // An unknown part type ends the whole draw, so overlays and effects
                            // below are not drawn for that frame.
                            default: {
                                return;
                            }
                        }
                        this.drawPart(graphics, animatedSprite5, n4, byArray, n5, n2, n3, animationData);
                        if (this.highlightUntil > -1 && animationData.originX == 16 && point2.x >> 8 == -1 && animationData.equals((AnimationData)this.slots.elementAt(this.selectedIndex))) {
                            point2 = new Point(animatedSprite5.position.x >> 8, animatedSprite5.position.y >> 8);
                        }
                    }
                }
            }
            ++n8;
        }
        if (this.highlightUntil > -1) {
            if (point2.x >> 8 >= 0) {
                graphics.setColor(0xFFFFFF);
                // The pulse ring grows by 2 pixels a frame from 4 to 10 wide and is re-centred by
                // half its growth; pulseFrame cycles 0, 2, 4, 6.
                graphics.drawArc((point2.x >> 8) - 2 - (this.pulseFrame >> 1), (point2.y >> 8) - 2 - (this.pulseFrame >> 1), 4 + this.pulseFrame, 4 + this.pulseFrame, 0, 360);
                graphics.setColor(0xFF0000);
                graphics.fillArc((point2.x >> 8) - 2, (point2.y >> 8) - 2, 4, 4, 0, 360);
            }
            if (point3.x >> 8 >= 0) {
                graphics.setColor(0xFFFFFF);
                graphics.drawArc((point3.x >> 8) - 2 - (this.pulseFrame >> 1), (point3.y >> 8) - 2 - (this.pulseFrame >> 1), 4 + this.pulseFrame, 4 + this.pulseFrame, 0, 360);
                graphics.setColor(0xFF0000);
                graphics.fillArc((point3.x >> 8) - 2, (point3.y >> 8) - 2, 4, 4, 0, 360);
            }
            this.pulseFrame = (this.pulseFrame + 2) % 8;
        }
        if ((this.timers2[0] > this.world.gameTime || this.timers2[13] > this.world.gameTime) && !this.world.autoPlay) {
            this.world.headSpinAnim.position.x = this.position.x - point.x;
            this.world.headSpinAnim.position.y = this.position.y - point.y - (this.radius << 8);
            this.world.headSpinAnim.drawFrame(graphics, 33, -1);
        }
        if (this.slashSprite.currentAnimation.running) {
            this.slashSprite.position.x = n2 << 8;
            this.slashSprite.position.y = n3 << 8;
            this.slashSprite.drawFrame(graphics, 3, -1);
            if (this.statusLevels[0] == 6) {
                this.slashSprite.position.x = n2 << 8;
                this.slashSprite.position.y = n3 << 8;
                this.slashSprite.drawFrame(graphics, 3, 2);
            }
        }
        if (this.world.mode == 2 && this.world.player.stance2 == 2 && this.world.gameTime < this.timers2[6] && this.world.dodgeItem.currentAnimation.running) {
            this.world.dodgeItem.position.x = n2 << 8;
            this.world.dodgeItem.position.y = n3 << 8;
            this.world.dodgeItem.drawFrame(graphics, 3, -1);
            this.world.smallFontAlt.drawText(graphics, this.world.strings[37], n2, n3, 3);
        }
        if (this.world.gameTime < this.timers2[1] || this.world.gameTime < this.timers2[14] && this.health < this.maxHealth) {
            this.plusSprite.position.x = n2 << 8;
            this.plusSprite.position.y = n3 << 8;
            this.plusSprite.drawFrame(graphics, 3, -1);
        }
        // The minus icon is raised by half the replacement image height when the single-image form
        // is shown, so it sits above it.
        if (this.world.gameTime < this.timers2[4] || this.world.gameTime < this.timers[3]) {
            this.minusSprite.position.x = n2 << 8;
            this.minusSprite.position.y = n3 << 8;
            if (this.timers2[3] > this.world.gameTime) {
                if (n == 0 || n == 64 || n == 128 || n == 192) {
                    this.minusSprite.position.y -= this.world.arcticImage.getHeight() >> 1 << 8;
                } else {
                    this.minusSprite.position.y -= this.world.arctic45Image.getHeight() >> 1 << 8;
                }
            }
            this.minusSprite.drawFrame(graphics, 3, -1);
        }
        if (this.phase >= 0 && this.world.cursorModel.currentAnimation.running) {
            this.world.cursorModel.position.x = n2 - 10 << 8;
            this.world.cursorModel.position.y = n3 - 10 << 8;
            this.world.cursorModel.drawFrame(graphics, 3, -1);
            this.world.cursorModel.position.x = n2 << 8;
            this.world.cursorModel.position.y = n3 << 8;
            this.world.cursorModel.drawFrame(graphics, 3, -1);
            this.world.cursorModel.position.x = n2 + 10 << 8;
            this.world.cursorModel.position.y = n3 - 10 << 8;
            this.world.cursorModel.drawFrame(graphics, 3, -1);
        }
    }

    /**
     * Draws a single unpaired part (eye, mouth, tail, spike, shell) with the part's own rotation
     * added to the facing.
     */
    private void drawPart(Graphics graphics, AnimatedSprite animatedSprite, int n, byte[] byArray, int n2, int n3, int n4, AnimationData animationData) {
        int n5 = byArray[0];
        if (n2 == 32 || n2 == 96 || n2 == 160 || n2 == 224) {
            --n5;
        }
        int n6 = PlayerCreature.alignDirection(this.facing + (n5 << 5));
        int n7 = PlayerCreature.angleToFrame(n6);
        int n8 = n6 / 32 % 2;
        // Mouth and tail use their +2 row in game state 2, and the eye uses it while locked;
        // otherwise mouth and eye use +4 in their active states and +0 at rest.
        if ((animationData.originX != 512 && animationData.originX != 8 || this.world.state != 2) && (animationData.originX != 2 || !this.locked)) {
            if (animationData.originX == 8 && (this.autoTarget || this.world.mode >= 2)) {
                animatedSprite.currentAnimation = animatedSprite.animations[n8 + 4];
            } else if (animationData.originX == 2 && (this.world.gameTime < this.timers2[2] || this.world.gameTime < this.timers2[4] || this.world.gameTime < this.timers2[10] || this.fast)) {
                animatedSprite.currentAnimation = animatedSprite.animations[n8 + 4];
            } else {
                animatedSprite.currentAnimation = animatedSprite.animations[n8];
            }
        } else {
            animatedSprite.currentAnimation = animatedSprite.animations[n8 + 2];
        }
        animatedSprite.position.x = n3 + this.offsetX + byArray[2 + n2 / 32] << 8;
        animatedSprite.position.y = n4 + this.offsetY + byArray[11 + n2 / 32] << 8;
        animatedSprite.drawFrame(graphics, 3, n7);
    }

    /**
     * Chooses which per-facing offset table of a slot to use: diagonal facings (32, 96, 160, 224)
     * read the second set of tables, straight facings the first; n2 selects the first copy (0),
     * the mirrored copy (1) or the centre scale copy (2).
     */
    private static byte[] frameData(int n, AnimationData animationData, int n2) {
        if (n == 32 || n == 96 || n == 160 || n == 224) {
            switch (n2) {
                case 1: {
                    return animationData.maskBytes;
                }
                case 2: {
                    return animationData.tailBytes;
                }
            }
            return animationData.pixelBytes;
        }
        switch (n2) {
            case 1: {
                return animationData.paletteBytes;
            }
            case 2: {
                return animationData.rleBytes;
            }
        }
        return animationData.headerBytes;
    }

    /**
     * Per-frame update: advances part animations at a rate scaled to speed, then runs timers, drag
     * movement, regeneration and the teleport phases.
     */
    final void showDamageNumber(int n) {
        int n2;
        // With full speed status and its timer running, speed is doubled, but only if it is
        // exactly at maxSpeed, so it is not doubled twice.
        if (this.statusLevels[2] == 6 && this.world.gameTime < this.timers2[7] && this.speed == this.maxSpeed) {
            this.speed = this.maxSpeed << 1;
        }
        if (this.world.state == 2) {
            n2 = 1 << 8;
        } else {
            // Animation rate in 8.8 fixed point relative to full speed, e.g. speed 128 against
            // maxSpeed 256 gives 128, half rate.
            n2 = (this.speed << 8) / this.maxSpeed;
        }
        int n3 = n2;
        if (this.ranged) {
            // The ranged stride runs at a fixed rate from walkSpeed shifted by 6, a quarter of the
            // shift used below, independent of current speed.
            n3 = (Constants.walkSpeed << 6) / this.maxSpeed;
            int n4 = 0;
            while (n4 < 3) {
                this.rightLegsAlt[n4].currentAnimation.advance(this.world.frameDelta, n3);
                this.rightLegs[n4].currentAnimation.advance(this.world.frameDelta, n3);
                ++n4;
            }
            this.offsetX = Constants.frameOffsetsA[this.rightLegs[this.activeSlot].currentAnimation.pos][0];
            this.offsetY = Constants.frameOffsetsA[this.rightLegs[this.activeSlot].currentAnimation.pos][1];
        } else if ((this.scrollOffset & 0x100) != 0 && (this.world.state == 3 && (this.speed > Constants.MIN_SPEED || this.world.mode == 1) || this.world.state == 2)) {
            if (this.world.mode == 1) {
                n3 = (Constants.walkSpeed << 8) / this.maxSpeed;
            }
            int n4 = 0;
            while (n4 < 3) {
                this.rightLegsAlt[n4].currentAnimation.advance(this.world.frameDelta, n3);
                this.rightLegs[n4].currentAnimation.advance(this.world.frameDelta, n3);
                ++n4;
            }
            if (this.reversed) {
                this.moving = false;
            }
            int n5 = PlayerCreature.alignDirection(this.facing);
            if (this.world.mode == 1 && this.reversed2) {
                // When either second-phase row of the active alternate leg reaches its last frame,
                // the first leg set starts those rows and the stride enters its second half.
                if (this.rightLegsAlt[this.activeSlot].animations[6].pos == this.rightLegsAlt[this.activeSlot].animations[6].frames.length - 1 || this.rightLegsAlt[this.activeSlot].animations[7].pos == this.rightLegsAlt[this.activeSlot].animations[7].frames.length - 1) {
                    int n6 = 0;
                    while (n6 < 3) {
                        this.rightLegs[n6].animations[6].start();
                        this.rightLegs[n6].animations[7].start();
                        ++n6;
                    }
                    this.reversed2 = false;
                    this.secondPhase = true;
                }
                this.offsetX = Constants.frameOffsetsA[this.rightLegs[this.activeSlot].currentAnimation.pos][0];
                this.offsetY = Constants.frameOffsetsA[this.rightLegs[this.activeSlot].currentAnimation.pos][1];
                if (this.secondPhase) {
                    this.offsetX = Constants.frameOffsetsA[this.rightLegsAlt[this.activeSlot].currentAnimation.pos][0];
                    this.offsetY = Constants.frameOffsetsA[this.rightLegsAlt[this.activeSlot].currentAnimation.pos][1];
                }
            } else if (this.world.state != 2) {
                if (n5 == 32 || n5 == 96 || n5 == 160 || n5 == 224) {
                    this.offsetX = Constants.frameOffsetsC[this.rightLegs[this.activeSlot].currentAnimation.pos][0];
                    this.offsetY = Constants.frameOffsetsC[this.rightLegs[this.activeSlot].currentAnimation.pos][1];
                } else {
                    this.offsetX = Constants.frameOffsetsB[this.rightLegs[this.activeSlot].currentAnimation.pos][0];
                    this.offsetY = Constants.frameOffsetsB[this.rightLegs[this.activeSlot].currentAnimation.pos][1];
                }
            }
        }
        if ((this.scrollOffset & 0x40) != 0) {
            int n4 = 0;
            while (n4 < 3) {
                this.rightArmsAlt[n4].currentAnimation.advance(this.world.frameDelta, n3);
                this.rightArms[n4].currentAnimation.advance(this.world.frameDelta, n3);
                ++n4;
            }
        }
        if ((this.scrollOffset & 0x200) != 0) {
            int n4 = 0;
            while (n4 < this.tailSprite.animations.length) {
                this.tailSprite.animations[n4].advance(this.world.frameDelta, n3);
                ++n4;
            }
        }
        if ((this.scrollOffset & 8) != 0) {
            int n4 = 0;
            while (n4 < this.world.altSprite.animations.length) {
                this.world.altSprite.animations[n4].advance(this.world.frameDelta, n3);
                ++n4;
            }
        }
        if ((this.scrollOffset & 2) != 0) {
            // The eye animation is advanced twice per frame, so it runs at double rate.
            this.world.cursorView.currentAnimation.advance(this.world.frameDelta, 1 << 8);
            this.world.cursorView.currentAnimation.advance(this.world.frameDelta, 1 << 8);
        }
        if (this.world.gameTime > this.recoverUntil && this.world.rewardCount > 0) {
            this.world.rewardCount = 0;
        }
        if (this.highlightUntil > -1 && this.world.gameTime > this.highlightUntil) {
            // Once passed, the highlight deadline is pushed 200 ms ahead, so the highlight stays
            // on until highlightUntil is set back to -1.
            this.highlightUntil = this.world.gameTime + 200;
        }
        // Pending events are dropped once health is full or the creature has left the healing
        // spot.
        if (this.world.wasFiring && (this.health == this.maxHealth || !this.inReach)) {
            if (this.world.pendingCommands.size() > 0) {
                this.world.pendingCommands.removeAllElements();
            }
            this.world.wasFiring = false;
            this.world.animator.stop();
        }
        // Nothing below runs while the camera is moving or in game state 2; movement, timers and
        // phases pause.
        if (this.world.cameraPos != null && this.world.cameraPos.moving || this.world.state == 2) {
            return;
        }
        if (this.world.animator2.currentAnimation.running && this.world.gameTime > this.world.hintUntil) {
            this.world.animator2.currentAnimation.stop();
        }
        super.showDamageNumber(n);
        if (this.moving && this.world.startTime < this.world.gameTime) {
            this.moving = false;
        }
        if (this.moving && (!this.fast || this.speed <= this.maxSpeed >> 2)) {
            if (this.statusLevels[2] == 6 && this.timers2[7] > this.world.gameTime) {
                this.speed = this.maxSpeed << 1;
            } else {
                this.speed = this.maxSpeed;
                this.decay();
            }
        }
        if (this.world.state == 3) {
            if (this.world.mode == 0 && this.world.pressedKey == 32 && this.target == null && this.world.bossRef == null) {
                this.world.pressedKey = 0;
            }
            Vector vector = this.world.tileGrid.path;
            // Small changes in facing since last frame (under 5 steps) are undone, so tiny
            // corrections from pathing do not cause jitter.
            if (Math.abs(this.facing - this.lastS) < 5) {
                this.heading = this.facing = this.lastS;
            }
            this.lastS = this.facing;
            if (vector != null && vector.size() > 0 && this.dragTarget != null) {
                Point point = (Point)vector.elementAt(0);
                int n4 = point.x >> 8;
                int n5 = point.y >> 8;
                int n6 = this.dragTarget.x >> 8;
                int n7 = this.dragTarget.y >> 8;
                Math.sqrt((n6 - n4) * (n6 - n4) + (n7 - n5) * (n7 - n5));
                int n8 = this.position.x >> 8;
                int n9 = this.position.y >> 8;
                int n10 = (int)Math.sqrt((n8 - n4) * (n8 - n4) + (n9 - n5) * (n9 - n5));
                int n11 = (int)Math.sqrt((n8 - n6) * (n8 - n6) + (n9 - n7) * (n9 - n7));
                // Within 20 pixels of the drag target the route is cleared; if over a hovered
                // object's rectangle, a dash is started at it, otherwise a non-type 19 or 2 target
                // is attacked.
                if (n11 < 20) {
                    this.world.tileGrid.path.removeAllElements();
                    if (this.world.bossRef != null) {
                        short s = this.world.bossRef.timers[1];
                        short s2 = this.world.bossRef.timers[2];
                        short s3 = this.world.bossRef.timers[3];
                        short s4 = this.world.bossRef.timers[4];
                        if (this.dragTarget.x >> 8 > s && this.dragTarget.y >> 8 > s2 && this.dragTarget.x >> 8 < s + s3 && this.dragTarget.y >> 8 < s2 + s4) {
                            System.out.println("dash at placements");
                            this.dashUntil = this.world.gameTime + 750;
                            this.world.keyReleased(this.world.getKeyCode(8));
                            this.world.keyState = 4128;
                        }
                    } else if (this.target != null && this.target.type != 19 && this.target.type != 2) {
                        this.world.keyPressed(this.world.getKeyCode(8));
                    }
                } else if (n10 < 20) {
                    this.world.tileGrid.findPath(this.position, this.dragTarget, false);
                    if (this.world.tileGrid.path != null && this.world.tileGrid.path.size() > 0) {
                        point = (Point)vector.elementAt(0);
                    }
                }
                // The +16 offset, wrapped to 0..255, matches the angle convention used elsewhere
                // when turning toward a screen point.
                this.heading = this.facing = (GameCanvas2.directionBetween(new Point(n8, n9), point) + 16) % 256;
                this.speed = this.maxSpeed;
                this.decay();
            }
        }
        if ((this.timers2[0] > this.world.gameTime || this.timers2[13] > this.world.gameTime) && !this.world.autoPlay) {
            this.world.headSpinAnim.setAnimation(this.world.frameDelta);
        }
        // hasTarget of -1 means no health flash is running; while the timers2[3] effect runs the
        // creature loses 5 health (5 << 8 fixed point) at most once per flash.
        if (this.timers2[3] > this.world.gameTime && this.world.hasTarget == -1L) {
            this.world.hasTarget = this.world.gameTime + 150;
            this.health -= 5 << 8;
        }
        if (this.timers2[10] > this.world.gameTime) {
            this.position.stepTowardTarget();
        }
        if (this.world.gameTime >= this.timers2[1] && (this.world.gameTime >= this.timers2[14] || this.health >= this.maxHealth)) {
            if (this.plusSprite != null) {
                this.plusSprite.currentAnimation.stop();
            }
        } else {
            this.plusSprite.setAnimation(this.world.frameDelta);
            // The heal ticks for 5 health only on the last frame of the plus animation and only
            // while in reach of the healing spot, capped at maxHealth.
            if (this.plusSprite.currentAnimation.pos == this.plusSprite.sheet.frameTotal - 1 && this.inReach) {
                this.health = Math.min(this.health + (5 << 8), this.maxHealth);
            }
        }
        if (this.timers2[4] > this.world.gameTime || this.timers2[3] > this.world.gameTime) {
            this.minusSprite.setAnimation(this.world.frameDelta);
        }
        if (this.world.mode >= 2 && this.target != null) {
            // In dash mode pathIndex 1 doubles speed, capped at twice baseSpeed, until
            // nextModeTime.
            if (this.pathIndex == 1 && this.pathIndex == 1) {
                this.speed = Math.min(this.speed << 1, this.baseSpeed << 1);
                if (this.world.gameTime > this.nextModeTime) {
                    this.pathIndex = 0;
                }
            }
            if (this.world.player.stance2 == 2 && this.world.gameTime < this.timers2[6]) {
                this.world.dodgeItem.setAnimation(this.world.frameDelta);
            }
        }
        // slow regeneration; the heal effect starts when the health bar gains a step
        if (this.world.player.stance2 == 1 && this.health < this.maxHealth && this.world.gameTime > this.timers2[1] && this.world.gameTime > this.timers2[4]) {
            // Regenerates 1 health per frame; n5 is the new health as a fraction of 256, e.g. 50%
            // gives 128 and n6 gives 50 << 8.
            int n4 = Math.min(this.health + (1 << 8), this.maxHealth);
            int n5 = (n4 << 8) / this.maxHealth;
            int n6 = (100 << 8) * n5 >> 8;
            int n7 = 2;
            if (this.energyBase > 0) {
                // The health bar step count grows with level, e.g. energyBase of 30 << 8 gives 3 +
                // 2 = 5 steps, and n8 is the even filled count.
                n7 = (this.energyBase >> 8) / 10 + 2;
            }
            int n8 = (n6 >> 8) * (n7 << 1) / 100;
            if (n8 % 2 != 0) {
                --n8;
            }
            // The heal effect starts when the filled count passes twice colorIndex, and then blocks
            // regeneration for 5 seconds.
            if (n8 > this.world.colorIndex << 1) {
                this.plusSprite.currentAnimation.start();
                this.timers2[1] = this.world.gameTime + 5000;
            }
            this.health = n4;
        }
        if (this.locked && this.world.gameTime > this.timers2[7]) {
            this.locked = false;
        }
        this.move(n);
        if (this.slashSprite.currentAnimation.running) {
            this.slashSprite.currentAnimation.advance(this.world.frameDelta, 256);
        }
        if (this.phase >= 0) {
            // Teleport phases: 0 plays the start effect, 1 jumps to rallyPoint and waits for the
            // camera ease, 2 plays the arrival effect, then -1 ends it.
            switch (this.phase) {
                case 0: 
                case 2: {
                    if (this.world.cursorModel.currentAnimation.running) {
                        this.world.cursorModel.setAnimation(this.world.frameDelta);
                        break;
                    }
                    // Phase 1 is reached from 0 and phase 3 from 2; past 2 the sequence ends and
                    // phase returns to -1.
                    if (++this.phase <= 2) break;
                    this.phase = -1;
                    break;
                }
                case 1: {
                    if (this.position.x != this.rallyPoint.x) {
                        this.position.x = this.rallyPoint.x;
                        this.position.y = this.rallyPoint.y;
                        break;
                    }
                    if (this.world.cameraPos.easeSteps > 5) break;
                    ++this.phase;
                    this.world.cursorModel.currentAnimation.start();
                    break;
                }
            }
        }
        if (this.selected) {
            this.moving = false;
        }
    }

    final void updateAi() {
    }

    /**
     * Rebuilds the four status levels from the attribute table for each equipped part type,
     * clamped to 0..6; any level reaching 6 sets alarmed.
     */
    final void recalcStats() {
        int n;
        n = 0;
        while (n < 4) {
            this.statusLevels[n] = 0;
            ++n;
        }
        this.alarmed = false;
        int n2 = 0;
        while (n2 < 10) {
            int n3 = 1 << n2;
            if ((this.scrollOffset & n3) != 0) {
                // Each part type owns three consecutive rows of the 30-row table; the part index
                // from cooldowns picks the row, e.g. legs (bit 8) index 2 reads row 26.
                int n4 = PlayerCreature.flagSlotOffset(n2);
                n4 += this.cooldowns[PlayerCreature.flagToIndex(n3)];
                n = 0;
                while (n < 4) {
                    this.statusLevels[n] = (byte)(this.statusLevels[n] + this.attributeTable[n4][n]);
                    this.statusLevels[n] = (byte)Math.max(this.statusLevels[n], 0);
                    this.statusLevels[n] = (byte)Math.min(this.statusLevels[n], 6);
                    if (this.statusLevels[n] == 6) {
                        this.alarmed = true;
                    }
                    ++n;
                }
            }
            ++n2;
        }
        byte by = this.statusLevels[2];
        PlayerCreature playerCreature = this;
        // Speed status scales base speed in 8.8: level 5 gives (5 << 16) / (10 << 8) = 128, so
        // baseSpeed grows by half.
        int n6 = by << 8;
        int n7 = 10 << 8;
        int n8 = (n6 << 8) / n7;
        playerCreature.baseSpeed = this.world.creatureData[0][0];
        playerCreature.baseSpeed += n8 * playerCreature.baseSpeed >> 8;
        this.damage = this.world.creatureData[0][2] + (this.statusLevels[0] << 1);
        // Defense is 1.5 times the second status level, rounded down, e.g. level 3 gives 4.
        this.defense = 3 * this.statusLevels[1] / 2;
    }

    /**
     * Start row of each part type in the attribute table, three rows per bit: bit n maps to 3n.
     */
    static int flagSlotOffset(int n) {
        switch (1 << n) {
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
     * Converts a single-bit part type to its bit number 0..9; any other value maps to 0.
     */
    private static int flagToIndex(int n) {
        int n2 = 0;
        switch (n) {
            case 1: {
                n2 = 0;
                break;
            }
            case 2: {
                n2 = 1;
                break;
            }
            case 4: {
                n2 = 2;
                break;
            }
            case 8: {
                n2 = 3;
                break;
            }
            case 16: {
                n2 = 4;
                break;
            }
            case 32: {
                n2 = 5;
                break;
            }
            case 64: {
                n2 = 6;
                break;
            }
            case 128: {
                n2 = 7;
                break;
            }
            case 256: {
                n2 = 8;
                break;
            }
            case 512: {
                n2 = 9;
            }
        }
        return n2;
    }

    final void addSlot(int n, int n2, int n3) {
        this.addSlotAt(n, n2, n3, -1);
    }

    /**
     * Adds a part slot of type n and index n3, marks the type in scrollOffset, records the index
     * in cooldowns and recomputes stats and stance; n4 of -1 means no frame index.
     */
    final void addSlotAt(int n, int n2, int n3, int n4) {
        int n5 = PlayerCreature.typeToLane(n);
        Vector vector = this.world.laneQueues[this.side][n5];
        int n6 = -1;
        if (n == 256 || n == 64 || n == 4 || n == 1) {
            // Paired parts use a mirror table counted from the end of the frame list, e.g. 3
            // entries and index 0 use entry 2.
            n6 = vector.size() - n3 - 1;
        } else if (n == 32 && n3 == 0) {
            n6 = 1;
        }
        AnimationData animationData = new AnimationData(n, n2, n3, n6);
        if (n4 >= 0) {
            animationData.frameIndex = n4;
            this.pendingId = n4;
        } else {
            animationData.frameIndex = -1;
        }
        animationData = this.configureSlot(animationData, n, n3);
        this.slots.addElement(animationData);
        if ((this.scrollOffset & n) == 0) {
            this.scrollOffset |= n;
        }
        this.cooldowns[PlayerCreature.flagToIndex(n)] = n2;
        this.recalcStats();
        this.setStance(n, n2);
    }

    /**
     * Only four type and index pairs set a stance; any other pair leaves stance2 as it was.
     */
    final void setStance(int n, int n2) {
        if (n == 256 && n2 == 2) {
            this.stance2 = 2;
            return;
        }
        if (n == 32 && n2 == 0) {
            this.stance2 = 0;
            return;
        }
        if (n == 2 && n2 == 2) {
            this.stance2 = 3;
            return;
        }
        if (n == 128 && n2 == 1) {
            this.stance2 = 1;
        }
    }

    /**
     * Binds a slot's offset tables to shared frame arrays; byte 1 of each array is a busy flag,
     * set back to 1 on the array being released and 0 on the one taken, so resetState can free
     * them all.
     */
    final AnimationData configureSlot(AnimationData animationData, int n, int n2) {
        int n3 = PlayerCreature.typeToLane(n);
        animationData.frameWidth = n2;
        Vector vector = this.world.laneQueues[this.side][n3];
        int n4 = -1;
        int n5 = -1;
        if (n == 256 || n == 64 || n == 4 || n == 1) {
            n4 = vector.size() - n2 - 1;
        } else if (n == 32 && n2 == 0) {
            n4 = 1;
            n5 = 2;
        }
        animationData.headerBytes[1] = 1;
        animationData.headerBytes = (byte[])vector.elementAt(n2);
        animationData.headerBytes[1] = 0;
        vector = this.world.cellGrid[this.side][n3];
        animationData.pixelBytes[1] = 1;
        animationData.pixelBytes = (byte[])vector.elementAt(n2);
        animationData.pixelBytes[1] = 0;
        // Only scale type 32 with index 0 gets the third centre copy, taken from entry 2 of the
        // same lane.
        if (n5 >= 0) {
            vector = this.world.laneQueues[this.side][n3];
            animationData.rleBytes[1] = 1;
            animationData.rleBytes = (byte[])vector.elementAt(2);
            animationData.rleBytes[1] = 0;
            vector = this.world.cellGrid[this.side][n3];
            animationData.tailBytes[1] = 1;
            animationData.tailBytes = (byte[])vector.elementAt(2);
            animationData.tailBytes[1] = 0;
        }
        if (n4 >= 0) {
            vector = this.world.laneQueues[this.side][n3];
            animationData.paletteBytes[1] = 1;
            animationData.paletteBytes = (byte[])vector.elementAt(n4);
            animationData.paletteBytes[1] = 0;
            vector = this.world.cellGrid[this.side][n3];
            animationData.maskBytes[1] = 1;
            animationData.maskBytes = (byte[])vector.elementAt(n4);
            animationData.maskBytes[1] = 0;
        }
        return animationData;
    }

    /**
     * Maps a single-bit part type to its lane in the shared frame tables; unknown types give -1,
     * which would index out of range.
     */
    static int typeToLane(int n) {
        switch (n) {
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
     * Main key handling; n holds newly pressed key bits and n2 held bits, l is the current time.
     */
    final void processInput(int n, int n2, long l) {
        // Input is ignored while stunned, hurt, teleporting, frozen, locked, blocked or holding an
        // item pickup.
        if (l < this.timers2[2] || l < this.timers2[4] || l < this.timers2[13] || this.world.skipIntro && this.world.hudAnim != null && this.world.hudAnim.playMode != 0 || this.reversed || this.phase >= 0 || this.world.rockLoaded || this.locked || this.world.cameraLocked) {
            return;
        }
        if (this.target != null && this.target.role == 2 && this.world.mode == 0 && (this.world.pressedKey & 0x1020) != 0 && this.target.dying != 1) {
            return;
        }
        if (l < this.timers2[3]) {
            // During the timers2[3] effect each fire press shortens it by 300 ms.
            if ((n & 0x1020) != 0) {
                long[] lArray = this.timers2;
                lArray[3] = lArray[3] - 300L;
            }
            return;
        }
        if (this.alarmed) {
            // Fires the special ability of whichever status reached 6, with a 6 s cooldown kept in
            // timers2[5]; only one ability triggers per press in the order shown.
            if (this.world.frameCounter == -6 && this.world.gameTime > this.timers2[5]) {
                int n3 = 0;
                if (this.statusLevels[0] == 6 && this.world.mode == 2) {
                    this.facing = (this.heading = GameCanvas2.directionBetween(this.position, ((Unit)this.target).position));
                    this.pathIndex = 1;
                    this.nextModeTime = l + 750;
                    this.speed = this.maxSpeed;
                    this.slashSprite.currentAnimation.running = true;
                    n3 = 1;
                    this.timers2[7] = this.world.gameTime + 2000;
                } else if (this.statusLevels[1] == 6 && this.world.mode >= 2) {
                    this.locked = true;
                    n3 = 1;
                    this.timers2[7] = this.world.gameTime + 2000;
                } else if (this.statusLevels[2] == 6) {
                    n3 = 1;
                    this.timers2[7] = this.world.gameTime + 4000;
                } else if (this.statusLevels[3] == 6 && this.world.mode == 0) {
                    n3 = 1;
                    this.timers2[7] = this.world.gameTime + 13000;
                }
                if (n3 != 0) {
                    this.timers2[5] = this.world.gameTime + 6000;
                    this.world.gameMode = 9;
                }
            }
            if (this.statusLevels[0] == 6 && this.world.mode == 2 || this.statusLevels[1] == 6 && this.world.mode >= 2 || this.statusLevels[2] == 6 || this.statusLevels[3] == 6 && this.world.mode == 0) {
                if (l > this.timers2[5] && this.world.gameMode != 6) {
                    this.world.gameMode = 6;
                } else if (l < this.timers2[5] && this.world.gameMode != 7) {
                    this.world.gameMode = 7;
                }
            } else {
                this.world.gameMode = 9;
            }
        }
        if (this.world.mode == 1) {
            // In phase 1 only the first action key counts until pressed is cleared; a correct key
            // against the target's expected key earns energy, a wrong one costs 15.
            if (!((this.world.frameCounter != 1 && this.world.frameCounter != 6 && this.world.frameCounter != 2 && this.world.frameCounter != 5 && this.world.frameCounter != 8 && this.world.frameCounter != 50 && this.world.frameCounter != 56 && this.world.frameCounter != 52 && this.world.frameCounter != 54 && this.world.frameCounter != 53 || this.pressed))) {
                this.pressed = true;
                int n3 = (this.world.frameCounter == 1 || this.world.frameCounter == 50) && this.target.scriptOp == 1 || (this.world.frameCounter == 6 || this.world.frameCounter == 56) && this.target.scriptOp == 3 || (this.world.frameCounter == 2 || this.world.frameCounter == 52) && this.target.scriptOp == 4 || (this.world.frameCounter == 5 || this.world.frameCounter == 54) && this.target.scriptOp == 2 || (this.world.frameCounter == 8 || this.world.frameCounter == 53) && this.target.scriptOp == 5 ? 1 : 0;
                if (n3 != 0) {
                    int n4 = 0;
                    while (n4 < 3) {
                        this.rightLegsAlt[n4].animations[6].start();
                        this.rightLegsAlt[n4].animations[7].start();
                        this.rightLegs[n4].animations[6].stop();
                        this.rightLegs[n4].animations[7].stop();
                        ++n4;
                    }
                    this.reversed2 = true;
                    this.secondPhase = false;
                    this.world.labelIndex = 2;
                    GameCanvas2 gameCanvas2 = this.world;
                    // The bonus depends on levelIndex in groups of three, so levelIndex must be
                    // at least 2 for a valid table index.
                    gameCanvas2.countdown = gameCanvas2.countdown + Constants.bonusTable[(this.world.levelIndex - 2) / 3] + (this.statusLevels[3] << 1);
                    if (this.world.countdown < 100) {
                        this.world.playSound(24, false);
                    }
                    this.world.showMessageAtPlayer(143, 0);
                } else {
                    this.world.vibrate();
                    this.world.playSound(23, false);
                    this.world.showMessageAtPlayer(144, 0);
                    this.world.labelIndex = 1;
                    GameCanvas2 gameCanvas2 = this.world;
                    gameCanvas2.countdown = gameCanvas2.countdown - 15;
                }
            }
            if (n2 != 0) {
                // Holding one direction for a full second leaves phase 1; changing direction
                // restarts the wait.
                if (this.lastDirection != n2) {
                    this.menuDeadline = l + 1000;
                    this.lastDirection = n2;
                }
                if (l > this.menuDeadline) {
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
            if (this.pathIndex != 0 || this.reversed) {
                return;
            }
            if ((n2 & 0x1020) != 0 && this.pathIndex == 0) {
                this.pathIndex = 1;
                this.facing = (this.heading = GameCanvas2.directionBetween(this.position, ((Unit)this.target).position));
                this.nextModeTime = l + 750;
                this.speed = this.maxSpeed;
                return;
            }
        }
        if (this.world.bossRef != null && this.world.bossRef.timers[10] == 113 && (n2 & 0x1020) != 0) {
            this.facing = (this.heading = GameCanvas2.directionBetween(this.position, new Point(this.world.bossRef.timers[5], this.world.bossRef.timers[6])));
            this.speed = this.maxSpeed;
        }
        if ((n2 & 0x1020) == 0) {
            this.autoTarget = false;
            this.pendingAim = true;
        }
        if ((n & 0x1EF1E) != 0 && n != this.lastInput) {
            this.lastInput = n;
        }
        if (l > this.lastHitTime && (n2 & 0x1020) != 0 && this.world.mode == 0 && this.world.bossRef == null) {
            this.lastTargetSprite = this.target;
            if (this.pendingAim && this.target != null && (this.target.type != 1 || this.target.dying == 1) && !this.target.hidden) {
                this.autoTarget = true;
            }
        }
        if (this.world.arena != null && this.target != null && this.target.type == 2 && (n2 & 0x1020) != 0) {
            this.autoTarget = true;
        }
        if (this.world.mode == 0 && l > this.lastHitTime && this.autoTarget && this.lastTargetSprite != null && this.world.bossRef == null) {
            if (this.target == null) {
                this.target = this.lastTargetSprite;
            }
            int n3 = GameCanvas2.directionBetween(this.position, ((Unit)this.target).position);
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
            // Auto-dash lasts 2 seconds from the first trigger; later triggers inside the window
            // do not extend it.
            if (this.recoverUntil < l) {
                this.recoverUntil = l + 2000;
            }
            this.dashUntil = this.recoverUntil;
            this.pendingAim = false;
            this.turnMode = 0;
        }
        // target facing from the held direction keys
        int n5 = this.facing;
        int n6 = n2;
        // Direction key bits map to eight facings in steps of 32; with no direction held the
        // facing stays unchanged.
        int n7 = (n6 & 0x202) == 0 && (n6 & 0x100) == 0 && (n6 & 0x400) == 0 ? ((n6 & 0x8004) == 0 && (n6 & 0x4000) == 0 && (n6 & 0x10000) == 0 ? ((n6 & 0x808) != 0 ? 128 : ((n6 & 0x2010) != 0 ? 0 : n5)) : ((n6 & 0x808) == 0 && (n6 & 0x4000) == 0 ? ((n6 & 0x2010) == 0 && (n6 & 0x10000) == 0 ? 64 : 32) : 96)) : ((n6 & 0x808) == 0 && (n6 & 0x100) == 0 ? ((n6 & 0x2010) == 0 && (n6 & 0x400) == 0 ? 192 : 224) : 160);
        if (this.facing != n7) {
            // Turns by turnRate per call toward the wanted facing, choosing the shorter way round
            // the 256-step circle.
            if (Math.abs(this.facing - n7) <= this.turnRate) {
                this.facing = n7;
            } else if ((0xFF & this.facing - n7) < 128) {
                this.facing -= this.turnRate;
            } else {
                this.facing += this.turnRate;
            }
            this.facing = 0xFF & this.facing;
        }
        if ((n2 & 0x1EF1E) == 0) {
            if (this.speed > Constants.MIN_SPEED && this.dashUntil < l && !this.selected) {
                int n8 = this.speed;
                // With no keys held speed falls to 96% each frame, e.g. 1000 becomes 960, never
                // below MIN_SPEED.
                this.speed = Math.max((960 << 8) / 1000 * n8 >> 8, Constants.MIN_SPEED);
                return;
            }
        } else {
            this.dashUntil = 0L;
            if (this.world.mode == 0) {
                this.target = null;
            }
            // While fast and above three quarters of maxSpeed, a change of held keys does not
            // accelerate.
            if (this.fast && this.speed > 3 * this.maxSpeed >> 2 && this.lastFlags != n2) {
                return;
            }
            this.lastFlags = n2;
            // Three calls accelerate and turn three steps per frame while keys are held.
            this.decay();
            this.decay();
            this.decay();
        }
    }

    final void handlePointer(int n, int n2, int n3) {
        if (this.world.mode == 1) {
            if (n3 == 0) {
                this.hadTouch = true;
                // In phase 1 taps near the target press fire, and taps in the four boxes around it
                // press the matching direction key.
                n3 = ((Unit)this.target).position.x - this.world.cameraPos.x >> 8;
                int n4 = ((Unit)this.target).position.y - this.world.cameraPos.y >> 8;
                short s = this.world.labelSprite.sheet.frameSrc[0];
                short s2 = this.world.labelSprite.sheet.frameW[0];
                if (n > n3 - 25 && n < n3 + 25 && n2 > n4 - 25 && n2 < n4 + 25) {
                    this.world.keyPressed(this.world.getKeyCode(8));
                    this.world.keyReleased(this.world.getKeyCode(8));
                }
                if (n > n3 - (s >> 1) && n < n3 + (s >> 1)) {
                    if (n2 > n4 + 25 && n2 < n4 + 25 + s2) {
                        this.world.keyPressed(this.world.getKeyCode(6));
                        this.world.keyReleased(this.world.getKeyCode(6));
                        return;
                    }
                    if (n2 < n4 - 25 && n2 > n4 - 25 - s2) {
                        this.world.keyPressed(this.world.getKeyCode(1));
                        this.world.keyReleased(this.world.getKeyCode(1));
                        return;
                    }
                } else if (n2 > n4 - (s2 >> 1) && n2 < n4 + (s2 >> 1)) {
                    if (n > n3 + 25 && n < n3 + 25 + s) {
                        this.world.keyPressed(this.world.getKeyCode(5));
                        this.world.keyReleased(this.world.getKeyCode(5));
                        return;
                    }
                    if (n < n3 - 25 && n > n3 - 25 - s) {
                        this.world.keyPressed(this.world.getKeyCode(2));
                        this.world.keyReleased(this.world.getKeyCode(2));
                    }
                }
            }
            return;
        }
        if (n3 == 2 && this.hadTouch) {
            this.hadTouch = false;
            return;
        }
        // Touches within 10 pixels of the screen edge go to the screen handler instead.
        if (n < 10 || n > GameCanvas2.screenWidth - 10 || n2 < 10 || n2 > GameCanvas2.screenHeight - 10) {
            this.world.pointerReleased(n, n2);
            return;
        }
        if (this.timers2[3] > this.world.gameTime || this.ranged || this.phase != -1 || this.reversed) {
            this.moving = false;
            this.touchPoint = null;
            this.dragTarget = null;
            return;
        }
        // Any touch type other than 0 and 1 plans a route to the touched world point, except in
        // phase 2.
        if (n3 != 0 && n3 != 1) {
            this.world.keyReleased(this.world.getKeyCode(8));
            this.moving = false;
            if (this.world.mode != 2) {
                this.dragTarget = new Point(n + (this.world.cameraPos.x >> 8), n2 + (this.world.cameraPos.y >> 8));
                this.touchPoint = this.position.copy();
                this.world.tileGrid.findPath(this.touchPoint, this.dragTarget, true);
            }
            return;
        }
        if (this.fast && this.speed > this.maxSpeed >> 2) {
            this.moving = false;
            return;
        }
        int n4 = this.position.x - this.world.cameraPos.x >> 8;
        int n5 = this.position.y - this.world.cameraPos.y >> 8;
        this.heading = this.facing = GameCanvas2.directionBetween(new Point(n4, n5), new Point(n, n2)) + 16;
        int n6 = 0;
        if (n3 == 0) {
            int n7 = 0;
            int n8 = 0;
            int n9 = 0;
            int n10;
            if (this.world.bossRef != null) {
                n10 = this.world.bossRef.sprite.getWidth() >> 1;
                n7 = this.world.bossRef.timers[5] - (this.world.cameraPos.x >> 8) + n10;
                n8 = this.world.bossRef.timers[6] - (this.world.cameraPos.y >> 8) + n10;
                n9 = (n10 >> 1) * 3;
            } else if (this.target != null) {
                n7 = ((Unit)this.target).position.x - this.world.cameraPos.x >> 8;
                n8 = ((Unit)this.target).position.y - this.world.cameraPos.y >> 8;
                n10 = ((Unit)this.target).radius;
                if (this.target.type == 3) {
                    n9 = n10 * 3;
                } else if (this.target.type == 19) {
                    n9 = n10 / 2;
                } else {
                    n9 = (n10 >> 1) * 3;
                }
            }
            // A tap inside the hover or target box fires; otherwise the creature walks toward the
            // touch.
            if ((this.target != null || this.world.bossRef != null) && n > n7 - n9 && n < n7 + n9 && n2 > n8 - n9 && n2 < n8 + n9) {
                n6 = 1;
            }
        }
        if (n6 != 0) {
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
     * Accelerates by DECAY up to maxSpeed and turns heading toward facing by turnRate,
     * wrapping to 0..255.
     */
    final void decay() {
        if (this.speed < this.maxSpeed) {
            this.speed = Constants.DECAY * this.speed >> 8;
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
     * Reacts to contact with another unit: a slow follower hits, type 19 units are caught or
     * counted during a dash, and dying units extend the combo.
     */
    final void onAttacked(Unit unit) {
        if (unit.type == 3 && this.timers[0] < this.world.gameTime) {
            FollowerActor followerActor = (FollowerActor)unit;
            if (followerActor.speedLevel == 1) {
                this.attack(unit);
                return;
            }
        }
        if (unit.type == 19 && this.dashUntil > this.world.gameTime) {
            if (this.world.levelIndex == 16) {
                this.world.placeSprite(unit, null);
                TimedActor timedActor = (TimedActor)unit;
                timedActor.expireTime = this.world.gameTime + 1000;
                return;
            }
            this.world.gameState.mapData[19][this.world.levelIndex] = (byte)(this.world.gameState.mapData[19][this.world.levelIndex] + -1);
            unit.attacked = true;
            return;
        }
        if (unit.dying == 1 && this.dashUntil > this.world.gameTime) {
            GameCanvas2 gameCanvas2 = this.world;
            ++gameCanvas2.rewardCount;
            if (this.world.rewardCount > this.world.gameState.selectedIndex) {
                this.world.gameState.selectedIndex = this.world.rewardCount;
            }
            // Combo sound index is capped at 5; the combo number is shown from a chain of 2 and
            // its font grows at 5 and 10.
            int n = 0 + Math.min(this.world.rewardCount, 5);
            this.world.playSound(n, false);
            if (this.world.rewardCount > 1) {
                BitmapFont bitmapFont;
                Point point = new Point(this.position.x >> 8, this.position.y >> 8);
                int n2 = 40 * (GameCanvas2.cosLookup(this.heading) + 128);
                int n3 = 40 * (GameCanvas2.sinLookup(this.heading) + 128);
                point.slideTo(this.position.x + n2 >> 8, this.position.y + n3 >> 8, 25);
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
     * Phase 1 and the healing spot make the creature immune.
     */
    final void attack(Unit unit) {
        if (this.world.mode == 1 || this.inReach) {
            return;
        }
        this.world.vibrate();
        if (this.world.mode == 2 && unit.role != 2) {
            this.world.showMessageAt(147, this.position.x >> 8, this.position.y >> 8, 0);
        }
        super.attack(unit);
        this.moving = false;
        this.world.keyReleased(this.world.getKeyCode(8));
        // Hurt feedback is skipped while the stun timer runs or the defense ability is active.
        if (this.world.gameTime > this.timers2[6] && (this.world.player.statusLevels[1] != 6 || this.world.gameTime >= this.timers2[7])) {
            this.world.flashRed = true;
            this.world.playSound(20, false);
            this.world.hasTarget = this.world.gameTime + 150;
            this.timers2[4] = this.world.gameTime + 400;
        }
        if (this.health <= 0) {
            this.world.dropCount = 0;
            this.world.state = 4;
            this.world.playSound(17, false);
            this.moving = false;
        }
    }

    /**
     * Speed is reset to three quarters of base speed; with bl true, health is refilled to a
     * maximum that includes the level bonus.
     */
    final void resetRound(boolean bl) {
        PlayerCreature playerCreature = this;
        playerCreature.maxSpeed = 3 * playerCreature.baseSpeed / 4;
        this.moving = false;
        if (bl) {
            this.maxHealth = this.world.creatureData[this.type][7] << 8;
            PlayerCreature playerCreature2 = this;
            playerCreature2.maxHealth += this.energyBase;
            this.health = this.maxHealth;
        }
        this.position.targetX = 0;
        this.position.targetY = 0;
        this.position.x = 0;
        this.position.y = 0;
        this.targetIndex = -1;
        this.target = null;
        long[] lArray = this.timers;
        int n = 0;
        while (n < lArray.length) {
            lArray[n] = 0L;
            ++n;
        }
        this.ranged = false;
    }

    /**
     * Tests the creature against all world objects each frame, picks the nearest approachable
     * object in front as hover, and applies each contact's effect.
     */
    final void checkCollisions(int n) {
        int n2 = Integer.MAX_VALUE;
        int n3 = this.position.x >> 8;
        int n4 = this.position.y >> 8;
        if (this.world.bossRef != null) {
            this.world.bossRef = null;
        }
        this.collided = false;
        this.inReach = false;
        boolean bl = this.fast;
        this.fast = false;
        for (int n5 = 0; n5 < this.world.entities.size(); ++n5) {
            SpriteState spriteState = (SpriteState)this.world.entities.elementAt(n5);
            // Objects of type 60 are passable when legs are equipped, and removed objects are
            // skipped.
            if (spriteState.timers[10] == 60 && (this.scrollOffset & 0x100) != 0 || spriteState.flags[4]) continue;
            int n7 = spriteState.timers[1];
            int n8 = spriteState.timers[2];
            int n9 = spriteState.timers[3];
            int n10 = spriteState.timers[4];
            boolean bl2 = false;
            // shops and other objects that can be approached or entered
            if (this.world.gameTime > this.timers2[3] && (spriteState.timers[10] == 113 || spriteState.timers[10] == 111 || spriteState.timers[10] == 122 || spriteState.timers[10] == 107 || spriteState.timers[10] == 103 || spriteState.timers[10] >= 61 && spriteState.timers[10] <= 78)) {
                int n6 = 0;
                switch (spriteState.timers[10]) {
                    case 103: {
                        // Each gated object opens only with enough gold; n6 of 1 means still
                        // closed.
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
                    if (n6 == 0 && this.world.mode == 0) {
                        Point point = new Point(spriteState.timers[5], spriteState.timers[6]);
                        int n11 = GameCanvas2.directionBetween(this.position, point);
                        int n12 = 0xFF & this.facing - n11;
                        int n13 = GameCanvas2.pointDistance(this.position, point);
                        int n14 = spriteState.sprite.getWidth();
                        int n15 = spriteState.sprite.getHeight();
                        int n16 = Math.max(n14 + (n14 >> 1), n15 + (n15 >> 1));
                        // Hover needs the object within 1.5 times its larger side and less than a
                        // quarter turn off the facing.
                        if (n13 <= n2 && n13 <= n16 && (n12 < 64 || n12 > 192)) {
                            n2 = n13;
                            this.world.bossRef = spriteState;
                            this.collided = false;
                            if (spriteState.timers[10] >= 61 && spriteState.timers[10] <= 78 && spriteState.timers[10] != 74) {
                                // Types 61..78 (except 74) map to menu codes 79 and 81 upward; the
                                // menu refreshes only on change.
                                int n17 = spriteState.timers[10] == 61 ? 79 : 81 + (spriteState.timers[10] - 62);
                                if (this.world.worldIndex != n17) {
                                    this.world.worldIndex = n17;
                                    this.world.updateHudScore();
                                }
                            }
                        }
                    }
                } else if (n6 != 0 && this.world.gameTime > this.timers2[9] && this.world.gameTime > this.timers2[4]) {
                    Point point = new Point(spriteState.timers[5], spriteState.timers[6]);
                    int n11 = GameCanvas2.directionBetween(this.position, point);
                    int n12 = 0xFF & this.facing - n11;
                    int n18 = spriteState.timers[10] == 107 ? spriteState.sprite.getWidth() : (int)spriteState.owner.sheet.frameSrc[0];
                    int n19 = spriteState.timers[10] == 107 ? spriteState.sprite.getHeight() : (int)spriteState.owner.sheet.frameW[0];
                    if (GameCanvas2.pointDistance(this.position, new Point(spriteState.timers[5] + (n18 >> 1), spriteState.timers[6] + (n19 >> 1))) <= Math.max(n18, n19) && (n12 < 64 || n12 > 192)) {
                        this.world.showMessageAt(153, this.position.x >> 8, this.position.y >> 8, 0);
                        this.timers2[8] = this.world.gameTime + 100;
                        this.timers2[9] = this.world.gameTime + 3000;
                        this.world.blinkCount2 = 4;
                    }
                }
            }
            switch (spriteState.timers[0]) {
                case 0: {
                    // Type 0 objects use a rectangle test against the radius, type 1 a circle with
                    // radius n9.
                    bl2 = n3 + this.radius > n7 && n3 - this.radius < n7 + n9 && n4 + this.radius > n8 && n4 - this.radius < n8 + n10;
                    break;
                }
                case 1: {
                    int n6 = this.radius + n9;
                    bl2 = GameCanvas2.approxDistance(n3, n4, n7, n8) < n6;
                    break;
                }
            }
            if (!bl2) continue;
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
                // A finished one-shot animation on type 39 means it is spent and no longer hurts.
                if (spriteState.primaryAnim.direction == 1 && spriteState.primaryAnim.animation == 0 && spriteState.primaryAnim.frame == spriteState.primaryAnim.frameCount - 1) continue;
                if (this.world.gameTime > this.timers[0]) {
                    this.timers[0] = this.world.gameTime + 3000;
                    this.timers2[4] = this.world.gameTime + 400;
                    this.minusSprite.currentAnimation.running = true;
                    this.health -= 5 << 8;
                    this.world.flashRed = true;
                    this.world.playSound(20, false);
                }
            }
            if (spriteState.timers[10] >= 79 && spriteState.timers[10] <= 97) {
                if (this.world.bossRef == null || this.world.bossRef.timers[10] < 61 || this.world.bossRef.timers[10] > 78) {
                    if (this.world.gameTime > this.world.lastSpawnTime || this.world.worldIndex != spriteState.timers[10]) {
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
                // Talking objects reset a 1.5 s timer so the menu is not rebuilt every frame.
                this.world.lastSpawnTime = this.world.gameTime + 1500;
            } else if (spriteState.timers[10] == 30) {
                this.world.bossRef = spriteState;
                if (!this.world.gameState.unlocked[3]) {
                    this.world.showMessageAt(128, n7 + (n9 >> 1), n8 + n10, 0);
                }
                this.inReach = true;
                if (this.world.gameTime > this.timers2[14]) {
                    if (this.health < this.maxHealth) {
                        GameCanvas2 gameCanvas2 = this.world;
                        if (gameCanvas2.gameState.loaded) {
                            gameCanvas2.wasFiring = true;
                            Object[] objectArray = new Object[2];
                            objectArray[0] = new Integer(19);
                            objectArray[1] = new Boolean(false);
                            gameCanvas2.pendingCommands.addElement(objectArray);
                        }
                    }
                    this.timers2[14] = this.world.gameTime + 1000;
                    this.plusSprite.currentAnimation.running = true;
                }
                if (this.world.exitRequested && (this.world.keyState & 0x80) != 0 && this.world.mode == 0) {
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
                if ((this.world.keyState & 0x1020) != 0 && this.world.mode == 0 && this.world.gameTime > this.dashUntil && !this.world.cameraLocked) {
                    if (this.world.skipIntro) {
                        this.world.skipIntro = false;
                    }
                    this.speed = Constants.MIN_SPEED;
                    this.world.state = 2;
                }
            } else {
                this.collided = true;
                spriteState.flags[2] = true;
                if (spriteState.timers[10] == 118) {
                    this.collided = false;
                } else if (spriteState.timers[10] >= 61 && spriteState.timers[10] <= 78 && this.world.bossRef != null && this.world.bossRef.equals(spriteState) && this.world.gameTime < this.dashUntil) {
                    // Dashing into the hovered type 61..78 object selects its action; a second hit
                    // on 61 while 1 is selected clears it to 0.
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
                        int n21 = 1;
                        switch (spriteState.timers[10]) {
                            case 101: {
                                n21 = (this.scrollOffset & 0x100) != 0 ? 0 : 1;
                                if (n21 != 0) {
                                    this.speed = 0;
                                    this.world.gameState.unlocked[4] = false;
                                    this.world.showMessageAt(129, this.position.x >> 8, this.position.y >> 8, 0);
                                    this.moving = false;
                                    this.touchPoint = null;
                                    this.dragTarget = null;
                                }
                                break;
                            }
                            case 103: {
                                n21 = this.world.gameState.score >= 3200 ? 0 : 1;
                                if (n21 != 0 && this.world.gameTime > this.timers2[0]) {
                                    this.world.vibrate();
                                    this.timers2[0] = this.world.gameTime + 1500;
                                    this.world.playSound(6, false);
                                    this.world.showMessageAtPlayer(155, 0);
                                    this.health -= 5 << 8;
                                    this.timers2[8] = 0L;
                                }
                                break;
                            }
                            case 105: {
                                n21 = 1;
                                if (this.world.gameTime > this.timers2[3] + 1000) {
                                    this.timers2[3] = this.world.gameTime + 3000;
                                    this.world.playSound(16, false);
                                    this.world.hasTarget = this.world.gameTime + 150;
                                    this.minusSprite.currentAnimation.running = true;
                                }
                                break;
                            }
                            case 107: {
                                n21 = this.world.gameState.score >= 5575 ? 0 : 1;
                                if (n21 != 0 && this.world.gameTime > this.timers2[4] + 1000) {
                                    this.world.vibrate();
                                    this.world.playSound(20, false);
                                    this.timers2[4] = this.world.gameTime + 400;
                                    this.health -= 5 << 8;
                                    this.reversed = true;
                                    this.world.flashRed = true;
                                    this.minusSprite.currentAnimation.running = true;
                                    this.timers2[8] = 0L;
                                }
                                break;
                            }
                            case 109: {
                                n21 = 0;
                                if (this.world.gameTime > this.timers2[10] + 2000) {
                                    this.world.showMessageAt(151, this.position.x >> 8, this.position.y >> 8, 0);
                                    this.timers2[10] = this.world.gameTime + 2000;
                                    this.position.slideWithSpeed(spriteState.timers[5] + (spriteState.sprite.getWidth() >> 1), spriteState.timers[6] + (spriteState.sprite.getHeight() >> 1), 750);
                                }
                                break;
                            }
                            case 111: {
                                n21 = this.world.gameState.score >= 850 ? 0 : 1;
                                break;
                            }
                            case 113: {
                                n21 = this.world.levelIndex == 14 ? 0 : (this.world.gameState.score >= 7950 ? 0 : 1);
                                if (n21 == 0 && !this.world.gameState.paused && this.world.mode == 0 && spriteState.primaryAnim == null || this.world.levelIndex == 14 && !this.world.rockLoaded) {
                                    this.world.bossRef = spriteState;
                                    if ((this.world.pressedKey & 0x1020) != 0 && this.world.mode == 0 && this.world.currentMap == null) {
                                        this.world.currentMap = spriteState;
                                        this.world.cursorModel.currentAnimation.start();
                                        this.autoTarget = true;
                                        this.facing = this.heading;
                                        this.speed = this.maxSpeed << 1;
                                        this.dashUntil = this.world.gameTime + 1500;
                                        this.pendingAim = false;
                                        SpriteSheet2 spriteSheet2 = new SpriteSheet2("fire", 22);
                                        spriteState.primaryAnim = new Animator(spriteSheet2, 15);
                                        spriteState.primaryAnim.play(0, 2, 140);
                                        spriteState.primaryAnim.frame = n5 % spriteState.primaryAnim.frameCount;
                                        if (this.world.levelIndex == 14) {
                                            this.world.playSound(27, false);
                                            int n6 = 0;
                                            while (n6 < this.world.actors2.size()) {
                                                Unit unit = (Unit)this.world.actors2.elementAt(n6);
                                                if (unit.type == 0) {
                                                    PlayerCreature playerCreature = (PlayerCreature)unit;
                                                    unit.ranged = true;
                                                    int n22 = PlayerCreature.alignDirection(this.facing) / 32 % 2;
                                                    int n11 = n5 % playerCreature.rightLegs[0].animations[n22 + 10].params.length;
                                                    int n12 = 0;
                                                    while (n12 < 3) {
                                                        playerCreature.rightLegs[n12].currentAnimation = playerCreature.rightLegs[n12].animations[n22 + 10];
                                                        playerCreature.rightLegsAlt[n12].currentAnimation = playerCreature.rightLegsAlt[n12].animations[n22 + 10];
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
                                        this.world.gameState.paused = true;
                                        int n6 = 0;
                                        while (n6 < this.world.actors.length) {
                                            SpriteState spriteState2 = this.world.actors[n6];
                                            if (spriteState2.timers[10] == 112) {
                                                spriteState2.flags[4] = true;
                                            }
                                            ++n6;
                                        }
                                    }
                                }
                                break;
                            }
                            case 114: {
                                n21 = 0;
                                this.fast = true;
                                break;
                            }
                            case 115: {
                                n21 = 0;
                                if (this.world.gameTime > this.timers2[11]) {
                                    this.timers2[11] = this.world.gameTime + 2000;
                                    this.timers2[12] = this.world.gameTime + 350;
                                    int n6 = this.world.random.nextInt() % (GameCanvas2.screenWidth >> 1);
                                    Turret2 turret2 = new Turret2(this.world, (this.position.x >> 8) + n6, (this.position.y >> 8) - (GameCanvas2.screenHeight >> 1), 3, PlayerCreature.alignDirection(this.facing));
                                    this.world.actors2.insertElementAt(turret2, 0);
                                }
                                break;
                            }
                            case 116: 
                            case 117: {
                                if (this.world.gameTime > this.timers2[4] + 1000) {
                                    this.timers2[4] = this.world.gameTime + 400;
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
                                if ((this.world.keyState & 0x1020) != 0 && this.world.mode == 0 && this.world.gameTime > this.dashUntil && this.phase == -1) {
                                    int n11 = 0;
                                    while (n11 < this.world.entities.size()) {
                                        SpriteState spriteState3 = (SpriteState)this.world.entities.elementAt(n11);
                                        // Teleport to another type 119 object; both coordinates
                                        // must differ from the current one.
                                        if (spriteState3.timers[10] == 119 && n7 != spriteState3.timers[1] && n8 != spriteState3.timers[2]) {
                                            this.phase = 0;
                                            this.rallyPoint = new Point(spriteState3.timers[1], spriteState3.timers[2]);
                                            this.world.cursorModel.currentAnimation.start();
                                            this.world.playSound(16, false);
                                            break;
                                        }
                                        ++n11;
                                    }
                                }
                                continue;
                            }
                            case 121: {
                                n21 = 0;
                                this.world.showMessageAt(130, spriteState.timers[5] + (spriteState.sprite.getWidth() >> 1), spriteState.timers[6] + (spriteState.sprite.getHeight() >> 1), 0);
                                break;
                            }
                        }
                        // Passable objects skip the step back; closed types 111 and 113 stay solid
                        // and shake the screen.
                        if (n21 == 0 && spriteState.timers[10] != 111 && spriteState.timers[10] != 113) {
                            this.collided = false;
                            continue;
                        }
                        if (n21 != 0 && (spriteState.timers[10] == 113 || spriteState.timers[10] == 111) && this.world.gameTime > this.timers2[8]) {
                            this.world.showMessageAt(153, this.position.x >> 8, this.position.y >> 8, 0);
                            this.timers2[8] = this.world.gameTime + 100;
                            this.world.blinkCount2 = 4;
                        }
                    }
                    if (spriteState.timers[10] >= 13 && spriteState.timers[10] <= 25) {
                        spriteState.flags[4] = true;
                        if (this.world.skipIntro) {
                            this.world.showMessageAt(127, this.position.x >> 8, this.position.y >> 8, 0);
                        }
                        this.world.playSound(22, false);
                        if (this.world.levelIndex != 0) {
                            int n6 = this.world.levelIndex - 1;
                            this.world.recordHit(Constants.actionTable[n6][0], Constants.actionTable[n6][1], this.world.levelIndex);
                            this.world.animator2.currentAnimation.start();
                            this.world.hintUntil = this.world.gameTime + 2000;
                            this.world.message = new StringBuffer().append(this.world.strings[Constants.actionTable[n6][2]]).append(": ").append(this.world.strings[Constants.actionTable[n6][3]]).toString();
                            this.world.showStatLine(3, 168, GameCanvas2.screenHeight * 3 / 4);
                        }
                    }
                    // blocked: step back to the last free position
                    this.position.assignFrom(this.lastPosition);
                }
            }
        }
        // Only a free position is remembered, so a block always returns to the last valid spot.
        if (!this.collided) {
            this.lastPosition.assignFrom(this.position);
        }
        if (this.collided) {
            this.moving = false;
            this.touchPoint = null;
            this.dragTarget = null;
        }
        if (this.world.bossRef != null && (this.world.bossRef.timers[10] == 111 || this.world.bossRef.timers[10] == 122 || this.world.bossRef.timers[10] >= 61 && this.world.bossRef.timers[10] <= 78)) {
            if (this.world.state == 5 || this.dashUntil > this.world.gameTime) {
                this.world.bossRef = null;
                return;
            }
            if ((this.world.keyState & 0x1020) != 0 && this.world.mode == 0 && (this.world.bossRef.timers[10] != 111 && this.world.bossRef.timers[10] != 122 || this.world.currentMap == null && !this.inReach)) {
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
                if (this.world.bossRef.timers[10] == 111 || this.world.bossRef.timers[10] == 122) {
                    this.world.vibrate();
                    this.world.currentMap = this.world.bossRef;
                    this.world.cursorModel.currentAnimation.start();
                    this.world.playSound(10, false);
                }
            }
        }
        if (this.health <= 0) {
            this.world.dropCount = 0;
            this.world.state = 4;
            this.world.playSound(17, false);
        }
        // The reversed flag clears after leaving a speed zone.
        if (bl && !this.fast) {
            this.reversed = false;
        }
    }

    static int alignDirection(int n) {
        // Snaps a 0..255 angle to the nearest multiple of 32 and wraps at 256; the +4 means only
        // values within 4 below a boundary round up, e.g. 28 gives 32 but 27 gives 0, and 254
        // gives 0.
        return 0xFF & n + 4 >> 5 << 5;
    }

    final int indexOfSlotType(int n) {
        int n2 = 0;
        while (n2 < this.slots.size()) {
            AnimationData animationData = (AnimationData)this.slots.elementAt(n2);
            if (animationData.originX == n) {
                return n2;
            }
            ++n2;
        }
        return -1;
    }

    final int countSlotType(int n) {
        int n2 = 0;
        int n3 = 0;
        while (n3 < this.slots.size()) {
            AnimationData animationData = (AnimationData)this.slots.elementAt(n3);
            if (animationData.originX == n) {
                ++n2;
            }
            ++n3;
        }
        return n2;
    }

    /**
     * Reorders slots by the fixed type order so parts draw in a stable layer order; types not in
     * the order are dropped.
     */
    final void sortSlots() {
        Vector vector = new Vector<AnimationData>();
        int n = 0;
        while (n < 10) {
            int n2 = 0;
            while (n2 < this.slots.size()) {
                AnimationData animationData = (AnimationData)this.slots.elementAt(n2);
                if (animationData.originX == Constants.slotOrder[n]) {
                    vector.addElement(animationData);
                }
                ++n2;
            }
            ++n;
        }
        this.slots.removeAllElements();
        n = 0;
        while (n < vector.size()) {
            AnimationData animationData = (AnimationData)vector.elementAt(n);
            this.slots.addElement(animationData);
            ++n;
        }
    }

    /**
     * Restarts part animations: rows 4 and up run, lower rows get fixed start frames, the middle
     * copy offset by one.
     */
    final void refreshSprites() {
        if ((this.scrollOffset & 256) != 0) {
            int n = 0;
            while (n < 3) {
                int n2 = n == 1 ? 1 : 0;
                int n3 = n == 1 ? 7 : 6;
                int n4 = this.rightLegs[n].animations.length;
                while (--n4 >= 0) {
                    if (n4 >= 4) {
                        this.rightLegsAlt[n].animations[n4].running = true;
                        this.rightLegs[n].animations[n4].running = true;
                        continue;
                    }
                    this.rightLegsAlt[n].animations[n4].setPosition(n3);
                    this.rightLegs[n].animations[n4].setPosition(n2);
                }
                ++n;
            }
        }
        if ((this.scrollOffset & 64) != 0) {
            int n = 0;
            while (n < 3) {
                int n2 = n == 1 ? 1 : 0;
                int n3 = n == 1 ? 7 : 6;
                int n4 = this.rightArms[n].animations.length;
                while (--n4 >= 0) {
                    if (n4 >= 4) {
                        this.rightArmsAlt[n].animations[n4].running = true;
                        this.rightArms[n].animations[n4].running = true;
                        continue;
                    }
                    this.rightArmsAlt[n].animations[n4].setPosition(n3);
                    this.rightArms[n].animations[n4].setPosition(n2);
                }
                ++n;
            }
        }
        if ((this.scrollOffset & 512) != 0) {
            int n = this.tailSprite.animations.length;
            while (--n >= 0) {
                this.tailSprite.animations[n].running = true;
            }
        }
        if ((this.scrollOffset & 8) != 0) {
            int n = this.world.altSprite.animations.length;
            while (--n >= 0) {
                this.world.altSprite.animations[n].running = true;
            }
        }
        if ((this.scrollOffset & 2) != 0) {
            int n = this.world.cursorView.animations.length;
            while (--n >= 0) {
                this.world.cursorView.animations[n].running = true;
            }
        }
    }

    /**
     * Loads the sprite for part type n at index n2, skipping reloads of the same index except for
     * eyes and torso.
     */
    final void setPlayerSprite(int n, int n2) {
        if (n2 == this.cooldowns[PlayerCreature.flagToIndex(n)] && n >= 0 && n != 2) {
            return;
        }
        this.world.animateLoading();
        switch (n) {
            case -1: {
                if (this.localControl) {
                    String string = new StringBuffer().append("player_").append(Integer.toString(n2)).append("_torso").toString();
                    Image image = GameCanvas2.loadPaletteImage(string, this.world.loadPalette(57 + this.variant));
                    this.world.playerAnimation = new AnimatedSprite(new SpriteSheet(image, n2 + 88), n2 + 57);
                    Image image2 = GameCanvas2.loadPaletteImage(string, this.world.loadPalette(62));
                    this.world.pieceSprite = new AnimatedSprite(new SpriteSheet(image2, n2 + 88), n2 + 57);
                }
                break;
            }
            case 1: {
                if (this.localControl) {
                    this.world.titleSprite = new AnimatedSprite(new SpriteSheet(new StringBuffer().append("player_").append(Integer.toString(n2)).append("_r_horn").toString(), n2 + 73), n2 + 42);
                    return;
                }
                break;
            }
            case 2: {
                if (this.localControl) {
                    String string = new StringBuffer().append("player_").append(Integer.toString(n2)).append("_eye").toString();
                    Image image = PngCodec.encodeImage(new StringBuffer().append("/").append(string).append(".png").toString(), this.world.loadPalette(0 + this.pendingId + n2 * 7));
                    this.world.cursorView = new AnimatedSprite(new SpriteSheet(image, n2 + 58), n2 + 27);
                    return;
                }
                break;
            }
            case 4: {
                if (this.equals(this.world.player)) {
                    String string = new StringBuffer().append("player_").append(Integer.toString(n2)).append("_r_ear").toString();
                    Image image = GameCanvas2.loadPaletteImage(string, this.world.loadPalette(47 + this.variant));
                    this.world.miscSprite = new AnimatedSprite(new SpriteSheet(image, n2 + 70), n2 + 39);
                    return;
                }
                break;
            }
            case 8: {
                if (this.localControl) {
                    String string = new StringBuffer().append("player_").append(Integer.toString(n2)).append("_mouth").toString();
                    Image image = GameCanvas2.loadPaletteImage(string, this.world.loadPalette(52 + this.variant));
                    this.world.altSprite = new AnimatedSprite(new SpriteSheet(image, n2 + 61), n2 + 30);
                    int n3 = this.world.altSprite.animations.length;
                    while (--n3 >= 0) {
                        this.world.altSprite.animations[n3].stop();
                    }
                }
                break;
            }
            case 16: {
                if (this.localControl) {
                    this.world.carrierSprite = new AnimatedSprite(new SpriteSheet(new StringBuffer().append("player_").append(Integer.toString(n2)).append("_pointy").toString(), n2 + 64), n2 + 33);
                    return;
                }
                break;
            }
            case 32: {
                if (this.localControl) {
                    String string = new StringBuffer().append("player_").append(Integer.toString(n2)).append("_r_scale").toString();
                    Image image = GameCanvas2.loadPaletteImage(string, this.world.loadPalette(42 + this.variant));
                    this.world.nextArrow = new AnimatedSprite(new SpriteSheet(image, n2 + 79), n2 + 48);
                    String string2 = new StringBuffer().append("player_").append(Integer.toString(n2)).append("_c_scale").toString();
                    Image image2 = GameCanvas2.loadPaletteImage(string2, this.world.loadPalette(42 + this.variant));
                    this.world.markerSprite = new AnimatedSprite(new SpriteSheet(image2, n2 + 55), n2 + 24);
                    return;
                }
                break;
            }
            case 64: {
                String string = new StringBuffer().append("player_").append(Integer.toString(n2)).append("_r_arm").toString();
                AnimatedSprite animatedSprite = null;
                if (this.localControl) {
                    Image image = GameCanvas2.loadPaletteImage(string, this.world.loadPalette(32 + this.variant));
                    SpriteSheet spriteSheet = new SpriteSheet(image, n2 + 67);
                    animatedSprite = new AnimatedSprite(spriteSheet, n2 + 36);
                }
                int n3 = 0;
                while (n3 < 3) {
                    if (this.localControl) {
                        // Each of the three arm copies needs its own animation state, so they are
                        // copied from one loaded sprite.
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
                    this.world.extraSprite = new AnimatedSprite(new SpriteSheet(new StringBuffer().append("player_").append(Integer.toString(n2)).append("_shell").toString(), n2 + 82), n2 + 51);
                    return;
                }
                break;
            }
            case 256: {
                String string = new StringBuffer().append("player_").append(Integer.toString(n2)).append("_r_leg").toString();
                AnimatedSprite animatedSprite = null;
                if (this.localControl) {
                    Image image = GameCanvas2.loadPaletteImage(string, this.world.loadPalette(27 + this.variant));
                    SpriteSheet spriteSheet = new SpriteSheet(image, n2 + 76);
                    animatedSprite = new AnimatedSprite(spriteSheet, n2 + 45);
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
                String string = new StringBuffer().append("player_").append(Integer.toString(n2)).append("_tail").toString();
                if (this.localControl) {
                    Image image = GameCanvas2.loadPaletteImage(string, this.world.loadPalette(37 + this.variant));
                    this.tailSprite = new AnimatedSprite(new SpriteSheet(image, n2 + 85), n2 + 54);
                } else {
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
     * Picks the transform for the second (mirrored) copy of a paired part from an aligned facing;
     * any unaligned value falls through to 0.
     */
    private static int facingToPart(int n) {
        switch (n) {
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
