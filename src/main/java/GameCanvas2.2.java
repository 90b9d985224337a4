import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends RegionCanvas implements Runnable, Constants {
    private static int[] tileTable;

    MIDlet midlet;
    boolean needsRedraw;
    SaveManager gameState;
    MenuController menu;
    SpriteState currentMap;
    private boolean fireHeld;
    boolean finished;
    boolean autoPlay;
    boolean dialogOpen;
    int state;
    int lastScreen;
    int cameraX;
    int phase;
    int frameCounter;
    int mode;
    int dropCount;
    int colorIndex;
    long startTime;
    private boolean active;
    private int dragOrigin;
    private String helpText2;
    private boolean alive;
    boolean hasSavedGame;
    long gameTime;
    private long deadline2;
    private long startTick;
    private long deadline3;
    long hasTarget;
    private int animTick;
    String[] strings;
    BitmapFont textRenderer;
    BitmapFont menuFont;
    BitmapFont smallFontAlt;
    BitmapFont fontTiny;
    private BitmapFont hudFont;
    SpriteSheet barLayout;
    SpriteSheet heartSprite;
    AnimatedSprite cursorView;
    AnimatedSprite effectSprite;
    AnimatedSprite dodgeItem;
    Vector[][] laneQueues;
    Vector[][] cellGrid;
    private int enemyCount;
    private int columnCount;
    private int bossPhase;
    private Image backgroundImage2;
    private Image ideasBox;
    private Image attributeBar;
    private Image hudFillFull;
    private Image hudFillHalf;
    Point cameraPos;
    PlayerCreature player;
    SpriteState[] actors;
    EditorScreen battle;
    Image backBuffer;
    private SpriteSheet energyFill;
    private SpriteSheet energyEmpty;
    Point hudPos;
    private Point cameraPoint;
    SpriteSheet slugSlime;
    private SpriteSheet attackAnim;
    private SpriteSheet bubbleBox;
    SpriteSheet carcassItem;
    SpriteSheet effectLayer;
    AnimatedSprite animator2;
    private AnimatedSprite angryAlert;
    private AnimatedSprite bottomBar;
    AnimatedSprite boomItem;
    AnimatedSprite cursorModel;
    int attackType;
    long hintUntil;
    int lives;
    int levelIndex;
    int countdown;
    Animator activeCreature;
    private int animTick2;
    private long actionStart;
    static int screenWidth;
    static int screenHeight;
    int nextStage;
    int nextSubStage;
    MidiPlayer animator;
    boolean dirty;

    private void changeState(int newState) {
        this.dirty = false;
        this.startLoading();
        // Key state is cleared so that input held before the transition does not act in the new
        // state.
        super.keyState = 0;
        switch(newState) {
            case 0:
                this.loadLevel(13, 0, 0, 0);
                // startTick is set three seconds after the level load finishes.
                this.startTick = System.currentTimeMillis() + 3000L;
                break;
            case 1:
                if (this.lastScreen != 2 && this.fireHeld) {
                    if (this.autoPlay && !this.menu.currentItem.equals(this.menu.exitMenu)) {
                        this.playSound(26, true);
                    }

                    if (!this.autoPlay && this.lastScreen != 0) {
                        int level = 2 + this.randomInt(11);
                        if (this.lastScreen == 0) {
                            level = 13;
                        }

                        this.loadLevel(level, 0, 0, 0);
                    }
                }

                break;
            case 2:
                // The editor screen is built only once. Later entries only queue stage 8,
                // sub-stage 1.
                if (this.battle == null) {
                    this.animator.stop();
                    // The music and the background reference are released before the editor screen
                    // is constructed.
                    this.backgroundImage2 = null;
                    this.battle = new EditorScreen(this);
                    this.playSound(14, true);
                } else {
                    this.nextStage = 8;
                    this.nextSubStage = 1;
                }

                break;
            case 3:
                // Only tracks 26 and 14 are stopped; these are the ones states 1 and 2 start. Any
                // other track keeps playing into this state.
                if (this.animator.currentTrack != -1 && (this.animator.currentTrack == 26 || this.animator.currentTrack == 14)) {
                    this.animator.stop();
                }

                // menuFont is the marker that this block has run. Because it is assigned first, an
                // exception further down ends the block early and is not retried on a later entry.
                if (this.menuFont == null) {
                    this.startLoading();

                    try {
                        this.animateLoading();
                        this.menuFont = new BitmapFont(this.textRenderer.sprite, "font_sm", "!\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\u00b9\u00b2_abcdefghijklmnopqrstuvwxyz\u00bc\u00bd`\u00a1\u00b0\u00bf\u00c0\u00c1\u00c4\u00c8\u00c9\u00ca\u00cd\u00d3\u00d6\u00dc\u00df\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc{}\u00a9\u00ae\u2122\u00e2\u00ef", 1, this.loadPalette(71));
                        this.smallFontAlt = new BitmapFont(this.textRenderer.sprite, "font_sm", "!\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\u00b9\u00b2_abcdefghijklmnopqrstuvwxyz\u00bc\u00bd`\u00a1\u00b0\u00bf\u00c0\u00c1\u00c4\u00c8\u00c9\u00ca\u00cd\u00d3\u00d6\u00dc\u00df\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc{}\u00a9\u00ae\u2122\u00e2\u00ef", 1, this.loadPalette(85));
                        this.animateLoading();
                        this.effectLayer = new SpriteSheet("poison", 98);
                        this.cursorModel = new AnimatedSprite(new SpriteSheet("poof", 99), 68);
                        this.attackAnim = new SpriteSheet(Image.createImage("/box_brain.png"), 7);
                        this.bubbleBox = new SpriteSheet(Image.createImage("/box_bubble.png"), 8);
                        this.ideasBox = Image.createImage("/box_ideas.png");
                        this.animateLoading();
                        this.fontTiny = new BitmapFont("percentage_font", 54, "0123456789/", 1);
                        this.hudFont = new BitmapFont(this.fontTiny.sprite, "percentage_font", "0123456789/", 1, this.loadPalette(66));
                        this.heartSprite = new SpriteSheet("hud_bar", 31);
                        this.hudFillFull = loadPaletteImage("hud_fill", this.loadPalette(81));
                        this.hudFillHalf = loadPaletteImage("hud_fill", this.loadPalette(82));
                        // A negative y places the HUD one frame height above the top edge, fully
                        // off screen.
                        this.hudPos = new Point(0, -this.heartSprite.frameHeights[0]);
                        this.animateLoading();
                        this.laneQueues = this.loadPartPlacements(0);
                        this.cellGrid = this.loadPartPlacements(45);
                        this.player = new PlayerCreature(this, screenWidth >> 1, screenHeight >> 1, true);
                        this.gameState.loadProgress(this.player);
                        // With no saved slots, or when hasSavedGame is set, the player is reset
                        // and this fresh state is saved before the stored data is cleared.
                        if (this.player.slots.size() == 0 || this.hasSavedGame) {
                            this.player.resetState(false);
                            this.gameState.saveProgress(this.player);
                            this.gameState.resetData();
                        }

                        this.player.initSprites();
                        this.effectSprite = new AnimatedSprite(this.effectLayer, 67);
                        this.dodgeItem = new AnimatedSprite(new SpriteSheet("dodge", 14), 10);
                        this.backBuffer = Image.createImage("/hud.png");
                        this.animateLoading();
                        Image pelletImage = loadPaletteImage("health_pellet", this.loadPalette(72));
                        this.energyFill = new SpriteSheet(pelletImage, 30);
                        pelletImage = loadPaletteImage("health_pellet", this.loadPalette(73));
                        this.energyEmpty = new SpriteSheet(pelletImage, 30);
                        this.angryAlert = new AnimatedSprite(new SpriteSheet("alert_angry", 0), 0);
                        this.bottomBar = new AnimatedSprite(new SpriteSheet("alert_friendly", 1), 1);
                        this.animateLoading();
                        Image shieldImage = loadPaletteImage("bone_shield", this.loadPalette(68));
                        this.animator2 = new AnimatedSprite(new SpriteSheet("bone_shield", 5), 5);
                        this.animator2.sheet.image = shieldImage;
                        this.animator2.currentAnimation.reset();
                        this.boomItem = new AnimatedSprite(new SpriteSheet("boom", 6), 6);
                        this.animateLoading();
                        this.slugSlime = new SpriteSheet("slug_slime", 107);
                        this.attributeBar = Image.createImage("/editor_attribute_bar_a.png");
                        this.barLayout = new SpriteSheet("editor_attribute_icons", 16);
                        this.carcassItem = new SpriteSheet("carcass", 9);
                        this.animateLoading();
                    } catch (Exception ignored) {
                        ;
                    }
                }

                if (!this.finished && this.lastScreen != 2 && this.lastScreen != 5 && this.lastScreen != 4) {
                    if (this.gameState.active) {
                        this.player.resetState(false);
                        this.lives = 0;
                        this.loadLevel(0, 0, 195, 312);
                        // positions are fixed point with 8 fractional bits
                        this.cameraPos.x = (170 + (this.activeCreature.width >> 1) - (screenWidth >> 1) << 8);
                        this.cameraPos.y = (302 + this.activeCreature.height / 3 - (screenHeight >> 1) << 8);
                        this.player.facing = this.player.heading = 192;
                        this.cameraX = 3;
                        if (!this.gameState.unlocked[0]) {
                            this.showMessageAt(125, 170 + (this.activeCreature.width >> 1), 302 + this.activeCreature.height / 3, 0);
                            this.changeState(5);
                        }
                    } else {
                        // Math.max(-1, 0) is 0, so the second argument is always 61.
                        this.loadLevel(1, 61 + Math.max(-1, 0), 0, 0);
                        ((Creature)this.player).position.y += (50 + ((Creature)this.player).radius + 2 << 8);
                        this.player.facing = this.player.heading = 64;
                    }
                } else {
                    if (this.lastScreen != 2 && this.lastScreen != 4) {
                        this.player.checkCollisions(0);
                    } else if (this.levelIndex != 1) {
                        for(int actorIndex = 0; actorIndex < this.actors.length; ++actorIndex) {
                            SpriteState actor;
                            // An actor whose timers[10] is 30 serves as the spawn point. The
                            // player is put at the centre of its sprite, converted to 8-bit fixed
                            // point.
                            if ((actor = this.actors[actorIndex]).timers[10] == 30) {
                                int centerX = actor.timers[5] + (actor.sprite.getWidth() >> 1);
                                ((Creature)this.player).position.x = (centerX << 8);
                                int centerY = actor.timers[6] + (actor.sprite.getHeight() >> 1);
                                ((Creature)this.player).position.y = (centerY << 8);
                                // hasSavedGame is cleared here, so this result screen shows only
                                // once, and only on level 0.
                                if (this.hasSavedGame && this.levelIndex == 0) {
                                    this.hasSavedGame = false;
                                    this.showResult();
                                    this.cameraX = 3;
                                    // This nested changeState(5) runs its own loading cycle and
                                    // then returns here. The rest of case 3, including
                                    // refreshSprites and the stage check, still runs afterwards.
                                    this.changeState(5);
                                    break;
                                }

                                if (this.player.alarmed) {
                                    for(int slot = 0; slot < 10; ++slot) {
                                        if (this.player.statusLevels[slot] == 6) {
                                            String message = formatString(this.strings[275], this.strings[slot + 46]);
                                            message = new StringBuffer().append(message).append(formatString(this.strings[276], this.strings[slot + 159])).toString();
                                            message = new StringBuffer().append(message).append(formatString(this.strings[277], this.strings[slot + 278])).toString();
                                            this.showCenteredText(slot + 159, message, 1);
                                            // unlocked is indexed by message id minus 125, the
                                            // same base used by showMessageAt(125) and unlocked[0]
                                            // above. Messages 159 to 168 therefore map to flags 34
                                            // to 43.
                                            boolean seen = this.gameState.unlocked[slot + 159 - 125];
                                            if (!seen) {
                                                this.cameraX = 3;
                                                this.changeState(5);
                                            }
                                            // This break leaves only the slot scan, so only the
                                            // first slot at level 6 gets a message. The break
                                            // below ends the actor search after the first spawn
                                            // actor.
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    } else {
                        this.loadLevel(1, 61 + Math.max(-1, 0), 0, 0);
                        ((Creature)this.player).position.y += (50 + ((Creature)this.player).radius + 2 << 8);
                        this.player.facing = this.player.heading = 64;
                    }

                    // finished is cleared only on this path. The first branch leaves it false,
                    // since it is entered only when finished is already false.
                    this.finished = false;
                }

                this.player.refreshSprites();
                // The stage is queued unless the state is 5, or the player is alive with animTick2
                // at 1.
                if (this.state != 5 && (!this.alive || this.animTick2 != 1)) {
                    this.nextStage = 9;
                    this.nextSubStage = 1;
                }
                break;
            case 4:
                this.mode = 0;
                this.player.lastTargetSprite = null;
                ((Creature)this.player).target = null;
                // The camera point starts one screen width left of the visible area and eases to
                // the screen centre.
                this.cameraPoint = new Point(-screenWidth, screenHeight >> 1);
                this.cameraPoint.easeTo(screenWidth >> 1, screenHeight >> 1, 6);
                this.deadline2 = -1L;
                this.nextStage = 3;
                this.nextSubStage = 9;
                break;
            case 5:
                // actionStart is recorded only on arrival from state 3. Other entries keep the
                // earlier value.
                if (this.lastScreen == 3) {
                    this.actionStart = this.gameTime;
                }

                this.player.autoTarget = false;
                this.nextStage = 3;
                this.nextSubStage = 9;
                break;
            case 6:
                this.player.lastTargetSprite = null;
                ((Creature)this.player).target = null;
                this.cameraPoint = new Point(-screenWidth, screenHeight >> 1);
                this.cameraPoint.easeTo(screenWidth >> 1, screenHeight >> 1, 6);
                // deadline3 is set four seconds from the current game time.
                this.deadline3 = this.gameTime + 4000L;
                break;
            default:
                break;
        }
        // This runs for every state, including nested calls, and pairs with startLoading at the
        // top.
        this.finishLoading();
    }

    final void handleAction(int action) {
        // The path is reset for every action, and attackType and autoTarget are cleared at the
        // end, so no action keeps the previous movement or attack.
        this.player.reversed = false;
        this.player.pathIndex = 0;
        switch (action) {
            case 0:
                this.dropCount = -1;
                break;
            case 1:
                // This case dereferences the target without a null check, so callers must ensure a
                // target is set. Case 2 checks for null first.
                if (this.countdown >= 100) {
                    this.gameState.levelStars[this.levelIndex][0]++;
                    this.gameState.levelStars[this.levelIndex][5]++;
                    this.gameState.levelProgress[((Creature)this.player).target.type][this.levelIndex]--;
                    // Type 1 targets give 70 credit and all other types give 225.
                    this.addCredit(((Creature)this.player).target.type == 1 ? 70 : 225);
                    ((Creature)this.player).target.targetIndex = 0;
                    ((Creature)this.player).target.timers[1] = this.gameTime + 4000L;
                    // This test is for equality and the counter only goes up here, so the bonus
                    // fires once, on the third success.
                    if (this.gameState.levelStars[this.levelIndex][0] == 3) {
                        this.startLevel();
                        this.showStatLine(3, 168, screenHeight * 3 / 4);
                        this.animator2.currentAnimation.play();
                        this.hintUntil = this.gameTime + 2000L;
                    }

                    ((Creature)this.player).target.hidden = true;
                    this.showStatLine(0, 165, screenHeight * 3 / 4);
                    this.playSound(25, false);
                } else {
                    ((Creature)this.player).target.spawnTime = this.gameTime + 30000L;
                    ((Creature)this.player).target.targetIndex = 1;
                    ((Creature)this.player).target.timers[1] = this.gameTime + 4000L;
                }

                this.player.paused = false;
                ((Creature)this.player).target.paused = false;
                this.mode = 0;
                ((Creature)this.player).target.enterIdle();
                break;
            case 2:
                this.player.pathIndex = 0;
                if (((Creature)this.player).target != null) {
                    ((Creature)this.player).target.enterIdle();
                    Creature target = ((Creature)this.player).target;
                    ((Creature)this.player).target.stepCount = 0;
                    target.moveMode = 0;
                }
                break;
            default:
                break;
        }

        this.attackType = 0;
        this.player.autoTarget = false;
    }
}
