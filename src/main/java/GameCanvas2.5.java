import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that owns the single game thread. run() first loads resources over six passes while
 * keeping the loading screen animated, then steps, draws and plays queued sounds about once per 40
 * ms until isRunning is cleared.
 */
public final class GameCanvas2 extends RegionCanvas implements Runnable, Constants {
   private static int[] tileTable;
   MIDlet midlet;
   private Graphics graphics;
   boolean isRunning;
   private boolean paused;
   SaveManager gameState;
   MenuController menu;
   GameSession session;
   private boolean menuReady;
   private boolean loading;
   boolean started;
   boolean autoPlay;
   boolean suspended;
   int state;
   int lastState;
   int previousState;
   int pendingState;
   private int frameFlags;
   int keyEvents;
   private int loadingDots;
   int currentAction;
   int queuedAction;
   private int spawnDelay;
   int lastKeyCode;
   private boolean touchDown;
   private int pointerEvent;
   private int pointerX;
   int pointerY;
   int pressX;
   int pressY;
   private int scrollOffset;
   private String loadingText;
   private boolean canContinue;
   long gameTime;
   private long lastFrameTime;
   private long nextDotTime;
   private long pauseStart;
   private long timerDeadline;
   int frameTime;
   private int bonusPoints;
   String[] strings;
   BitmapFont largeFont;
   BitmapFont smallFont;
   BitmapFont highlightFont;
   BitmapFont menuFont;
   BitmapFont creatureFont;
   Random random;
   SpriteSheet fruitSprites;
   private SpriteSheet logoEyes;
   Vector[][] cellGrid;
   private int gridColumns;
   private int gridRows;
   private int viewOffsetX;
   private int viewOffsetY;
   private Image logoImage;
   Image screenBuffer;
   Image editorBackground;
   Actor player;
   private PlayerActor playerActor;
   private int playTicks;
   Battle battle;
   private SpriteSheet softkeyIcons;
   Image softkeyImage;
   SpriteSheet lockArrows;
   SpriteSheet lockArrowsAlt;
   Animator spikeAnimator;
   private AnimatedSprite bones;
   AnimatedSprite hintAnimation;
   long hintUntil;
   int levelIndex;
   int tipId;
   String message;
   private Animator foodAnimator;
   private Animator spikeCycle;
   Animator fruitAnimator;
   Animator markerAnimator;
   Animator[] foodAnimators;
   long elapsedTime;
   private AnimatedBox backgroundBox;
   private int dialogMode;
   private long actionStart;
   Vector pendingCommands;
   static int screenWidth;
   static int screenHeight;
   static int edgeMargin;
   int gameMode;
   int productCount;
   boolean mgStatic;
   boolean mgWap;
   String[][] products;
   String jadLanguage;
   private String forcedLocale;
   MidiPlayer soundPlayer;
   long playTime;
   private int loadStep;
   private boolean landscape = false;

   final void startLoading() {
      this.loading = true;
      this.loadingText = this.strings[2];
      this.loadingDots = 0;
      this.nextDotTime = this.gameTime;
      this.elapsedTime = 0L;
   }

   /**
    * Called between slow loading steps. It adds a dot every 100 ms and resets to the plain text
    * after three dots. serviceRepaints forces the frame onto the screen at once, because the run
    * loop is blocked inside a loading step and would not paint otherwise.
    */
   final void animateLoading() {
      this.canContinue = false;
      this.foodAnimator.update(System.currentTimeMillis(), false);
      this.spikeCycle.update(System.currentTimeMillis(), false);
      if(this.loading && System.currentTimeMillis() > this.nextDotTime) {
         if(++this.loadingDots > 3) {
            this.loadingText = this.strings[2];
            this.loadingDots = 0;
         } else {
            this.loadingText = this.loadingText + " .";
         }

         this.renderFrame(this.graphics, 2048);
         this.repaint();
         this.serviceRepaints();
         this.nextDotTime = System.currentTimeMillis() + 100L;
      }
   }

   /**
    * Any touch made during loading is dropped here, so the first frame after loading does not act
    * on a stale press. Music resumes only when the canvas is paused and music is enabled in the
    * saved settings.
    */
   final void stopLoading() {
      this.loading = false;
      if(this.paused && this.soundPlayer != null) {
         if(this.gameState.musicEnabled) {
            this.soundPlayer.resume();
         }
      }

      this.pointerEvent = -1;
   }

   public final void run() {
      System.out.println("Enter RUN()");
      this.paused = false;

      while(this.isRunning) {
         // Orientation is checked on every pass, so rotating the device takes effect without a
         // restart.
         this.landscape = this.getWidth() > this.getHeight();
         if(this.landscape && !this.paused && this.soundPlayer != null) {
            this.soundPlayer.resume();
         }

         // resources are loaded one step per pass so the loading screen keeps animating
         if(this.loadStep < 6) {
            try {
               if(this.loadStep == 0) {
                  // The screen size is captured once and kept in statics, so later size changes
                  // are not picked up here.
                  screenWidth = this.getWidth();
                  screenHeight = this.getHeight();
                  // The margin is 20% of the width, e.g. 240 px gives 48 px.
                  edgeMargin = screenWidth * 20 / 100;
                  // Clearing an unsupported saved language lets the lookup below fall through to
                  // the other sources.
                  if(!isSupportedLanguage(this.gameState.language)) {
                     this.gameState.language = null;
                  }

                  this.jadLanguage = this.midlet.getAppProperty("language");
                  // Force-Locale is read only when neither the JAD "language" property nor a saved
                  // language exists.
                  if(this.jadLanguage == null && this.gameState.language == null) {
                     this.forcedLocale = this.midlet.getAppProperty("Force-Locale");
                     String configuredLocale = this.forcedLocale;
                     if(this.forcedLocale != null && this.forcedLocale.startsWith("auto-")) {
                        this.forcedLocale = System.getProperty("microedition.locale");
                        if(this.forcedLocale != null) {
                           this.forcedLocale = this.forcedLocale.substring(0, 2);
                        }

                        this.forcedLocale = null;
                        if(!isSupportedLanguage(this.forcedLocale)) {
                           this.forcedLocale = configuredLocale;
                           this.forcedLocale = this.forcedLocale.substring(5);
                        }
                     }

                     if(!isSupportedLanguage(this.forcedLocale)) {
                        this.forcedLocale = null;
                     }

                     if(this.forcedLocale == null) {
                        this.forcedLocale = System.getProperty("microedition.locale");
                        if(this.forcedLocale != null) {
                           this.forcedLocale = this.forcedLocale.substring(0, 2);
                        }

                        this.forcedLocale = null;
                     } else if(this.forcedLocale.equals("menu")) {
                        this.forcedLocale = null;
                     }

                     if(!isSupportedLanguage(this.forcedLocale)) {
                        this.forcedLocale = null;
                     }

                     if(this.forcedLocale != null) {
                        this.forcedLocale = this.forcedLocale.substring(0, 2);
                     }
                  }

                  // Language priority is the saved choice, then the forced locale, then the JAD
                  // property, then "en".
                  if(isSupportedLanguage(this.gameState.language)) {
                     this.loadLanguage(this.gameState.language);
                  } else if(isSupportedLanguage(this.forcedLocale)) {
                     this.loadLanguage(this.forcedLocale);
                  } else if(isSupportedLanguage(this.jadLanguage)) {
                     this.loadLanguage(this.jadLanguage);
                  } else {
                     this.loadLanguage("en");
                  }

                  this.mgStatic = false;
                  this.mgWap = false;
                  this.productCount = 0;

                  // Only "static", "wap" or "wapstatic" enable products. A missing or other
                  // MG_Impl value leaves both flags false and productCount 0, and MG_PRODUCTS is
                  // not read.
                  mgBlock: {
                     String mgImpl;
                     if((mgImpl = this.midlet.getAppProperty("MG_Impl")) != null) {
                        if(mgImpl.equals("static")) {
                           this.mgWap = false;
                           this.mgStatic = true;
                        } else if(mgImpl.equals("wap")) {
                           this.mgWap = true;
                           this.mgStatic = false;
                        } else {
                           if(!mgImpl.equals("wapstatic")) {
                              break mgBlock;
                           }

                           this.mgWap = true;
                           this.mgStatic = true;
                        }

                        String productList = this.midlet.getAppProperty("MG_PRODUCTS");
                        Vector productIds = new Vector();
                        if(productList != null) {
                           char[] chars = productList.toCharArray();
                           int start = 0;

                           // Splits a comma-separated list. At the last character i is pushed one
                           // past the end so that character is kept. For example, "A1, B2" yields
                           // "A1" and "B2" after trim.
                           for(int i = 0; i < chars.length; ++i) {
                              if(chars[i] == ',' || i + 1 == chars.length) {
                                 if(i + 1 == chars.length) {
                                    ++i;
                                 }

                                 String productId = new String(chars, start, i - start).trim();
                                 // Skips the comma so the next id starts after it.
                                 start = i + 1;
                                 if(isValidProduct(productId)) {
                                    productIds.addElement(productId);
                                    ++this.productCount;
                                 }
                              }
                           }
                        }

                        if(this.productCount > 0) {
                           // productCount counts exactly the ids added to productIds, so both
                           // index ranges match.
                           this.products = new String[this.productCount][];

                           for(int i = 0; i < productIds.size(); ++i) {
                              String productId = (String)productIds.elementAt(i);
                              // Each row holds the buy URI, then the catalog URI, then the product
                              // id. A blank or whitespace-only URI is stored as null.
                              this.products[i] = new String[3];
                              this.products[i][0] = this.midlet.getAppProperty("MG_BUYURI_".concat(productId));
                              this.products[i][1] = this.midlet.getAppProperty("MG_CATURI_".concat(productId));
                              this.products[i][2] = productId;
                              if(this.products[i][0] != null && this.products[i][0].trim().length() == 0) {
                                 this.products[i][0] = null;
                              }

                              if(this.products[i][1] != null && this.products[i][1].trim().length() == 0) {
                                 this.products[i][1] = null;
                              }
                           }
                        }
                     }
                  }

                  this.smallFont = new BitmapFont("font_sm", 25, "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\u00b9\u00b2_abcdefghijklmnopqrstuvwxyz\u00bc\u00bd`\u00a1\u00b0\u00bf\u00c0\u00c1\u00c4\u00c8\u00c9\u00ca\u00cd\u00d3\u00d6\u00dc\u00df\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc{}\u00a9\u00ae\u2122\u00e2\u00ef", 1, this.loadPalette(69));
                  // Slot 0 uses palette 21. Slots 1 to 4 are filled in step 2 with palettes 22 to
                  // 25.
                  this.foodAnimators = new Animator[5];
                  Image image = loadRecoloredImage("food", this.loadPalette(21));
                  this.foodAnimators[0] = new Animator(new SpriteSheet2(image, 26), 17);
                  // These two instances drive the loading animation, so they must exist before
                  // step 1 calls animateLoading.
                  this.foodAnimator = this.foodAnimators[0].createInstance();
                  this.foodAnimator.setAnimation(0);
                  this.foodAnimator.frameDelay = 100;
                  this.spikeAnimator = new Animator("spike", 112, 79);
                  this.spikeCycle = this.spikeAnimator.createInstance();
                  this.spikeCycle.play(10, 2, 100);
               } else if(this.loadStep == 1) {
                  this.startLoading();
                  this.largeFont = new BitmapFont("font", 24, "ABCDEFGHIJKLMNOPQRSTUVWXYZ!\u00c0\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00dc", -1);
                  // This reuses smallFont's image, so it depends on step 0 having created
                  // smallFont.
                  this.highlightFont = new BitmapFont(this.smallFont.image, "font_sm", "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\u00b9\u00b2_abcdefghijklmnopqrstuvwxyz\u00bc\u00bd`\u00a1\u00b0\u00bf\u00c0\u00c1\u00c4\u00c8\u00c9\u00ca\u00cd\u00d3\u00d6\u00dc\u00df\u00e0\u00e1\u00e4\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc{}\u00a9\u00ae\u2122\u00e2\u00ef", 1, this.loadPalette(70));
                  this.creatureFont = new BitmapFont("creaturefont", 116, "acdeijklnrstuw\u00e9", 0);
                  this.animateLoading();
                  this.softkeyImage = Image.createImage("/hud_softkeys.png");
                  this.softkeyIcons = new SpriteSheet("menu_softkey_icons", 39);
                  this.logoImage = Image.createImage("/ea_logo.png");
                  this.logoEyes = new SpriteSheet("ea_logo_eyes", 15);
                  this.animateLoading();
                  // The menus built here are shown in step 5. That step assumes this one
                  // completed.
                  this.menu = new MenuController(this);
                  this.menu.buildMenus();
               } else if(this.loadStep == 2) {
                  this.animateLoading();
                  this.fruitSprites = new SpriteSheet("fruit", 27);
                  this.lockArrows = new SpriteSheet("lock_arrows", 35);
                  Image image = loadRecoloredImage("lock_arrows", this.loadPalette(63));
                  this.lockArrowsAlt = new SpriteSheet(image, 35);

                  // Each copy takes palette i + 21. For example, i = 4 gives palette 25.
                  for(int i = 1; i < this.foodAnimators.length; ++i) {
                     this.animateLoading();
                     this.foodAnimators[i] = this.foodAnimators[0].duplicate();
                     this.foodAnimators[i].sheet.image = loadRecoloredImage("food", this.loadPalette(i + 21));
                  }

                  this.fruitAnimator = this.foodAnimators[0].duplicate();
                  // Palette 26 follows the last food palette.
                  this.fruitAnimator.sheet.image = loadRecoloredImage("food", this.loadPalette(26));
                  this.fruitAnimator.setAnimation(2);
                  this.animateLoading();
                  this.loadCreatureData();
               } else if(this.loadStep == 3) {
                  this.animateLoading();
                  this.animateLoading();
                  this.bones = new AnimatedSprite(new SpriteSheet("bones", 4), 4);
                  this.animateLoading();
               } else if(this.loadStep == 5) {
                  this.animateLoading();
                  this.editorBackground = Image.createImage("/editor_bg.png");
                  Image.createImage("/background.png");
                  this.animateLoading();
                  // The language menu is shown only when no locale was forced and no language has
                  // been saved.
                  if(this.forcedLocale == null && (this.gameState.language == null || this.gameState.language.compareTo("") == 0)) {
                     this.menu.showMenu(this.menu.languageMenu);
                  } else {
                     this.menu.showMenu(this.menu.mainMenu);
                  }

                  this.timerDeadline = -1L;
                  this.spawnDelay = 7;
                  this.updateThreshold();
                  this.backgroundBox = new AnimatedBox(30, 3169400, 3764628);
                  // state and lastState both start at 0, so the run loop sees no transition.
                  // changeState is called directly instead.
                  this.pendingState = -1;
                  this.state = 0;
                  this.lastState = 0;
                  this.previousState = 0;
                  this.stopLoading();
                  this.changeState(this.state);
                  this.queuedAction = -1;
               }
            } catch (Exception e) {
            }

            // The step advances even when an exception ended it early. Step 4 has no work and only
            // uses up a pass. No frame logic runs until loadStep reaches 6.
            ++this.loadStep;
            continue;
         }

         // While paused, the thread only sleeps and does not tick or draw.
         if(this.paused) {
            try {
               Thread.sleep(40L);
               continue;
            } catch (Exception e) {
               continue;
            }
         }

         // This is read before lastFrameTime is refreshed, so gameTime becomes the previous pass's
         // timestamp. For example, if the previous pass started at 1000 and gameTime was 960,
         // frameTime is 40 and gameTime becomes 1000.
         this.frameTime = (int)(this.lastFrameTime - this.gameTime);
         this.lastFrameTime = System.currentTimeMillis();
         // Short frames are padded to 41 ms. For example, 30 ms sleeps 11 ms. A zero or negative
         // value does not sleep.
         if(this.frameTime < 41 && this.frameTime > 0) {
            try {
               Thread.sleep((long)(41 - this.frameTime));
            } catch (Exception e) {
            }
         }

         this.gameTime += (long)this.frameTime;
         // Only the latest pointer event is kept. It is handled once here and then cleared.
         if(this.pointerEvent >= 0) {
            int touchX = this.pointerX;
            int touchY = this.pointerY;
            int eventType = this.pointerEvent;

            pointerBlock: {
               // While loading, touches only cancel any drag in progress.
               if(this.loading) {
                  if(this.player != null) {
                     this.player.dragging = false;
                     this.player.dragTarget = null;
                     this.player.dragSource = null;
                  }
               } else {
                  // touches on the softkey bar act as the left and right softkeys
                  if(this.softkeyImage != null && touchY > screenHeight - this.softkeyImage.getHeight() && this.pressY > screenHeight - this.softkeyImage.getHeight()) {
                     if(touchX < this.softkeyImage.getWidth() && this.pressX < this.softkeyImage.getWidth()) {
                        if(eventType == 2) {
                           this.keyPressed(-6);
                           if(this.player != null) {
                              this.player.dragging = false;
                           }
                        }
                     } else if(touchX > screenWidth - this.softkeyImage.getWidth() && this.pressX > screenWidth - this.softkeyImage.getWidth()) {
                        if(eventType == 2) {
                           this.keyPressed(-7);
                           if(this.player != null) {
                              this.player.dragging = false;
                           }
                        }

                        break pointerBlock;
                     }

                     // A touch on the bar outside the right key goes on to gameplay only in game
                     // mode 9 during state 3. Otherwise it is ignored.
                     if(this.gameMode != 9 || this.state != 3) {
                        break pointerBlock;
                     }
                  }

                  switch(this.state) {
                  case 1:
                     if(this.menu != null) {
                        // In layout 4 menus, a release acts as FIRE once inputDelayUntil has
                        // passed and no save is in progress.
                        if(this.menu.currentMenu.layout == 4 && !this.gameState.busy && this.gameTime > this.menu.inputDelayUntil && eventType == 2) {
                           this.keyPressed(this.getKeyCode(Canvas.FIRE));
                           this.keyReleased(this.getKeyCode(Canvas.FIRE));
                           break;
                        }

                        this.menu.handlePointer(touchX, touchY, eventType);
                     }
                     break;
                  case 2:
                     if(this.battle != null) {
                        if(this.battle.finished && eventType == 2) {
                           this.keyPressed(this.getKeyCode(Canvas.FIRE));
                           this.keyReleased(this.getKeyCode(Canvas.FIRE));
                           break;
                        }

                        this.battle.handlePointer(touchX, touchY, eventType);
                     }
                     break;
                  case 3:
                     // When a dialog is waiting, a release confirms it. In game mode 3 the release
                     // acts as the left softkey instead.
                     if(this.canContinue && !this.suspended && this.dialogMode == 1) {
                        if(eventType == 2) {
                           if(this.gameMode == 3) {
                              this.keyPressed(-6);
                              this.keyReleased(-6);
                              break;
                           }

                           this.keyPressed(this.getKeyCode(Canvas.FIRE));
                           this.keyReleased(this.getKeyCode(Canvas.FIRE));
                        }
                        break;
                     }

                     if(this.player != null) {
                        this.player.handlePointer(touchX, touchY, eventType);
                     }
                     break;
                  case 5:
                     // A press must be seen in this state before a release fires. A release left
                     // over from the touch that opened the tip does nothing.
                     if(eventType == 2 && this.touchDown) {
                        this.keyPressed(this.getKeyCode(Canvas.FIRE));
                        this.keyReleased(this.getKeyCode(Canvas.FIRE));
                        this.touchDown = false;
                        break;
                     }

                     if(eventType == 0) {
                        this.touchDown = true;
                     }
                     break;
                  default:
                     break;
                  }
               }
            }

            this.pointerEvent = -1;
         }

         // tick may clear isRunning. The loop then stops before drawing.
         this.tick(this.keyEvents, System.currentTimeMillis(), this.frameTime);
         if(!this.isRunning) {
            break;
         }

         // previousState records the state being left. Any queued action is applied before the
         // exit handling below.
         if(this.state != this.lastState) {
            this.previousState = this.lastState;
            int leavingState = this.lastState;
            if(this.queuedAction >= 0) {
               this.handleAction(this.currentAction);
               this.currentAction = this.queuedAction;
               if(this.currentAction < 0) {
                  this.currentAction = 0;
               }

               this.queuedAction = -1;
            }

            switch(leavingState) {
            case 0:
               this.logoImage = null;
               this.logoEyes = null;
               break;
            case 2:
               // The battle is kept when moving to the menu. Any other exit drops it and reloads
               // the current level's sprites.
               if(this.state != 1) {
                  this.battle = null;
                  System.gc();
                  this.loadSprites(LevelTables.LEVEL_SPRITES[this.levelIndex][0], null);
               }
               break;
            case 3:
               if(!this.autoPlay && this.lastState != 5) {
                  this.player.plusSprite.currentAnimation.stop();
               }
               break;
            case 5:
               // Tip ids start at 125, so tip 127 marks seenTips[2].
               this.gameState.seenTips[this.tipId - 125] = true;
               int nextTip = -1;
               if(this.markerAnimator != null && this.markerAnimator.frame == 0 && this.tipId == 125) {
                  // Positions carry 8 fractional bits. For example, x 2560 gives x 10.
                  this.showMessageAt(126, ((PlayerActor)this.player).position.x >> 8, ((PlayerActor)this.player).position.y >> 8, 0);
                  // After the follow-up tip closes, the game returns to play.
                  this.previousState = 3;
               }

               // Chained tips are 136 to 139, 141 to 142, 145 to 146, 149 to 150 and 151 to 152.
               if(this.tipId == 136) {
                  nextTip = 137;
               } else if(this.tipId == 137) {
                  nextTip = 138;
               } else if(this.tipId == 138) {
                  nextTip = 139;
               } else if(this.tipId == 141) {
                  nextTip = 142;
               } else if(this.tipId == 145) {
                  nextTip = 146;
               } else if(this.tipId == 151) {
                  nextTip = 152;
               } else if(this.tipId == 149) {
                  nextTip = 150;
               } else {
                  if(this.tipId == 142) {
                     this.playTime += this.gameTime - this.actionStart;
                  } else if(this.tipId == 127) {
                     this.recordHit(Constants.TIP_DATA[0][0], Constants.TIP_DATA[0][1], this.levelIndex);
                     this.hintAnimation.currentAnimation.restart();
                     this.hintUntil = this.gameTime + 2000L;
                     this.message = this.strings[Constants.TIP_DATA[0][2]] + ": " + this.strings[Constants.TIP_DATA[0][3]];
                     this.showStatLine(3, 168, screenHeight * 3 / 4);
                  }

                  // Settings are saved only when a chain ends without a next tip, and only if the
                  // save is writable.
                  if(!this.gameState.readOnly) {
                     this.gameState.savePrefs();
                  }
               }

               if(nextTip >= 0) {
                  this.showMessageAtPlayer(nextTip, 0);
                  this.previousState = 3;
               }

               if(this.tipId == 127) {
                  this.hintAnimation.currentAnimation.restart();
                  this.hintUntil = this.gameTime + 2000L;
               }

               if(this.tipId == 155) {
                  this.player.timers[0] = this.gameTime + 1500L;
                  this.playSound(6, false);
               }
               break;
            default:
               break;
            }

            this.changeState(this.state);
         }

         // Updated after the transition so each state change is handled once.
         this.lastState = this.state;
         this.keyEvents = 0;
         this.frameFlags = 0;
         switch(this.state) {
         case 0:
            this.renderFrame(this.graphics, 54);
            break;
         case 1:
            if(!this.menuReady) {
               this.renderFrame(this.graphics, 1152);
               break;
            }

            if(this.previousState == 2 && !this.menu.currentMenu.equals(this.menu.splashMenu)) {
               if(this.previousState == 2) {
                  this.renderFrame(this.graphics, 1216);
               }
               break;
            }

            this.renderFrame(this.graphics, 1174);
            break;
         case 2:
            this.renderFrame(this.graphics, 1441984);
            break;
         case 3:
            this.renderFrame(this.graphics, 196766);
            break;
         case 4:
            this.renderFrame(this.graphics, 8192);
            break;
         case 5:
            this.renderFrame(this.graphics, 4246);
            break;
         case 6:
            this.renderFrame(this.graphics, 16902);
            break;
         case 7:
            this.renderFrame(this.graphics, 32768);
            break;
         default:
            break;
         }

         if(this.queuedAction >= 0) {
            this.handleAction(this.currentAction);
            this.currentAction = this.queuedAction;
            if(this.currentAction < 0) {
               this.currentAction = 0;
            }

            this.queuedAction = -1;
         }

         // queued sounds are played one at a time once the player is idle
         if(this.pendingCommands.size() > 0 && !this.soundPlayer.isPlaying()) {
            Object[] command = (Object[])this.pendingCommands.elementAt(0);
            Boolean loop = (Boolean)command[1];
            this.playSound(((Integer)command[0]).intValue(), loop.booleanValue());
            this.pendingCommands.removeElementAt(0);
         }

         this.repaint();

         try {
            // Together with the padding above, each frame takes at least about 40 ms.
            Thread.sleep(40L);
            Thread.yield();
         } catch (Exception e) {
         }

         if(this.state == 3) {
            ++this.playTicks;
         }
      }

      // On exit, settings are saved, the exit URL is opened if one is set, and sound is stopped
      // before the MIDlet is destroyed.
      this.gameState.savePrefs();

      try {
         if(this.menu.exitUrl != null) {
            this.midlet.platformRequest(this.menu.exitUrl);
         }
      } catch (Exception e) {
      }

      this.soundPlayer.stop();
      this.midlet.notifyDestroyed();
   }
}
