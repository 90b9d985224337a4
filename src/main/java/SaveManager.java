/*
 * Holds the game's saved settings and progress in fields and keeps each of two RMS record stores
 * as one record at ID 1. The prefs store, handled by savePrefs and loadPrefs, holds language,
 * settings, tips, level progress, stars, the population grid, score, the canvas's flags table and
 * history. The player store, handled by saveProgress and loadProgress, holds the player's
 * appearance. Each record is written with DataOutputStream and read back with DataInputStream in
 * the same field order, so a save method and its load method must change together. Failures are
 * caught: the save and prefs-load methods return false, and loadProgress returns the player it was
 * given.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

final class SaveManager implements Constants {

    private GameCanvas2 game;

    private String prefsStoreName = "prefs";
    private String playerStoreName = "player";
    String languageCode;

    boolean soundOn;
    boolean vibrationOn;
    boolean hasSave;
    boolean active;
    boolean mapIntroSeen;
    boolean paused;
    boolean cleared;
    /**
     * Each star entry is stored as a 4-byte int and cast back to short on load.
     */
    short[][] levelStars;
    byte[][] population;
    int bestRewardCount;
    int score;
    boolean[] tipsSeen;
    byte[][] levelProgress;
    boolean[] levelVisited;
    /**
     * Elements must be int arrays of at least 4; savePrefs casts each one and writes four ints, so
     * any other element makes the save fail and return false.
     */
    Vector history;

    /**
     * The array sizes set here (39 tip flags, 19 levels with 6 star entries each) are also the
     * counts savePrefs writes and loadPrefs reads. Changing one changes the record layout, so
     * records saved before the change no longer line up.
     */
    SaveManager(GameCanvas2 game) {
        this.game = game;
        hasSave = false;
        history = new Vector();
        tipsSeen = new boolean[39];
        levelVisited = new boolean[19];
        levelStars = new short[19][];
        for (int i = 0; i < 19; i++) {
            levelStars[i] = new short[6];
        }
    initialize();
    }

    final void initialize() {
        // A language code kept from earlier survives; only null becomes "", because writeUTF
        // cannot write null.
        if (languageCode == null) languageCode = "";
        // Sound starts off and any playing music is stopped, while vibration starts on.
        soundOn = false;
        if (game.musicPlayer != null) {
            game.musicPlayer.stop();
        }
        vibrationOn = true;
        resetData();
    }

    /**
     * Clears progress only; languageCode, soundOn, vibrationOn and hasSave keep their values.
     */
    final void resetData() {
        active = true;
        mapIntroSeen = false;
        paused = false;
        cleared = false;
        bestRewardCount = 0;
        history = new Vector();
        score = 0;
        int i = 0;

        for (i = 0; i < tipsSeen.length; i++) {
            tipsSeen[i] = false;
        }

        for (i = 0; i < levelVisited.length; i++) {
            levelVisited[i] = false;
        }

        for (i = 0; i < levelStars.length; i++) {
            for (int j = 0; j < levelStars[i].length; j++) {
                levelStars[i][j] = 0;
            }
        }

        // savePrefs writes game.flags row by row at their current lengths, and loadPrefs reads
        // into the existing arrays. The 10-by-4 shape built here must therefore match the one
        // present when the record was saved.
        game.flags = new byte[10][];
        game.flags[0] = new byte[]{0, 0, 0, 0};
        game.flags[1] = new byte[]{0, 0, 0, 0};
        game.flags[2] = new byte[]{0, 0, 0, 0};
        game.flags[3] = new byte[]{0, 0, 0, 0};
        game.flags[4] = new byte[]{0, 0, 0, 0};
        game.flags[5] = new byte[]{0, 0, 0, 0};
        game.flags[6] = new byte[]{0, 0, 0, 0};
        game.flags[7] = new byte[]{0, 0, 0, 0};
        game.flags[8] = new byte[]{0, 0, 0, 0};
        game.flags[9] = new byte[]{0, 0, 0, 0};

        levelProgress = new byte[10][];
        levelProgress[0] = new byte[]{0, 0, 0, 0};
        // Row 1 starts with its first two entries set to 1; every other row starts at zero.
        levelProgress[1] = new byte[]{1, 1, 0, 0};
        levelProgress[2] = new byte[]{0, 0, 0, 0};
        levelProgress[3] = new byte[]{0, 0, 0, 0};
        levelProgress[4] = new byte[]{0, 0, 0, 0};
        levelProgress[5] = new byte[]{0, 0, 0, 0};
        levelProgress[6] = new byte[]{0, 0, 0, 0};
        levelProgress[7] = new byte[]{0, 0, 0, 0};
        levelProgress[8] = new byte[]{0, 0, 0, 0};
        levelProgress[9] = new byte[]{0, 0, 0, 0};

        // Copies populationBytes byte by byte, so later changes to population leave the source
        // unchanged. The source must have at least 23 rows of 19.
        population = new byte[23][];
        for (int row = 0; row < 23; row++) {
            population[row] = new byte[19];
            for (int col = 0; col < 19; col++) {
                population[row][col] = game.populationBytes[row][col];
            }
        }
    }

    final boolean savePrefs() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            
            // Ensure languageCode is never null
            if (languageCode == null) {
                languageCode = "";
            }
            dos.writeUTF(languageCode);
            
            // hasSave becomes true as soon as a save starts, even if a later write fails.
            hasSave = true;
            dos.writeBoolean(hasSave);
            dos.writeBoolean(vibrationOn);
            dos.writeBoolean(active);

            for (int i = 0; i < tipsSeen.length; i++) dos.writeBoolean(tipsSeen[i]);
            // Exactly 10 rows are written, each byte widened to a 4-byte int; loadPrefs casts them
            // back to byte.
            for (int i = 0; i < 10; i++) for (int j = 0; j < levelProgress[i].length; j++) dos.writeInt(levelProgress[i][j]);
            for (int i = 0; i < levelVisited.length; i++) dos.writeBoolean(levelVisited[i]);
            for (int i = 0; i < levelStars.length; i++) for (int j = 0; j < levelStars[i].length; j++) dos.writeInt(levelStars[i][j]);

            dos.writeBoolean(mapIntroSeen);
            // The population grid is written as exactly 23 rows of 19 single bytes, matching the
            // size resetData builds.
            for (int i = 0; i < 23; i++) for (int j = 0; j < 19; j++) dos.writeByte(population[i][j]);

            dos.writeInt(score);
            dos.writeBoolean(paused);
            dos.writeBoolean(cleared);

            for (int i = 0; i < game.flags.length; i++) {
                for (int j = 0; j < game.flags[i].length; j++) {
                    dos.writeInt(game.flags[i][j]);
                }
            }
            // The count comes first, so loadPrefs knows how many 4-int records follow.
            dos.writeInt(history.size());
            for (int i = 0; i < history.size(); i++) {
                int[] rec = (int[]) history.elementAt(i);
                dos.writeInt(rec[0]);
                dos.writeInt(rec[1]);
                dos.writeInt(rec[2]);
                dos.writeInt(rec[3]);
            }
            byte[] prefsData = out.toByteArray();
            RecordStore rsPrefs;
            // The first record added to a new store gets ID 1, so later saves overwrite that same
            // record.
            if ((rsPrefs = RecordStore.openRecordStore(prefsStoreName, true)).getNumRecords() == 0) {
                rsPrefs.addRecord(prefsData, 0, prefsData.length);
            } else {
                rsPrefs.setRecord(1, prefsData, 0, prefsData.length);
            }
            rsPrefs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes partStance, variant, torsoIndex and the slot count, then three ints per slot. A fourth
     * int, eyeColor, is written only for a slot whose partType is 2. loadProgress reads these back
     * as category, slot and variation.
     */
    final boolean saveProgress(PlayerCreature player) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);

            dos.writeInt(player.partStance);
            dos.writeInt(player.variant);
            dos.writeInt(player.torsoIndex);
            dos.writeInt(player.slots.size());

            if (player.slots.size() > 0) {
                for (int i = 0; i < player.slots.size(); i++) {
                    AnimationData part = (AnimationData) player.slots.elementAt(i);
                    dos.writeInt(part.partType);
                    dos.writeInt(part.partStyle);
                    dos.writeInt(part.partIndex);
                    if (part.partType == 2) {
                        dos.writeInt(player.eyeColor);
                    }
                }
            }
            byte[] playerData = out.toByteArray();
            RecordStore rsPlayer;
            if ((rsPlayer = RecordStore.openRecordStore(playerStoreName, true)).getNumRecords() == 0) {
                rsPlayer.addRecord(playerData, 0, playerData.length);
            } else {
                rsPlayer.setRecord(1, playerData, 0, playerData.length);
            }
            rsPlayer.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    final boolean loadPrefs() {
        try {
            RecordStore rsPrefs;
            // With create set to false, a store that does not exist throws, and the method returns
            // false. An empty store also returns false.
            if ((rsPrefs = RecordStore.openRecordStore(prefsStoreName, false)).getNumRecords() == 0) {
                rsPrefs.closeRecordStore();
                return false;
            }
            byte[] prefsData = rsPrefs.getRecord(1);
            ByteArrayInputStream in = new ByteArrayInputStream(prefsData);
            DataInputStream dis = new DataInputStream(in);

            // Fields are overwritten one at a time. A failure partway leaves the earlier fields
            // loaded and the later ones unchanged.
            languageCode = dis.readUTF();
            hasSave = dis.readBoolean();
            vibrationOn = dis.readBoolean();
            active = dis.readBoolean();

            for (int i = 0; i < tipsSeen.length; i++) tipsSeen[i] = dis.readBoolean();
            // Each value was stored as an int and is narrowed back to byte.
            for (int i = 0; i < 10; i++) for (int j = 0; j < levelProgress[i].length; j++) levelProgress[i][j] = (byte) dis.readInt();
            for (int i = 0; i < levelVisited.length; i++) levelVisited[i] = dis.readBoolean();
            for (int i = 0; i < levelStars.length; i++) for (int j = 0; j < levelStars[i].length; j++) levelStars[i][j] = (short) dis.readInt();

            mapIntroSeen = dis.readBoolean();
            for (int i = 0; i < 23; i++) for (int j = 0; j < 19; j++) population[i][j] = dis.readByte();

            score = dis.readInt();
            paused = dis.readBoolean();
            cleared = dis.readBoolean();

            for (int i = 0; i < game.flags.length; i++) {
                for (int j = 0; j < game.flags[i].length; j++) {
                    game.flags[i][j] = (byte) dis.readInt();
                }
            }
            // History is replaced, not appended to, and is rebuilt from the stored count.
            history = new Vector();
            int historyCount = dis.readInt();
            for (int i = 0; i < historyCount; i++) {
                int[] rec = new int[4];
                rec[0] = dis.readInt();
                rec[1] = dis.readInt();
                rec[2] = dis.readInt();
                rec[3] = dis.readInt();
                history.addElement(rec);
            }
            rsPrefs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    final PlayerCreature loadProgress(PlayerCreature player) {
        try {
            RecordStore rsPlayer;
            // An empty store returns the player unchanged. Any exception is swallowed, and the
            // player comes back with whatever fields were read before it.
            if ((rsPlayer = RecordStore.openRecordStore(playerStoreName, false)).getNumRecords() == 0) {
                rsPlayer.closeRecordStore();
                return player;
            }
            byte[] playerData = rsPlayer.getRecord(1);

            ByteArrayInputStream inPlayer = new ByteArrayInputStream(playerData);
            DataInputStream dis = new DataInputStream(inPlayer);

            player.partStance = dis.readInt();
            player.variant = dis.readInt();
            player.torsoIndex = dis.readInt();
            // The sprite is applied with category -1 and the torso index before any slot is read.
            player.setPlayerSprite(-1, player.torsoIndex);

            int slotCount = dis.readInt();
            if (slotCount > 0) {
                for (int i = 0; i < slotCount; i++) {
                    int category = dis.readInt();
                    int slot = dis.readInt();
                    int variation = dis.readInt();
                    int eyeColor = -1;
                    // The extra eyeColor int exists only for category 2, mirroring saveProgress,
                    // or every later slot would be read misaligned.
                    if (category == 2) {
                        eyeColor = dis.readInt();
                        player.eyeColor = eyeColor;
                    }
                    player.setPlayerSprite(category, slot);
                    player.addSlotAt(category, slot, variation, eyeColor);
                }
                // Slots are sorted once, after all of them have been added, and only when at least
                // one was stored.
                player.sortSlots();
            }
            rsPlayer.closeRecordStore();
        } catch (Exception e) {
        }
        return player;
    }
}
