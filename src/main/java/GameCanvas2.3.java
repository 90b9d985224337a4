import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends RegionCanvas implements Runnable, Constants {
    private static int[] sharedTable;
    MIDlet midlet;
    private Graphics graphics;
    boolean initialized;
    GameProgress progress;
    MenuSystem menus;
    LevelObject currentObject;
    private boolean started;
    boolean visible;
    boolean menuActive;
    boolean paused;
    private boolean pendingNotice;
    int state;
    int nextState;
    int previousState;
    int introStep;
    private int lastKey;
    int selection;
    private int heldKey;
    int bonusType;
    int bonusCounter;
    private int scrollX;
    private int introFrame;
    private int flashFrame;
    int introCount;
    private int introValue;
    int frameCount;
    long startTime;
    long lastFrameTime;
    private boolean repaintNeeded;
    private int loadProgress;
    private String titleText;
    private String leftLabel;
    private String rightLabel;
    private String statusText;
    private String infoText;
    private boolean messageShown;
    boolean gameOver;
    long now;
    private long pauseTime;
    private long bannerHold;
    private long lastKeyTime;
    private long splashEnd;
    private long fadeTime;
    private long levelStartTime;
    private long messageEnd;
    private long introFrameTime;
    long flashTime;
    private long introTime;
    int bonusEffectStep;
    int rankPoints;
    String[] texts;
    BitmapFont titleFont;
    BitmapFont textFont;
    BitmapFont numberFont;
    private BitmapFont smallFont;
    BitmapFont menuFont;
    Random random;
    SpriteSheet iconSheet;
    SpriteSheet hudSheet;
    SpriteSheet introSheet;
    Effect weatherEffect;
    private Effect bonusEffect;
    Vector[][] itemLists;
    Vector[][] shopLists;
    private int tileCount;
    private int tileSize;
    Image background;
    Mover camera;
    Creature player;
    private Fighter companion;
    LevelObject[] levelObjects;
    Vector actors;
    BattleScreen battle;
    Image barImage;
    private SpriteSheet flashSheet;
    Mover introMover;
    private Mover bannerMover;
    Effect stageEffect;
    private Effect foregroundEffect;
    private Effect backgroundEffect;
    long stageEffectTime;
    int level;
    boolean frozen;
    int bonusSeconds;
    private long bonusTick;
    int dialogId;
    AnimatedSprite startSprite;
    Fighter boss;
    private int messageMode;
    int lives;
    boolean timerActive;
    long timerEnd;
    private Projectile sniperShot;
    Vector sniperSpots;
    private AnimatedSprite sniperSprite;
    private int sniperState;
    private int sniperSpot;
    private int sniperOrderIndex;
    private int sniperAngle;
    private int sniperMargin;
    private long sniperTime;
    private Mover sniperPos;
    private boolean sniperFired;
    boolean cheatsEnabled;
    private int cheatIndex;
    private long cheatDeadline;
    static int screenWidth;
    static int screenHeight;
    static int displayMode;
    int leftSoftKey;
    int rightSoftKey;
    SoundPlayer sound;
    boolean levelEnding;

    /**
     * Advances one frame of whichever screen state holds. Positions carry 8 fractional bits, so
     * ">> 8" gives pixels: an x of 25600 is pixel 100. Early returns skip the pressedKey reset at
     * the end, so a press seen on such a frame is still set on the next one.
     */
    private void update(int key, long time, int delta) {
        if (messageShown && !paused) {
            // Mode 1 holds the whole update until 8 or 53 arrives. Mode 0 lets frames run normally
            // while it is up and consumes only the frame on which it expires.
            if (messageMode == 1) {
                if (key == 8 || key == 53) {
                    rightSoftKey = 1;
                    messageShown = false;
                }
                return;
            }
            if (messageMode == 0 && time > messageEnd) {
                messageShown = false;
                return;
            }
        }
        // A plain break leaves the switch to the splash check and updateObjects(). break frame
        // skips both but still reaches the pressedKey reset. Only cases 0 and 1 use the plain
        // break.
        frame: {
            switch (state) {
                case 0:
                    break;
                case 1:
                    {
                        this.menus.handleKey(key);
                        MenuSystem menuSystem = this.menus;
                        menuSystem.headerMover.follow(time);
                        menuSystem.selectorMover.follow(time);
                        if (menuSystem.current.equals(menuSystem.pauseMenu)) {
                            menuSystem.transition.advance();
                            if (!menuSystem.transition.running) {
                                menuSystem.show(menuSystem.pauseMenu.entries[0]);
                            }
                            // Show the pause hint once, after its delay has passed
                            if (!menuSystem.canvas.progress.hintSeen && menuSystem.hintTime > 0L
                                    && menuSystem.canvas.now > menuSystem.hintTime) {
                                menuSystem.hintTime = 0L;
                                // The wrap width leaves 14 + 8 pixels of margin, so a 176-pixel
                                // screen wraps at 154.
                                char[] lines = menuSystem.canvas.textFont.wrap(menuSystem.canvas.texts[222], screenWidth - 14 - 8);
                                menuSystem.hintText = new String(lines);
                                menuSystem.hintHeight = menuSystem.canvas.textFont.textHeight(lines) + 8;
                                menuSystem.hintScrollMax = 0;
                                menuSystem.hintScroll = 0;
                                // The space available is the screen minus both bars and 4 pixels,
                                // less the panel's top offset.
                                if (menuSystem.hintHeight > screenHeight - (menuSystem.canvas.barImage.getHeight() << 1) - 4
                                        - menuSystem.hintPanel.top) {
                                    // Too tall: rewrap narrower to leave room for a scroll bar
                                    menuSystem.hintBoxHeight = screenHeight - (menuSystem.canvas.barImage.getHeight() << 1) - 4;
                                    // Only whole lines that fit are counted.
                                    menuSystem.hintVisibleLines = (menuSystem.hintBoxHeight - menuSystem.hintPanel.top)
                                            / menuSystem.canvas.textFont.lineHeight;
                                    char[] narrowLines = menuSystem.canvas.textFont.wrap(menuSystem.canvas.texts[222],
                                            screenWidth - 14 - 8 - 4 - 2);
                                    menuSystem.hintText = new String(narrowLines);
                                    menuSystem.hintLineCount = menuSystem.canvas.textFont.textHeight(narrowLines)
                                            / menuSystem.canvas.textFont.lineHeight;
                                    // The scroll range is in lines. For example, 12 wrapped lines
                                    // with 8 visible allow offsets 0..4.
                                    menuSystem.hintScrollMax = menuSystem.hintLineCount - menuSystem.hintVisibleLines;
                                }
                                menuSystem.hintPanel.open();
                                menuSystem.canvas.leftSoftKey = 3;
                                menuSystem.canvas.rightSoftKey = 9;
                            }
                        }
                        // Cheat code entry on the main menu
                        if (this.menus.current.equals(this.menus.mainMenu)) {
                            // Progress is checked against lastKey, not this frame's key. Once the
                            // deadline has passed, only a lastKey of 52 can reach the match test.
                            // A wrong key never resets progress; only the deadline does. After a
                            // full entry the index stays at the array length until the deadline
                            // clears it, while cheatsEnabled stays set.
                            if (time >= cheatDeadline && lastKey != 52 || cheatIndex >= Constants.CHEAT_KEYS.length) {
                                if (time > cheatDeadline && cheatIndex != 0) {
                                    cheatIndex = 0;
                                }
                            } else if (Constants.CHEAT_KEYS[cheatIndex] == lastKey) {
                                // Each correct key allows 2000 ms for the next one.
                                cheatDeadline = time + 2000L;
                                cheatIndex++;
                                if (cheatIndex == Constants.CHEAT_KEYS.length) {
                                    cheatsEnabled = true;
                                }
                            }
                        }
                        if (menuActive) {
                            updateMenu();
                            // On level 14 the countdown end moves forward by each frame's delta
                            // while a menu is up, so menu time does not count against it.
                            if (level == 14) {
                                timerEnd += (long) delta;
                            }
                        }
                        // World objects keep updating behind the menu only once the game has
                        // started, with the menu closed, outside state 3 and not coming back from
                        // state 2. Otherwise the frame ends here.
                        if (state != 3 && !menuActive && previousState != 2 && started) {
                            break;
                        }
                        break frame;
                    }
                case 2:
                    {
                        BattleScreen screen = this.battle;
                        // Battle input is ignored while an unfinished dialog or an effect is
                        // playing, and in stage 3 until stageTime.
                        if ((!screen.dialogOpen || screen.dialog.done) && !screen.effectPlaying
                                && (screen.stage != 3 || screen.canvas.now >= screen.stageTime)) {
                            // Soft keys map to choose() codes as follows: -6 gives -1 and -7 gives
                            // -2. -8 gives -1 when rightSoftKey is 9 and -3 otherwise.
                            if (key == -6) {
                                screen.choose(screen.menu, -1);
                            } else if (key == -7) {
                                screen.choose(screen.menu, -2);
                            } else if (key == -8) {
                                if (screen.canvas.rightSoftKey == 9) {
                                    screen.choose(screen.menu, -1);
                                } else {
                                    screen.choose(screen.menu, -3);
                                }
                            } else if (screen.dialogOpen && (key == 8 || key == 53)) {
                                screen.choose(screen.menu, -4);
                            } else if (screen.dialogOpen) {
                                // The amount stays within 0..maxAmount. 6 or 56 raises it and 1 or
                                // 50 lowers it.
                                if (key != 6 && key != 56) {
                                    if ((key == 1 || key == 50) && screen.amount > 0) {
                                        screen.amount--;
                                    }
                                } else if (screen.amount < screen.maxAmount) {
                                    screen.amount++;
                                }
                            } else {
                                // Slots 6 and 8 browse with 1/50 (back) and 6/56 (forward); other
                                // slots use 2/52 and 5/54. These values equal MIDP's UP, DOWN,
                                // LEFT and RIGHT game actions and KEY_NUM2, 8, 4 and 6. A key on
                                // the other axis changes nothing.
                                if (screen.browsing && (key == 6 || key == 5 || key == 1 || key == 2 || key == 56 || key == 54
                                        || key == 50 || key == 52)) {
                                    // A slot's items are picked by bit 1 << slot (slot 3 is mask
                                    // 8) and occupy first..end-1 in owner.items. The index wraps
                                    // at both ends.
                                    int first = screen.owner.firstItemIndex(1 << screen.slot);
                                    int end = first + screen.owner.itemCount(1 << screen.slot);
                                    if ((screen.slot != 6 && screen.slot != 8 || key != 6 && key != 56)
                                            && (screen.slot == 6 || screen.slot == 8 || key != 5 && key != 54)) {
                                        if (((screen.slot == 6 || screen.slot == 8) && (key == 1 || key == 50)
                                                || screen.slot != 6 && screen.slot != 8 && (key == 2 || key == 52))
                                                && --screen.itemIndex < first) {
                                            screen.itemIndex = end - 1;
                                        }
                                    } else if (++screen.itemIndex >= end) {
                                        screen.itemIndex = first;
                                    }
                                    screen.owner.selectedItem = screen.itemIndex;
                                    screen.item = (InventoryItem) screen.owner.items.elementAt(screen.itemIndex);
                                }
                                if (screen.adjusting) {
                                    // For slots 1, 5 and 7 both tests always pass, so only the
                                    // colour cycle can act. For other slots, the forward key
                                    // equips through findSlot(true) and the back key through
                                    // findSlot(false).
                                    if ((screen.slot != 6 && screen.slot != 8 || key != 6 && key != 56)
                                            && (screen.slot == 6 || screen.slot == 8 || key != 5 && key != 54) || screen.slot == 5
                                            || screen.slot == 7 || screen.slot == 1) {
                                        if ((screen.slot != 6 && screen.slot != 8 || key != 1 && key != 50)
                                                && (screen.slot == 6 || screen.slot == 8 || key != 2 && key != 52)
                                                || screen.slot == 5 || screen.slot == 7 || screen.slot == 1) {
                                            if (screen.slot == 1) {
                                                // Cycle the colour through 0..6
                                                if (key != 1 && key != 50 && key != 5 && key != 54) {
                                                    if (key == 6 || key == 56 || key == 2 || key == 52) {
                                                        if (screen.item.color > 0) {
                                                            screen.item.color--;
                                                            screen.owner.color = screen.item.color;
                                                        } else {
                                                            screen.item.color = 6;
                                                            screen.owner.color = screen.item.color;
                                                        }
                                                        screen.owner.setPart(2, screen.owner.parts[1]);
                                                    }
                                                } else {
                                                    if (screen.item.color < 6) {
                                                        screen.item.color++;
                                                        screen.owner.color = screen.item.color;
                                                    } else {
                                                        screen.item.color = 0;
                                                        screen.owner.color = screen.item.color;
                                                    }
                                                    screen.owner.setPart(2, screen.owner.parts[1]);
                                                }
                                            }
                                        } else {
                                            screen.choice = screen.findSlot(false);
                                            // A negative slot means none fits; message 223 is
                                            // shown instead of equipping.
                                            if (screen.choice >= 0) {
                                                screen.owner.equip(screen.item, screen.item.id, screen.choice);
                                            } else {
                                                screen.showMessage(223, 9, 3);
                                            }
                                        }
                                    } else {
                                        int category = Creature.slotOf(screen.item.id);
                                        screen.canvas.itemLists[screen.owner.typeIndex][category].size();
                                        screen.choice = screen.findSlot(true);
                                        if (screen.choice >= 0) {
                                            screen.owner.equip(screen.item, screen.item.id, screen.choice);
                                        } else {
                                            screen.showMessage(223, 9, 3);
                                        }
                                    }
                                }
                                // Outside browsing and adjusting, 5 or 54 moves the menu forward
                                // and 2 or 52 moves it back. cursor is the visible row and offset
                                // the scroll, so cursor + offset is the entry index.
                                if (key != 5 && key != 54 || screen.browsing || screen.adjusting) {
                                    if ((key == 2 || key == 52) && !screen.browsing && !screen.adjusting) {
                                        if (screen.menu.cursor > 0) {
                                            screen.menu.cursor--;
                                            if (screen.menu.type == 1) {
                                                // Type 1 menus call slidePanel(true) only for an
                                                // unlocked entry inside rangeStart..rangeEnd, and
                                                // only while the panel's pixel x is at or past
                                                // panelLimit. Any other entry gets
                                                // slidePanel(false).
                                                if (screen.menu.cursor + screen.menu.offset >= screen.menu.rangeStart
                                                        && screen.menu.cursor + screen.menu.offset <= screen.menu.rangeEnd
                                                        && !screen.menu.locked[screen.menu.cursor + screen.menu.offset]) {
                                                    if (screen.panel.x >> 8 >= screen.panelLimit) {
                                                        screen.slidePanel(true);
                                                    }
                                                } else {
                                                    screen.slidePanel(false);
                                                }
                                            }
                                        } else {
                                            // At the top row the list scrolls instead, until entry
                                            // 0 is reached.
                                            if (screen.menu.offset + screen.menu.cursor > 0) {
                                                screen.menu.offset--;
                                            }
                                            if (screen.menu.type == 1) {
                                                screen.slidePanel(false);
                                            }
                                        }
                                        if (screen.menu.type == 1) {
                                            // Moving back clamps quantity to 1..3: entry 5 gives 3
                                            // and entry 0 gives 1.
                                            screen.quantity = Math.max(1, screen.menu.cursor + screen.menu.offset);
                                            screen.quantity = Math.min(screen.quantity, 3);
                                        }
                                        screen.refresh();
                                    }
                                } else {
                                    if (screen.menu.cursor < screen.rows.length - 1) {
                                        screen.menu.cursor++;
                                        if (screen.menu.type == 1) {
                                            if (screen.menu.cursor + screen.menu.offset >= screen.menu.rangeStart
                                                    && screen.menu.cursor + screen.menu.offset <= screen.menu.rangeEnd
                                                    && !screen.menu.locked[screen.menu.cursor + screen.menu.offset]) {
                                                if (screen.panel.x >> 8 >= screen.panelLimit) {
                                                    screen.slidePanel(true);
                                                }
                                            } else {
                                                screen.slidePanel(false);
                                            }
                                        }
                                    } else {
                                        // At the last visible row the list scrolls until the final
                                        // entry is reached.
                                        if (screen.menu.offset + screen.menu.cursor < screen.menu.entries.length - 1) {
                                            screen.menu.offset++;
                                        }
                                        if (screen.menu.type == 1) {
                                            screen.slidePanel(false);
                                        }
                                    }
                                    if (screen.menu.type == 1) {
                                        // Moving forward clamps quantity to 0..3.
                                        screen.quantity = Math.max(0, screen.menu.cursor + screen.menu.offset);
                                        screen.quantity = Math.min(screen.quantity, 3);
                                    }
                                    screen.refresh();
                                }
                                // Confirm picks the entry index, or -4 while browsing or
                                // adjusting.
                                if ((screen.menu.type == 0 || screen.menu.type == 1 || screen.menu.type == 2)
                                        && (key == 8 || key == 53)) {
                                    if (!screen.browsing && !screen.adjusting) {
                                        screen.choose(screen.menu, screen.menu.offset + screen.menu.cursor);
                                    } else {
                                        screen.choose(screen.menu, -4);
                                    }
                                }
                            }
                        }
                        // The stage hint fires once, after stageTime, when the owner stands in the
                        // left half of the screen and has reached its target x.
                        if (screen.stage == 3 && !screen.stageHintShown && screen.canvas.now > screen.stageTime
                                && ((Fighter) screen.owner).position.x >> 8 < screenWidth >> 1
                                && ((Fighter) screen.owner).position.x == ((Fighter) screen.owner).position.targetX) {
                            screen.showMessage(181 + screen.stage, 9, 3);
                            screen.stageHintShown = true;
                        }
                        // An open dialog freezes the battle scene, including the owner's update
                        // and the blink timer.
                        if (!screen.dialogOpen) {
                            // The panel is closed only once it has slid fully past the right edge.
                            if (screen.panelClosing && screen.panel.x >> 8 >= screenWidth) {
                                screen.panelClosing = false;
                                screen.closePanel();
                            }
                            screen.cursorMover.follow(screen.canvas.now);
                            screen.panel.animate(screen.canvas.now);
                            screen.owner.update(delta);
                            if (screen.effectPlaying) {
                                screen.effectSprite.update(screen.canvas.now, false);
                            }
                            // The blink flips every 250 ms.
                            if (screen.canvas.now > screen.blinkTime) {
                                screen.blinkOn = !screen.blinkOn;
                                screen.blinkTime = screen.canvas.now + 250L;
                            }
                            if (screen.menu.badges[screen.menu.cursor + screen.menu.offset] != 0) {
                                screen.badgeAnimation.advance();
                                if (!screen.badgeAnimation.running) {
                                    screen.refresh();
                                }
                            }
                            ((Fighter) screen.owner).position.animate(screen.canvas.now);
                            // A negative step marks each of these sequences as idle.
                            if (screen.rewardStep >= 0) {
                                screen.updateReward();
                            }
                            if (screen.levelUpStep >= 0) {
                                screen.updateLevelUp();
                            }
                            if (screen.evolveStep >= 0) {
                                screen.updateEvolve();
                            }
                        }
                        break frame;
                    }
                case 3:
                    // With cheats on, key 48 ends the first match among the bonus-2 target, the
                    // timed bonus and the boss.
                    if (cheatsEnabled) {
                        if (bonusType == 2 && lastKey == 48) {
                            ((Fighter) this.player).target.hp = 0;
                            ((Fighter) this.player).target.applyHit(this.player);
                        } else if (bonusType == 1 && lastKey == 48) {
                            // 100 also meets the >= 100 end test of the bonus countdown.
                            bonusSeconds = 100;
                            endBonus(bonusType);
                            bonusType = 0;
                        } else if (boss != null && lastKey == 48) {
                            boss.hp = 0;
                            boss.applyHit(boss);
                        }
                    }
                    // The countdown sends the game to the return menu. The rest of this frame
                    // still runs, now in state 1, so player input is skipped below.
                    if (timerActive && time > timerEnd) {
                        this.menus.show(this.menus.returnMenu);
                        leftSoftKey = 3;
                        rightSoftKey = 9;
                        menuActive = true;
                        state = 1;
                    }
                    // The flash advances one frame per 150 ms. After its last frame, a flashTime
                    // of -1 keeps the first branch from running again.
                    if (flashTime > -1L && time > flashTime && flashSheet != null && flashFrame < flashSheet.frames.length - 1) {
                        flashFrame++;
                        flashTime = time + 150L;
                    } else if (time > flashTime && flashSheet != null && flashFrame == flashSheet.frames.length - 1) {
                        flashFrame = 7;
                        flashTime = -1L;
                    }
                    // Level intro sequence
                    if (introStep >= 0) {
                        switch (introStep) {
                            case 0:
                                introMover.follow(time);
                                if (introMover.phase == -1) {
                                    introTime = time + 150L;
                                    introCount = 0;
                                    introStep++;
                                }
                                break;
                            case 1:
                                // Three ticks run 150 ms apart. Then introValue starts one below
                                // rankIndex() and is held for 750 ms.
                                if (time > introTime && introCount < 3) {
                                    introCount++;
                                    if (introCount == 3) {
                                        introTime = time + 750L;
                                        introValue = rankIndex() - 1;
                                        break;
                                    }
                                    introTime = time + 150L;
                                    break;
                                }
                                // If that value equals the rank step of rankPoints, it counts up
                                // once more. For example, 450 points gives (450 - 200) / 100 = 2.
                                if (time > introTime && introCount == 3 && introValue == (rankPoints - 200) / 100) {
                                    introValue++;
                                    introTime = time + 750L;
                                    break;
                                }
                                if (time > introTime) {
                                    // The intro graphic slides up by its first frame's height over
                                    // 350 ms, and step 2 waits out the same 350 ms.
                                    introMover.slideBy(0, -introSheet.heights[0], 350L, time);
                                    introTime = time + 350L;
                                    introStep++;
                                }
                                break;
                            case 2:
                                introMover.animate(time);
                                if (time > introTime) {
                                    introFrameTime = time + 150L;
                                    introStep++;
                                }
                                break;
                            case 3:
                                // Step 3 plays only the first half of flashSheet's frames, 150 ms
                                // apart (16 frames play 0..7). It needs flashSheet to be set.
                                if (time > introFrameTime && introFrame < (flashSheet.frames.length >> 1) - 1) {
                                    introFrame++;
                                    introFrameTime = time + 150L;
                                    break;
                                }
                                if (time > introFrameTime && introFrame == (flashSheet.frames.length >> 1) - 1) {
                                    introFrame = 0;
                                    // The player is lowered by 10 pixels (10 << 8 in fixed point)
                                    // before the level starts. An introStep of -1 ends the
                                    // sequence.
                                    this.player.drawY = this.player.drawY + (10 << 8);
                                    introStep = -1;
                                    startLevel();
                                }
                                break;
                            default:
                                break;
                        }
                        if (key == -7) {
                            openPauseMenu();
                            return;
                        }
                        return;
                    }
                    // The completion menu appears once per progress, only after the intro has
                    // ended and outside state 5.
                    if (!progress.completionShown && isLevelComplete() && introStep == -1 && state != 5) {
                        progress.completionShown = true;
                        this.menus.show(this.menus.completionMenu);
                        leftSoftKey = 3;
                        rightSoftKey = 9;
                        menuActive = true;
                        state = 1;
                        return;
                    }
                    updateScene();
                    // The timed bonus counts down one second per 1000 ms and ends at 0, or at 100
                    // and above.
                    if (bonusType == 1) {
                        bonusEffect.update(bonusEffectStep);
                        if (time > bonusTick) {
                            bonusSeconds--;
                            bonusTick = time + 1000L;
                        }
                        if (bonusSeconds <= 0 || bonusSeconds >= 100) {
                            endBonus(bonusType);
                            bonusType = 0;
                        }
                    }
                    if (!frozen && this.player != null) {
                        // Player input runs only in states 3 and above, so it is skipped if the
                        // timer switched to state 1 this frame.
                        if (state > 1 && state != 2) {
                            if (key == -7 || key == -8) {
                                openPauseMenu();
                                return;
                            }
                            this.player.handleInput(super.pressedKey, super.keyStates, time);
                        }
                        foregroundEffect.update(delta);
                        backgroundEffect.update(delta);
                        updateObjects();
                        // Sniper: pick a spot, aim, then fire a shot at the player
                        if (sniperSpots.size() > 0) {
                            switch (sniperState) {
                                case 0:
                                    // Level 18 takes spots in LevelData.sniperOrder sequence with
                                    // a 2000 ms aim; other levels pick at random with a 500 ms
                                    // aim. The order index advances even when the shot is then
                                    // called off.
                                    if (now > sniperTime) {
                                        sniperState = 1;
                                        if (level == 18) {
                                            sniperTime = now + 2000L;
                                            sniperOrderIndex = (sniperOrderIndex + 1) % LevelData.sniperOrder.length;
                                            sniperSpot = LevelData.sniperOrder[sniperOrderIndex];
                                        } else {
                                            sniperTime = now + 500L;
                                            sniperSpot = randomIndex(sniperSpots.size());
                                        }
                                        Mover spot = (Mover) sniperSpots.elementAt(sniperSpot);
                                        sniperPos.x = spot.x;
                                        // The sniper sits half its height above the spot, in fixed
                                        // point.
                                        sniperPos.y = spot.y - ((sniperSprite.height >> 1) << 8);
                                        int screenX = (spot.x - camera.x) >> 8;
                                        int screenY = (spot.y - camera.y) >> 8;
                                        // The shot is called off and retried in 500 ms in three
                                        // cases: the spot lies more than sniperMargin pixels
                                        // outside the screen, the player's equipment[3] is 6
                                        // before timers[7] runs out, or the timed bonus is active.
                                        if (screenX < -sniperMargin || screenX > screenWidth + sniperMargin
                                                || screenY < -sniperMargin || screenY > screenHeight + sniperMargin
                                                || player.equipment[3] == 6 && now < player.timers[7] || bonusType == 1) {
                                            sniperState = 0;
                                            sniperTime = now + 500L;
                                        }
                                        if (sniperState != 0) {
                                            sniperSprite.play(1, 2, 100);
                                            // The aim runs from a quarter of the sprite height
                                            // above the spot, in pixels, toward the player's
                                            // position.
                                            sniperAngle = angleBetween(
                                                    new Mover(spot.x >> 8, (spot.y >> 8) - (sniperSprite.height >> 2)),
                                                    ((Fighter) player).position);
                                        }
                                    }
                                    break;
                                case 1:
                                    if (sniperSprite.frame > 0) {
                                        sniperSprite.frameStep = 1;
                                    }
                                    if (now > sniperTime) {
                                        sniperState = 2;
                                        sniperSprite.play(0, 1);
                                        sniperFired = false;
                                    }
                                    break;
                                case 2:
                                    // After the firing animation's last frame, the sniper goes
                                    // back to idle for 3000 ms.
                                    if (sniperSprite.frame == sniperSprite.lastFrame) {
                                        sniperState = 0;
                                        sniperSprite.play(2, 2);
                                        sniperTime = now + 3000L;
                                    }
                                    // sniperFired lets the shot leave once per cycle, at frame 3
                                    // or later. The same Projectile is reset each time and put at
                                    // the front of actors.
                                    if (sniperSprite.frame >= 3 && !sniperFired) {
                                        sniperFired = true;
                                        if (state == 3) {
                                            playSound(10, false);
                                        }
                                        sniperShot.reset(sniperPos.x >> 8, sniperPos.y >> 8, 3, 0);
                                        sniperShot.angle = sniperShot.heading = sniperAngle;
                                        actors.insertElementAt(sniperShot, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            sniperSprite.update(now, false);
                        }
                        // While timers[11] is running, a shot falls every 350 ms from half a
                        // screen above the player.
                        if (time < this.player.timers[11] && time > this.player.timers[12]) {
                            this.player.timers[12] = time + 350L;
                            // Java's % keeps the sign of nextInt(), so the spread is symmetric: a
                            // 240-pixel screen gives -119..119.
                            int spread = random.nextInt() % (screenWidth >> 1);
                            Projectile shot = new Projectile(this, (((Fighter) this.player).position.x >> 8) + spread,
                                    (((Fighter) this.player).position.y >> 8) - (screenHeight >> 1), 3,
                                    Creature.directionOf(this.player.angle));
                            actors.insertElementAt(shot, 0);
                            // Sound 10 restarts only if it is not already playing.
                            if (!sound.isPlaying() || sound.soundId != 10) {
                                playSound(10, false);
                            }
                        }
                    }
                    // This pause is unavailable on level 14 and while progress.pauseLocked is set.
                    // The first-time hint is scheduled 200 ms ahead.
                    if ((super.keyStates & 0x100000) != 0 && state == 3 && level != 14 && !progress.pauseLocked) {
                        state = 1;
                        this.menus.show(this.menus.pauseMenu);
                        menuActive = true;
                        this.menus.show(this.menus.current.entries[0]);
                        if (!progress.hintSeen) {
                            this.menus.hintTime = time + 200L;
                        }
                    }
                    if ((super.keyStates & 0x80000) != 0 && state == 3) {
                        state = 1;
                        this.menus.show(this.menus.summaryMenu);
                        menuActive = true;
                    }
                    // Checking loopsLeft before update() means the effect spawns only on the frame
                    // the count reaches 0.
                    if (level == 0 && this.startSprite != null && this.startSprite.loopsLeft != 0) {
                        this.startSprite.update(time, false);
                        if (this.startSprite.loopsLeft == 0 && state != 5) {
                            spawnEffect(126, ((Fighter) this.player).position.x >> 8,
                                    ((Fighter) this.player).position.y >> 8, 0);
                        }
                    }
                    // State 4 is seen here only when something earlier in this frame switched to
                    // it. Living faction-0 actors in state 2 or 3 are healed to full before the
                    // level ends.
                    if (state == 4) {
                        levelEnding = true;
                        if (bonusType >= 0) {
                            bonusCounter = 0;
                        }
                        for (int index = 0; index < actors.size(); index++) {
                            Fighter actor = (Fighter) actors.elementAt(index);
                            if (actor.kind == 19 && level == 16) {
                                removeActor(actor, null);
                            } else if ((actor.state == 2 || actor.state == 3) && actor.faction == 0) {
                                actor.hp = actor.maxHp;
                                if (actor.mode != 2 && (actor.action == 4 || actor.action == 5)) {
                                    actor.resetAction();
                                }
                            }
                        }
                        // On level 17, flag 4 is cleared on objects whose data[10] is 120.
                        if (level == 17) {
                            for (int index = 0; index < levelObjects.length; index++) {
                                LevelObject object = levelObjects[index];
                                if (object.data[10] == 120) {
                                    object.flags[4] = false;
                                }
                            }
                        }
                    }
                    break frame;
                case 4:
                    {
                        bannerMover.step();
                        // The banner holds for 1500 ms once it is exactly centred. bannerHold must
                        // be -1 on entry for the hold to be set.
                        if (bannerMover.x >> 8 == screenWidth >> 1 && bannerHold == -1L) {
                            bannerHold = time + 1500L;
                        }
                        if (bannerHold > -1L && time > bannerHold) {
                            bannerMover.moveTo(screenWidth << 1, screenHeight >> 1, 4);
                        }
                        // The banner exits to twice the screen width, and only then does the level
                        // resume in state 3 with the player shown.
                        if (bannerMover.x >> 8 == screenWidth << 1) {
                            this.player.setVisible(true);
                            this.player.heading = 64;
                            this.player.angle = 64;
                            state = 3;
                        }
                        break frame;
                    }
                case 5:
                    // State 5 keeps the scene animating behind the dialog. Keys 53, 8, -6 and -3
                    // close it.
                    foregroundEffect.update(delta);
                    backgroundEffect.update(delta);
                    updateScene();
                    camera.step();
                    if (key != 53 && key != 8 && key != -6 && key != -3) {
                        break frame;
                    }
                    if (pendingNotice) {
                        showNotice(texts[246], screenHeight >> 1, 1);
                        rightSoftKey = 9;
                        leftSoftKey = 9;
                        state = previousState;
                        pendingNotice = false;
                    } else {
                        state = previousState;
                    }
                    // On levels 15 to 18, the stage effect restarts and stageEffectTime is set
                    // 2000 ms ahead.
                    if (level >= 15 && level <= 18) {
                        stageEffect.emitter.restart();
                        stageEffectTime = time + 2000L;
                    }
                    if (dialogId == 148) {
                        this.player.applyHit(((Fighter) this.player).target);
                    }
                    // Both key records are cleared so the closing press does not act in the
                    // restored state.
                    super.pressedKey = 0;
                    super.keyStates = 0;
                    break frame;
                case 6:
                    {
                        bannerMover.step();
                        // After fadeTime the banner heads toward twice the screen width. The state
                        // changes as it passes x = screenWidth.
                        if (time > fadeTime) {
                            bannerMover.moveTo(screenWidth << 1, screenHeight >> 1, 4);
                        }
                        if (bannerMover.x >> 8 == screenWidth) {
                            this.menus.show(this.menus.returnMenu);
                            this.menus.show(this.menus.summaryMenu);
                            leftSoftKey = 3;
                            rightSoftKey = 9;
                            menuActive = true;
                            state = 1;
                        }
                        break frame;
                    }
                case 7:
                    // Only 8 or -8 leave this screen.
                    if (key != 8 && key != -8) {
                        break frame;
                    }
                    this.menus.show(this.menus.returnMenu);
                    leftSoftKey = 3;
                    rightSoftKey = 9;
                    menuActive = true;
                    state = 1;
                    break frame;
                default:
                    break frame;
            }
            // Leave the splash screen once its time is up
            if (time > splashEnd && state == 0) {
                state = 1;
                // This return skips updateObjects() and the pressedKey reset for this frame.
                return;
            }
            updateObjects();
        }
        // Clearing the press makes it act for one frame only.
        super.pressedKey = 0;
    }
}
