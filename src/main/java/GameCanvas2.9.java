import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

/**
 * Game screen that spawns and places units, loads part placements and drives on-screen messages.
 */
public final class GameCanvas2 extends RegionCanvas implements Runnable, Constants {
    private static int[] valueTable;
    MIDlet midlet;
    private boolean stopped;
    SaveManager saveManager;
    MenuController menu;
    boolean running;
    boolean running2;
    boolean active;
    private boolean isRunning;
    int state;
    int lives;
    int phase;
    int levelNumber;
    private boolean hasUnlock;
    private int eventID;
    private String tempMessage2;
    private String helpMsg;
    private boolean alive;
    boolean hasSavedGame;
    private long startTime;
    private long messageCounter;
    private long lastTime;
    private long delay;
    private long trapsPlaced;
    private int eventValue;
    private int hidingTime2;
    String[] strings;
    BitmapFont font;
    private int bossSubState;
    private int animationStart;
    private int menuStart;
    private int menuIndex;
    private int mapWidth;
    private int mapHeight;
    Point cameraPos;
    PlayerCreature player;
    SpriteState[] actors;
    Vector actors2;
    Vector[] objectsByType;
    SpriteSheet ringSprite;
    Animator dirtEnemy;
    Animator explonestSheet;
    Animator exploderSheet;
    private Animator chompEnemy;
    private Animator boomEnemy;
    Animator ambushSheet;
    private Animator rockTentacleEnemy;
    private Animator chargerSheet;
    private Animator sallyEnemy;
    AnimatedSprite animator2;
    private AnimatedSprite angryAlert;
    private AnimatedSprite bottomBar;
    int attackType;
    int mode;
    int levelIndex;
    int eventCode;
    private Vector messageQueue;
    private int idleCount;
    Unit bossUnit;
    static int screenWidth;
    static int screenHeight;

    private void spawnEnemies(int levelType) {
        for (int type = 0; type < saveManager.mapData.length; type++) {
            for (int i = 0; i < saveManager.mapData[type][levelType]; i++) {
                Unit u = null;
                boolean fixed = true;
                switch (type) {
                case 0:
                {
                    // Type 0 is a paused copy of the player, built from saved progress. Its radius
                    // is tripled so other units are placed further away from it.
                    PlayerCreature real = new PlayerCreature(this, 0, 0, false);
                    real.initSprites();
                    saveManager.loadProgress(real);
                    real.paused = true;
                    real.refreshSprites();
                    u = real;
                    u.radius *= 3;
                    break;
                }
                case 1:
                    u = new Fighter(this, 0, 0, levelIndex-2);
                    break;
                case 2:
                case 19:
                    u = new TimedActor(this, 0, 0, type);
                    break;
                case 3:
                case 16:
                    u = new FollowerActor(this, 0, 0, type);
                    break;
                case 4:
                    if (dirtEnemy == null)
                        dirtEnemy = new Animator("slug", 106, 75);
                    u = new Turret(this, 0, 0);
                    break;
                case 5:
                    if (explonestSheet == null) {
                        explonestSheet = new Animator("explonest", 21, 14);
                        exploderSheet = new Animator("exploder", 19, 12);
                    }
                    u = new TurretSprite(this, 0, 0);
                    u.stance = 2;
                    // When several bosses spawn, bossUnit keeps the last one created.
                    bossUnit = u;
                    u.target = player;
                    fixed = false;
                    break;
                case 6:
                    if (ambushSheet == null)
                        ambushSheet = new Animator("ambush", 2, 2);
                    u = new Hunter(this, 0, 0);
                    break;
                case 7:
                    u = new TargetedEnemy(this, 0, 0, levelIndex-5);
                    break;
                case 8:
                    if (boomEnemy == null) {
                        boomEnemy = new Animator("ice_worm", 34, 22);
                        ringSprite = new SpriteSheet("worm_spit", 115);
                    }
                    u = new SpawnerEnemy(this, 0, 0, 8, boomEnemy);
                    u.stance = 2;
                    u.target = player;
                    fixed = false;
                    bossUnit = u;
                    break;
                case 11:
                    if (rockTentacleEnemy == null)
                        rockTentacleEnemy = new Animator("rocktopus", 102, 71);
                    u = new Trap(this, 0, 0, 11, rockTentacleEnemy);
                    u.stance = 2;
                    actors2.addElement(u);
                    u.target = player;
                    bossUnit = u;
                    fixed = false;
                    break;
                case 12:
                    u = new ShooterTower(this, 0, 0, levelIndex-8, chompEnemy);
                    break;
                case 14:
                    if (chargerSheet == null)
                        chargerSheet = new Animator("charger_boss", 11, 8);
                    u = new Chaser(this, 0, 0, 14, chargerSheet, 3);
                    u.stance = 2;
                    u.target = player;
                    u.state = 4;
                    bossUnit = u;
                    break;
                case 17:
                    u = new Spawner(this, 0, 0);
                    break;
                case 18:
                    u = new Spider(this, 0, 0, sallyEnemy, levelIndex-11);
                    break;
                }
                // Types with no case, such as 9, 10, 13 and 15, spawn nothing.
                if (u == null) {
                    continue;
                }
                // Types 5, 8 and 11 are not placed here.
                if (fixed) {
                    placeSprite(u, null);
                }
                if (type == 0) {
                    // the player faces the first spawn point
                    SpriteState spawnPoint = (SpriteState) objectsByType[0].elementAt(0);
                    // Needs at least one type 0 spawn object on the map.
                    u.facing = u.heading = directionBetween(u.position, new Point(spawnPoint.timers[5], spawnPoint.timers[6]));
                }
                u.lastPosition.assignFrom(u.position);
                // Type 11 was already added inside the switch. Skipping it here stops it being
                // listed twice.
                if (type != 11)
                    actors2.addElement(u);
                animateLoading();
            }
        }
    }

    final void placeSprite(Unit s, Point p) {
        // angle of the next try; steps by 32 and wraps as a byte
        byte col = -32;
        // distance from the anchor, grows every 8 tries
        int n = 1;
        // Gives up after 400 tries. If every try fails, the unit keeps the last in-bounds
        // candidate it was given.
        for (int i = 0; i < 400;) {
            col += 32;
            randomInt(screenWidth);
            int x, y;
            if (p != null) {
                i++;
                // After every eight tries the ring moves 11 units further out. Try 8 uses n = 12,
                // and try 16 uses n = 23.
                if (i % 8 == 0) {
                    n = n + 11;
                }
                x = (p.x >> 8) + (cosLookup(col) * (n << 8) >> 8 >> 8);
                y = (p.y >> 8) + (sinLookup(col) * (n << 8) >> 8 >> 8);
            } else if (objectsByType[s.type].size() > 0) {
                i++;
                SpriteState s2 = null;
                // Turrets prefer a spawn point whose timers[10] is 40 or 43 and that is not yet
                // marked taken. Code 40 faces 128 and code 43 faces 192.
                if (s.type == 4) {
                    boolean b = false;
                    for (int j = 0; j < objectsByType[s.type].size(); j++) {
                        s2 = (SpriteState) objectsByType[s.type].elementAt(j);
                        if ((s2.timers[10] == 40 || s2.timers[10] == 43)
                                && !s2.flags[3]) {
                            b = true;
                            s.scriptIndex = j;
                            if (s2.timers[10] == 40)
                                ((Turret) s).heading=((Turret) s).facing = 128;
                            else
                                ((Turret) s).heading=((Turret) s).facing = 192;
                            ((Turret) s).phase = 1;
                            break;
                        }
                    }
                    if (!b) {
                        s.scriptIndex = randomInt(objectsByType[s.type].size());
                        s2 = (SpriteState) objectsByType[s.type]
                                .elementAt(s.scriptIndex);
                    }
                } else {
                    s.scriptIndex = randomInt(objectsByType[s.type].size());
                    s2 = (SpriteState) objectsByType[s.type]
                            .elementAt(s.scriptIndex);
                }
                if (i % 8 == 0) {
                    n = n + 11;
                }
                // Candidates circle the centre of the spawn object, measured from its top-left
                // corner plus half its size.
                if (s2.primaryAnim == null) {
                    x = s2.timers[5] + (s2.sprite.getWidth() >> 1)
                            + (n * cosLookup(col) >> 8);
                    y = s2.timers[6] + (s2.sprite.getHeight() >> 1)
                            + (n * sinLookup(col) >> 8);
                } else {
                    x = s2.timers[5] + (s2.primaryAnim.width >> 1)
                            + (n * cosLookup(col) >> 8);
                    y = s2.timers[6] + (s2.primaryAnim.height >> 1)
                            + (n * sinLookup(col) >> 8);
                }
            } else {
                x = randomInt(mapWidth);
                y = randomInt(mapHeight);

                i++;
            }

            if (x <= mapWidth && y <= mapHeight) {
                s.position = new Point(x, y);
                boolean blocked = false;
                for (int k = 0; k < actors.length; k++) {
                    SpriteState obstacle;
                    if ((obstacle = actors[k]) != null
                            && (!obstacle.flags[1] && !obstacle.flags[4] || obstacle.timers[10] == 109)) {
                        short left = obstacle.timers[1];
                        short top = obstacle.timers[2];
                        short width = obstacle.timers[3];
                        short height = obstacle.timers[4];
                        boolean hit = false;
                        // timers[0] selects the shape. Shape 0 is a rectangle at timers[1..4],
                        // widened on every side by the unit's radius.
                        switch (obstacle.timers[0]) {
                        case 0:
                            hit = x + s.radius > left
                                    && x - s.radius < left + width
                                    && y + s.radius > top
                                    && y - s.radius < top + height;
                            break;
                        case 1:
                        {
                            // round obstacle: timers[3] holds its radius
                            int reach = s.radius + width;
                            int dx = x - left;
                            int dy = y - top;
                            hit = (sqrtFixed(dx * dx + dy * dy) >> 8) < reach;
                            break;
                        }
                        }

                        if (hit) {
                            blocked = true;
                            break;
                        }
                    }
                }

                if (!blocked) {
                    boolean crowded = false;
                    for (int k = 0; k < actors2.size(); k++) {
                        Unit other;
                        // Skips the unit itself and units marked attacked.
                        if (!(other = (Unit) actors2.elementAt(k)).equals(s) && !other.attacked) {
                            int reach = other.radius + s.radius;
                            int dx = (s.position.x - other.position.x) >> 8;
                            int dy = (s.position.y - other.position.y) >> 8;
                            int distSq = dx * dx + dy * dy;
                            // negative squares mean the distance overflowed
                            if (dx * dx >= 0 && dy * dy >= 0 && distSq >= 0
                                    && (sqrtFixed(distSq) >> 8) < reach) {
                                crowded = true;
                                break;
                            }
                        }
                    }

                    if (!crowded)
                        break;
                }
            }
        }
        // Marks the turret's spawn point as taken so the next turret looks for another one.
        if (s.type == 4)
            ((SpriteState) objectsByType[s.type].elementAt(s.scriptIndex)).flags[3] = true;
        s.health = s.maxHealth;
        // Bosses have stance 2 and keep the target set in spawnEnemies. That is why spawnEnemies
        // sets stance and target before placing a fixed boss such as type 14.
        if (s.type != 2 && s.stance != 2) {
            s.dying = 0;
            s.enterIdle();
            s.target = null;
        }
    }

    private void showCenteredText(int id, String m, int style) {
        // Centres on the current view. The style argument is not used, and the duration is always
        // 1.
        showMessageInternal(id, m, (cameraPos.x >> 8) + (screenWidth >> 1),
                (cameraPos.y >> 8) + (screenHeight >> 1), 1);
    }

    final void showMessageAtPlayer(int id, int duration) {
        showMessageAt(id, (cameraPos.x >> 8) + (screenWidth >> 1),
                (cameraPos.y >> 8) + (screenHeight >> 1), duration);
    }

    final void showMessageAt(int id, int x, int y, int duration) {
        showMessageInternal(id, strings[0], x, y, duration);
    }

    private void showMessageInternal(int id, String fullMsg,
            int x, int y, int duration) {
        // The id must be 125 or more, because unlocked is indexed by id - 125. Nothing is shown
        // once the message is already unlocked.
        if (!saveManager.unlocked[id - 125]) {
            eventCode = id;
            hidingTime2 = duration;
            delay = 0;
            if (eventCode == 154 && levelIndex != 0) {
                helpMsg = strings[154];
            } else if (eventCode == 157)
                helpMsg = strings[282];
            else
                helpMsg = strings[21];
            // Passing strings[0] as the text means "use strings[id]". Any text equal to strings[0]
            // is replaced in the same way.
            if (fullMsg.equals(strings[0]))
                tempMessage2 = strings[eventCode];
            else
                tempMessage2 = fullMsg;
            // Wraps the text to the screen width minus a 4-pixel margin.
            char[] arr = font.wrapText(tempMessage2, screenWidth - 4);
            tempMessage2 = new String(arr);
            state = 5;
            if (id == 137) {
                bottomBar.currentAnimation = bottomBar.animations[0];
                bottomBar.currentAnimation.start();
                attackType = 1;
            } else if (id == 138) {
                angryAlert.currentAnimation = angryAlert.animations[0];
                angryAlert.currentAnimation.start();
                attackType = 2;
            }
            // Eases the camera so that (x, y) ends up at the centre of the screen.
            cameraPos.easeTo(x - (screenWidth >> 1), y - (screenHeight >> 1),
                    8);
        }
    }

    private Vector[][] loadPartPlacements(int levelNum) {
        // The result holds 9 chapters of 10 placement slots each.
        Vector levels[][] = new Vector[9][];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new Vector[10];
        }
        InputStream in = midlet.getClass().getResourceAsStream(
                "/part_placements_" + Integer.toString(levelNum) + ".bin");
        DataInputStream dis = new DataInputStream(in);
        int chapter = 0, mapIndex = 0;

        // File format: a record count, then for each record a point count followed by x, y and
        // type for each point, all stored as var-ints.
        int n = readVarInt(dis);

        for (int i = 0; i < n; i++) {
            animateLoading();
            int n2 = readVarInt(dis);
            Vector vTypes = new Vector();
            Vector coords = new Vector();
            for (int j = 0; j < n2; j++) {
                int x = readVarInt(dis);
                int y = readVarInt(dis);
                int type = readVarInt(dis);
                vTypes.addElement(buildPlacementData(x, y, type));
                // Keeps the raw coordinates so slots 0 and 2 can be duplicated below.
                coords.addElement(new short[] { (short) (x), (short) (y) });
            }
            levels[chapter][mapIndex] = vTypes;
            // slots 0 and 2 are followed by a second copy of the same placements
            if (mapIndex == 0 || mapIndex == 2) {
                Vector copies = new Vector();
                for (int m = 0; m < vTypes.size(); m++) {
                    byte[] b = (byte[]) vTypes.elementAt(m);
                    short[] s = (short[]) coords.elementAt(m);
                    // The copy is rebuilt from the saved coordinates rather than reusing the
                    // arrays, so the two slots never share byte arrays.
                    copies.addElement(buildPlacementData(s[0], s[1], b[0]));
                }
                levels[chapter][mapIndex+1] = copies;
                mapIndex += 1;
            }
            mapIndex += 1;
            // Every eighth record starts a new chapter. A file with more than 72 records would
            // index past the nine chapters.
            if ((i + 1) % 8 == 0) {
                mapIndex = 0;
                chapter += 1;
            }
        }
        return levels;
    }

    // type, a flag, then 9 x offsets and 9 y offsets around (x, y)
    static byte[] buildPlacementData(int x, int y, int type) {
        // Layout: b[0] is the type, b[1] is 1, b[2..10] hold 9 x offsets and b[11..19] hold 9 y
        // offsets. Each offset is truncated to a byte.
        byte[] b = new byte[20];
        b[0] = (byte) type;
        b[1] = 1;
        for(int i=0;i<9;i++){
            // Angles are i * 32. Indices 0-1 map to direction 0, 2-3 to 5, 4-5 to 3 and 6-8 to 6.
            // For example, i = 3 gives angle 96 and direction 5.
            int angle = i << 5;
            int direction = angle <= 32 ? 0
                    : (angle <= 96 ? 5
                            : (angle <= 160 ? 3
                                    : 6));
            Point p = Point.createOriented(x, y, 79,
                    79, direction);
            // x is fixed point with 8 fraction bits, so this subtracts 40 whole units.
            p.x -= 5*8 << 8;
            p.y -= 5*8 << 8;
            b[i+2] = (byte) (p.x >> 8);
            b[i+11] = (byte) (p.y >> 8);
        }
        return b;
    }

    final void resetGame() {
        // Data is reset before preferences are saved, so the saved preferences reflect the reset.
        saveManager.resetData();
        hasSavedGame = true;
        idleCount = 0;
        updateThreshold();
        messageQueue.removeAllElements();
        alive = false;
        saveManager.savePrefs();
        if (player != null) {
            animator2.currentAnimation.reset();
            player.energyBase = 0;
            player.resetState(false);
            player.charging = false;
            player.resetRound(true);
            // Saves progress only after the player state has been reset, so the reset state is
            // what gets stored.
            saveManager.saveProgress(player);
            player.heading = 192;
            player.facing = 192;
        }
    }

    final void queueMessage(int msgID, String text, Point anchorPoint,
            BitmapFont font2, int fadeOutTime, int fadeOutTime2) {
        // Slots: 0 id, 1 text, 2 anchor, 3 font, 4 and 5 fade times. The numbers are boxed because
        // a Vector holds only objects.
        Object[] msgData = new Object[6];

        msgData[0] = new Integer(msgID);
        msgData[1] = text;
        msgData[2] = anchorPoint;
        msgData[3] = font2;
        msgData[4] = new Integer(fadeOutTime);
        msgData[5] = new Integer(fadeOutTime2);
        messageQueue.addElement(msgData);
    }
}
