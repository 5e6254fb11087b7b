import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game canvas keeps all of its state in static fields. Every loader, record and music helper
 * works on those fields rather than on the instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private final String label;
    private final int bufferSize;
    private static byte keyState = 0;
    private static boolean paused = false;
    private static long lastInputTime = 0;
    private static final int[] patternTable = new int[]{1, 3, 1, 3, 1, 3, 1, 2, 1, 2, 2, 3, 1, 1, 4, 3, 3, 2, 2, 1, 5, 2, 3, 1, 4, 1, 4, 1, 6, 1};
    private static byte pendingAction = -1;
    private static byte[][] frameData = null;
    private static byte[][] tileData = null;
    private static byte mode = 0;
    /**
     * The first five entries are the heading for the language choice, one per language. The last
     * five are the language names in the same order.
     */
    private static final String[] languageNames = new String[]{"Sprache", "Language", "Lingua", "Idioma", "Langue", "Deutsch", "English", "Italiano", "Espa\u00f1ol", "Fran\u00e7ais"};
    private static long frameCounter = 0;
    private static long frameElapsed;
    private static boolean needsRedraw = false;
    private static Image spriteSheet = null;
    private static Image backgroundImage = null;
    private static Image backgroundImage2 = null;
    private static Image bgAltImage = null;
    private static Image fontImage = null;
    private static Image cursorImage = null;
    private static Image iconImage = null;
    private static int cursorRow = 0;
    private static int lastLevel = -1;
    private static int bombCount2 = 0;
    private static int counterLimit = 6;
    private static int pauseTimer = 0;
    private static int killCount = 0;
    private static int bonus = 0;
    private static int depthBackup = 0;
    private static int bonusCount = 0;
    private static int combo2 = 0;
    private static int ammo = 0;
    private static int blinkTimer2 = 0;
    private static int displayLevel = 1;
    /**
     * Raised by the loaders and the default-record setup as each chunk completes. Each raise also
     * sets needsRedraw.
     */
    private static int progress = 1920;
    private static int delay = 200;
    private static int score2 = 0;
    private static Player music = null;
    private static int currentMusicId = -1;
    /**
     * Passed to VolumeControl.setLevel, whose range is 0 to 100. Zero means the player is also
     * muted and stopped.
     */
    private static int volume = 64;
    private static int keyBufferA = -1;
    private static int keyBufferB = -1;
    private static int keyBufferC = -1;
    private static int keyBufferD = -1;
    private static int maxLevel = 2;
    private static int bombCount = 0;
    private static int savedG = 0;
    private static int playerCount = 1;
    private static int menuIndex = 2;
    private static final int[] scoreTable;
    private static final int[] costTable;
    /**
     * Shared scratch counters. The map, sprite, page, record-table, threshold and default-record
     * methods all overwrite loopIndex2, entryScore and doneCount, so none of them may run inside
     * another's loop.
     */
    private static int loopIndex2 = 0;
    private static int entryScore = 0;
    private static int doneCount = 0;
    private static int postState = -1;

    /**
     * The slot's field is cleared before loading. An IOException therefore leaves it null, and a
     * null path only frees it. The finally block runs gc after every call, whether the load
     * succeeded or failed.
     */
    private static final void loadImage(int slot, String path) {
        try {
            switch (slot) {
                case 0:
                    spriteSheet = null;
                    if (path != null) {
                        spriteSheet = Image.createImage(path);
                    }
                    break;
                case 1:
                    backgroundImage = null;
                    if (path != null) {
                        backgroundImage = Image.createImage(path);
                    }
                    break;
                case 2:
                    backgroundImage2 = null;
                    if (path != null) {
                        backgroundImage2 = Image.createImage(path);
                    }
                    break;
                case 3:
                    fontImage = null;
                    if (path != null) {
                        fontImage = Image.createImage(path);
                    }
                    break;
                case 4:
                    iconImage = null;
                    if (path != null) {
                        iconImage = Image.createImage(path);
                    }
                    break;
                case 5:
                    cursorImage = null;
                    if (path != null) {
                        cursorImage = Image.createImage(path);
                    }
                    break;
                case 6:
                    bgAltImage = null;
                    if (path != null) {
                        bgAltImage = Image.createImage(path);
                    }
                    break;
            }
        } catch (IOException ex) {
        } finally {
            System.gc();
        }
    }

    private static final void loadMapData() {
        byte[] data = null;
        // Reads the whole resource with one read sized by available(). The entry count of 63 is
        // fixed, so the file must hold at least that many entries.
        DataInputStream din = new DataInputStream(FPG.instance.getClass().getResourceAsStream("/" + mode + ".dat"));

        try {
            data = new byte[din.available()];
            din.read(data);
            din.close();
        } catch (IOException ex) {
        }

        frameData = null;
        frameData = new byte[63][0];
        loopIndex2 = 0;

        // each entry is a length byte followed by that many data bytes
        for (int n = 0; n < frameData.length; ++n) {
            frameData[n] = null;
            // Length bytes are signed, so each entry must be 0 to 127 bytes long. A larger value
            // gives a negative array size.
            frameData[n] = new byte[data[loopIndex2++]];
            System.arraycopy(data, loopIndex2, frameData[n], 0, frameData[n].length);
            loopIndex2 += frameData[n].length;
            // Progress rises on entries 0, 4, ... 60, which is sixteen steps over the 63 entries.
            if ((n & 3) == 0) {
                ++progress;
                needsRedraw = true;
            }
        }

    }

    private static final void loadSpriteData() {
        byte[] data = null;
        DataInputStream dinHT = new DataInputStream(FPG.instance.getClass().getResourceAsStream("/h" + mode + ".dat"));

        try {
            data = new byte[dinHT.available()];
            dinHT.read(data);
            dinHT.close();
        } catch (IOException ex) {
        }

        // four groups of length-prefixed entries, each followed by a block with a 16-bit length;
        // a fifth block closes the file
        int start = 0;
        int length = 0;
        entryScore = 0;

        // Each entry adds its length plus one for its own length byte. At the end, length is the
        // byte span of the whole group, which becomes fpg_ht record 1. The group sizes 34, 5, 4
        // and 4 must match the counts loadPageData uses to split pages 0 to 3.
        for (loopIndex2 = 0; loopIndex2 < 34; ++loopIndex2) {
            length += data[entryScore];
            entryScore += data[entryScore];
            ++length;
            // Progress rises on entries 0, 4, ... 32, which is nine steps for this group.
            if ((loopIndex2 & 3) == 0) {
                ++progress;
                needsRedraw = true;
            }
            ++entryScore;
        }

        writeRecord("fpg_ht", data, start, length, true, 1);
        start += length + 2;
        // The block length is a big-endian unsigned 16-bit header, so bytes 0x01 0x2C give 300.
        // start skips only the two header bytes, while entryScore skips both the header and the
        // block.
        length = (data[entryScore] & 255) << 8 | data[entryScore + 1] & 255;
        entryScore += length + 2;
        writeRecord("fpg_ht_d", data, start, length, true, 1);
        start += length;
        length = 0;

        for (loopIndex2 = 0; loopIndex2 < 5; ++loopIndex2) {
            length += data[entryScore];
            entryScore += data[entryScore];
            ++length;
            ++entryScore;
        }

        ++progress;
        needsRedraw = true;
        writeRecord("fpg_ht", data, start, length, true, 2);
        start += length + 2;
        length = (data[entryScore] & 255) << 8 | data[entryScore + 1] & 255;
        entryScore += length + 2;
        writeRecord("fpg_ht_d", data, start, length, true, 2);
        start += length;
        length = 0;

        for (loopIndex2 = 0; loopIndex2 < 4; ++loopIndex2) {
            length += data[entryScore];
            entryScore += data[entryScore];
            ++length;
            ++entryScore;
        }

        ++progress;
        needsRedraw = true;
        writeRecord("fpg_ht", data, start, length, true, 3);
        start += length + 2;
        length = (data[entryScore] & 255) << 8 | data[entryScore + 1] & 255;
        entryScore += length + 2;
        writeRecord("fpg_ht_d", data, start, length, true, 3);
        start += length;
        length = 0;

        for (loopIndex2 = 0; loopIndex2 < 4; ++loopIndex2) {
            length += data[entryScore];
            entryScore += data[entryScore];
            ++length;
            ++entryScore;
        }

        ++progress;
        needsRedraw = true;
        writeRecord("fpg_ht", data, start, length, true, 4);
        start += length + 2;
        length = (data[entryScore] & 255) << 8 | data[entryScore + 1] & 255;
        entryScore += length + 2;
        ++progress;
        needsRedraw = true;
        writeRecord("fpg_ht_d", data, start, length, true, 4);
        // The closing block goes to fpg_ht_d record 5. Its header sits where the previous step
        // left entryScore.
        start += length + 2;
        length = (data[entryScore] & 255) << 8 | data[entryScore + 1] & 255;
        writeRecord("fpg_ht_d", data, start, length, true, 5);
    }

    /**
     * With single set, page n returns fpg_ht_d record n + 1 whole, and page 4 is the closing
     * block. Otherwise fpg_ht record n + 1 is split into 34, 5 or 4 length-prefixed entries.
     */
    private static final void loadPageData(int page, boolean single) {
        byte[] data = null;
        tileData = null;
        loopIndex2 = 0;
        int n;
        if (single) {
            data = readRecord("fpg_ht_d", page + 1);
            tileData = new byte[1][];
            n = 0;
            tileData[n] = new byte[data.length];
            System.arraycopy(data, loopIndex2, tileData[n], 0, tileData[n].length);
        } else {
            data = readRecord("fpg_ht", page + 1);
            if (page == 0) {
                tileData = new byte[34][0];
            } else if (page == 1) {
                tileData = new byte[5][0];
            } else {
                tileData = new byte[4][0];
            }

            for (n = 0; n < tileData.length; ++n) {
                tileData[n] = null;
                tileData[n] = new byte[data[loopIndex2++]];
                System.arraycopy(data, loopIndex2, tileData[n], 0, tileData[n].length);
                loopIndex2 += tileData[n].length;
            }
        }

    }

    private static final void saveSettings() {
        // Each value is cast to a byte and so must lie in -128..127. The -1 in an empty key buffer
        // is stored as 0xFF and reads back as -1.
        byte[] settings = new byte[10];
        settings[0] = (byte) keyBufferA;
        settings[1] = (byte) keyBufferB;
        settings[2] = (byte) keyBufferC;
        settings[3] = (byte) keyBufferD;
        settings[4] = (byte) maxLevel;
        settings[5] = (byte) bombCount;
        settings[6] = (byte) savedG;
        settings[7] = (byte) playerCount;
        settings[8] = (byte) volume;
        settings[9] = (byte) mode;
        writeRecord("fpg_o", settings, 0, -1, true, 1);
    }

    /**
     * Asking for the tune already playing does nothing, so repeated calls never restart it. On
     * failure the id goes back to -1, so the same tune is tried again on the next call.
     */
    private static final synchronized void playMusic(int n) {
        if (n != currentMusicId) {
            stopMusic();
            currentMusicId = n;

            try {
                music = Manager.createPlayer(FPG.instance.getClass().getResourceAsStream(n + ".mid"), "audio/midi");
                music.realize();
                // Minus one loops the tune until it is stopped.
                music.setLoopCount(-1);
                ((VolumeControl) music.getControl("VolumeControl")).setMute(volume == 0);
                ((VolumeControl) music.getControl("VolumeControl")).setLevel(volume);
                music.prefetch();
                // The player is still prefetched when muted, so raising the volume later only
                // needs start().
                if (volume != 0) {
                    music.start();
                }
            } catch (Exception ex) {
                currentMusicId = -1;
            }

        }
    }

    /**
     * Mute state, level and start/stop all follow volume. A failure clears the id so the next
     * playMusic builds a new player.
     */
    private static final void updateMusicVolume() {
        if (music != null) {
            ((VolumeControl) music.getControl("VolumeControl")).setMute(volume == 0);
            ((VolumeControl) music.getControl("VolumeControl")).setLevel(volume);

            try {
                if (volume != 0) {
                    music.start();
                } else {
                    music.stop();
                }
            } catch (Exception ex) {
                currentMusicId = -1;
            }

        }
    }

    private static final void stopMusic() {
        if (music != null) {
            // A failed stop is ignored so deallocate and close still run.
            try {
                music.stop();
            } catch (MediaException ex) {
            }

            music.deallocate();
            music.close();
            music = null;
            System.gc();
        }

        // The id is cleared even when no player exists, so the next playMusic always loads.
        currentMusicId = -1;
    }

    private static final void startMenuMusic() {
        playMusic(menuIndex);
        pauseTimer = 0;
        bombCount2 = 0;
    }

    private static final void startGameMusic() {
        pauseTimer = delay;
        playMusic(1);
        bombCount2 = counterLimit;
        // -1 means no level was chosen yet, so the first game starts at level 0.
        if (lastLevel < 0) {
            lastLevel = 0;
        }

    }

    /**
     * Returns the 1-based rank the current score2 would take, or -1 if it places nowhere. Types 0
     * and 1 look for the first stored value strictly below score2, so ties do not place. With the
     * default table, 50000 first beats 45000 and gets rank 7.
     */
    private static final int findThresholdIndex(int type, int level) {
        int rt = -1;
        byte[] data = null;
        switch (type) {
            case 0:
                data = readRecord("fpg_h1", -1);

                for (loopIndex2 = 0; loopIndex2 < 12; ++loopIndex2) {
                    doneCount = loopIndex2 * 6;
                    // The high bit of byte 3 is a flag, so only 23 bits hold the value.
                    entryScore = (data[doneCount + 3] & 127) << 16 | (data[doneCount + 4] & 255) << 8 | data[doneCount + 5] & 255;
                    if (entryScore < score2) {
                        rt = loopIndex2 + 1;
                        break;
                    }
                }
                break;
            case 1:
                data = readRecord("fpg_h2", level + 1);

                for (loopIndex2 = 0; loopIndex2 < 3; ++loopIndex2) {
                    doneCount = loopIndex2 * 6;
                    entryScore = (data[doneCount + 3] & 127) << 16 | (data[doneCount + 4] & 255) << 8 | data[doneCount + 5] & 255;
                    if (entryScore < score2) {
                        rt = loopIndex2 + 1;
                        break;
                    }
                }
                break;
            case 2:
                data = readRecord("fpg_h3", level + 1);

                for (loopIndex2 = 0; loopIndex2 < 3; ++loopIndex2) {
                    doneCount = loopIndex2 * 5;
                    entryScore = (data[doneCount + 3] & 127) << 8 | data[doneCount + 4] & 255;
                    // In this table lower is better, and a zero value marks an empty slot that any
                    // score takes. With the level 0 defaults 15, 20 and 30, a score2 of 18 gets
                    // rank 2.
                    if (entryScore > score2 || entryScore == 0) {
                        rt = loopIndex2 + 1;
                        break;
                    }
                }
        }

        return rt;
    }

    /**
     * Rows alternate between the three leading bytes of an entry and its value bytes. Without
     * flag, the high bit is stripped from the value. Any type other than 0 or 1 reads fpg_h3.
     */
    private static final void loadRecordTable(int type, int level, boolean flag) {
        byte[] data = null;
        tileData = null;
        switch (type) {
            case 0:
                data = readRecord("fpg_h1", -1);
                tileData = new byte[24][0];

                for (loopIndex2 = 0; loopIndex2 < 12; ++loopIndex2) {
                    entryScore = loopIndex2 << 1;
                    doneCount = loopIndex2 * 6;
                    tileData[entryScore] = null;
                    tileData[entryScore] = new byte[3];
                    tileData[entryScore][0] = data[doneCount];
                    tileData[entryScore][1] = data[doneCount + 1];
                    tileData[entryScore][2] = data[doneCount + 2];
                    ++entryScore;
                    tileData[entryScore] = null;
                    tileData[entryScore] = new byte[3];
                    tileData[entryScore][0] = flag ? data[doneCount + 3] : (byte) (data[doneCount + 3] & 127);
                    tileData[entryScore][1] = data[doneCount + 4];
                    tileData[entryScore][2] = data[doneCount + 5];
                }
                break;
            case 1:
                data = readRecord("fpg_h2", level + 1);
                tileData = new byte[6][0];

                for (loopIndex2 = 0; loopIndex2 < 3; ++loopIndex2) {
                    entryScore = loopIndex2 << 1;
                    doneCount = loopIndex2 * 6;
                    tileData[entryScore] = null;
                    tileData[entryScore] = new byte[3];
                    tileData[entryScore][0] = data[doneCount];
                    tileData[entryScore][1] = data[doneCount + 1];
                    tileData[entryScore][2] = data[doneCount + 2];
                    ++entryScore;
                    tileData[entryScore] = null;
                    tileData[entryScore] = new byte[3];
                    tileData[entryScore][0] = flag ? data[doneCount + 3] : (byte) (data[doneCount + 3] & 127);
                    tileData[entryScore][1] = data[doneCount + 4];
                    tileData[entryScore][2] = data[doneCount + 5];
                }
                break;
            default:
                data = readRecord("fpg_h3", level + 1);
                tileData = new byte[6][0];

                for (loopIndex2 = 0; loopIndex2 < 3; ++loopIndex2) {
                    entryScore = loopIndex2 << 1;
                    doneCount = loopIndex2 * 5;
                    tileData[entryScore] = null;
                    tileData[entryScore] = new byte[3];
                    tileData[entryScore][0] = data[doneCount];
                    tileData[entryScore][1] = data[doneCount + 1];
                    tileData[entryScore][2] = data[doneCount + 2];
                    ++entryScore;
                    tileData[entryScore] = null;
                    tileData[entryScore] = new byte[2];
                    tileData[entryScore][0] = !flag ? (byte) (data[doneCount + 3] & 127) : data[doneCount + 3];
                    tileData[entryScore][1] = data[doneCount + 4];
                }
        }

    }

    /**
     * First overwrites record index in an existing store. If the store or that record is missing,
     * it opens or creates the store and appends. The append only lands on id index when records
     * are written in order 1, 2, 3 into a fresh store. A len of zero or less is replaced by
     * data.length.
     */
    private static final synchronized void writeRecord(String name, byte[] data, int offset, int len, boolean flag, int index) {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(name, false);
            rs.setRecord(index < 1 ? 1 : index, data, offset, len > 0 ? len : data.length);
        } catch (RecordStoreException ex) {
            try {
                rs = RecordStore.openRecordStore(name, true);
                rs.addRecord(data, offset, len > 0 ? len : data.length);
            } catch (RecordStoreException ex2) {
            }
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }

    }

    /**
     * An index below 1 reads record 1. The result is null when the store or the record is missing.
     */
    private static synchronized byte[] readRecord(String name, int index) {
        RecordStore rs = null;
        byte[] rt = null;

        try {
            rs = RecordStore.openRecordStore(name, false);
            rt = rs.getRecord(index < 1 ? 1 : index);
        } catch (RecordStoreException ex) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
            }

        }

        return rt;
    }

    private static final boolean recordStoreExists(String name) {
        // Returns null when the suite has no record stores, which the loop condition covers.
        String[] rmsList = RecordStore.listRecordStores();

        for (int i = 0; rmsList != null && i < rmsList.length; ++i) {
            if (rmsList[i].equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Layout of fpg_b record 1: byte 0 is type 0, bytes 1 to 3 are type 1, bytes 4 to 6 are type 2
     * and byte 7 is type 3. Keeping index within 0 to 2 keeps each type inside its bytes.
     */
    private static final void readSetting(int type, int index) {
        byte[] data = null;
        data = readRecord("fpg_b", 1);
        switch (type) {
            case 0:
                displayLevel = data[0];
                break;
            case 1:
                displayLevel = data[index + 1];
                break;
            case 2:
                displayLevel = data[index + 4];
                break;
            case 3:
                displayLevel = data[7];
        }

    }

    /**
     * Keeps the best value per slot. A higher displayLevel is capped at 20, 10, 5 or 15 by type
     * and stored. Otherwise displayLevel takes the stored value. With 12 stored and 25 reached for
     * type 0, it stores 20 and displayLevel becomes 20.
     */
    private static final void saveSetting(int type, int index) {
        byte[] data = null;
        data = readRecord("fpg_b", 1);
        switch (type) {
            case 0:
                if (displayLevel > data[0]) {
                    displayLevel = displayLevel < 20 ? displayLevel : 20;
                    data[0] = (byte) displayLevel;
                } else {
                    displayLevel = data[0];
                }
                break;
            case 1:
                if (displayLevel > data[index + 1]) {
                    displayLevel = displayLevel < 10 ? displayLevel : 10;
                    data[index + 1] = (byte) displayLevel;
                } else {
                    displayLevel = data[index + 1];
                }
                break;
            case 2:
                if (displayLevel > data[index + 4]) {
                    displayLevel = displayLevel < 5 ? displayLevel : 5;
                    data[index + 4] = (byte) displayLevel;
                } else {
                    displayLevel = data[index + 4];
                }
                break;
            case 3:
                if (displayLevel > data[7]) {
                    displayLevel = displayLevel < 15 ? displayLevel : 15;
                    data[7] = (byte) displayLevel;
                } else {
                    displayLevel = data[7];
                }
        }

        // The record is rewritten even when nothing changed.
        writeRecord("fpg_b", data, 0, -1, true, 1);
    }

    static int getLastResult() {
        return postState;
    }

    static int resetProgress(int dummy) {
        progress = 0;
        return progress;
    }

    /**
     * Defaults are written only when the store is absent, so existing entries are never reset.
     * Record ids 1 to 30 and 1 to 15 match the level + 1 used when reading.
     */
    static void initRecords(byte type) {
        byte[] data = null;
        // each default entry is three fixed bytes followed by the value, flagged with the high bit
        switch (type) {
            case 0:
                if (!recordStoreExists("fpg_h1")) {
                    data = new byte[72];

                    for (loopIndex2 = 0; loopIndex2 < 12; ++loopIndex2) {
                        doneCount = loopIndex2 * 6;
                        data[doneCount + 0] = 6;
                        data[doneCount + 1] = 16;
                        data[doneCount + 2] = 7;
                        // The value is stored as three big-endian bytes with the flag bit set. For
                        // example, 190000 is stored as 0x82 0xE6 0x30.
                        data[doneCount + 3] = (byte) (128 | scoreTable[loopIndex2] >> 16 & 127);
                        data[doneCount + 4] = (byte) (scoreTable[loopIndex2] >> 8);
                        data[doneCount + 5] = (byte) scoreTable[loopIndex2];
                        ++progress;
                        needsRedraw = true;
                    }

                    writeRecord("fpg_h1", data, 0, -1, true, 1);
                }
                break;
            case 1:
                if (!recordStoreExists("fpg_h2")) {
                    for (loopIndex2 = 0; loopIndex2 < 30; ++loopIndex2) {
                        data = new byte[18];
                        doneCount = 0;
                        data[doneCount + 0] = 6;
                        data[doneCount + 1] = 16;
                        data[doneCount + 2] = 7;
                        data[doneCount + 3] = (byte) (128 | priceTable[loopIndex2 * 3] >> 16 & 127);
                        data[doneCount + 4] = (byte) (priceTable[loopIndex2 * 3] >> 8);
                        data[doneCount + 5] = (byte) priceTable[loopIndex2 * 3];
                        data[doneCount + 6] = 6;
                        data[doneCount + 7] = 16;
                        data[doneCount + 8] = 7;
                        data[doneCount + 9] = (byte) (128 | priceTable[loopIndex2 * 3 + 1] >> 16 & 127);
                        data[doneCount + 10] = (byte) (priceTable[loopIndex2 * 3 + 1] >> 8);
                        data[doneCount + 11] = (byte) priceTable[loopIndex2 * 3 + 1];
                        data[doneCount + 12] = 6;
                        data[doneCount + 13] = 16;
                        data[doneCount + 14] = 7;
                        data[doneCount + 15] = (byte) (128 | priceTable[loopIndex2 * 3 + 2] >> 16 & 127);
                        data[doneCount + 16] = (byte) (priceTable[loopIndex2 * 3 + 2] >> 8);
                        data[doneCount + 17] = (byte) priceTable[loopIndex2 * 3 + 2];
                        writeRecord("fpg_h2", data, 0, -1, true, loopIndex2 + 1);
                        ++progress;
                        needsRedraw = true;
                    }
                }
                break;
            case 2:
                if (!recordStoreExists("fpg_h3")) {
                    for (loopIndex2 = 0; loopIndex2 < 15; ++loopIndex2) {
                        data = new byte[15];
                        doneCount = 0;
                        data[doneCount + 0] = 6;
                        data[doneCount + 1] = 16;
                        data[doneCount + 2] = 7;
                        // The value is stored as two bytes with the flag bit set. For example, 15
                        // is stored as 0x80 0x0F.
                        data[doneCount + 3] = (byte) (128 | costTable[loopIndex2 * 3] >> 8 & 127);
                        data[doneCount + 4] = (byte) costTable[loopIndex2 * 3];
                        data[doneCount + 5] = 6;
                        data[doneCount + 6] = 16;
                        data[doneCount + 7] = 7;
                        data[doneCount + 8] = (byte) (128 | costTable[loopIndex2 * 3 + 1] >> 8 & 127);
                        data[doneCount + 9] = (byte) costTable[loopIndex2 * 3 + 1];
                        data[doneCount + 10] = 6;
                        data[doneCount + 11] = 16;
                        data[doneCount + 12] = 7;
                        data[doneCount + 13] = (byte) (128 | costTable[loopIndex2 * 3 + 2] >> 8 & 127);
                        data[doneCount + 14] = (byte) costTable[loopIndex2 * 3 + 2];
                        writeRecord("fpg_h3", data, 0, -1, true, loopIndex2 + 1);
                        ++progress;
                        needsRedraw = true;
                    }
                }
                break;
        }

    }

    static int getProgress() {
        return progress;
    }

    static int nextProgress() {
        // Returns the value before the increment.
        return progress++;
    }

    static boolean markDirty(boolean enabled) {
        needsRedraw = true;
        return true;
    }

    static int setInitialized(int value) {
        return cursorRow = 1;
    }

    static void playBonusMusic(int dummy) {
        playMusic(2);
    }

    static void loadMapSet() {
        loadMapData();
    }

    static void loadSpriteSet() {
        loadSpriteData();
    }

    static {
        // The 12 scores fall from best to worst, one per fpg_h1 slot. The 45 costs form 15 levels
        // of three rising values, one fpg_h3 record per level.
        scoreTable = new int[]{190000, 170000, 150000, 125000, 100000, 66000, 45000, 20000, 13000, 7000, 2500, 1000};
        costTable = new int[]{15, 20, 30, 13, 25, 50, 25, 45, 80, 28, 55, 80, 50, 90, 130, 17, 30, 50, 15, 35, 60, 28, 60, 120, 30, 60, 120, 65, 130, 240, 10, 20, 40, 20, 40, 80, 30, 60, 120, 60, 120, 240, 60, 120, 240};
    }
}
