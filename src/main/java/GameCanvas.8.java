import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every instance shares one game, one set of save slots and one sound
 * setup.
 */
public final class GameCanvas extends Canvas implements Drawable, Updatable, Tickable, Runnable {
  static int frameCount;

  private static boolean paused3;

  static int tickCount;

  static boolean needsRepaint;

  private static Unit[] actors;

  private static int[] itemCounts;

  private static int[][] levelData;

  private static int[] rowOffsets;

  private static int[] rowCounts;

  static int[][] gridData;

  public static int screenId;

  private static int nextState;

  public static int elapsedTime;

  private static int[] menuItemsD;

  private static int[] defaultRows;

  private static int[] defaultSlots;

  private static boolean hasSave;

  private static int[] columnMeta;

  private static int[] colWidths;

  private static int[] mainMenu;

  private static int[] cursorPositions;

  private static int[] angles;

  public static int currentLevel2;

  /**
   * Raw record bytes for each save slot, laid out as loadSlot and saveSlot read and write them.
   */
  private static byte[][] tileData;

  /**
   * Unpacked slot values indexed [slot][field]. Single-byte fields use the same index as their
   * byte offset; packed ints use the index of their block start plus the int number.
   */
  public static int[][] bestScores2;

  private static byte[] rawData;

  private static int bufferPos;

  private static byte[] decodeBuffer;

  private static boolean soundOn;

  private static boolean isMusicOn;

  private static boolean isHintOn;

  private static int lastSfx;

  private static int lastTrack;

  private static int[] cursorIndexes;

  private static boolean cheatEnabled;

  private static String[] labels2;

  private static String statusText;

  private static boolean hazardOn;

  private static boolean[] collisionD;

  private static int[] cellStates;

  private static boolean hasExtraData;

  private static int creditsSpeed;

  public static boolean paused2;

  public static Sprite[] sprites;

  private static boolean cameraLocked;

  private static boolean cameraShake;

  private static boolean cameraPaused;

  private static boolean cameraReset;

  private static boolean alternateHint;

  public static Graphics screenGraphics = null;

  private static long currentTime;

  private static Display display;

  private static long elapsedMillis;

  // Reads a save slot record; a missing or invalid record resets all four slots.
  private static void loadSlot(int slot) {
    Object store = null;
    try {
      // RMS record ids start at 1, so slot s lives in record s + 1.
      store = RecordStore.openRecordStore("Sally_s_Studio", true);
      if (((RecordStore) store).getNumRecords() > 0)
        tileData[slot] = ((RecordStore) store).getRecord(slot + 1);
      ((RecordStore) store).closeRecordStore();
    } catch (Exception exception) {
    }
    // Any slot that is unreadable, shorter than 394 bytes or lacking the marker 1 in byte 0 resets
    // all four slots. Each is rebuilt, saved and reloaded, so the reload sees the marker that
    // saveSlot writes.
    if (tileData[slot] == null || tileData[slot].length < 394 || tileData[slot][0] != 1) {
      for (int i = 0; i < 4; i++) {
        initTileTable(i);
        saveSlot(i);
        loadSlot(i);
      }
      currentLevel2 = 0;
    } else {
      creditsSpeed = tileData[slot][1];
      creditsSpeed = angles[0];
      if (bestScores2 == null) {
        bestScores2 = new int[4][394];
      }
      // Bytes 7 to 10 form one big-endian int; the & 255 masks undo byte sign extension, e.g. 0x00
      // 0x00 0x01 0x2C gives 300.
      bestScores2[slot][7] = ((tileData[slot][7] & 255) << 24) + ((tileData[slot][8] & 255) << 16) + ((tileData[slot][9] & 255) << 8) + (tileData[slot][10] & 255);
      // Single-byte fields are copied sign-extended, so stored values above 127 read back as
      // negative.
      bestScores2[slot][11] = tileData[slot][11];
      bestScores2[slot][12] = tileData[slot][12];
      bestScores2[slot][13] = tileData[slot][13];
      bestScores2[slot][14] = tileData[slot][14];
      bestScores2[slot][15] = tileData[slot][15];
      bestScores2[slot][16] = tileData[slot][16];
      bestScores2[slot][17] = tileData[slot][17];
      bestScores2[slot][18] = tileData[slot][18];
      bestScores2[slot][19] = tileData[slot][19];
      bestScores2[slot][20] = tileData[slot][20];
      bestScores2[slot][21] = tileData[slot][21];
      bestScores2[slot][22] = tileData[slot][22];
      bestScores2[slot][23] = tileData[slot][23];
      bestScores2[slot][24] = tileData[slot][24];
      bestScores2[slot][25] = tileData[slot][25];
      bestScores2[slot][26] = tileData[slot][26];
      bestScores2[slot][27] = tileData[slot][27];
      bestScores2[slot][28] = tileData[slot][28];
      bestScores2[slot][29] = tileData[slot][29];
      bestScores2[slot][30] = tileData[slot][30];
      bestScores2[slot][31] = tileData[slot][31];
      bestScores2[slot][32] = tileData[slot][32];
      bestScores2[slot][33] = tileData[slot][33];
      bestScores2[slot][34] = tileData[slot][34];
      bestScores2[slot][35] = tileData[slot][35];
      bestScores2[slot][36] = tileData[slot][36];
      bestScores2[slot][37] = tileData[slot][37];
      bestScores2[slot][38] = tileData[slot][38];
      bestScores2[slot][39] = tileData[slot][39];
      bestScores2[slot][40] = tileData[slot][40];
      bestScores2[slot][41] = tileData[slot][41];
      // Thirty-five ints packed four bytes each in bytes 42 to 181 land in fields 42 to 76, e.g.
      // int 2 comes from bytes 50 to 53.
      for (int i = 0; i < 35; i++) {
        bestScores2[slot][42 + i] = ((tileData[slot][42 + (i << 2)] & 255) << 24) + ((tileData[slot][42 + (i << 2) + 1] & 255) << 16) + ((tileData[slot][42 + (i << 2) + 2] & 255) << 8) + (tileData[slot][42 + (i << 2) + 3] & 255);
      }
      // Seven ints from bytes 182 to 209 land in fields 182 to 188.
      for (int i = 0; i < 7; i++) {
        bestScores2[slot][182 + i] = ((tileData[slot][182 + (i << 2)] & 255) << 24) + ((tileData[slot][182 + (i << 2) + 1] & 255) << 16) + ((tileData[slot][182 + (i << 2) + 2] & 255) << 8) + (tileData[slot][182 + (i << 2) + 3] & 255);
      }
      for (int i = 0; i < 35; i++) {
        bestScores2[slot][322 + i] = tileData[slot][322 + i];
        // cellStates mirrors these 35 values for the slot just loaded.
        cellStates[i] = bestScores2[slot][322 + i];
      }
      bestScores2[slot][357] = tileData[slot][357];
      bestScores2[slot][358] = tileData[slot][358];
      bestScores2[slot][359] = tileData[slot][359];
      bestScores2[slot][360] = tileData[slot][360];
      bestScores2[slot][361] = tileData[slot][361];
      bestScores2[slot][362] = tileData[slot][362];
      bestScores2[slot][375] = tileData[slot][375];
      currentLevel2 = slot;
      // The name is ten bytes at 363 to 372; trim drops padding and zero bytes.
      byte[] tempArr = new byte[10];
      for (int i = 0; i < 10; i++) {
        tempArr[i] = tileData[slot][363 + i];
      }
      labels2[slot] = new String(tempArr).trim();
      cameraLocked = bestScores2[slot][357] == 1;
      cameraShake = bestScores2[slot][358] == 1;
      cameraPaused = bestScores2[slot][359] == 1;
      cameraReset = bestScores2[slot][360] == 1;
      alternateHint = bestScores2[slot][362] == 1;
      // Bytes 377 to 380 form one big-endian int, read the same way as bytes 7 to 10.
      bestScores2[slot][377] = ((tileData[slot][377] & 255) << 24) + ((tileData[slot][378] & 255) << 16) + ((tileData[slot][379] & 255) << 8) + (tileData[slot][380] & 255);
      bestScores2[slot][376] = tileData[slot][376];
      bestScores2[slot][381] = tileData[slot][381];
      for (int i = 0; i < 7; i++) {
        bestScores2[slot][382 + i] = tileData[slot][382 + i];
      }
      bestScores2[slot][389] = tileData[slot][389];
      bestScores2[slot][390] = tileData[slot][390];
      bestScores2[slot][391] = tileData[slot][391];
      bestScores2[slot][392] = tileData[slot][392];
      hasExtraData = bestScores2[slot][391] == 1;
    }
  }

  // Packs the slot's values into its record (ints as four big-endian bytes) and stores it.
  public static void saveSlot(int slot) {
    Object store = null;
    byte[] nameBytes = null;
    try {
      store = RecordStore.openRecordStore("Sally_s_Studio", true);
      // The record is rebuilt through initTileTable only when the store has no record for this
      // slot yet.
      if (slot >= ((RecordStore) store).getNumRecords() || ((RecordStore) store).getRecord(slot + 1) == null) {
        initTileTable(slot);
      }
      ((RecordStore) store).closeRecordStore();
    } catch (Exception exception) {
    }
    // Byte 0 set to 1 is the marker loadSlot requires before it trusts the record.
    tileData[slot][0] = 1;
    tileData[slot][1] = (byte) creditsSpeed;
    tileData[slot][2] = (byte) ((soundOn || isMusicOn) ? 1 : 0);
    // The byte cast keeps only the low eight bits, so >> and >>> give the same stored byte here.
    tileData[slot][7] = (byte) (bestScores2[slot][7] >> 24);
    tileData[slot][8] = (byte) (bestScores2[slot][7] >>> 16);
    tileData[slot][9] = (byte) (bestScores2[slot][7] >>> 8);
    tileData[slot][10] = (byte) (bestScores2[slot][7]);
    tileData[slot][11] = (byte) bestScores2[slot][11];
    tileData[slot][12] = (byte) bestScores2[slot][12];
    tileData[slot][13] = (byte) bestScores2[slot][13];
    tileData[slot][14] = (byte) bestScores2[slot][14];
    tileData[slot][15] = (byte) bestScores2[slot][15];
    tileData[slot][16] = (byte) bestScores2[slot][16];
    tileData[slot][17] = (byte) bestScores2[slot][17];
    tileData[slot][18] = (byte) bestScores2[slot][18];
    tileData[slot][19] = (byte) bestScores2[slot][19];
    tileData[slot][20] = (byte) bestScores2[slot][20];
    tileData[slot][21] = (byte) bestScores2[slot][21];
    tileData[slot][22] = (byte) bestScores2[slot][22];
    tileData[slot][23] = (byte) bestScores2[slot][23];
    tileData[slot][24] = (byte) bestScores2[slot][24];
    tileData[slot][25] = (byte) bestScores2[slot][25];
    tileData[slot][26] = (byte) bestScores2[slot][26];
    tileData[slot][27] = (byte) bestScores2[slot][27];
    tileData[slot][28] = (byte) bestScores2[slot][28];
    tileData[slot][29] = (byte) bestScores2[slot][29];
    tileData[slot][30] = (byte) bestScores2[slot][30];
    tileData[slot][31] = (byte) bestScores2[slot][31];
    tileData[slot][32] = (byte) bestScores2[slot][32];
    tileData[slot][33] = (byte) bestScores2[slot][33];
    tileData[slot][34] = (byte) bestScores2[slot][34];
    tileData[slot][35] = (byte) bestScores2[slot][35];
    tileData[slot][36] = (byte) bestScores2[slot][36];
    tileData[slot][37] = (byte) bestScores2[slot][37];
    tileData[slot][38] = (byte) bestScores2[slot][38];
    tileData[slot][39] = (byte) bestScores2[slot][39];
    tileData[slot][40] = (byte) bestScores2[slot][40];
    tileData[slot][41] = (byte) bestScores2[slot][41];
    // Same layout that loadSlot reads: int i goes to bytes 42 + 4i to 45 + 4i, high byte first.
    for (int i = 0; i < 35; i++) {
      tileData[slot][42 + (i << 2)] = (byte) (bestScores2[slot][42 + i] >> 24);
      tileData[slot][42 + (i << 2) + 1] = (byte) (bestScores2[slot][42 + i] >>> 16);
      tileData[slot][42 + (i << 2) + 2] = (byte) (bestScores2[slot][42 + i] >>> 8);
      tileData[slot][42 + (i << 2) + 3] = (byte) (bestScores2[slot][42 + i]);
    }
    for (int i = 0; i < 7; i++) {
      tileData[slot][182 + (i << 2)] = (byte) (bestScores2[slot][182 + i] >> 24);
      tileData[slot][182 + (i << 2) + 1] = (byte) (bestScores2[slot][182 + i] >>> 16);
      tileData[slot][182 + (i << 2) + 2] = (byte) (bestScores2[slot][182 + i] >>> 8);
      tileData[slot][182 + (i << 2) + 3] = (byte) (bestScores2[slot][182 + i]);
    }
    for (int i = 0; i < 35; i++) {
      tileData[slot][322 + i] = (byte) bestScores2[slot][322 + i];
    }
    tileData[slot][357] = (byte) bestScores2[slot][357];
    tileData[slot][358] = (byte) bestScores2[slot][358];
    tileData[slot][359] = (byte) bestScores2[slot][359];
    tileData[slot][360] = (byte) bestScores2[slot][360];
    tileData[slot][361] = (byte) bestScores2[slot][361];
    tileData[slot][362] = (byte) bestScores2[slot][362];
    // An empty name leaves the stored name bytes as they are. The name is written into the record
    // of currentLevel2, and loading reads back only ten bytes from 363.
    if (statusText.length() > 0) {
      nameBytes = statusText.getBytes();
      for (int i = 0; i < nameBytes.length; i++) {
        tileData[currentLevel2][363 + i] = nameBytes[i];
      }
      labels2[currentLevel2] = statusText;
    }
    tileData[slot][374] = (byte) bestScores2[slot][374];
    tileData[slot][375] = (byte) bestScores2[slot][375];
    tileData[slot][377] = (byte) (bestScores2[slot][377] >> 24);
    tileData[slot][378] = (byte) (bestScores2[slot][377] >> 16);
    tileData[slot][379] = (byte) (bestScores2[slot][377] >> 8);
    tileData[slot][380] = (byte) bestScores2[slot][377];
    tileData[slot][376] = (byte) bestScores2[slot][376];
    tileData[slot][381] = (byte) bestScores2[slot][381];
    for (int i = 0; i < 7; i++) {
      tileData[slot][382 + i] = (byte) bestScores2[slot][382 + i];
    }
    tileData[slot][389] = (byte) bestScores2[slot][389];
    tileData[slot][390] = (byte) bestScores2[slot][390];
    tileData[slot][391] = (byte) bestScores2[slot][391];
    tileData[slot][392] = (byte) bestScores2[slot][392];
    try {
      store = RecordStore.openRecordStore("Sally_s_Studio", true);
      // addRecord takes the next free id, so slot ids line up with records only if slots are first
      // added in order 0 to 3.
      if (slot < ((RecordStore) store).getNumRecords() && ((RecordStore) store).getRecord(slot + 1) != null) {
        ((RecordStore) store).setRecord(slot + 1, tileData[slot], 0, tileData[slot].length);
      } else {
        ((RecordStore) store).addRecord(tileData[slot], 0, tileData[slot].length);
      }
      ((RecordStore) store).closeRecordStore();
    } catch (Exception exception) {
    }
  }

  private static boolean slotExists(int slot) {
    Object store = null;
    boolean exists = false;
    try {
      store = RecordStore.openRecordStore("Sally_s_Studio", true);
      // Any failure to open or read the store reports the slot as missing.
      exists = slot < ((RecordStore) store).getNumRecords() && ((RecordStore) store).getRecord(slot + 1) != null;
      ((RecordStore) store).closeRecordStore();
    } catch (Exception exception) {
    }
    return exists;
  }

  private static boolean hasAnySlotName() {
    // Only slots 0 to 2 are checked.
    for (int i = 2; i >= 0; i--) {
      if (labels2[i].length() > 0) {
        return true;
      }
    }
    return false;
  }

  // Settings record: volume, vibration flag, second option flag.
  private static void loadSettings() {
    Object store = null;
    try {
      // Settings live in their own store, one record of three bytes: volume 0 to 100, then the
      // isHintOn and hazardOn flags.
      store = RecordStore.openRecordStore("SallyStudio2", true);
      if (((RecordStore) store).getNumRecords() > 0) {
        rawData = ((RecordStore) store).getRecord(1);
      } else {
        // First run stores full volume 100 with the current flags.
        rawData[0] = 100;
        rawData[1] = isHintOn ? (byte) 1 : 0;
        rawData[2] = hazardOn ? (byte) 1 : 0;
        ((RecordStore) store).addRecord(rawData, 0, rawData.length);
      }
      ((RecordStore) store).closeRecordStore();
      // An exception above skips these lines, leaving volume and flags unchanged.
      SoundPlayer.setVolume(rawData[0]);
      bufferPos = rawData[0];
      isHintOn = rawData[1] == 1;
      hazardOn = rawData[2] == 1;
    } catch (Exception exception) {
    }
  }

  private static void saveSettings() {
    Object store = null;
    try {
      Controllable player = SoundPlayer.getPlayer(0);
      int volume = bufferPos;
      if (player != null) {
        // A live player's volume takes precedence over the last stored value in bufferPos.
        volume = ((VolumeControl) player.getControl("VolumeControl")).getLevel();
      }
      // Clamping to 0 to 100 keeps the volume within a signed byte.
      if (volume > 100) {
        volume = 100;
      } else if (volume < 0) {
        volume = 0;
      }
      rawData[0] = (byte) volume;
      rawData[1] = isHintOn ? (byte) 1 : 0;
      rawData[2] = hazardOn ? (byte) 1 : 0;
      store = RecordStore.openRecordStore("SallyStudio2", true);
      if (((RecordStore) store).getNumRecords() > 0) {
        ((RecordStore) store).setRecord(1, rawData, 0, rawData.length);
      } else {
        // The very first save always stores volume 100, whatever the player reports.
        rawData[0] = 100;
        ((RecordStore) store).addRecord(rawData, 0, rawData.length);
      }
      ((RecordStore) store).closeRecordStore();
      SoundPlayer.setVolume(rawData[0]);
      bufferPos = rawData[0];
    } catch (Exception exception) {
    }
  }

  private static void drawLabel(int index, String text, int x, int y, int anchor) {
    sprites[162].setPalette(0);
    sprites[162].drawString(screenGraphics, text, 88, y, 3);
  }

  private static void paintPanels(Graphics g) {
    int height = 0;
    if (sprites[5] != null) {
      sprites[5].drawFrame(g, 0, 0, 0, 0);
    }
    if (sprites[167] != null) {
      height = sprites[167].getFrameHeight(5);
      sprites[167].drawFrame(screenGraphics, 5, 88, height >> 1, 0);
    }
  }

  // Works through pending tracks while each one is ready; true if a pending track remains after that.
  private static boolean hasPlayableTrack() {
    boolean eod = false;
    int i = nextActiveTrack(0);
    if (i == -1) {
      eod = true;
    }
    while (!eod) {
      boolean ready = updateTrack(i);
      // i moves on before the loop test, so the result reflects the track after the one that was
      // not ready.
      i = nextActiveTrack(i + 1);
      eod = !ready || i == -1;
    }
    if (i >= 0) {
      return true;
    }
    return false;
  }

  // Bits 0 and 2 of a track's flags ask for loading, bits 1 and 3 for unloading.
  private static boolean updateTrack(int idx) {
    boolean done = false;
    // No flags means nothing is pending, which counts as done.
    if (decodeBuffer[idx] == 0) {
      return true;
    }
    if ((decodeBuffer[idx] & (1 | (1 << 2))) != 0) {
      if (SoundPlayer.isLoaded(idx)) {
        return true;
      }
      try {
        SoundPlayer.load("/3", idx);
        // Only bit 0 is cleared; a bit 2 request stays set, and later calls return true because
        // the track is then loaded.
        decodeBuffer[idx] &= ~(1);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      // A load pass always reports not done, so hasPlayableTrack stops after at most one load per
      // call.
      done = false;
    } else if ((decodeBuffer[idx] & ((1 << 1) | (1 << 3))) != 0) {
      if (!SoundPlayer.isLoaded(idx)) {
        return true;
      }
      try {
        // The unload flags are not cleared here, so the track stays active for nextActiveTrack.
        SoundPlayer.unload(idx);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      done = true;
    }
    return done;
  }

  private static void resetTrack(int track) {
    setTrackState(track, 0);
  }

  private static void setTrackState(int track, int state) {
    switch (state) {
      case 0:
        if (SoundPlayer.isLoaded(track)) {
          return;
        }
        break;
      case 1:
        // A loaded track whose last request was bit 2 ignores an unload request.
        if (SoundPlayer.isLoaded(track) && (decodeBuffer[track] & (1 << 2)) == 1 << 2) {
          return;
        }
        if (!SoundPlayer.isLoaded(track)) {
          // Unloading a track that never finished loading just cancels its pending load.
          if ((decodeBuffer[track] & (1 | (1 << 2))) != 0) {
            decodeBuffer[track] = 0;
          }
          return;
        }
        break;
      case 3:
        if (!SoundPlayer.isLoaded(track)) {
          if ((decodeBuffer[track] & (1 | (1 << 2))) != 0) {
            decodeBuffer[track] = 0;
          }
          return;
        }
        break;
      default:
        break;
    }
    // The request replaces all earlier flags with the single bit 1 << state; state must stay below
    // 8 to fit the byte.
    decodeBuffer[track] = (byte) (1 << state);
  }

  private static void applyTrackState(int track, int state) {
    setTrackState(track, state);
    updateTrack(track);
  }

  private static int nextActiveTrack(int trackIndex) {
    // Tracks are numbered 0 to 46, so decodeBuffer needs at least 47 entries.
    for (int i = trackIndex; i < 47; i++) {
      if (decodeBuffer[i] != 0) {
        return i;
      }
    }
    return -1;
  }

  private static int countActiveTracks() {
    int result = 0;
    for (int i = 0; i < 47; i++) {
      // Only bit 0 requests are counted; bit 2 loads are not.
      if ((decodeBuffer[i] & 1) != 0) {
        result++;
      }
    }
    return result;
  }

  private static void restartQueuedSounds() {
    for (int i = 0; i < cursorIndexes.length; i++) {
      if (SoundPlayer.isLoaded(cursorIndexes[i])) {
        // Each loaded track listed in cursorIndexes gets an unload request that is run at once.
        applyTrackState(cursorIndexes[i], 1);
      }
    }
  }

  private static void ensureTrackIdle(int trackIndex) {
    if (SoundPlayer.isLoaded(trackIndex)) {
      return;
    }
    // Only a track that is not loaded gets a load request.
    applyTrackState(trackIndex, 0);
  }

  public static int mapSoundId(int id) {
    // Id 2 and any id above 5 have no mapping and give -1.
    if (id == 0) {
      return 2;
    } else if (id == 1) {
      return 3;
    } else if (id == 3) {
      return 4;
    } else if (id == 4) {
      return 5;
    } else if (id == 5) {
      return 6;
    }
    return -1;
  }

  public static void playSoundEffect(int sfxId) {
    playSound(0, sfxId, false);
  }

  public static void triggerSound(int sfxId) {
    playSound(0, sfxId, false);
  }

  private static void playPendingSound() {
    // When nextState is 44, none of the blocking conditions apply.
    if ((cheatEnabled || paused2 || lastTrack == -1 || screenId == 10 || screenId == 11 || screenId == 4 || screenId == 49) && nextState != 44) {
      return;
    }
    playSound(0, lastTrack, false);
  }

  private static boolean isValidSlot(int id) {
    // Valid ids are 0 to 8.
    if (id < 0 || 9 <= id) {
      return false;
    }
    return true;
  }

  public static void playSound(int channel, int sfxId, boolean loop) {
    new StringBuffer().append("Request sound ").append(sfxId);
    if (screenId == 49) {
      return;
    }
    // Both isMusicOn and soundOn must be set, and screen 49 is always silent.
    if (!isMusicOn) {
      return;
    }
    if (!soundOn) {
      return;
    }
    try {
      // A request that arrives while channel 0 is still playing is dropped, not queued.
      if (!SoundPlayer.isPlaying(0)) {
        new StringBuffer().append("Play FSX:").append(sfxId);
        SoundPlayer.play(0, sfxId, 1, 100, 0);
        lastSfx = sfxId;
      }
    } catch (Exception exception) {
    }
  }

  public static void stopSound(int channel) {
    if (isValidSlot(lastSfx)) {
      SoundPlayer.stop(0);
    } else {
      if (!isValidSlot(lastSfx)) {
        SoundPlayer.stop(0);
      }
    }
  }

  private static void stopAllSounds() {
    stopSound(0);
  }

  private static void vibrateIfEnabled(int duration) {
    // isHintOn doubles as the vibration switch stored in the settings record.
    if (!isHintOn) {
      return;
    }
    // After each vibration, the next one waits until currentTime passes 200 ms beyond the last
    // one.
    if (elapsedMillis >= currentTime) {
      return;
    }
    display.vibrate(duration);
    elapsedMillis = currentTime + 200L;
  }
}
