import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas
  implements Runnable, CommandListener
{
  public static final Font proportionalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static int[] hitDamage = new int[12];
  public static int[] actionKinds = new int[72];
  public static int[] actionTicks = new int[72];
  public static int[] projectileKinds = new int[16];
  public static int[] projectileTicks = new int[16];
  public static String itemNames = "";
  public static String itemDescs = "";
  public static String defaultName = "";
  public static String toggleOnText = "";
  public static String toggleOffText = "";
  public static String difficultyNames = "";
  public static String onOffNames = "";
  public static String itemTitle = "";
  public static final int[] storyColors = {0xFFFFFF, 0xFFE080, 0x80FF80, 0xFF9060, 0xFF70FF, 0x80C0FF, 0xFFB040};
  public static String hintText = "";
  public static String menuLabels = "";
  public static String helpText = "";
  public static String levelNames = "";
  public static String mainMenuText = "";
  public static String creditsText = "";
  public static String aboutText = "";
  public static String slotText = "";
  public static String infoText = "";
  public static String scoreText = "";
  public static String quitText = "";
  public static String loadingText = "";
  public static String pauseText = "";
  public static String resumeText = "";
  public static String titlePrompt = "";
  public static String commandLabels = "";
  public static String itemPrefix = "";
  public static String itemSuffix = "";
  public static String rankTitle = "";
  public static String rankLabel = "";
  public static String rankLabel2 = "";
  public static String rankLabel3 = "";
  public static String rankLabel4 = "";
  public static String rankLabel5 = "";
  public static String rankLabel6 = "";
  public static String rankLabel7 = "";
  public static String scoreSuffix = "";
  public static String scorePrefix = "";
  public static String lastScoreLabel = "";
  public static String newBestText = "";
  public static String noScoresText = "";
  // the sprite sheet of each sprite kind, and the palette (4-bit R, G, B per entry) that recolours sheet 6
  public static final String kindSheets = "\u0002\u0002\u0002\u0002\u0002\u0002\u0002\u0007\u0007\u0007\u0007\u0007\u0007\u0007\u0007\u0002\u0007\u0008\u0002\u0008\u0007\u0008\u0008\u0002\u0002\u0002\u0002\u0005\u0005\u0005\u0005\u0005\u0005\u0005\u0005\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0002\u0002\u0002\u0006\u0006\u0006\u0006\u0006\u0006\u0006\u0006\u0004\u0004\u0004\u0004\u0004\u0004\u0004\u0004\u0001\u0001\u0001\u0001\u0003\u0003\u0003\u0003\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0001\u0003\u0003\u0003\u0003\u0003\u0003\u0003\u0003\u0002\u0002";
  public static final String duelPalette = "\u000f\u000f\u0009\u0023\u000f\u00fd\u0001\u0011";
  public static final Command[] commands = new Command[8];
  // MicroEmulator's left soft key takes BACK/EXIT/CANCEL/STOP, the right one OK/SCREEN/ITEM/HELP
  public static final int[] commandTypes = {Command.SCREEN, Command.STOP, Command.SCREEN, Command.STOP, Command.STOP, Command.SCREEN, Command.SCREEN, Command.SCREEN};
  public static int leftCmdKey = 8;
  public static int rightCmdKey = 8;
  public static GameCanvas instance;
  public static Random random = new Random();
  public static boolean dirty;
  public static int flashTimer;
  public static int pendingKey;
  public static int heldKeys;
  public static Image mapImage;
  private static Image mirroredArrow = null;
  public static Graphics graphicsTarget;
  public static Image[] spriteImages = new Image[15];
  public static int[][][] spriteFrames = new int[91][][];
  public static Image[][] spriteSheets = new Image[9][];
  public static int[] sheetOffsets = new int[16];
  public static int[] frameSheetOffsets = new int[10];
  public static int paletteOffset;
  public static int pngPos;
  public static int[] pngPalette;
  public static byte[] pngBuffer;
  public static boolean running = true;
  public static boolean paused = false;
  public static long lastFrameTime = System.currentTimeMillis();
  public static int screen = 0;
  public static int pendingScreen = 0;
  public static int lastScreen;
  public static boolean pendingReplace;
  public static int levelType;
  public static int queuedScreen = -1;
  public static int[] screenStack = new int[10];
  public static int[] menuIndexStack = new int[10];
  public static int stackDepth = 0;
  public static int screenTime;
  public static int frameCounter;
  public static int lastShotTime;
  public static int fightStartTime;
  public static int dpadAccumX;
  public static int dpadAccumY;
  public static String playerName;
  public static StringBuffer typedName = new StringBuffer(9);
  public static char cursorChar;
  public static int cursorTime;
  public static int unlockedLevel;
  public static int bestMode;
  public static int difficulty;
  public static boolean musicOn;
  public static boolean storyOn;
  public static boolean hintsOn;
  public static int score;
  public static int storyProgress;
  public static Actor player;
  public static int pushOffset;
  public static int[] savedScores = new int[6];
  public static byte[] savedLives = new byte[6];
  public static byte[] savedLevels = new byte[6];
  public static byte[] savedInventory = new byte[42];
  public static String titleText;
  public static String menuText;
  public static int menuItemCount;
  public static int menuIndex;
  public static int textId;
  public static byte[] tileData = new byte[1176];
  public static byte[] tileCache = new byte[24];
  public static byte[] tileIndexTable;
  public static String[] floatText = new String[3];
  public static int mapWidthTiles;
  public static int mapHeightTiles;
  public static int mapTileCount;
  public static int mapPixelW;
  public static int mapPixelH;
  public static Vector actors = new Vector();
  public static int inputMode;
  public static int areaCount;
  public static int solidCount;
  public static int zoneCount;
  public static int scrollX;
  public static int scrollY;
  public static int tileOffsetX;
  public static int tileOffsetY;
  public static int prevScrollX;
  public static int prevScrollY;
  public static short[] visibleTiles;
  public static boolean bossSpawned;
  public static int spawnCount;
  public static int bonusTime;
  public static int[] killCounts = new int[5];
  public static int selectedItem;
  public static Actor bossActor;
  public static Actor guardActor;
  public static Actor doorActor;
  public static long[] zoneRects = new long[21];
  public static byte[] zoneKinds = new byte[21];
  public static long[] areaRects = new long[5];
  public static byte[] areaLayers = new byte[5];
  public static byte[] areaFlags = new byte[5];
  public static long[] solidRects = new long[24];
  public static byte[] solidLayers = new byte[24];
  public static int messageLimit;
  public static int messageCount;
  public static Actor emptyActor = new Actor(0);
  public static Actor spareActor;
  public static int busyCount = 0;
  public static Actor[] npcs = new Actor[8];
  public static Actor[] extraActors = new Actor[7];
  public static int aimX;
  public static int aimY;
  public static Actor hoverActor;
  public static boolean aimHit;
  public static Actor[] collisionQueue = new Actor[6];
  public static int collisionCount = 0;
  public static int targetLayer;
  public static boolean specialTile;
  public static int solidStart;
  public static int heartIndex;
  public static int levelTicks;
  public static int bossTimer;
  public static Actor targetActor;
  public static long lastRectKey;
  public static int jumpDistance;
  public static int storyId;
  public static int menuBaseY;
  public static int scrollEndTick;
  public static int textPos;
  public static int textColorIdx;
  public static String scrollText;
  public static String scrollLine;
  public static int scrollLineCount;
  public static boolean fightStopped;
  public static boolean levelComplete;
  public static int lastKeysHeld;
  public static int lastKeyTick;
  public static boolean tapped;
  public static int mapVariant;
  public static Actor fightOpponent;
  public static Actor fightPlayer;
  public static Actor duelActor;
  public static Actor[] projectiles = new Actor[20];
  public static Vector fightActors = new Vector();
  public static int playerEnergy;
  public static int opponentEnergy;
  public static int spareCount;
  public static int spareIndex;
  public static int queuedPlayerAction;
  public static int queuedOpponentAction;
  public static boolean infoShown = false;
  public static int inventoryCursor;
  public static byte[] itemCounts = new byte[7];
  public static StringBuffer highScoreNames = new StringBuffer(225);
  public static int[] highScores = new int[25];
  public static int newScoreSlot = -1;
  public static int lastScore;
  public static int collectedCount;
  public static int barWidth = 110;
  public static Vector midiNames = new Vector(14);
  public static Player musicPlayer;
  public static boolean shouldPlayMusic = false;
  public static Image[] tileSheets = new Image[2];
  public static Image tileBuffer = Image.createImage(16, 16);
  public static int[] frameIds;
  public static int[] frameAlt;
  public static int screenW;
  public static int screenH;
  public static int centerX;
  public static int centerY;
  public static int viewTilesW;
  public static int viewTilesH;
  public static int origH;
  public static int origW;
  public static int offsetX;
  public static int offsetY;
  
  public static void drawFrame(int kind, int frame, int x, int y, int flags) {
    if (kind != -1) {
      char sheetChar = kindSheets.charAt(kind);
      int[] frameData = spriteFrames[kind][frame];
      int sheetIndex = frameData[0];
      Image image = spriteSheets[sheetChar][sheetIndex];
      int width = image.getWidth();
      int height = image.getHeight();
      if (x - frameData[1] >= screenW || y - frameData[2] >= screenH || x + width <= frameData[1] || y + height <= frameData[2]) return;
      graphicsTarget.drawImage(image, x - frameData[1], y - frameData[2], 0);
    }
  }
  
  public static void drawSprite(Graphics target, int id, int x, int y, boolean selected) {
    int index = id - 1;
    if (id == 0) return;
    Graphics savedTarget = graphicsTarget;
    graphicsTarget = target;
    if (screen == 26) {
      if (selected) {
        int frame = frameIds[index];
        target.setClip(x, y, 16, 16);
        target.drawImage(tileSheets[frame / 60], x - frame % 6 * 16, y - frame / 6 % 10 * 16, 0);
        target.setClip(0, 0, screenW, screenH);
      } else {
        int frame = frameIds[index];
        int altFrame = frameAlt[index];
        tileBuffer.getGraphics().drawImage(tileSheets[frame / 60], -(frame % 6) * 16, -(frame / 6 % 10) * 16, Graphics.TOP | Graphics.LEFT);
        if (frameAlt[index] != -1) {
          tileBuffer.getGraphics().drawImage(tileSheets[altFrame / 60], -(altFrame % 6) * 16, -(altFrame / 6 % 10) * 16, Graphics.TOP | Graphics.LEFT);
        }
        if (x != -1 && y != -1) {
          target.drawImage(tileBuffer, x, y, 0);
        }
      }
    } else {
      tileBuffer.getGraphics().drawImage(spriteImages[index < 60 ? 0 : 1], -(index % 6) * 16, -(index / 6 % 10) * 16, Graphics.TOP | Graphics.LEFT);
      target.drawImage(tileBuffer, x, y, 0);
    }
    graphicsTarget = savedTarget;
  }
  
  public static void drawSpriteClipped(int id, int x, int y, int width, int height, int originX, int originY, int anchor) {
    graphicsTarget.setClip(Math.max(x, 0), Math.max(y, 0), Math.min(width + Math.min(x, 0), screenW - Math.max(x, 0)), Math.min(height + Math.min(y, 0), screenH - Math.max(y, 0)));
    graphicsTarget.drawImage(spriteImages[id], x - originX, y - originY, Graphics.TOP | Graphics.LEFT);
    graphicsTarget.setClip(0, 0, screenW, screenH);
  }
  
  public static void loadSpriteSheet(int screenId, boolean resuming) {
    mapImage = null;
    visibleTiles = null;
    boolean[] wanted = selectSpriteSheets(screenId, resuming);
    try {
      int offset = 0;
      int needLoad = 0;
      for (int i = 0; i < 15; i++) {
        if (!wanted[i]) {
          spriteImages[i] = null;
        } else if (spriteImages[i] == null) {
          needLoad = 1;
        }
      }
      if (needLoad != 0) {
        InputStream resourceAsStream = instance.getClass().getResourceAsStream("/images.bin");
        for (int i = 0; i < 15; i++) {
          if (wanted[i] && spriteImages[i] == null) {
            int skip = sheetOffsets[i] - offset;
            if (skip > 0) {
              readFully(resourceAsStream, new byte[skip]);
            }
            int size = sheetOffsets[i + 1] - sheetOffsets[i];
            offset += skip + size;
            byte[] bytes = new byte[size];
            readFully(resourceAsStream, bytes);
            spriteImages[i] = Image.createImage(bytes, 0, bytes.length);
          }
        }
        resourceAsStream.close();
      }
    } catch (Exception e1) {}
  }
  
  public static void buildFrameTable() {
    int count = tileIndexTable.length / 2;
    count += 4;
    tileSheets[0] = spriteImages[0];
    tileSheets[1] = spriteImages[1];
    frameIds = new int[count];
    frameAlt = new int[count];
    for (int i = 0; i < count; i++) {
      int frame = -1;
      int altFrame = -1;
      int id;
      if (i * 2 >= tileIndexTable.length) {
        int extra = 1;
        int offset = i - tileIndexTable.length / 2;
        if (levelType == 0) {
          extra = 0;
        }
        if (offset == 0) {
          id = 2 - extra;
        } else {
          id = 114 - offset - extra * 3;
        }
      } else {
        id = tileIndexTable[i * 2] - 1;
        altFrame = tileIndexTable[i * 2 + 1] - 1;
      }
      frameIds[i] = id;
      frameAlt[i] = altFrame;
    }
    tileIndexTable = null;
    spriteImages[0] = null;
    spriteImages[1] = null;
  }
  
  public static void drawFadeBorders() {
    if (inputMode == 2) {
      graphicsTarget.setClip(0, 0, screenW, screenH);
      drawImageAt(4, centerX - 40, centerY - 40, Graphics.TOP | Graphics.LEFT);
      graphicsTarget.setColor(0);
      graphicsTarget.fillRect(0, 0, screenW, centerY - 40);
      graphicsTarget.fillRect(0, centerY - 40, centerX - 40, 80);
      graphicsTarget.fillRect(centerX + 40, centerY - 40, screenW - centerX - 40, 80);
      graphicsTarget.fillRect(0, centerY + 40, screenW, screenH - centerY - 40);
    }
  }
  
  public static void drawArrow(boolean right) {
    if (right) {
      drawImageAt(13, screenW - 4, screenH / 4 - 3, Graphics.BOTTOM | Graphics.RIGHT);
    } else {
      if (mirroredArrow == null) mirroredArrow = mirrorSprite(13, 0);
      graphicsTarget.drawImage(mirroredArrow, screenW - 4, screenH / 4 + 3, Graphics.TOP | Graphics.RIGHT);
    }
  }
  
  public static void initResources() {
    initMidiNames();
    initAudio();
  }
  
  public static void initMidiNames() {
    try {
      midiNames.addElement("1.mid");
      midiNames.addElement("2.mid");
      midiNames.addElement("3.mid");
      midiNames.addElement("4.mid");
      midiNames.addElement("5.mid");
      midiNames.addElement("6.mid");
      midiNames.addElement("7.mid");
      midiNames.addElement("8.mid");
      midiNames.addElement("9.mid");
      midiNames.addElement("10.mid");
      midiNames.addElement("11.mid");
      midiNames.addElement("12.mid");
      midiNames.addElement("13.mid");
      midiNames.addElement("14.mid");
    } catch (Exception e1) {}
  }
  
  public static void playMusic(int track) {
    if (musicOn && track > 0 && track <= midiNames.size()) {
      try {
        InputStream resourceAsStream = instance.getClass().getResourceAsStream((String) midiNames.elementAt(track - 1));
        if (musicPlayer != null) stopMusic();
        musicPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
        if (musicPlayer != null) {
          musicPlayer.realize();
          musicPlayer.prefetch();
          musicPlayer.start();
        }
      } catch (Exception e1) {}
    }
  }
  
  public static void initAudio() {}
  
  public static void startUp() {}
  
  public static void stopMusic() {
    try {
      if (musicPlayer != null) {
        musicPlayer.close();
        musicPlayer = null;
      }
    } catch (Exception e1) {}
  }
  
  public static void releaseFrameImages() {
    for (int i = 0; i < tileSheets.length; i++)
      tileSheets[i] = null;
    frameIds = null;
    frameAlt = null;
  }
  
  public GameCanvas() {
    instance = this;
    screenW = getWidth();
    screenH = getHeight();
    centerX = screenW / 2;
    centerY = screenH / 2;
    viewTilesW = (screenW + 16 - 1) / 16 + 1;
    viewTilesH = (screenH + 16 - 1) / 16 + 1;
    mainMenuText = readString(15);
    toggleOnText = readString(8);
    toggleOffText = readString(53);
    hintText = readString(11);
    menuLabels = readString(12);
    helpText = readString(13);
    levelNames = readString(14);
    creditsText = readString(16);
    aboutText = readString(17);
    slotText = readString(18);
    infoText = readString(19);
    scoreText = readString(20);
    quitText = readString(21);
    commandLabels = readString(22);
    loadingText = readString(25);
    pauseText = readString(26);
    resumeText = readString(27);
    titlePrompt = readString(28);
    itemPrefix = readString(29);
    itemSuffix = readString(30);
    rankTitle = readString(31);
    rankLabel = readString(32);
    rankLabel2 = readString(33);
    rankLabel3 = readString(34);
    rankLabel4 = readString(35);
    rankLabel5 = readString(36);
    rankLabel6 = readString(37);
    rankLabel7 = readString(38);
    scoreSuffix = readString(39);
    scorePrefix = readString(40);
    lastScoreLabel = readString(50);
    newBestText = readString(51);
    noScoresText = readString(52);
    defaultName = readString(7);
    itemNames = readString(5);
    difficultyNames = readString(9);
    onOffNames = readString(10);
    itemDescs = readString(6);
    setScreen(1, false);
  }
  
  public static void loadGameData() {
    try {
      loadOffsets("/images.bin", sheetOffsets);
      loadOffsets("/sheets.bin", frameSheetOffsets);
      InputStream resourceAsStream = instance.getClass().getResourceAsStream("/frames.bin");
      byte[] counts = new byte[91];
      readFully(resourceAsStream, counts);
      int total = 0;
      for (int i = 0; i < 91; i++)
        total += counts[i] * 8;
      byte[] frameBytes = new byte[total];
      readFully(resourceAsStream, frameBytes);
      resourceAsStream.close();
      int pos = 0;
      for (int i = 0; i < 91; i++) {
        spriteFrames[i] = new int[counts[i]][4];
        for (int j = 0; j < counts[i]; j++) {
          int[] frame = spriteFrames[i][j];
          frame[0] = (frameBytes[pos] & 0x3F);
          frame[3] = (frameBytes[(pos++)] >>> 6 & 0x3);
          frame[1] = frameBytes[(pos++)];
          frame[2] = frameBytes[(pos++)];
        }
      }
      initResources();
      loadProgress();
      initFightTables();
      for (int i = 0; i < commands.length; i++) {
        commands[i] = new Command(lineAt(commandLabels, i), commandTypes[i], (26 >> i & 0x1) == 1 ? 1 : 2);
      }
      instance.setCommandListener(instance);
      setScreen(2, false);
    } catch (Exception e1) {}
  }
  
  public static void saveProgress() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(stream);
    try {
      RecordStore.deleteRecordStore("progress");
    } catch (Exception e1) {}
    try {
      RecordStore store = RecordStore.openRecordStore("progress", true);
      dataOutputStream.writeUTF(highScoreNames.toString());
      for (int i = 0; i < 25; i++)
        dataOutputStream.writeInt(highScores[i]);
      dataOutputStream.writeUTF(playerName);
      dataOutputStream.writeInt(unlockedLevel);
      dataOutputStream.writeInt(bestMode);
      dataOutputStream.writeInt(difficulty);
      dataOutputStream.writeBoolean(storyOn);
      dataOutputStream.writeBoolean(musicOn);
      dataOutputStream.writeBoolean(hintsOn);
      for (int i = 0; i < 6; i++)
        dataOutputStream.writeInt(savedScores[i]);
      dataOutputStream.write(savedLives);
      dataOutputStream.write(savedLevels);
      dataOutputStream.write(savedInventory);
      dataOutputStream.flush();
      byte[] bytes = stream.toByteArray();
      store.addRecord(bytes, 0, bytes.length);
      store.closeRecordStore();
      dataOutputStream.close();
      stream.close();
    } catch (Exception e1) {}
  }
  
  public static void loadProgress() {
    highScoreNames.setLength(0);
    for (int i = 0; i < 25; i++) {
      highScores[i] = 0;
      for (int j = 0; j < 9; j++)
        highScoreNames.append(' ');
    }
    playerName = readString(7);
    unlockedLevel = 0;
    bestMode = 0;
    difficulty = 1;
    storyOn = true;
    musicOn = true;
    hintsOn = false;
    try {
      RecordStore store = RecordStore.openRecordStore("progress", false);
      byte[] record = store.getRecord(1);
      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
      DataInputStream dataInput = new DataInputStream(byteArrayInputStream);
      highScoreNames.setLength(0);
      highScoreNames.append(dataInput.readUTF());
      for (int i = 0; i < 25; i++)
        highScores[i] = dataInput.readInt();
      playerName = dataInput.readUTF();
      unlockedLevel = dataInput.readInt();
      bestMode = dataInput.readInt();
      difficulty = dataInput.readInt();
      storyOn = dataInput.readBoolean();
      musicOn = dataInput.readBoolean();
      hintsOn = dataInput.readBoolean();
      for (int i = 0; i < 6; i++)
        savedScores[i] = dataInput.readInt();
      dataInput.read(savedLives);
      dataInput.read(savedLevels);
      dataInput.read(savedInventory);
      dataInput.close();
      byteArrayInputStream.close();
      store.closeRecordStore();
    } catch (Exception e1) {}
  }
  
  public void run()
  {
    if (running)
    {
      startUp();
      try
      {
        long currentTimeMillis = System.currentTimeMillis();
        synchronized (instance) {
          long lng = currentTimeMillis - lastFrameTime;
          if ((lng < 0L) || (lng >= 100L)) {
            lastFrameTime = currentTimeMillis;
            instance.repaint();
            updateFrame();
          } else {
            if (MainMidlet.instance != null) {
              Display.getDisplay(MainMidlet.instance).callSerially(instance);
            }
            return;
          }
        }
        long delay = Math.max(10L, 100L - (System.currentTimeMillis() - currentTimeMillis));
        Thread.sleep(delay);
      } catch (Exception localException) {}
    }
  }
  
  public static void changeBusy(boolean busy)
  {
    busyCount += boolToInt(busy) * 2 - 1;
    resetInputState();
  }
  
  public static void handleDigitKey(int key)
  {
    if ((key >= KEY_NUM0) && (key <= KEY_NUM9)) {
      int digit = key - KEY_NUM0;
      if (inputMode == 2) {
        if (digit == 0)
          setInputState(1);
      } else if (digit == 0) {
        if ((difficulty != 0) && (player.layer <= 0)) {
          addLine(readString(23));
        } else {
          setInputState(2);
        }
      } else if (digit <= 7) {
        int item = digit - 1;
        if ((inputMode == 0) && (selectedItem == item)) {
          setInputState(1);
        } else if (!tryUseItem(item)) {
          addLine(readString(24));
        }
      }
    }
    else if (key == FIRE) {
      if (inputMode == 0) {
        if (hoverActor != null) {
          if (hoverActor.isUsable()) {
            if (bitSet(selectedItem, 23)) {
              consumeItem(selectedItem);
            }
          }
          else {
            switch (hoverActor.type) {
            case 5: 
              showStory(21);
              break;
            case 9: 
              if (bossActor.target == player) {
                showStory(24);
              }
              break;
            default: 
              break;
            }
          }
        } else {
          if ((targetLayer != -1) && (selectedItem == 5)) {
            if ((levelType != 1) && (levelType != 2)) {
              player.followPath(7);
            } else {
              player.setPosition(aimX, aimY);
              pushState(28);
            }
            player.layer = targetLayer;
          }
          if (specialTile) {
            if (selectedItem == 6) {
              consumeItem(6);
              openGate();
              clearVisibleTiles();
            } else {
              showStory(27);
            }
          }
        }
        setInputState(1);
      }
      else
      {
        selectItem(-1);
      }
    }
  }
  
  public static void resetInputState() {
    pendingKey = 0;
    heldKeys = 0;
    dpadAccumY = 0;
    dpadAccumX = 0;
    lastKeysHeld = 0;
  }
  
  public static boolean canMoveTo(Actor actor)
  {
    if (screen == 26) {
      int found = 0;
      
      int actorX = actor.posX;
      int actorY = actor.posY;
      int ok;
      if (actor == player) {
        int layer = player.layer;
        if ((layer > 0) && (areaCount != 0)) {
          for (int i = 0; (i < areaCount) && (found == 0); i++) {
            found = (areaLayers[i] == layer) && (rectContains(areaRects[i], actorX, actorY)) ? 1 : 0;
            if (found != 0) {
              if (areaFlags[i] == 1) {
                pushOffset = Math.abs((rectX(areaRects[i]) + (rectWidth(areaRects[i]) >> 1) - player.posX) >> 1) - 16;
              } else if (areaFlags[i] == 2) {
                player.setAnimation(5, 2 + boolToInt(actorY > rectY(areaRects[i]) + rectHeight(areaRects[i]) / 3) * 3);
              }
            }
          }
          if ((found == 0) && 
            (tryFall())) {
            return true;
          }
        }
        ok = 1;
      }
      else if (actor.layer == 0) {
        ok = 1;
      } else {
        ok = 0;
        int i = 0; for (; (i < areaCount) && (ok == 0); i++) {
          ok = (areaLayers[i] == actor.layer) && (rectContains(areaRects[i], actorX, actorY)) ? 1 : 0;
        }
      }
      
      boolean result = (ok != 0) && (actorX >= 0) && (actorX < mapPixelW) && (actorY >= 0) && (actorY < mapPixelH);
      
      for (int i = 0; i < solidCount; i++) {
        result = (result) && ((solidLayers[i] != actor.layer) || (!rectContains(solidRects[i], actorX, actorY)));
      }
      
      switch (levelType) {
      case 0: 
      case 1: 
      case 2: 
      case 4: 
        result &= (actor.posX > 0) && (actor.posY > 0) && (actor.posX < mapPixelW) && (actor.posY < mapPixelH);
        break;
      case 3: 
        result &= (actor.posX > 0) && (actor.posY > 0) && (actor.posX < mapPixelW) && (actor.posY < mapPixelH + 10);
        break;
      default: 
        break;
      }
      
      Enumeration enumeration = actors.elements();
      Actor other;
      for (; (enumeration.hasMoreElements()) && (result); 
          result = (other == actor) || (other.layer != actor.layer) || (Math.abs(actor.posX - other.posX) > 8) || (Math.abs(actor.posY - other.posY) > 4)) {
        other = (Actor)enumeration.nextElement();
      }
      
      return result;
    }
    return true;
  }
  
  public static boolean tryUseItem(int item)
  {
    if (itemCounts[item] > 0) {
      selectItem(item);
      return true;
    }
    return false;
  }
  
  public static void showStory(int id) {
    if (pendingScreen != 0) {
      pendingScreen = 0;
    }
    storyId = id;
    
    if ((id < 11) && (id != 0)) {
      if (id > storyProgress) {
        storyProgress = id;
      }
      if (id > unlockedLevel) {
        unlockedLevel = id;
      }
    }
    
    if ((id >= 2) && (id < 11) && (screen != 9)) {
      addScore(4, "\u0004\u0004\u0002\u0002\u0006\u0004\u0002\u0006\u0014".charAt(id - 2) * 5);
    }
    
    if ((!storyOn) && (!bitSet(screen, 8704))) {
      afterStory();
      return;
    }
    textPos = 0;
    textColorIdx = 0;
    scrollText = readStory(id);
    advanceText();
    pushState(24);
  }
  
  public static void selectItem(int item)
  {
    dpadAccumY = 0;
    dpadAccumX = 0;
    setInputState(0);
    aimHit = false;
    selectedItem = item;
    if (screen == 26) {
      int px = player.posX;
      int py = player.posY - 9;
      int tx = px;
      int ty = py;
      switch (item) {
      case 0: 
      case 1: 
      case 2: 
      case 4: 
        if (targetActor != null) {
          tx = targetActor.posX;
          ty = targetActor.posY - 9;
        }
        break;
      case 5: 
        {
          int bestIndex = -1;
          int bestDist = -1;
          for (int i = 0; i < areaCount; i++) {
            int edge = nearestEdge(areaRects[i], player.posX, player.posY - 21);
            int edgeX = packedLow(edge);
            int edgeY = packedHigh(edge);
            int dist = (edgeX - player.posX) * (edgeX - player.posX) + (edgeY - player.posY) * (edgeY - player.posY);
            if (((bestDist == -1) || (dist < bestDist)) && (areaLayers[i] == player.layer + 1)) {
              bestDist = dist;
              bestIndex = i;
              tx = edgeX;
              ty = edgeY;
            }
          }
          
          if ((bestIndex != -1) && (levelType != 1) && (levelType != 2) && (player.posX > rectX(areaRects[bestIndex])) && (player.posX < rectX(areaRects[bestIndex]) + rectWidth(areaRects[bestIndex])))
          {
            tx = player.posX;
          }
          break;
        }
      default: 
        break;
      }
      if (!inAimRange(tx, ty)) {
        tx = px;
        ty = py;
      }
      clampCursor(tx, ty);
    }
  }
  
  public static void consumeItem(int item) {
    itemCounts[item] = ((byte)Math.max(0, itemCounts[item] - 1));
    if ((itemCounts[item] == 0) && (selectedItem == item)) {
      setInputState(1);
    }
  }
  
  public static boolean hasItem() {
    for (int i = 0; i < 7; i++) {
      if (itemCounts[i] > 0) {
        inventoryCursor = i;
        return true;
      }
    }
    return false;
  }
  
  public static int previousItemIndex() {
    for (int i = inventoryCursor - 1; i >= 0; i--) {
      if (itemCounts[i] > 0) {
        return i;
      }
    }
    return -1;
  }
  
  public static int nextItemIndex()
  {
    for (int i = inventoryCursor + 1; i < 7; i++) {
      if (itemCounts[i] > 0) {
        return i;
      }
    }
    return -1;
  }
  
  public static boolean isNearPlayer(int x, int y) {
    int dist2 = 0;
    if (difficulty > 0) {
      int dx = x + centerX - player.posX;
      int dy = y + centerY - player.posY;
      dist2 = dx * dx + dy * dy;
    }
    return dist2 < 24000 - 4000 * difficulty;
  }
  
  public static void goBack() {
    if ((screen == 26) && (inputMode == 2)) {
      setInputState(1);
    }
    
    if ((screen == 26) || ((screen == 21) && (duelActor != null)))
    {
      pushState(6);
    }
    else if (bitSet(screen, 19922944))
    {
      popState();
    }
  }
  
  public void keyPressed(int key)
  {
    if (!paused) {
      pendingKey = key;
      updateKeyState(key, true);
    }
  }
  
  public static void handleKeyAction(int key) {
    int mapped = key;
    if ((!inMenu()) && (screen != 21) && (key != KEY_POUND) && (key != FIRE) && (key != KEY_STAR))
    {
      key = instance.getGameAction(key);
      if (key == FIRE) {
        mapped = key;
      }
    }
    if (instance.isShown()) {
      int command = -1;
      if ((key == FIRE) || (mapped == FIRE)) {
        command = leftCommandIndex();
      }
      if ((key == KEY_POUND) || (mapped == KEY_POUND)) {
        command = rightCommandIndex();
      }
      if (command != -1) {
        switch (command) {
        case 0: 
          if ((screen == 14) && (typedName.length() > 0)) {
            typedName.deleteCharAt(typedName.length() - 1);
            return;
          }
          else if ((screen == 22) || (screen == 27)) {
            key = FIRE;
          }
          else
            popState(); break;
        case 1: 
          key = FIRE; break;
        case 6: 
          if ((!hasGameOnStack()) && (!hasFightOnStack())) {
            quitGame();
          } else {
            pushState(16);
          }
          break;
        case 7: 
          goBack(); break;
        default: 
          switch (screen) {
          case 23: 
            popState();
            if (command == 3) {
              flushScreenChange();
              tryUseItem(inventoryCursor);
              return;
            }
            break;
          default: 
            if (inMenu())
              if (command == 4) {
                if (screen == 16) {
                  quitGame();
                } else if (screen == 17) {
                  popState();
                  bestMode = 0;
                  saveProgress();
                } else if (screen == 18) {
                  popState();
                  for (int i = 0; i < 25; i++)
                    highScores[i] = 0;
                  saveProgress();
                } else if (screen == 15) {
                  popState();
                  int savedSelection = menuIndex;
                  flushScreenChange();
                  int savedScreen = screen;
                  clearScreenStack();
                  setScreen(savedScreen, false);
                  flushScreenChange();
                  handleMenuSelect(savedSelection);
                  return;
                }
              } else {
                popState();
              }
            break;
          }
          break;
        }
      }
      
      if (key == KEY_POUND) {
        if ((!hasGameOnStack()) && (!hasFightOnStack()) || (!inMenu())) {
          goBack();
        } else {
          while ((pendingScreen != 26) && (pendingScreen != 21)) {
            popState();
          }
        }
      } else if (key == KEY_STAR) {
        if (screen == 23) {
          popState();
        } else if ((screen == 26) && (hasItem())) {
          pushState(23);
        }
      }
      else if (screen == 26) {
        if (messageLimit - screenTime > 0) {
          messageLimit = screenTime;
        } else if (busyCount == 0) {
          handleDigitKey(mapped);
        }
      }
      else if (inMenu()) {
        handleMenuKey(key);
      } else {
        handleScreenKey(key);
      }
    }
  }
  
  public void keyReleased(int key)
  {
    tapped = false;
    updateKeyState(key, false);
    dpadAccumY = (dpadAccumX = 0);
  }
  
  public static void updateKeyState(int key, boolean pressed) {
    int isMenu = (screen != 26) && (screen != 21) ? 1 : 0;
    int bits = 0;
    if (inputMode != 0) {
      heldKeys = 0;
    }
    if ((isMenu == 0) && ((screen != 21) || (key < KEY_NUM0) || (key > KEY_NUM9))) {
      key = instance.getGameAction(key);
    }
    if ((key == LEFT) || ((isMenu != 0) && ((key == KEY_NUM1) || (key == KEY_NUM4) || (key == KEY_NUM7))))
    {
      bits |= 8;
    } else if ((key == RIGHT) || ((isMenu != 0) && ((key == KEY_NUM3) || (key == KEY_NUM6) || (key == KEY_NUM9))))
    {
      bits |= 2;
    } else if ((key == UP) || ((isMenu != 0) && (key >= KEY_NUM1) && (key <= KEY_NUM3))) {
      bits |= 1;
    } else if ((key == DOWN) || ((isMenu != 0) && ((key >= KEY_NUM7) && (key <= KEY_NUM9)))) {
      bits |= 4;
    }
    heldKeys &= (bits ^ 0xFFFFFFFF);
    if (pressed) {
      heldKeys |= bits;
      if ((lastKeysHeld == heldKeys) && (screenTime - lastKeyTick < 4)) {
        tapped = true;
      }
      lastKeysHeld = heldKeys;
      lastKeyTick = screenTime;
    }
  }
  
  public static int leftCommandIndex() {
    switch (screen) { case 15: 
    case 16: 
    case 17: 
    case 18: 
      return 4;
    case 23: 
      return 3;
    }
    return 1;
  }
  
  public static int rightCommandIndex()
  {
    if (screen < 6) {
      return 8;
    }
    switch (screen) {
    case 6: 
      return 6;
    case 15: 
    case 16: 
    case 17: 
    case 18: 
      return 5;
    case 20: 
    case 21: 
    case 24: 
    case 26: 
      return 7;
    }
    return 0;
  }
  
  public void paint(Graphics g)
  {
    synchronized (instance) {
      graphicsTarget = g;
      renderScreen();
    }
  }
  
  public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int lineGap) {
    int start = 0;
    
    int end = 0;
    while ((end < text.length()) && (y < screenH)) {
      end = text.indexOf('~', start);
      if (end == -1) {
        end = text.length();
      }
      for (; (graphics.getFont().stringWidth(text.substring(start, end)) > screenW - 1) && (start < end); end = text.lastIndexOf(32, end))
      {
        end--;
      }
      
      if (y > 0 - graphics.getFont().getHeight()) {
        graphics.drawString(
          text.substring(start, end), x, y, anchor);
      }
      start = end + 1;
      y += graphics.getFont().getHeight() + lineGap;
    }
  }
  
  public static void renderScreen() {
    int i;
    int maxW = Math.max(origW, screenW);
    int maxH = Math.max(origH, screenH);
    
    if ((pendingScreen != 26) && ((screen != 26) || (screenTime >= 3)) && (pendingScreen != 21))
    {
      if ((dirty) || ((screen == 21) && (screenTime == 0))) {
        graphicsTarget.setColor(0);
        graphicsTarget.fillRect(0, 0, maxW, maxH);
      }
      graphicsTarget.setClip(offsetX, offsetY, screenW, screenH);
      if ((offsetX != 0) || (offsetY != 0)) {
        graphicsTarget.translate(offsetX, offsetY);
      }
      graphicsTarget.setColor(16777215);
      graphicsTarget.setFont(proportionalFont);
      if (paused) {
        graphicsTarget.fillRect(0, 0, screenW, screenH);
        graphicsTarget.setColor(0);
        drawText(graphicsTarget, pauseText, centerX, centerY + 20 - 5, Graphics.TOP | Graphics.HCENTER, 2);
        graphicsTarget.setFont(systemFont);
        drawText(graphicsTarget, resumeText, centerX, centerY - 20 - 5, Graphics.TOP | Graphics.HCENTER, 2);
        return;
      }
      
      int highlight = -1;
      if (inMenu()) {
        drawMenu();
      } else {
        switch (screen) {
        case 2: 
          if (dirty) {
            drawImageAt(3, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
          }
          break;
        case 3: 
          if (dirty) {
            graphicsTarget.setColor(2373731);
            graphicsTarget.fillRect(0, 0, screenW, centerY - 28);
            for (i = 0; i < centerY + 28; i++) {
              graphicsTarget.setColor(36 + 219 * i / (centerY + 28), 56 + 199 * i / (centerY + 28), 99 + 156 * i / (centerY + 28));
              graphicsTarget.fillRect(0, centerY - 28 + i, screenW, 1);
            }
            drawSpriteClipped(2, centerX - (barWidth >> 1), centerY - 16, barWidth, 33, 0, 0, 0);
          }
          break;
        case 4: 
          if (dirty) {
            drawImageAt(8, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
          }
          break;
        case 5: 
          if (dirty)
          {
            drawImageAt(12, centerX, 18, Graphics.TOP | Graphics.HCENTER);
            graphicsTarget.setColor(16777087);
            graphicsTarget.setFont(systemFont);
            graphicsTarget.drawString(titlePrompt, centerX, 46, Graphics.TOP | Graphics.HCENTER);
            drawSpriteClipped(2, centerX - barWidth / 2, screenH - 59, barWidth, 25, 0, 0, 0);
          }
          break;
        case 20: 
          if ((screenTime != 0) && (screenTime != 2)) {
            if (screenTime == 1) {
              highlight = 16777215;
              break;
            }
            graphicsTarget.setColor(13391189);
            if (infoShown) {
              drawText(graphicsTarget, toggleOnText, centerX, centerY >> 2, Graphics.TOP | Graphics.HCENTER, 2);
              break;
            }
            drawText(graphicsTarget, toggleOffText, centerX, centerY >> 2, Graphics.TOP | Graphics.HCENTER, 2);
            break;
          }
          highlight = 16711680;
          break;
        case 21: 
          if (dirty) {
            graphicsTarget.setColor(16711935);
            for (i = 0; i < 5; i++) {
              int x = centerX - 43 + "\u0000\u0001\u0002\u0003\u0004\u0000\u0000\u0000\u0000\u0000".charAt(i) * 18;
              int y = 80 + "\u0000\u0001\u0002\u0003\u0004\u0000\u0000\u0000\u0000\u0000".charAt(i + 5) + 5;
              drawSpriteClipped(14, x, 
                y + 1, 3, 7, 3 * i, 0, 0);
              drawSpriteClipped(5, x + 6, y, 8, 10, i << 3, 0, 0);
              graphicsTarget.drawString(Integer.toString(itemCounts[i]), x + 7, y + 10, Graphics.TOP | Graphics.HCENTER);
            }
          }
          
          graphicsTarget.drawImage(mapImage, 0, 0, 0);
          Enumeration enumeration = fightActors.elements();
          while (enumeration.hasMoreElements()) {
            ((Actor)enumeration.nextElement()).draw();
          }
          graphicsTarget.setColor(16737280);
          graphicsTarget.drawRect(5, 70, 26, 6);
          graphicsTarget.drawRect(screenW - 31, 70, 26, 6);
          graphicsTarget.setColor(16776960);
          if (playerEnergy > 0) {
            graphicsTarget.fillRect(6, 71, playerEnergy, 5);
          }
          if (opponentEnergy > 0) {
            graphicsTarget.fillRect(screenW - 30 + 25 - opponentEnergy, 71, opponentEnergy, 5);
          }
          break;
        case 22: 
          if (dirty) {
            int remaining = score;
            
            graphicsTarget.setColor(11184810);
            graphicsTarget.drawString(rankTitle, centerX, 14, Graphics.TOP | Graphics.HCENTER);
            graphicsTarget.drawString(rankLabel, 6, 34, 0);
            
            remaining -= killCounts[0];
            graphicsTarget.drawString(new StringBuffer().append(killCounts[0]).append(" ").append(scoreSuffix).toString(), screenW - 6, 34, Graphics.TOP | Graphics.RIGHT);
            
            graphicsTarget.drawString(rankLabel2, 6, 46, 0);
            remaining -= killCounts[1];
            graphicsTarget.drawString(new StringBuffer().append(killCounts[1]).append(" ").append(scoreSuffix).toString(), screenW - 6, 46, Graphics.TOP | Graphics.RIGHT);
            
            graphicsTarget.drawString(rankLabel3, 6, 58, 0);
            remaining -= killCounts[2];
            graphicsTarget.drawString(new StringBuffer().append(killCounts[2]).append(" ").append(scoreSuffix).toString(), screenW - 6, 58, Graphics.TOP | Graphics.RIGHT);
            
            graphicsTarget.drawString(rankLabel4, 6, 70, 0);
            remaining -= killCounts[3];
            graphicsTarget.drawString(new StringBuffer().append(killCounts[3]).append(" ").append(scoreSuffix).toString(), screenW - 6, 70, Graphics.TOP | Graphics.RIGHT);
            
            graphicsTarget.drawString(rankLabel5, 6, 82, 0);
            remaining -= killCounts[4];
            graphicsTarget.drawString(new StringBuffer().append(killCounts[4]).append(" ").append(scoreSuffix).toString(), screenW - 6, 82, Graphics.TOP | Graphics.RIGHT);
            
            graphicsTarget.drawString(rankLabel6, 6, 94, 0);
            graphicsTarget.drawString(new StringBuffer().append(remaining).append(" ").append(scoreSuffix).toString(), screenW - 6, 94, Graphics.TOP | Graphics.RIGHT);
            
            graphicsTarget.drawString(rankLabel7, 6, 106, 0);
            graphicsTarget.drawString(new StringBuffer().append(score).append(" ").append(scoreSuffix).toString(), screenW - 6, 106, Graphics.TOP | Graphics.RIGHT);
          }
          break;
        case 23: 
          if (dirty) {
            graphicsTarget.setColor(23692);
            graphicsTarget.fillRect(0, 0, screenW, screenH);
            
            drawSpriteClipped(5, centerX - 17, centerY - 40, 8, 10, inventoryCursor * 8, 0, 0);
            
            graphicsTarget.setColor(13158600);
            graphicsTarget.drawString(new StringBuffer().append(itemCounts[inventoryCursor]).toString(), centerX - 5, centerY - 40, Graphics.TOP | Graphics.LEFT);
            
            graphicsTarget.setColor(-1);
            graphicsTarget.drawString(lineAt(itemNames, inventoryCursor), centerX, centerY - 22, Graphics.TOP | Graphics.HCENTER);
            
            graphicsTarget.setColor(-1);
            graphicsTarget.drawString(lineAt(itemDescs, inventoryCursor * 2), centerX, centerY - 1, Graphics.TOP | Graphics.HCENTER);
            
            graphicsTarget.drawString(lineAt(itemDescs, inventoryCursor * 2 + 1), centerX, centerY + 10 + 2 + 3, Graphics.TOP | Graphics.HCENTER);
            
            itemTitle = new StringBuffer().append(itemPrefix).append((inventoryCursor + 1) % 10).append(itemSuffix).toString();
            drawText(graphicsTarget, itemTitle, centerX, screenH - 20, Graphics.TOP | Graphics.HCENTER, 2);
            if (nextItemIndex() != -1) {
              drawArrow(true);
            }
            if (previousItemIndex() != -1) {
              drawArrow(false);
            }
          }
          break;
        case 24: 
          if (dirty) {
            if (textColorIdx != 0) {
              graphicsTarget.drawString(lineAt(hintText, textColorIdx), centerX, menuBaseY - 20, Graphics.TOP | Graphics.HCENTER);
            }
            
            graphicsTarget.setColor(storyColors[textColorIdx]);
            for (i = 0; i < scrollLineCount; i++) {
              String line = lineAt(scrollLine, i);
              if ((line.length() == 1) && (line.charAt(0) == '^')) {
                drawImageAt(8, centerX, menuBaseY + 16 * i, Graphics.TOP | Graphics.HCENTER);
              } else {
                drawText(graphicsTarget, line, centerX, menuBaseY + 16 * i, Graphics.TOP | Graphics.HCENTER, 2);
              }
            }
          }
          break;
        case 26: 
          if (screenTime > 2) {
            drawMap();
          }
          break;
        case 27: 
          drawFrame(15, 1 + (screenTime >> 3), centerX, (screenH >> 2) + (screenTime * screenTime * 7 >> 3), 0);
          flashTimer++;
          break;
        case 28: 
          graphicsTarget.setColor(16777215);
          i = (10 - screenTime) * ((10 - screenTime) * 7 >> 3);
          graphicsTarget.fillRect(centerX, 0, 1, i);
          drawFrame(15, 0, centerX, i + 31, 0);
          flashTimer++;
          break;
        default: 
          break;
        }
      }
      if (highlight != -1) {
        graphicsTarget.setColor(highlight);
        graphicsTarget.fillRect(0, 0, screenW, screenH);
        flashTimer++;
      } else if (messageLimit > screenTime) {
        graphicsTarget.setColor(0);
        int msgY = screenH - 45;
        for (i = 0; i < messageCount; i++) {
          graphicsTarget.setColor(0);
          graphicsTarget.drawString(floatText[i], centerX + 1, msgY + 1, Graphics.TOP | Graphics.HCENTER);
          graphicsTarget.setColor(16763972);
          graphicsTarget.drawString(floatText[i], centerX, msgY, Graphics.TOP | Graphics.HCENTER);
          msgY -= 16;
        }
      }
      
      if (flashTimer > 0) {
        flashTimer--;
      } else {
        dirty = false;
      }
    } else {
      graphicsTarget.setColor(23692);
      graphicsTarget.fillRect(0, 0, maxW, maxH);
      graphicsTarget.setColor(10088191);
      graphicsTarget.drawString(loadingText, maxW >> 1, maxH >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }
    
    if (MainMidlet.instance != null) {
      Display.getDisplay(MainMidlet.instance).callSerially(instance);
    }
  }
  
  public static void addLine(int reset, String text)
  {
    if (reset == 0) {
      messageLimit = screenTime;
      messageCount = 0;
    }
    floatText[(messageCount++)] = text;
    messageLimit += (text.length() << 1);
  }
  
  public static void addLine(String text) {
    addLine(0, text);
  }
  
  public static long nearestSolidRect()
  {
    long bestRect = -1L;
    int bestDist = -1;
    for (int i = 0; i < solidCount; i++) {
      int edge = nearestEdge(solidRects[i], player.posX, player.posY);
      int edgeX = packedLow(edge) - player.posX;
      int edgeY = packedHigh(edge) - player.posY;
      int dist = edgeX * edgeX + edgeY * edgeY;
      if ((bestDist == -1) || (dist < bestDist)) {
        bestDist = dist;
        bestRect = solidRects[i];
      }
    }
    return bestRect;
  }
  
  public static boolean isMenuScreen(int screenId) {
    return (screenId >= 6) && (screenId < 20);
  }
  
  public static boolean inMenu()
  {
    return isMenuScreen(screen);
  }
  
  public static void popState() {
    flushScreenChange();
    int previous = screen;
    if (queuedScreen != -1) {
      setScreen(queuedScreen, false);
      queuedScreen = -1;
    } else {
      stackDepth -= 1;
      setScreen(screenStack[stackDepth], true);
      menuIndex = menuIndexStack[stackDepth];
    }
    if ((previous == 27) && (levelType == 4)) {
      flushScreenChange();
      showStory(5);
    } else if ((previous == 24) && (pendingScreen != 9)) {
      afterStory();
    }
  }
  
  public static void afterStory() {
    switch (storyId) {
    case 1: 
      startGame(0);
      break;
    case 5: 
      duelActor = new Actor(5);
      pushState(21);
      break;
    case 6: 
      finishLevel(26, 5);
      break;
    case 9: 
      duelActor = new Actor(4);
      setScreen(21, false);
      break;
    case 10: 
      finishLevel(25, -1);
      break;
    default: 
      break;
    }
  }
  
  public static boolean hasGameOnStack() {
    for (int i = 0; i < stackDepth; i++) {
      if (screenStack[i] == 26) {
        return true;
      }
    }
    return screen == 26;
  }
  
  public static boolean hasFightOnStack() {
    for (int i = 0; i < stackDepth; i++) {
      if (screenStack[i] == 21) {
        return true;
      }
    }
    return screen == 21;
  }
  
  public static void clearScreenStack() {
    for (int i = 0; i < stackDepth; i++) {
      if ((screenStack[i] == 26) || (screenStack[i] == 21)) {
        stackDepth = i;
        break;
      }
    }
    clearState(true, true);
  }
  
  public static void pushState(int newScreen) {
    flushScreenChange();
    screenStack[stackDepth] = screen;
    menuIndexStack[stackDepth] = menuIndex;
    stackDepth += 1;
    if (newScreen == 26) {
      clearScreenStack();
    }
    setScreen(newScreen, false);
  }
  
  public static void scoreActors() {
    Enumeration enumeration = actors.elements();
    while (enumeration.hasMoreElements()) {
      addScore(3, ((Actor)enumeration.nextElement()).scoreValue());
    }
  }
  
  public static void finishLevel(int screenId, int nextLevel) {
    queuedScreen = screenId;
    if (screenId != 25) {
      scoreActors();
    }
    setScreen(22, false);
    if (screenId == 26) {
      int slot = nextLevel - 1;
      levelType = nextLevel;
      bestMode = Math.max(bestMode, levelType);
      savedScores[slot] = score;
      savedLives[slot] = (byte)player.health;
      savedLevels[slot] = (byte)unlockedLevel;
      System.arraycopy(itemCounts, 0, savedInventory, slot * 7, 7);
    }
  }
  
  public static void setScreen(int newScreen, boolean replace) {
    pendingScreen = newScreen;
    pendingReplace = replace;
    lastScreen = screen;
    screen = 0;
    if (newScreen == 21) {
      if ((offsetX == 0) && (offsetY == 0)) {
        origW = screenW;
        origH = screenH;
        screenW = 128;
        screenH = (120 + proportionalFont.getHeight());
        offsetX = (origW - screenW >> 1);
        offsetY = (origH - screenH >> 1);
        centerX = (screenW >> 1);
        centerY = (screenH >> 1);
      }
    } else if ((offsetX != 0) || (offsetY != 0)) {
      screenW = origW;
      screenH = origH;
      offsetX = 0;
      offsetY = 0;
      centerX = (screenW >> 1);
      centerY = (screenH >> 1);
    }
  }
  
  public static void flushScreenChange()
  {
    if (pendingScreen != 0) {
      screen = lastScreen;
      int target = pendingScreen;
      boolean replace = pendingReplace;
      pendingScreen = 0;
      clearState(
        !hasFightOnStack() && ((target != 21) || (!replace)), 
        !hasGameOnStack() && ((target != 26) || (!replace)));
      
      loadSpriteSheet(target, replace);
      if ((target == 21) && (!replace)) {
        loadLevelSprites(true);
      }
      screen = target;
      dirty = true;
      fightStartTime = 0;
      lastShotTime = 0;
      messageLimit = 0;
      frameCounter = 0;
      screenTime = 0;
      resetInputState();
      if ((replace) && ((target == 26) || (target == 21))) {
        if (screen == 26) {
          resetMap();
        } else if (screen == 21) {
          fightEnter();
        }
      } else {
        enterScreen();
      }
      int leftCmd = leftCommandIndex();
      int rightCmd = rightCommandIndex();
      if ((leftCmd != leftCmdKey) || (rightCmd != rightCmdKey)) {
        if (leftCmdKey != 8) {
          instance.removeCommand(commands[leftCmdKey]);
        }
        if (rightCmdKey != 8) {
          instance.removeCommand(commands[rightCmdKey]);
        }
        if (leftCmd != 8) {
          instance.addCommand(commands[leftCmd]);
        }
        if (rightCmd != 8) {
          instance.addCommand(commands[rightCmd]);
        }
        leftCmdKey = leftCmd;
        rightCmdKey = rightCmd;
      }
    }
  }
  
  public static void quitGame() {
    running = false;
    saveProgress();
    MainMidlet.instance.notifyDestroyed();
  }
  
  public static void buildFightBackground() {
    Image image = Image.createImage(320, 16);
    int cnt = 0;
    byte[] tiles = new byte[80];
    byte[] unique = new byte[40];
    loadRecordBytes(mapVariant, tiles, 0);
    
    for (int i = 0; i < 40; i++) {
      int seenFlg = 0;
      for (int j = 0; j < cnt; j++) {
        if ((tiles[i] == unique[j]) && (tiles[(40 + i)] == unique[(j + 20)])) {
          seenFlg = 1;
        }
      }
      if (seenFlg == 0) {
        drawSprite(image.getGraphics(), unique[cnt] = tiles[i], cnt * 16, 0, false);
        Graphics graphics = image.getGraphics();
        byte second = tiles[(40 + i)];
        unique[(cnt + 20)] = second;
        drawSprite(graphics, second, cnt * 16, 0, false);
        cnt++;
      }
    }
    spriteImages[0] = null;
    spriteImages[1] = null;
    mapImage = Image.createImage(128, 80);
    Image tileImage = Image.createImage(16, 16);
    int pos = 0;
    for (int i = 0; i < 5; i++)
      for (int j = 0; j < 8; j++) {
        int found = -1;
        for (int k = 0; k < cnt; k++) {
          if ((tiles[pos] == unique[k]) && (tiles[(40 + pos)] == unique[(k + 20)])) {
            found = k;
          }
        }
        tileImage.getGraphics().drawImage(image, -found * 16, 0, 0);
        mapImage.getGraphics().drawImage(tileImage, j * 16, i * 16, 0);
        pos++;
      }
  }

  public static void initFight(int opponentKind, int energy, int opponentStartEnergy) {
    fightPlayer = new Actor(10);
    for (int i = 0; i < 20; i++)
      projectiles[i] = new Actor(16 + i / 10);
    playerEnergy = energy;
    fightOpponent = new Actor(opponentKind);
    opponentEnergy = opponentStartEnergy;
    fightPlayer.initFighter();
    fightOpponent.initFighter();
  }
  
  public static int aimRadius() {
    if (inputMode == 0) {
      if (selectedItem != -1) {
        return "\u003c\u001e\u0028\u0000\u0046\u005a\u0030".charAt(selectedItem);
      }
      return 39;
    }
    return 0;
  }
  
  public static boolean inAimRange(int x, int y) {
    int radius = aimRadius();
    return (radius == 0) || ((x - player.posX) * (x - player.posX) + (y - (player.posY - 9)) * (y - (player.posY - 9)) < radius * radius);
  }
  
  public static void refreshTiles()
  {
    int baseX = scrollX >> 4;
    int baseY = scrollY >> 4;
    for (int row = 0; row < viewTilesH; row++) {
      int rowBase = (baseY + wrapIndex(row - tileOffsetY, viewTilesH)) % mapHeightTiles * mapWidthTiles;
      int rowSlot = row * viewTilesW;
      for (int col = 0; col < viewTilesW; col++) {
        int tileId = rowBase + (baseX + wrapIndex(col - tileOffsetX, viewTilesW)) % mapWidthTiles;
        int slot = rowSlot + col;
        if (visibleTiles[slot] != tileId) {
          visibleTiles[slot] = ((short)tileId);
          int tx = tileId % mapWidthTiles;
          int ty = tileId / mapWidthTiles;
          int px = slot % viewTilesW << 4;
          int py = slot / viewTilesW << 4;
          drawTileLayer(mapImage.getGraphics(), -1, tx, ty, px, py);
        }
      }
    }
  }
  
  public static void clearVisibleTiles() {
    for (int i = 0; i < viewTilesW * viewTilesH; i++)
      visibleTiles[i] = -1;
  }
  
  public static int wrapIndex(int value, int modulus) {
    int result = value % modulus;
    if (result < 0) {
      return result + modulus;
    }
    return result;
  }
  
  public static void enterScreen() {
    switch (screen) {
    case 1: 
      loadGameData();
      break;
    case 5: 
      playMusic(1);
      break;
    case 20: 
      infoShown = (!infoShown);
      playMusic(10);
      break;
    case 21: 
      queuedPlayerAction = -1;
      queuedOpponentAction = -1;
      fightStopped = false;
      levelComplete = false;
      if (duelActor == null) {
        mapVariant = 3;
        initFight(11, 25, 25);
        for (int i = 0; i < itemCounts.length; i++)
          itemCounts[i] = 10;
      } else {
        switch (levelType) {
        case 0: 
          if (duelActor.layer == 1) {
            mapVariant = 5;
            break;
          }
          mapVariant = 0;
          break;
        case 1: 
        case 2: 
          mapVariant = 1;
          break;
        case 3: 
          mapVariant = 2;
          break;
        case 4: 
          mapVariant = 4;
          break;
        default: 
          mapVariant = 3;
          break;
        }
        initFight(duelActor.type - 1 + 10, player.health, duelActor.health);
        playMusic(7);
      }
      fightActors.addElement(fightPlayer);
      fightActors.addElement(fightOpponent);
      fightEnter();
      break;
    case 24: 
      switch (storyId) {
      case 0: 
      case 5: 
        playMusic(5);
        break;
      case 1: 
      case 10: 
      case 11: 
      case 12: 
        playMusic(11);
        break;
      case 2: 
      case 23: 
        playMusic(3);
        break;
      case 3: 
      case 13: 
        playMusic(13);
        break;
      case 4: 
      case 8: 
      case 9: 
      case 24: 
      case 25: 
        playMusic(2);
        break;
      case 6: 
      case 7: 
        playMusic(10);
        break;
      case 17: 
      case 26: 
        playMusic(4);
        break;
      case 22: 
        playMusic(6);
        break;
      default: 
        break;
      }
      break;
    default: 
      if (inMenu()) {
        menuIndex = 0;
        buildScreenText();
      }
      break;
    }
  }
  
  public static void loadLevelSprites(boolean forFight) {
    boolean[] wanted = new boolean[9];
    int special = (forFight) && (duelActor != null) && (duelActor.type == 4) ? 1 : 0;
    for (int i = 0; i < 9; i++) {
      wanted[i] = false;
    }
    wanted[8] = true;
    wanted[2] = true;
    wanted[7] = true;
    switch (levelType) {
    case 0: 
      wanted[5] = true;
      wanted[1] = true;
    case -1: 
    case 2: 
      wanted[0] = true;
      break;
    case 1: 
    case 3: 
      wanted[0] = true;
      wanted[1] = true;
      break;
    case 4: 
      wanted[4] = true;
      break;
    case 6: 
      wanted[6] = true;
    case 5: 
      wanted[3] = true;
      wanted[1] = true;
      break;
    default: 
      break;
    }
    
    if (Runtime.getRuntime().freeMemory() < 16000L) {
      for (int i = 0; i < 9; i++) {
        if (!wanted[i]) {
          spriteSheets[i] = null;
        }
      }
    }
    if ((forFight) && (duelActor != null) && ((duelActor.type == 4) || (duelActor.type == 3)))
    {
      spriteSheets[6] = null;
    }
    
    try {
      InputStream resourceAsStream = instance.getClass().getResourceAsStream("/sheets.bin");
      int offset = 0;
      int skipTotal = 0;
      for (int i = 0; i < 9; i++) {
        if ((wanted[i]) && (spriteSheets[i] == null)) {
          int skip = frameSheetOffsets[i] - offset;
          if (skip > 0) {
            readFully(resourceAsStream, new byte[skip]);
          }
          int size = frameSheetOffsets[(i + 1)] - frameSheetOffsets[i];
          offset += skip + size;
          byte[] bytes = new byte[size];
          readFully(resourceAsStream, bytes);
          byte frameCount = bytes[0];
          spriteSheets[i] = new Image[frameCount];
          int dataPos = 1 + frameCount * 2;
          for (int f = 0; f < frameCount; f++) {
            int length = (bytes[(f * 2 + 2)] << 8) + (bytes[(f * 2 + 1)] & 0xFF);
            if ((i == 6) && (special != 0)) {
              // Recolour the image by replacing its palette before decoding it
              pngBuffer = new byte[length];
              System.arraycopy(bytes, dataPos, pngBuffer, 0, length);
              readPngPalette();
              for (int p = 0; p < duelPalette.length() / 2; p++) {
                pngPalette[p] = ((duelPalette.charAt(p * 2) & 0xF) * 1114112 + (duelPalette.charAt(p * 2 + 1) & 0xF0) * 4352 + (duelPalette.charAt(p * 2 + 1) & 0xF) * 17);
              }
              
              spriteSheets[i][f] = buildPngImage();
              pngBuffer = null;
            } else {
              spriteSheets[i][f] = Image.createImage(bytes, dataPos, length);
            }
            dataPos += length;
          }
        }
      }
      resourceAsStream.close();
    } catch (Exception localException) {}
  }
  
  public static void startLevel() {
    targetLayer = -1;
    specialTile = false;
    solidStart = -1;
    addActor(player);
    zoneCount = 0;
    areaCount = 0;
    solidCount = 0;
    pushOffset = 0;
    player.reset();
    collectedCount = 0;
    heartIndex = 2;
    levelTicks = 0;
    bossTimer = 2000000;
    targetActor = null;
    lastRectKey = -1L;
    jumpDistance = 43;
    if ((levelType == 0) || (levelType == 3)) {
      jumpDistance = 70;
    }
    
    for (int i = 0; i < 5; i++) {
      killCounts[i] = 0;
    }
    bossSpawned = false;
    spawnCount = 0;
    bonusTime = 0;
    inputMode = 1;
    mapWidthTiles = "\u0010\u001c\u0014\u0010\u0008\u0018\u0018".charAt(levelType);
    mapHeightTiles = "\u0024\u0014\u001d\u0024\u0008\u0018\u0018".charAt(levelType);
    mapTileCount = mapWidthTiles * mapHeightTiles;
    mapPixelW = (mapWidthTiles * 16);
    mapPixelH = (mapHeightTiles * 16);
    loadLevelSprites(false);
    
    switch (levelType) {
    case 0: 
      for (int i = 0; i < 15; i++) {
        addBlockPair("\u0001\u0006\u000c\u0003\u0009\u000c\u0001\u0006\u0008\u0002\u000c\u0006\u0001\u000b\u0004\u0008\u0008\u0009\u000b\u000c\u000e\u000f\u0010\u0012\u0014\u0015\u0015\u001a\u001b\u001d".charAt(i), "\u0001\u0006\u000c\u0003\u0009\u000c\u0001\u0006\u0008\u0002\u000c\u0006\u0001\u000b\u0004\u0008\u0008\u0009\u000b\u000c\u000e\u000f\u0010\u0012\u0014\u0015\u0015\u001a\u001b\u001d".charAt(i + 15));
      }
      
      addTileRect(0, 0, 182, 80);
      addTileRect(220, 0, mapPixelW - 222, 80);
      
      addTileRect(153, 70, 30, 20);
      addTileRect(213, 70, 30, 20);
      addSolidRect(148, 12, 91, 18, 1);
      addAreaRect(0, 18, 153, 10, 1, 0);
      addAreaRect(243, 18, mapPixelW - 243, 10, 1, 0);
      
      addZoneRect(0, 65, mapPixelW, 30, 75);
      
      addTileRect(0, mapPixelH - 64 + 3, 64, 24);
      addTileRect(78, mapPixelH - 64 + 3, mapPixelW - 78, 24);
      
      player.followPath(51);
      for (int i = 0; i < 5; i++) {
        npcs[i] = new Actor(2);
        if (i != 4)
          addActor(npcs[i]);
      }
      npcs[0].hostile = false;npcs[0].layer = 1;npcs[0].alertness = 0;
      npcs[0].sightRange = (13000 + difficulty * 2000);
      npcs[0].speed = (4 - difficulty);
      npcs[0].attackRate = (3 - difficulty);
      npcs[0].followPath(14);
      
      npcs[1].hostile = false;npcs[1].layer = 1;npcs[1].alertness = 0;
      npcs[1].sightRange = (13000 + difficulty * 2000);
      npcs[1].speed = (4 - difficulty);
      npcs[1].attackRate = (3 - difficulty);
      npcs[1].followPath(15);
      
      npcs[2].setPosition(110, 432);
      if (difficulty <= 1) {
        npcs[2].moveTo(98, 432, false);
        npcs[2].loot[3] = 3;
      } else {
        npcs[2].followPath(18);
        npcs[2].loot[3] = (1 + difficulty);
      }
      npcs[2].loot[1] = (3 - difficulty);
      
      if (difficulty > 1) {
        npcs[3].followPath(16);
        npcs[3].loot[0] = 1;
      } else {
        npcs[3].setPosition(242, 278);
        npcs[3].direction = 2;
        npcs[3].loot[0] = 2;
      }
      npcs[3].loot[4] = (2 - difficulty);
      
      npcs[4].setPosition(40, 500);
      npcs[4].loot[3] = (2 + difficulty);
      npcs[4].loot[2] = (3 - difficulty);
      break;
    case 1: 
      addBlockPair(4, 9);
      addBlockPair(9, 12);
      addDoorRects(2, 3, 2);
      addDoorRects(8, 4, 3);
      addWallRects(17, 11, 6);
      addWallRects(17, 5, 7);
      
      addZone(14, 1, 2, 11);
      addZone(1, 4, 25, 1);
      addZone(1, 5, 1, 13);
      addZone(7, 5, 1, 13);
      addZone(25, 5, 1, 7);
      addZone(16, 11, 9, 1);
      addZone(13, 12, 2, 1);
      addZone(2, 13, 5, 1);
      addZone(12, 13, 2, 1);
      addZone(8, 14, 6, 1);
      addZone(11, 15, 3, 3);
      addZone(2, 17, 5, 1);
      
      addTileRect(0, 0, 228, 50);
      addTileRect(252, 0, 220, 50);
      
      solidStart = solidCount;
      addTileRect(224, 30, 42, 20);addTileRect(224, 30, 42, 20);
      addTileRect(0, 300, 446, 20);
      addZoneRect(0, 48, 446, 10, 0);
      
      if (player.layer == 0) {
        player.followPath(24);
      } else {
        player.layer = 0;
        player.posY = 274;
      }
      for (int i = 0; i < 5; i++) {
        npcs[i] = new Actor(2);
        addActor(npcs[i]);
      }
      npcs[0].loot[0] = (5 - difficulty);npcs[1].loot[3] = (3 + difficulty);
      npcs[2].loot[0] = (3 - difficulty);npcs[2].loot[3] = 4;npcs[2].loot[1] = (3 - difficulty);
      npcs[3].loot[3] = (3 - difficulty);npcs[3].loot[4] = (2 - difficulty);
      npcs[4].loot[0] = (6 - difficulty);npcs[4].loot[1] = (4 - difficulty);
      
      if (difficulty == 0) {
        npcs[0].setPosition(172, 163);
        npcs[1].setPosition(33, 133);
      } else {
        npcs[0].followPath(25);
        npcs[1].followPath(26);
        if (difficulty == 1) {
          npcs[randomBelow(2)].loot[6] = 1;
        } else {
          extraActors[0] = new Actor(6);
          extraActors[1] = new Actor(6);
          extraActors[randomBelow(2)].loot[6] = 1;
          extraActors[0].followPath(27);
          extraActors[1].setPosition(420, 120);
          addActor(extraActors[0]);
          addActor(extraActors[1]);
        }
      }
      npcs[2].followPath(28);
      npcs[3].followPath(29);npcs[3].movable = false;
      npcs[4].setPosition(236, 54);npcs[4].movable = false;
      npcs[4].moveTo(236, 56, false);
      npcs[4].patrolTime = 1200;
      npcs[4].speed = 1;npcs[4].attackRate = 1;npcs[4].reactionTime = 200;
      break;
      
    case 2: 
      addBlockPair(3, 10);addBlockPair(4, 6);addBlockPair(12, 14);
      addDoorRects(13, 19, 4);
      addDoorRects(3, 10, 5);
      addWallRects(2, 20, 6);
      addWallRects(11, 5, 5);
      
      addZone(2, 19, 7, 1);
      addZone(11, 18, 8, 1);
      addZone(9, 1, 2, 27);
      addZone(18, 9, 1, 9);
      addZone(11, 11, 9, 1);
      
      addTileRect(0, 0, 144, 50);
      addTileRect(176, 0, 144, 50);
      addTileRect(132, 50, 11, 9);
      addTileRect(177, 50, 11, 9);
      addTileRect(0, 434, 320, 20);
      
      addZoneRect(0, 48, 446, 10, 0);
      player.followPath(19);
      
      for (int i = 0; i < 8; i++) {
        npcs[i] = new Actor(2);
        addActor(npcs[i]);
      }
      
      npcs[0].loot[1] = (3 - difficulty);npcs[0].loot[3] = 4;
      npcs[1].loot[3] = (3 + difficulty);npcs[1].loot[4] = (4 - difficulty);
      npcs[2].loot[0] = (5 - difficulty);npcs[2].loot[4] = (5 - difficulty);
      npcs[3].loot[3] = (4 - difficulty);npcs[3].loot[2] = (3 - difficulty);
      npcs[4].loot[0] = (6 - difficulty);
      npcs[5].loot[3] = (2 + difficulty);
      npcs[6].loot[0] = (4 - difficulty);
      npcs[7].loot[3] = (4 + difficulty);
      
      npcs[0].followPath(20);npcs[1].followPath(22);
      
      npcs[2].setPosition(110, 288);npcs[2].moveTo(110, 290, false);
      npcs[3].setPosition(130, 60);npcs[3].moveTo(130, 62, false);
      npcs[4].setPosition(196, 196);npcs[4].moveTo(199, 196, false);
      npcs[5].setPosition(218, 218);npcs[5].moveTo(218, 220, false);
      npcs[6].setPosition(254, 204);npcs[6].moveTo(250, 204, false);
      npcs[7].setPosition(223, 184);npcs[7].moveTo(223, 188, false);
      
      npcs[2].speed = 2;npcs[4].speed = 2;npcs[5].speed = 2;npcs[6].speed = 2;npcs[7].speed = 2;
      npcs[2].attackRate = 1;npcs[4].attackRate = 1;npcs[5].attackRate = 1;npcs[6].attackRate = 1;npcs[7].attackRate = 1;
      npcs[2].reactionTime = 140;npcs[4].reactionTime = 140;npcs[5].reactionTime = 140;npcs[6].reactionTime = 140;npcs[7].reactionTime = 140;
      break;
    
    case 3: 
      {
        addTileRect(0, mapPixelH - 48, mapPixelW, 16);
        addZoneRect(0, mapPixelH - 32, mapPixelW, 16, 0);
        for (int i = 0; i < 5; i++) {
          int row = mapHeightTiles - (i + 1) * 6 - 3;
          addSolidRect(0, (row + 1) * 16 - 3, mapPixelW + 1, 19, i + 1);
          addSolidRect(0, (row + 2) * 16, i * 16 + 7, 32, i + 1);
          addSolidRect(mapPixelW - i * 16 - 11, (row + 2) * 16 - 2, 20, 34, i + 1);
        }
        for (int i = 0; i < 5; i++) {
          addAreaRect(i * 16 + 3, (mapHeightTiles - (i + 1) * 6 - 5 + 4) * 16 - 4, mapPixelW - i * 2 * 16 - 10, 33, i + 1, 0);
        }
        player.ignoresLayers = true;
        player.setPosition(mapPixelW / 2, mapPixelH - 5);
        for (int i = 0; i <= 5 + difficulty - difficulty % 2; i++) {
          npcs[i] = new Actor(2);
          npcs[i].ignoresLayers = true;
          addActor(npcs[i]);
        }
        npcs[0].loot[0] = (4 - difficulty);
        npcs[1].loot[3] = (3 - difficulty);
        npcs[2].loot[0] = (5 - difficulty);
        npcs[3].loot[3] = (4 - difficulty);
        npcs[4].loot[0] = (6 - difficulty);
        npcs[5].loot[3] = (6 - difficulty);
        npcs[0].followPath(8);
        npcs[1].followPath(9);
        npcs[2].followPath(10);
        npcs[3].followPath(11);
        npcs[4].layer = 3;
        npcs[4].setPosition(63, 266);
        if (difficulty == 0) {
          npcs[5].layer = 5;
          npcs[5].setPosition(102, 66);
        } else {
          npcs[5].layer = 3;
          npcs[5].setPosition(103, 268);
          if (difficulty == 2) {
            npcs[6].layer = 3;
            npcs[6].setPosition(143, 262);
            npcs[6].loot[0] = (3 - difficulty);
            npcs[7].layer = 0;
            npcs[7].setPosition(mapPixelW / 2 + 40, mapPixelH - 12);
            npcs[7].loot[3] = (5 - difficulty);
          }
        }
        for (int i = 0; i < difficulty + difficulty / 2; i++) {
          extraActors[i] = new Actor(6);
          extraActors[i].ignoresLayers = true;
          addActor(extraActors[i]);
        }
        if (difficulty > 0) {
          extraActors[0].layer = 4;
          extraActors[0].setPosition(123, 170);
          extraActors[0].loot[0] = (8 - difficulty);
          if (difficulty > 1) {
            extraActors[1].layer = 5;
            extraActors[1].setPosition(102, 66);
            extraActors[1].loot[4] = (6 - difficulty);
            extraActors[1].loot[1] = (6 - difficulty);
            extraActors[1].loot[3] = 6;
            extraActors[2].setPosition(mapPixelW / 2 + 72, mapPixelH - 8);
            extraActors[2].loot[1] = 4;
            extraActors[2].loot[3] = 3;
          }
        }
        break;
      }
    
    case 4: 
      addSolidRect(0, 0, mapPixelW, 30, 1);
      addAreaRect(0, 0, mapPixelW, 57, 1, 0);
      player.ignoresLayers = true;
      player.followPath(30);
      addActor(new Actor(5, 63, 1, 53, 111));
      break;
    
    case 5: 
      for (int i = 0; i < 10; i++) {
        spawnEnemy("\u0016\u000e\u0001\u0008\u000b\u0016\u0011\u0001\u0012\u0009\u0003\u0003\u0016\u0016\u000b\u0009\u0009\u0005\u0004\u0005".charAt(i) * 16, 
                  "\u0016\u000e\u0001\u0008\u000b\u0016\u0011\u0001\u0012\u0009\u0003\u0003\u0016\u0016\u000b\u0009\u0009\u0005\u0004\u0005".charAt(i + 10) * 16, 
                  i);
      }
      
      addTileRect(0, 230, 69, 89);
      addTileRect(26, 102, 138, 89);
      addTileRect(109, 72, 20, 31);
      addTileRect(163, 102, 29, 45);
      addTileRect(0, 0, 390, 30);
      addTileRect(154, 20, 28, 43);
      addTileRect(209, 72, 15, 31);
      addTileRect(224, 103, 35, 2);
      addTileRect(304, 75, 20, 32);
      addTileRect(239, 87, 85, 40);
      addTileRect(90, 229, 102, 92);
      addTileRect(155, 321, 103, 69);
      addTileRect(284, 171, 106, 52);
      addTileRect(364, 211, 26, 179);
      addTileRect(282, 267, 88, 20);
      addTileRect(282, 285, 57, 66);
      addTileRect(192, 101, 65, 224);
      player.health = 25;
      player.layer = 0;
      doorActor = new Actor(8);
      doorActor.stop();
      doorActor.setPosition(76, 195);
      doorActor.moveTo(76, 197, false);
      addActor(doorActor);
      player.followPath(0);
      for (int i = 0; i < 7; i++) {
        extraActors[i] = new Actor(6);
      }
      
      for (int i = 0; i < 4; i++) {
        addActor(extraActors[i]);
      }
      for (int i = 0; i < 1 + difficulty; i++) {
        extraActors[(i + 4)].setPosition(310 + i * 10, 223 + i);
        addActor(extraActors[(i + 4)]);
      }
      extraActors[0].setPosition(81, 245);
      extraActors[0].moveTo(81, 247, false);
      extraActors[0].loot[1] = (8 - difficulty);
      extraActors[0].loot[0] = (6 - difficulty);
      extraActors[1].setPosition(86, 63);extraActors[2].setPosition(86, 63);
      extraActors[3].setPosition(86, 63);
      extraActors[1].loot[0] = (8 - difficulty);extraActors[1].loot[3] = (7 - difficulty);
      extraActors[2].loot[3] = (5 - difficulty);extraActors[2].loot[1] = (7 - difficulty);
      extraActors[3].loot[4] = (5 - difficulty);
      break;
    
    case 6: 
      for (int i = 0; i < 5; i++) {
        spawnEnemy("\u0003\u0015\u000c\u000e\u0015\u0003\u0011\u0009\u0016\u0008".charAt(i) * 16, 
                  "\u0003\u0015\u000c\u000e\u0015\u0003\u0011\u0009\u0016\u0008".charAt(i + 5) * 16, 
                  i);
      }
      
      addTileRect(0, 0, 21, 384);
      addTileRect(2, 249, 144, 40);
      addTileRect(141, 269, 21, 48);
      addTileRect(135, 297, 111, 40);
      addTileRect(186, 169, 154, 40);
      addTileRect(346, 297, 38, 40);
      addTileRect(266, 297, 74, 40);
      addTileRect(301, 193, 20, 104);
      addTileRect(362, 93, 22, 291);
      addTileRect(346, 169, 38, 40);
      addTileRect(11, 9, 349, 24);
      addTileRect(280, 17, 31, 31);
      addTileRect(206, 57, 20, 15);
      addTileRect(332, 57, 23, 15);
      addTileRect(102, 70, 268, 40);
      addTileRect(40, 73, 46, 40);
      addTileRect(40, 73, 26, 100);
      addTileRect(121, 110, 26, 62);
      addTileRect(37, 170, 129, 39);
      addTileRect(6, 374, 356, 10);
      addTileRect(231, 110, 35, 35);
      addTileRect(132, 30, 36, 19);
      addTileRect(183, 170, 29, 128);
      addTileRect(231, 110, 35, 35);
      doorActor = new Actor(8);doorActor.stop();
      doorActor.setPosition(372, -2);
      doorActor.follow(player, 1000, false);
      addActor(doorActor);
      player.followPath(3);
      for (int i = 0; i < 2 * difficulty + 1; i++) {
        extraActors[i] = new Actor(6);
        extraActors[i].setPosition("\u0013\u00e3\u00c3\u0043\u0123\u00c3\u0013\u00d3\u0073\u0143".charAt(i) + 37, 
                              "\u0013\u00e3\u00c3\u0043\u0123\u00c3\u0013\u00d3\u0073\u0143".charAt(i + 5) + 37);
        addActor(extraActors[i]);
      }
      
      extraActors[0].loot[0] = (9 - difficulty);
      if (difficulty > 0) {
        extraActors[2].loot[1] = (5 - difficulty);
      }
      if (difficulty > 1) {
        extraActors[4].loot[4] = (4 - difficulty);
      }
      
      Actor enemy = new Actor(3);
      enemy.setPosition(84, 336);
      addActor(enemy);
      break;
    default: 
      break;
    }
    
    for (int i = 0; i < 1176; i++) {
      tileData[i] = 0;
    }
    loadRecordBytes(6 + levelType, tileData, 0);
    if (levelType == 1) {
      for (int i = 0; i < 24; i++) {
        tileCache[i] = tileData[(588 * (i / 12 + 1) - 12 + i % 12)];
      }
      for (int i = 0; i < mapTileCount; i++) {
        tileData[(mapTileCount + i)] = tileData[(588 + i)];
      }
      if (difficulty == 0) {
        openGate();
      }
    }
    if (levelType <= 2) {
      for (int i = 0; i < mapTileCount; i++)
        if (tileData[i] == 1)
          tileData[i] = (byte)(tileIndexTable.length / 2 + 1 + randomBelow(4));
    }
    buildFrameTable();
    resetMap();
    prevScrollY = 0;
    prevScrollX = 0;
    tileOffsetY = 0;
    tileOffsetX = 0;
  }
  
  public static void addActor(Actor actor)
  {
    actors.addElement(actor);
  }
  
  public static void resetMap() {
    screenTime = 3;
    mapImage = Image.createImage(viewTilesW << 4, viewTilesH << 4);
    visibleTiles = new short[viewTilesW * viewTilesH];
    clearVisibleTiles();
  }
  
  public static void fightEnter()
  {
    buildFightBackground();
  }
  
  public static void updateFrame()
  {
    if (pendingScreen != 0) {
      flushScreenChange();
    }
    if ((pendingKey != 0) && ((screen != 26) || (screenTime > 3))) {
      handleKeyAction(pendingKey);
    }
    pendingKey = 0;
    
    if ((screen == 26) && (screenTime > 2)) {
      Enumeration enumeration2 = actors.elements();
      while (enumeration2.hasMoreElements()) {
        ((Actor)enumeration2.nextElement()).update();
      }
      if ((inputMode == 1) && (busyCount == 0)) {
        player.moveTo(
          player.posX + axisInputX() * 999999, 
          player.posY + axisInputY() * 999999, 
          false);
      }
      if (inputMode == 2) {
        int nextX = scrollX + axisInputX() * 8;
        int nextY = scrollY + axisInputY() * 8;
        if ((difficulty == 0) || (isNearPlayer(nextX, nextY))) {
          scrollX = nextX;
          scrollY = nextY;
        }
      }
      if (inputMode == 0) {
        player.stop();
        dpadAccumX += axisInputX() * 2;
        dpadAccumY += axisInputY() * 2;
        clampCursor(aimX + dpadAccumX, aimY + dpadAccumY);
        aimHit = false;
        hoverActor = null;
        targetLayer = -1;
        specialTile = false;
        if (inAimRange(aimX, aimY)) {
          if (selectedItem == 5) {
            for (int i = 0; i < areaCount; i++) {
              if ((rectContains(areaRects[i], aimX, aimY)) && (areaLayers[i] == player.layer + 1)) {
                targetLayer = areaLayers[i];
                aimHit = true;
              }
            }
          }
          if (!aimHit) {
            // first actor under the cursor becomes the hover target
            Enumeration enumeration1 = actors.elements();
            while ((enumeration1.hasMoreElements()) && (hoverActor == null)) {
              Actor candidate = (Actor)enumeration1.nextElement();
              if (candidate.contains(aimX, aimY)) {
                hoverActor = candidate;
                aimHit = true;
              }
            }
          }
          if ((!aimHit) && (levelType == 1) && (difficulty != 0) && (aimX >= 222) && (
            (aimX < 256) && (aimY >= 16) && (aimY < 50)))
          {
            specialTile = true;
            aimHit = true;
          }
        }
      }
    }
    Enumeration enumeration1;
    switch (screen) {
    case 2: case 3: case 4: 
      if (screenTime >= 20) {
        setScreen(screen + 1, false);
      }
      break;
    case 14: 
      if ((screenTime >= cursorTime) && (cursorChar != '_')) {
        typedName.append(cursorChar);
        cursorChar = '_';
        dirty = true;
      }
      if ((screenTime & 1) != 0) {
        dirty = true;
      }
      break;
    case 21: 
      if ((heldKeys == 0) && (bitSet(fightPlayer.state, 3256))) {
        fightPlayer.setAction(2);
      }
      enumeration1 = fightActors.elements();
      while (enumeration1.hasMoreElements()) {
        ((Actor)enumeration1.nextElement()).update();
      }
      if ((opponentEnergy > 0) && (!levelComplete) && (playerEnergy > 0) && (!fightStopped)) {
        for (int i = 0; i < 20; i++) {
          if (projectiles[i].action != -1) {
            if ((i < 10) || (projectiles[i].state == 5)) {
              projectiles[i].hitTest(fightPlayer);
            }
            if ((i >= 10) || (projectiles[i].state == 5)) {
              projectiles[i].hitTest(fightOpponent);
            }
          }
        }
        fightPlayer.fight(fightOpponent);
        if (screenTime - fightStartTime > "\u0014\u000f\u000c\u000f\n".charAt(fightOpponent.type - 11)) {
          fightOpponent.fight(fightPlayer);
        }
        if (queuedPlayerAction != -1) {
          fightPlayer.setAction(queuedPlayerAction);
          queuedPlayerAction = -1;
        }
        if (queuedOpponentAction != -1) {
          fightOpponent.setAction(queuedOpponentAction);
          queuedOpponentAction = -1;
        }
        break;
      }
      int type = fightOpponent.type;
      if (duelActor != null) {
        if ((levelComplete) && (difficulty > 0)) {
          bonusTime = ((difficulty + 1) * 50);
        }
        if (opponentEnergy > 0) duelActor.flashTime = 15; 
        if (duelActor.isFinished()) {
          duelActor.frameId = 18;
          if (opponentEnergy <= 0)
            duelActor.kill();
        }
        duelActor.health = Math.max(0, opponentEnergy);
        player.health = playerEnergy;
      }
      if (playerEnergy <= 0) {
        clearScreenStack();
        setScreen(20, false);
        break;
      }
      popState();
      switch (type) {
      case 12: 
        scoreActors();
        showStory(9);
        screenTime += 1;
        return;
      case 13: 
        showStory(10);
        screenTime += 1;
        return;
      case 14: 
        showStory(6);
        screenTime += 1;
        return;
      default: 
        screenTime += 1;
        return;
      }
    case 24: 
      if (screenTime >= scrollEndTick) {
        advanceText();
      }
      break;
    case 26: 
      if (screenTime == 2) {
        startLevel();
        break;
      }
      if (screenTime > 2) {
        switch (levelType) {
        case 0: 
          if ((player.layer == 0) && (player.posY < 58)) {
            finishLevel(26, 1);
          }
          else if ((player.posY < 230) && (bossActor == null)) {
            bossActor = new Actor(9);
            bossActor.setFrames(27, 29, 28, 30, 3, 5, 4);
            bossActor.setPosition(72, 395);
            bossActor.setAltFrames(33, 31, 32, 34, 3);
            bossActor.follow(npcs[4], 300, true);
            addActor(bossActor);
            addActor(npcs[4]);
            npcs[4].followPath(17);
            if (npcs[2].health > 0) {
              npcs[2].setPosition(70, 435);
              npcs[2].moveTo(70, 430, false);
              npcs[2].movable = false;
            }
            showStory(23);
          }
          if ((npcs[4] != null) && ((npcs[4].health <= 0) || (npcs[4].isCaptured())) && (bossActor != null) && (storyProgress < 2)) {
            storyProgress = 2;
            bossActor.follow(player, 1000, false);
            bossActor.followPath(12);
            if (difficulty == 1) {
              Actor guard = new Actor(2);
              guard.setPosition(70, 415);
              guard.follow(player, 200, false);
              addActor(guard);
              break;
            }
            if (difficulty == 2) {
              guardActor = new Actor(6);
              guardActor.setPosition(139, 374);
              guardActor.moveTo(139, 370, false);
              addActor(guardActor);
            }
            break;
          }
          if ((npcs[4] != null) && (bossActor != null) && (npcs[4].posY < 82) && (player.layer == 0) && (npcs[4].timer < 9000)) {
            bossActor.target = null;
            bossActor.moveTo(bossActor.posX, 52, false);
            npcs[4].moveTo(player.posX, player.posY, false);
            break;
          }
          if ((bossActor != null) && (storyProgress == 2) && (bossActor.posY > 412)) {
            bossActor.followPath(13);
            break;
          }
          if ((guardActor != null) && (guardActor.health > 0) && (player.posY > 380)) {
            guardActor.moveTo(player.posX, player.posY + 6, false);
          }
          break;
        case 1: 
          if ((player.posY < 20) && (player.action == -1) && (player.layer == 0)) {
            finishLevel(26, 2);
          }
          break;
        case 2: 
          if (player.posY < 20) {
            finishLevel(26, 3);
          }
          break;
        case 3: 
          if ((player.action == -1) && (player.posY < 70) && (player.posX > 115) && (player.posX < 136)) {
            player.followPath(6);
          }
          break;
        case 4: 
          if ((storyProgress < 4) && (player.posY > 48)) {
            storyProgress = 4;
            if (storyOn) {
              showStory(4);
            }
          }
          break;
        case 5: 
          if (player.action == -1) {
            if ((player.posX > 340) && (player.posX < 361) && (player.posY > 289) && (player.posY < 309)) {
              player.followPath(1);
            }
            else if ((storyProgress < 8) && (player.posY < 230)) {
              showStory(8);
              doorActor.follow(player, 1000, false);
            }
            else if ((spawnCount == 0) && (extraActors[1].action != -1) && (doorActor.posX < 55)) {
              spawnCount += 1;
              showStory(26);
            }
            else if ((!bossSpawned) && (unlockedLevel >= 8) && (doorActor.posX < 50)) {
              bossSpawned = true;
              extraActors[1].setPosition(316, 63);extraActors[2].setPosition(346, 63);
              extraActors[3].setPosition(376, 63);
              extraActors[1].hostile = false;extraActors[2].hostile = false;
              extraActors[3].hostile = false;
              extraActors[1].movable = false;extraActors[2].movable = false;
              extraActors[3].movable = false;
              extraActors[1].followPath(2);extraActors[1].phase = 1;
              extraActors[2].followPath(2);extraActors[2].phase = 51;
              extraActors[3].followPath(2);extraActors[3].phase = 101;
            }
          }
          break;
        default: 
          break;
        }
      }
      break;
    case 27: 
      if (screenTime >= 10) {
        player.layer -= 1;
        popState();
      }
      break;
    case 28: 
      if (screenTime >= 10) {
        popState();
      }
      break;
    default: 
      break;
    }
    screenTime += 1;
  }
  
  public static void drawMenu() {
    int drawX = centerX;
    int drawY = centerY - Math.min(9, menuItemCount) * 12 / 2;
    if (menuItemCount > 9) {
      drawX -= 7;
    }
    if (dirty) {
      graphicsTarget.setColor(23692);
      graphicsTarget.fillRect(0, 0, screenW, screenH);
      
      if (titleText != null) {
        drawLabel(titleText, centerX, 4, Graphics.TOP | Graphics.HCENTER, 23692, 10088191, 2);
      }
      
      if (screen != 14) {
        if (menuItemCount > 9) {
          if (menuIndex >= 9)
            drawArrow(true);
          if (menuIndex < (menuItemCount - 1) / 9 * 9)
            drawArrow(false);
        }
        for (int i = 0; i < 9; i++) {
          int itemIndex = menuIndex / 9 * 9 + i;
          String line = lineAt(menuText, itemIndex);
          if (line != null) {
            int color = 16755280;
            if (((itemIndex == menuIndex) && (!bitSet(screen, 1017856))) || ((screen == 11) && (itemIndex == newScoreSlot)))
            {
              color = 16777215;
            }
            drawLabel(line, drawX, drawY + 
                            i % 9 * 10 + i % 9 * 2, Graphics.TOP | Graphics.HCENTER, 0, color);
          }
        }
      } else {
        drawLabel(typedName.toString(), centerX, centerY, Graphics.BOTTOM | Graphics.HCENTER, 0, 16777215);
        if ((cursorChar != '_') || ((screenTime >> 1 & 0x1) != 0)) {
          StringBuffer buffer = new StringBuffer("_");
          if ((screenTime >> 1 & 0x1) == 0) {
            buffer.setCharAt(0, cursorChar);
          }
          drawLabel(buffer.toString(), 
            centerX + proportionalFont.stringWidth(typedName.toString()) / 2, centerY, Graphics.BOTTOM | Graphics.LEFT, 0, 16755280);
        }
      }
    }
    
    String current = lineAt(menuText, menuIndex);
    if (current != null) {
      int textWidth = proportionalFont.stringWidth(current);
      if (!bitSet(screen, 1034240)) {
        drawSpriteClipped(11, drawX - textWidth / 2 - 12, 
          drawY + menuIndex % 9 * 10 + menuIndex % 9 * 2 + 1, 10, 
          10, screenTime % 3 * 10, 0, 0);
        drawSpriteClipped(11, 
          drawX + textWidth / 2 + 2, 
          drawY + menuIndex % 9 * 10 + menuIndex % 9 * 2 + 1, 10, 
          10, screenTime % 3 * 10, 0, 0);
      }
    }
  }
  
  public static void drawMap()
  {
    int playerX = player.posX;
    int playerY = player.posY;
    
    if (inputMode == 2) {
      int left = centerX - 40;
      int top = centerY - 40;
      scrollX = Math.min(Math.max(-left, scrollX), mapPixelW - screenW + left);
      scrollY = Math.min(Math.max(-top, scrollY), mapPixelH - screenH + top);
      graphicsTarget.setClip(left, top, 80, 80);
    } else {
      int focusY = centerY;
      if (levelType == 3) {
        focusY += 32;
      }
      scrollX = Math.min(Math.max(0, playerX - centerX), mapPixelW - screenW);
      scrollY = Math.min(Math.max(0, playerY - focusY), mapPixelH - screenH);
    }
    if (mapPixelW < screenW) {
      scrollX = -(screenW - mapPixelW) / 2;
    }
    if (mapPixelH < screenH) {
      scrollY = -(screenH - mapPixelH) / 2;
    }
    tileOffsetX = wrapIndex(tileOffsetX + (scrollX >> 4) - (prevScrollX >> 4), 
      viewTilesW);
    tileOffsetY = wrapIndex(tileOffsetY + (scrollY >> 4) - (prevScrollY >> 4), 
      viewTilesH);
    refreshTiles();
    graphicsTarget.drawImage(mapImage, -(scrollX & 0xF) - (tileOffsetX << 4), 
      -(scrollY & 0xF) - (tileOffsetY << 4), 0);
    graphicsTarget.drawImage(mapImage, -(scrollX & 0xF) - (tileOffsetX - viewTilesW << 4), 
      -(scrollY & 0xF) - (tileOffsetY << 4), 0);
    graphicsTarget.drawImage(mapImage, -(scrollX & 0xF) - (tileOffsetX << 4), 
      -(scrollY & 0xF) - (tileOffsetY - viewTilesH << 4), 0);
    graphicsTarget.drawImage(mapImage, -(scrollX & 0xF) - (tileOffsetX - viewTilesW << 4), 
      -(scrollY & 0xF) - (tileOffsetY - viewTilesH << 4), 0);
    
    prevScrollX = scrollX;
    prevScrollY = scrollY;
    
    Actor actor;
    Enumeration enumeration = actors.elements();
    while (enumeration.hasMoreElements()) {
      actor = (Actor)enumeration.nextElement();
      if (actor.layer == -1) {
        actor.draw();
      }
    }
    
    Enumeration enumeration1 = actors.elements();
    while (enumeration1.hasMoreElements()) {
      actor = (Actor)enumeration1.nextElement();
      if (((actor.layer == 0) || (actor.ignoresLayers)) && (!actor.overlapped)) {
        actor.draw();
      }
      actor.overlapped = false;
    }
    
    // draw overlapping actors ordered by their y position
    int pass = 1;
    while (pass != 0) {
      pass = 0;
      int bestTop = -1;
      int index = -1;
      for (int i = 0; i < collisionCount; i++) {
        if (collisionQueue[i] != null) {
          pass = 1;
          if ((collisionQueue[i].posY < bestTop) || (bestTop == -1)) {
            bestTop = collisionQueue[i].posY;
            index = i;
          }
        }
      }
      if ((pass != 0) && (index != -1)) {
        collisionQueue[index].draw();
        collisionQueue[index] = null;
      }
    }
    collisionCount = 0;
    
    Enumeration enumeration2 = actors.elements();
    while (enumeration2.hasMoreElements()) {
      actor = (Actor)enumeration2.nextElement();
      if ((actor.layer != 0) && (actor.layer != -1) && (!actor.ignoresLayers)) {
        continue;
      }
      for (int col = Math.max(scrollX >> 4, (actor.posX >> 4) - 1); col < Math.min((actor.posX >> 4) + 2, scrollX + screenW + 16 - 1 >> 4); col++) {
        for (int row = Math.max(scrollY >> 4, (actor.posY >> 4) - 2); row < Math.min((actor.posY >> 4) + 1, scrollY + screenH + 16 - 1 >> 4); row++) {
          drawTileLayer(graphicsTarget, 1, col, row, (col << 4) - scrollX, (row << 4) - scrollY);
        }
      }
    }
    Enumeration enumeration3 = actors.elements();
    while (enumeration3.hasMoreElements()) {
      actor = (Actor)enumeration3.nextElement();
      if ((actor.layer != 0) && (actor.layer != -1) && (!actor.ignoresLayers))
        actor.draw();
    }
    int aimRange = aimRadius();
    if (aimRange > 0) {
      graphicsTarget.setColor(10526975);
      graphicsTarget.drawArc(player.screenX() - aimRange, 
        player.screenY() - aimRange - 9, aimRange << 1, aimRange << 1, 0, 360);
    }
    drawFadeBorders();
    
    if (mapPixelW < screenW) {
      scrollX = -(screenW - mapPixelW) / 2;
      graphicsTarget.setColor(0);
      graphicsTarget.fillRect(offsetX, offsetY, -scrollX, screenH);
      graphicsTarget.fillRect(offsetX - scrollX + mapPixelW, offsetY, screenW - offsetX + scrollX - mapPixelW, screenH);
    }
    
    if (mapPixelH < screenH) {
      scrollY = -(screenH - mapPixelH) / 2;
      graphicsTarget.setColor(0);
      graphicsTarget.fillRect(offsetX, offsetY, screenW, -scrollY);
      graphicsTarget.fillRect(offsetX, offsetY - scrollY + mapPixelH, screenW, screenH - offsetY + scrollY - mapPixelH);
    }
    
    if ((inputMode == 0) && (busyCount == 0)) {
      int flicker = 0;
      if (aimHit) {
        flicker = 1;
      }
      drawSpriteClipped(9, 
        aimX - scrollX - 10, 
        aimY - scrollY - 10, 20, 20, flicker * 20, 0, 0);
    }
    if ((inputMode == 0) && (selectedItem != -1)) {
      drawSpriteClipped(5, screenW - 15, screenH - 32, 8, 10, selectedItem << 3, 0, 0);
    }
    
    if (inputMode != 2)
    {
      drawImageAt(7, 6, screenH - 16 - 12, 0);
      
      int hudW = 7;int hudX = heartIndex * 7;
      if (heartIndex == 3) {
        hudW = 14;
        hudX = 0;
      }
      
      drawSpriteClipped(10, 27 - hudW >> 1, screenH - 16 - 13, hudW, 18, hudX, 0, 0);
      
      graphicsTarget.setColor(16768392);
      graphicsTarget.drawString(new StringBuffer().append(collectedCount).toString(), 22, screenH - 16, 0);
      graphicsTarget.setColor(16737808);
      graphicsTarget.fillRect(21, screenH - 16 - 5, player.health * 20 / 25, 3);
      
      graphicsTarget.setColor(16777215);
      graphicsTarget.drawString(new StringBuffer().append(scorePrefix).append(score).toString(), screenW - 6, screenH - 16, Graphics.TOP | Graphics.RIGHT);
    }
  }
  
  public static String lineAt(String text, int index)
  {
    int start = 0;
    do {
      if (index-- <= 0) {
        return text.substring(start, wrapIndex(text.indexOf('|',
          start), text.length() + 1));
      }
      
      start = text.indexOf('|', start) + 1;
    } while (start != 0);
    return null;
  }
  
  public static int countLines(String text) {
    int pos = -1;
    int count = 1;
    while ((pos = text.indexOf('|', pos + 1)) != -1) {
      count++;
    }
    return count;
  }
  
  public static String firstLines(String text, int count) {
    int end = 0;
    do {
      if (count-- <= 0) {
        return text.substring(0, end);
      }
      
      end = text.indexOf('|', end + 1);
    } while (end != -1);
    return text;
  }
  
  public static void selectLetter(int letter) {
    String letters = lineAt("0| .,!1|ABC2|DEF3|GHI4|JKL5|MNO6|PQRS7|TUV8|WXYZ9", letter);
    dirty = true;
    cursorTime = (screenTime + 20);
    for (int i = 0; i < letters.length(); i++) {
      if ((cursorChar == letters.charAt(i)) && (letters.length() > 1)) {
        cursorChar = letters.charAt((i + 1) % letters.length());
        return;
      }
    }
    if (cursorChar != '_') {
      typedName.append(cursorChar);
      cursorChar = '_';
      if (letter == -1) {
        return;
      }
    }
    if (letter == -1) {
      playerName = typedName.toString();
      popState();
    } else if (typedName.length() < 9) {
      cursorChar = letters.charAt(0);
    }
  }
  
  public static void handleMenuKey(int key) {
    int gameAction;
    if ((key == FIRE) || (key == KEY_POUND))
    {
      gameAction = key;
    } else {
      gameAction = instance.getGameAction(key);
    }
    if (screen == 14) {
      if ((key >= KEY_NUM0) && (key <= KEY_NUM9)) {
        selectLetter(key - KEY_NUM0);
      } else if (gameAction == FIRE) {
        selectLetter(-1);
      }
    }
    else if ((screen != 19) && (screen != 11))
    {
      switch (gameAction) {
      case DOWN: 
        if (menuIndex < menuItemCount - 1) {
          menuIndex += 1;
        } else {
          menuIndex = 0;
        }
        dirty = true;
        break;
      case UP: 
        if (menuIndex > 0) {
          menuIndex -= 1;
        } else {
          menuIndex = (menuItemCount - 1);
        }
        dirty = true;
        break;
      case FIRE: 
        handleMenuSelect(menuIndex);
        break;
      }
      
    } else {
      switch (gameAction) {
      case DOWN: 
        if (menuIndex + 9 < menuItemCount) {
          menuIndex += 9;
          dirty = true;
        }
        break;
      case UP: 
        if (menuIndex > 0) {
          menuIndex -= 9;
          dirty = true;
        }
        break;
      case FIRE: 
        popState();
        break;
      }
    }
  }
  
  public static void handleMenuSelect(int index) {
    switch (screen) {
    case 6: 
      switch (index) {
      case 0: 
        if ((hasGameOnStack()) || (hasFightOnStack())) {
          popState();
        } else {
          storyProgress = -1;
          showStory(1);
        }
        break;
      case 1: 
        pushState(12);
        break;
      case 2: 
        pushState(7);
        break;
      case 3: 
        pushState(8);
        break;
      case 4: 
        lastScore = 0;
        pushState(10);
        break;
      case 5: 
        pushState(13);
        break;
      default: 
        break;
      }
      break;
    case 7: 
      openSubMenu(index);
      break;
    case 8: 
      switch (menuIndex) {
      case 0: 
        if ((hasGameOnStack()) || (hasFightOnStack())) {
          pushState(15);
        } else
          difficulty = ((difficulty + 1) % 3);
        break;
      case 1: 
        storyOn = (!storyOn);
        break;
      case 2: 
        musicOn = (!musicOn);
        break;
      case 3: 
        hintsOn = (!hintsOn);
        break;
      case 4: 
        pushState(17);
        break;
      default: 
        break;
      }
      
      dirty = true;
      buildScreenText();
      break;
    case 9: 
      showStory(index);
      break;
    case 10: 
      switch (index) {
      case 0: 
        pushState(11);
        break;
      case 1: 
        pushState(14);
        break;
      case 2: 
        pushState(18);
        break;
      default: 
        break;
      }
      break;
    case 11: 
      popState();
      break;
    case 12: 
      {
        storyProgress = "\u0001\u0002\u0003\u0003\u0003\u0006\u0008".charAt(index);
        popState();
        startGame(index);
        int slot = index - 1;
        if (index > 0) {
          score = savedScores[slot];
          player.health = savedLives[slot];
          unlockedLevel = savedLevels[slot];
          System.arraycopy(savedInventory, slot * 7, itemCounts, 0, 7);
        }
        break;
      }
    case 13: 
      switch (index) {
      case 0: 
        showStory(0);
        break;
      case 1: 
        if ((hasGameOnStack()) || (hasFightOnStack())) {
          pushState(15);
        } else {
          duelActor = null;
          levelType = -1;
          pushState(21);
        }
        break;
      case 2: 
        showStory(12);
        break;
      case 3: 
        pushState(9);
        break;
      default: 
        break;
      }
      break;
    default: 
      break;
    }
  }
  
  public static void openSubMenu(int id) {
    textId = id;
    pushState(19);
  }
  
  public static void buildScreenText() {
    titleText = lineAt(menuLabels, screen - 6);
    menuText = "";
    switch (screen) {
    case 6: 
      saveProgress();
      if ((!hasGameOnStack()) && (!hasFightOnStack())) {
        menuText = readString(42);
      } else {
        menuText = readString(41);
      }
      menuText = new StringBuffer().append(menuText).append(mainMenuText).toString();
      break;
    case 7: 
      menuText = aboutText;
      break;
    case 8: 
      menuText = new StringBuffer().append(readString(45)).append(lineAt(difficultyNames, difficulty)).append(readString(46)).append(lineAt(onOffNames, boolToInt(storyOn))).append(readString(47)).append(lineAt(onOffNames, boolToInt(musicOn))).append(readString(48)).append(lineAt(onOffNames, boolToInt(hintsOn))).append(readString(49)).toString();
      break;
    case 9: 
      menuText = firstLines(levelNames, unlockedLevel + 1);
      break;
    case 10: 
      menuText = new StringBuffer().append(readString(43)).append(playerName).append(readString(44)).toString();
      break;
    case 11: 
      {
        if (lastScore != 0) {
          titleText = new StringBuffer().append(lastScoreLabel).append(lastScore).toString();
          if (newScoreSlot != -1) {
            titleText = newBestText;
            menuIndex = (newScoreSlot - newScoreSlot % 9);
          }
        }
        
        menuText = noScoresText;
        String names = highScoreNames.toString();
        for (int i = 0; (i < 25) && (highScores[i] > 0); i++) {
          menuText = new StringBuffer().append(menuText).append('|').toString();
          
          if (i == 0)
            menuText = "";
          String name = names.substring(i * 9, (i + 1) * 9).trim();
          int scoreWidth = proportionalFont.stringWidth(new StringBuffer().append(highScores[i]).toString());
          
          while (proportionalFont.stringWidth(name) + scoreWidth < screenW - 4)
            name = new StringBuffer().append(name).append('.').toString();
          String entry = new StringBuffer().append(name).append(highScores[i]).toString();
          menuText = new StringBuffer().append(menuText).append(entry).toString();
        }
        break;
      }
    case 12: 
      menuText = firstLines(helpText, bestMode + 1);
      break;
    case 13: 
      menuText = creditsText;
      break;
    case 14: 
      typedName.setLength(0);
      typedName.append(playerName);
      cursorChar = '_';
      break;
    case 15: 
      menuText = slotText;
      break;
    case 16: 
      menuText = infoText;
      break;
    case 17: 
      menuText = scoreText;
      break;
    case 18: 
      menuText = quitText;
      break;
    case 19: 
      {
        String text = readString(textId);
        titleText = text;
        menuText = wrapText(text.substring(titleText.length()));
        break;
      }
    default: 
      break;
    }
    menuItemCount = 0;
    while (lineAt(menuText, menuItemCount) != null) {
      menuItemCount += 1;
    }
  }
  
  public static String wrapText(String text) {
    int lineWidth = 0;
    int lineStart = -1;
    int lastBreak = -1;
    int lastSymbol = -1;
    StringBuffer buffer = new StringBuffer(text);
    for (int i = 0; i < buffer.length(); i++) {
      char current = buffer.charAt(i);
      int charWidth = proportionalFont.charWidth(current);
      if (current == ' ') {
        lastBreak = i;
      }
      if (current == '|') {
        lineWidth = 0;
        lastBreak = i;
      }
      if (current < 'A') {
        lastSymbol = i;
      }
      lineWidth += charWidth;
      if (lineWidth + charWidth > screenW - 16) {
        if (lastBreak + 1 == lineStart) {
          lastBreak = lastSymbol + 1;
          buffer.insert(lastBreak, '|');
        } else {
          buffer.setCharAt(lastBreak, '|');
        }
        lineStart = lastBreak + 1;
        lineWidth = proportionalFont.stringWidth(text.substring(lineStart, i + 1));
      }
    }
    return buffer.toString();
  }
  
  public static void handleScreenKey(int key)
  {
    switch (screen) {
    case 2: case 3: case 4: 
      if (key == FIRE) {
        setScreen(screen + 1, false);
      }
      break;
    case 5: 
      setScreen(6, false);
      break;
    case 20: 
      if ((key == FIRE) && (screenTime >= 5)) {
        if ((screen != 13) && (previousScreen() == 6)) {
          setScreen(12, false);
          break;
        }
        popState();
      }
      break;
    case 21: 
      switch (key) {
      case KEY_NUM1: 
        if (itemCounts[0] > 0) {
          itemCounts[0] -= 1;
          fightPlayer.setAction(6);
          spawnProjectile(0, 1, fightPlayer.posX + 6, fightPlayer.posY);
          dirty = true;
        }
        break;
      case KEY_NUM2: 
        if (itemCounts[1] > 0) {
          itemCounts[1] -= 1;
          fightPlayer.setAction(6);
          spawnProjectile(2, 1, fightPlayer.posX + 8, fightPlayer.posY);
          dirty = true;
        }
        break;
      case KEY_NUM3: 
        if (itemCounts[2] > 0) {
          itemCounts[2] -= 1;
          fightPlayer.setAction(6);
          spawnProjectile(1, 1, fightPlayer.posX + 6, fightPlayer.posY);
          dirty = true;
        }
        break;
      case KEY_NUM4: 
        if ((itemCounts[3] > 0) && (playerEnergy < 25)) {
          itemCounts[3] -= 1;
          playerEnergy = Math.min(playerEnergy + 5, 25);
          dirty = true;
        }
        break;
      case KEY_NUM5: 
        if (itemCounts[4] > 0) {
          itemCounts[4] -= 1;
          fightPlayer.setAction(6);
          spawnProjectile(3, 1, fightPlayer.posX + 8, fightPlayer.posY);
          dirty = true;
        }
        break;
      default: 
        break;
      }
      if ((heldKeys & 0x2) != 0) {
        if (fightDistance() < 6) {
          if (screenTime - lastShotTime > 3)
            fightPlayer.setAction(0);
        } else if (tapped) {
          fightPlayer.setAction(11);
        } else {
          fightPlayer.setAction(3);
        }
      }
      if ((heldKeys & 0x8) != 0) {
        if (tapped) {
          fightPlayer.setAction(10);
        } else {
          fightPlayer.setAction(4);
        }
      }
      if ((heldKeys & 0x1) != 0) {
        fightPlayer.setAction(5);
      }
      if ((heldKeys & 0x4) != 0) {
        if ((tapped) && (fightDistance() < 6)) {
          if (screenTime - lastShotTime > 3) {
            fightPlayer.setAction(1);
            tapped = false;
          }
          break;
        }
        fightPlayer.setAction(7);
      }
      break;
    case 22: 
      saveProgress();
      if (key == FIRE) {
        if (queuedScreen == 25) {
          queuedScreen = -1;
          lastScore = score;
          newScoreSlot = -1;
          if (score > 0) {
            int insertAt = 0;
            for (; (insertAt < 25) && (score <= highScores[insertAt]); insertAt++) {}
            if (insertAt < 25) {
              for (int i = 24; i > insertAt; i--) {
                highScores[i] = highScores[(i - 1)];
                for (int j = 0; j < 9; j++)
                  highScoreNames.setCharAt(i * 9 + j, highScoreNames.charAt((i - 1) * 9 + j));
              }
              highScores[insertAt] = score;
              for (int i = 0; i < 9; i++) {
                char letter = ' ';
                if (playerName.length() > i)
                  letter = playerName.charAt(i);
                highScoreNames.setCharAt(insertAt * 9 + i, letter);
              }
              newScoreSlot = insertAt;
            }
          }
          clearScreenStack();
          setScreen(6, false);
          pushState(10);
          pushState(11);
          flushScreenChange();
          showStory(11);
          break;
        }
        popState();
      }
      break;
    case 23: 
      switch (key) {
      case UP: 
        {
          int next = nextItemIndex();
          if (next != -1) {
            inventoryCursor = next;
            dirty = true;
          }
          return;
        }
      case DOWN: 
        {
          int previous = previousItemIndex();
          if (previous != -1) {
            inventoryCursor = previous;
            dirty = true;
          }
          return;
        }
      default: 
        return;
      }
    case 24: 
      if ((key == FIRE) && (screenTime >= 5)) {
        scrollEndTick = screenTime;
      }
      break;
    case 27: 
      player.layer -= 1;
      popState();
      break;
    case 28: 
      popState();
      break;
    default: 
      break;
    }
  }
  
  public void pauseGame() {
    saveProgress();
    dirty = true;
    paused = true;
    resetInputState();
  }
  
  public void resumeGame() {
    dirty = true;
    running = true;
    paused = false;
    flashTimer = 2;
    resetInputState();
    if (MainMidlet.instance != null) {
      Display.getDisplay(MainMidlet.instance).callSerially(instance);
    }
  }
  
  public void hideNotify() {
    running = false;
    pauseGame();
    repaint();
    serviceRepaints();
  }
  
  public void showNotify() {
    dirty = true;
    running = true;
    flashTimer = 2;
    if (paused) {
      instance.resumeGame();
    }
  }
  
  public static void startGame(int type) {
    clearScreenStack();
    score = 0;
    itemCounts[5] = 1;
    itemCounts[2] = ((byte)(2 - difficulty));
    byte startCount = (byte)(3 - difficulty);
    itemCounts[4] = startCount;
    itemCounts[1] = startCount;
    itemCounts[0] = startCount;
    itemCounts[3] = 4;
    itemCounts[6] = 0;
    player = new Actor(1);
    levelType = type;
    pushState(26);
  }
  
  public static void addWallRects(int x, int y, int w)
  {
    addTileRect(x * 16, (y + 1) * 16 - 3, w * 16, 68);
    addZoneRect((x + 1) * 16, (y + 2) * 16, w * 16, 64, 70);
    addAreaRect(x * 16 - 2, y * 16, w * 16, 48, 1, 2);
  }
  
  public static void addDoorRects(int x, int y, int h)
  {
    addTileRect(x * 16, (y + 1) * 16 - 3, 64, (h + 2) * 16 + 3);
    addZoneRect((x + 1) * 16, (y + 2) * 16, 64, (h + 2) * 16, 70);
    addAreaRect(x * 16 - 2, (y + 1) * 16, 64, 16 * h, 1, 1);
  }
  
  public static void addBlockPair(int x, int y)
  {
    addTileRect(x * 16 - 3, y * 16 + 7, 18, 10);
    addZoneRect(x * 16 + 3, y * 16, 39, 28, 0);
  }
  
  public static void addZone(int x, int y, int w, int h) {
    addZoneRect(x * 16, y * 16, w * 16, h * 16, 10);
  }
  
  public static void addScore(int index, int amount) {
    score += amount;
    killCounts[index] += amount;
  }
  
  public static void clampCursor(int x, int y) {
    aimX = Math.max(scrollX + 1, Math.min(x, scrollX + screenW - 1));
    aimY = Math.max(scrollY + 1, Math.min(y, scrollY + screenH - 1));
  }
  
  public static void checkCollisions(Actor actor) {
    if ((screen == 26) && (actor.solid) && (!actor.overlapped)) {
      Enumeration enumeration = actors.elements();
      while ((enumeration.hasMoreElements()) && (collisionCount < 6)) {
        Actor other = (Actor)enumeration.nextElement();
        if ((actor != other) && (other.solid) && (actor.layer == other.layer)) {
          actor.overlapped = ((other != actor) && (other.overlaps(actor)));
          if (actor.overlapped) {
            collisionQueue[(collisionCount++)] = actor;
            if ((!other.overlapped) && (collisionCount < 6)) {
              collisionQueue[(collisionCount++)] = other;
              other.overlapped = true;
            }
          }
        }
      }
    }
  }
  
  public static void advanceText() {
    if (textPos >= scrollText.length()) {
      popState();
      return;
    }
    screenTime = 0;
    dirty = true;
    if (scrollText.charAt(textPos) == '~') {
      textColorIdx = (scrollText.charAt(++textPos) - 48);
      textPos += 1;
    }
    int lineEnd = wrapIndex(scrollText.indexOf('~', textPos), scrollText.length() + 1);
    scrollLine = wrapText(scrollText.substring(textPos, lineEnd));
    scrollLineCount = countLines(scrollLine);
    scrollEndTick = (15 + lineEnd - textPos);
    menuBaseY = (centerY - scrollLineCount * 12 / 2);
    if (textColorIdx != 0) {
      menuBaseY += 12;
    }
    textPos = lineEnd;
  }
  
  public static int randomBelow(int bound) {
    return (random.nextInt() & 0x7FFFFFFF) % bound;
  }
  
  public static Actor spawnProjectile(int kind, int group, int x, int y) {
    for (int i = 0; i < 10; i++) {
      Actor projectile = projectiles[(group * 10 + i)];
      if (projectile.action == -1) {
        projectile.layer = group;
        projectile.setKind(kind);
        projectile.setPosition(x, y);
        projectile.followPath(42);
        fightActors.addElement(projectile);
        return projectile;
      }
    }
    return null;
  }
  
  public static void spawnEnemy(int x, int y, int index) {
    Actor enemy = new Actor(7);
    enemy.homeX = x;
    enemy.homeY = y;
    int dir = (index & 0x3) - difficulty;
    if (dir == 0) {
      enemy.loot[3] = Math.max(0, index % 6 - difficulty + 1);
    }
    enemy.loot[0] = Math.max(0, dir);
    addActor(enemy);
  }
  
  public static boolean tryFall() {
    if ((player.layer > 0) && 
      (pendingScreen == 0) && (
      (levelType < 3) || (player.direction == 2))) {
      if (levelType >= 3) {
        player.posY += jumpDistance;
      } else {
        pushOffset = 0;
        player.setAnimation(7, 5);
        switch (player.direction) {
        case 0: 
          if (levelType != 0) {
            player.posY += 2;
          } else {
            finishLevel(26, 1);
            return true;
          }
          break;
        case 1: 
          player.posX += 20;
          player.posY += 30;
          break;
        case 2: 
          player.posY += jumpDistance;
          break;
        case 3: 
          player.posX -= 20;
          player.posY += 30;
          break;
        default: 
          break;
        }
      }
      
      int timer = bossTimer;
      if (player.direction == 2) {
        timer -= 1300;
      } else if (player.direction == 0) {
        timer += 400;
      }
      if ((timer < 800) && (targetActor != null) && (targetActor.type == 2) && (targetActor.layer == player.layer - 1))
      {
        targetActor.kill();
        addScore(2, 5);
        playMusic(4);
      }
      pushState(27);
      return true;
    }
    
    return false;
  }
  
  public static int spriteSizeOf(int kind, int frame, int axis)
  {
    int sheetIndex = spriteFrames[kind][frame][0];
    Image image = spriteSheets[kindSheets.charAt(kind)][sheetIndex];
    return axis == 0 ? image.getWidth() : image.getHeight();
  }
  
  public static void initFightTables() {
    for (int row = 0; row < 6; row++) {
      for (int col = 0; col < 12; col++) {
        int ticks = 1;
        actionKinds[row * 12 + col] = -1;
        if (bitSet(col, 2072)) {
          ticks = 2;
        }
        if (col == 2)
          ticks = 4;
        actionTicks[(row * 12 + col)] = ticks;
      }
    }
    for (int row = 0; row < 2; row++) {
      for (int col = 0; col < 8; col++) {
        int ticks = 1;
        projectileKinds[(row * 8 + col)] = -1;
        if (bitSet(col, 59)) {
          ticks = 2;
        }
        projectileTicks[(row * 8 + col)] = ticks;
      }
    }
    hitDamage[0] = (5 - difficulty);hitDamage[1] = (8 - difficulty);
    actionKinds[2] = 16;actionKinds[3] = 7;actionKinds[4] = 9;actionKinds[0] = 8;actionKinds[7] = 11;
    actionKinds[5] = 12;actionKinds[1] = 13;actionKinds[9] = 14;actionKinds[6] = 10;
    actionKinds[10] = 20;actionKinds[11] = 20;actionTicks[10] = 10;
    
    hitDamage[2] = 4;hitDamage[3] = 3;
    actionKinds[14] = 36;actionKinds[15] = 37;actionKinds[16] = 37;actionKinds[17] = 38;
    actionKinds[21] = 40;actionKinds[12] = 39;actionKinds[13] = 35;actionTicks[12] = 2;actionTicks[13] = 2;
    hitDamage[4] = 4;hitDamage[5] = 3;
    actionKinds[26] = 48;actionKinds[27] = 49;actionKinds[28] = 50;actionKinds[29] = 51;actionKinds[24] = 53;
    actionKinds[25] = 54;actionKinds[33] = 55;actionTicks[24] = 2;
    hitDamage[6] = 3;hitDamage[7] = 2;
    actionKinds[38] = 48;actionKinds[39] = 49;actionKinds[40] = 50;actionKinds[41] = 51;actionKinds[36] = 53;
    actionKinds[37] = 54;actionKinds[45] = 55;actionTicks[36] = 2;actionTicks[37] = 2;
    hitDamage[8] = 4;
    actionKinds[50] = 62;actionKinds[51] = 56;actionKinds[52] = 57;actionKinds[53] = 59;actionKinds[57] = 61;
    actionKinds[54] = 60;actionKinds[48] = 58;actionTicks[48] = 2;
    hitDamage[10] = 6;hitDamage[11] = 4;
    actionKinds[62] = 80;actionKinds[63] = 72;actionKinds[64] = 73;actionKinds[65] = 74;actionKinds[69] = 76;
    actionKinds[66] = 77;actionKinds[60] = 78;actionKinds[61] = 79;
    
    projectileKinds[6] = 24;projectileKinds[7] = 24;
    projectileKinds[5] = 25;
    projectileKinds[4] = 26;
    projectileKinds[0] = 0;
    projectileKinds[2] = 4;projectileKinds[3] = 2;
    projectileKinds[14] = 24;projectileKinds[15] = 24;
    projectileKinds[13] = 25;
    projectileKinds[12] = 26;
    projectileKinds[8] = 1;
    projectileKinds[10] = 5;projectileKinds[11] = 3;
    projectileKinds[9] = 6;
  }
  
  public static void drawImageAt(int kind, int x, int y, int anchor) {
    graphicsTarget.drawImage(spriteImages[kind], x, y, anchor);
  }
  
  public static synchronized Image mirrorSprite(int kind, int unused) {
    Image image = Image.createImage(spriteImages[kind].getWidth(), 
      spriteImages[kind].getHeight());
    Graphics graphics = image.getGraphics();
    int shift = 0;
    for (int row = 0; row < spriteImages[kind].getHeight(); row++) {
      graphics.setClip(0, spriteImages[kind].getHeight() - 1 - row, spriteImages[kind].getWidth(), 1);
      graphics.drawImage(spriteImages[kind], 0, 
        spriteImages[kind].getHeight() - row - 1 - shift, Graphics.TOP | Graphics.LEFT);
      shift++;
    }
    
    return Image.createImage(image);
  }
  
  public static int cameraX() {
    if (screen == 26) {
      return scrollX;
    }
    return 0;
  }
  
  public static int cameraY() {
    if (screen == 26) {
      return scrollY;
    }
    return 0;
  }
  
  public static boolean bitSet(int bit, int mask) {
    return (mask & 1 << bit) != 0;
  }
  
  public static void addZoneRect(int x, int y, int w, int h, int kind) {
    zoneRects[zoneCount] = packRect(x, y, w, h);
    zoneKinds[zoneCount] = (byte)kind;
    zoneCount += 1;
  }
  
  public static void addAreaRect(int x, int y, int w, int h, int layer, int flag) {
    areaRects[areaCount] = packRect(x, y, w, h);
    areaLayers[areaCount] = (byte)layer;
    areaFlags[areaCount] = (byte)flag;
    areaCount += 1;
  }
  
  public static void addTileRect(int x, int y, int w, int h) {
    addSolidRect(x, y, w, h, 0);
  }
  
  public static void addSolidRect(int x, int y, int w, int h, int layer) {
    solidRects[solidCount] = packRect(x, y, w, h);
    solidLayers[solidCount] = (byte)layer;
    solidCount += 1;
  }
  
  public static long packRect(int x, int y, int w, int h) {
    return (long)packPair(w, h) << 32 | packPair(x, y);
  }
  
  public static int rectX(long rect) {
    return packedLow((int)rect);
  }
  
  public static int rectY(long rect) {
    return packedHigh((int)rect);
  }
  
  public static int rectWidth(long rect) {
    return packedLow((int)(rect >> 32));
  }
  
  public static int rectHeight(long rect) {
    return packedHigh((int)(rect >> 32));
  }
  
  public static boolean rectContains(long rect, int x, int y) {
    int dx = x - rectX(rect);
    int dy = y - rectY(rect);
    return (dx >= 0) && (dx < rectWidth(rect)) && (dy >= 0) && (dy < rectHeight(rect));
  }
  
  public static int nearestEdge(long rect, int x, int y) {
    int rx = rectX(rect);
    int ry = rectY(rect);
    int rw = rectWidth(rect);
    int rh = rectHeight(rect);
    int ex = rx + 5;
    int ey = ry + 5;
    if (Math.abs(rx + rw - x) < Math.abs(rx - x)) {
      ex = rx + rw - 5;
    }
    if (Math.abs(ry + rh - y) < Math.abs(ry - y)) {
      ey = ry + rh - 5;
    }
    return packPair(ex, ey);
  }
  
  public static boolean rectIntersects(long rect, Actor from, Actor to) {
    int x1 = from.posX;
    int y1 = from.posY;
    int x2 = to.posX;
    int y2 = to.posY;
    int rx = rectX(rect);
    int ry = rectY(rect);
    int rw = rectWidth(rect);
    int rh = rectHeight(rect);
    int startX = x1;
    int startY = y1;
    int endX = x2;
    int endY = y2;
    
    if (x2 != x1) {
      if (y2 == y1) {
        return ry <= y2 && ry + rh >= y2 && (rx >= x1 && rx + rw <= x2 || rx >= x2 && rx + rw <= x1);
      }
      int slope = 1000 * (y1 - y2) / (x2 - x1);
      int intercept = y1 * 1000 + slope * x1;
      boolean hit = false;
      for (int edge = 0; edge < 3; edge++) {
        int edgeX1 = rx + rw * Math.min(edge, 1);
        int edgeY1 = ry + rh * Math.min(edge + 3 & 3, 1);
        int edgeX2 = rx + rw * (1 - Math.min(edge + 2 & 3, 1));
        int edgeY2 = ry + rh * (1 - Math.min(edge + 1 & 3, 1));
        if (edgeX2 == edgeX1) {
          int crossX = edgeX1;
          int crossY = (intercept - slope * crossX) / 1000;
          hit = hit || (crossX <= endX && crossX >= startX || crossX <= startX && crossX >= endX)
              && (crossY <= endY && crossY >= startY || crossY <= startY && crossY >= endY) && crossY <= edgeY1 && crossY >= edgeY2;
        } else if (slope != 0) {
          int crossY = edgeY1;
          int crossX = (intercept - crossY * 1000) / slope;
          hit = hit || (crossX <= endX && crossX >= startX || crossX <= startX && crossX >= endX)
              && (crossY <= endY && crossY >= startY || crossY <= startY && crossY >= endY) && crossX <= edgeX1 && crossX >= edgeX2;
        }
      }
      return hit;
    }
    return rx <= x2 && rx + rw >= x2 && (ry >= y1 && ry + rh <= y2 || ry >= y2 && ry + rh <= y1);
  }
  
  public static int packPair(int low, int high) {
    return high << 16 | low & 0xFFFF;
  }
  
  public static int packedLow(int value) {
    return (short)value;
  }
  
  public static int packedHigh(int value) {
    return value >> 16;
  }
  
  public static void drawLabel(String text, int x, int y, int anchor, int unusedA, int color) {
    graphicsTarget.setColor(color);
    graphicsTarget.drawString(text, x, y, anchor);
  }
  
  public static void drawLabel(String text, int x, int y, int anchor, int unusedA, int color, int lineGap) {
    graphicsTarget.setColor(color);
    drawText(graphicsTarget, text, x, y, anchor, lineGap);
  }
  
  public static int boolToInt(boolean flag) {
    if (flag) {
      return 1;
    }
    return 0;
  }
  
  public static void drawTileLayer(Graphics graphics, int layer, int tileX, int tileY, int px, int py) {
    int first = 0;
    int last = 1;
    int cell = tileY * mapWidthTiles + tileX;
    if (layer != -1) {
      first = (last = layer);
    }
    int index = mapTileCount * first + cell;
    
    for (int level = first; level <= last; level++) {
      if (index < 0) {
        index += mapTileCount;
      }
      else {
        byte value = tileData[index];
        index += mapTileCount;
        if (value != 0) {
          if (layer == -1) {
            drawSprite(graphics, value, -1, -1, false);
          } else
            drawSprite(graphics, value, px, py, layer == 1);
        } else if (level == 0) {
          if (layer == -1) {
            tileBuffer.getGraphics().setColor(0);
            tileBuffer.getGraphics().fillRect(0, 0, 16, 16);
          }
          else {
            graphics.setColor(0);
            graphics.fillRect(px, py, 16, 16);
          }
        }
      }
    }
    if (layer == -1) {
      graphics.drawImage(tileBuffer, px, py, 0);
    }
  }
  
  public static void loadRecordBytes(int offsetIndex, byte[] out, int outPos) {
    try {
      DataInputStream stream = new DataInputStream(
        instance.getClass().getResourceAsStream("/levels.bin"));
      
      byte[] table = new byte[28];
      readFully(stream, table);
      int start = (table[offsetIndex * 2] << 8) + (table[(offsetIndex * 2 + 1)] & 0xFF);
      int length = (table[((offsetIndex + 1) * 2)] << 8) + (table[((offsetIndex + 1) * 2 + 1)] & 0xFF) - start;
      readFully(stream, new byte[start]);
      byte[] packed = new byte[length];
      readFully(stream, packed);
      stream.close();
      int pos = 0;
      if (offsetIndex >= 6) {
        byte headerCount = packed[(pos++)];
        tileIndexTable = new byte[headerCount * 2];
        System.arraycopy(packed, pos, tileIndexTable, 0, headerCount * 2);
        pos += headerCount * 2;
      }
      // 0xFF followed by a count is a run of count + 2 zero bytes
      while (pos < length) {
        if (packed[pos] == -1) {
          pos++;
          int run = packed[(pos++)] & 0xFF;
          while (run-- > -2) {
            out[(outPos++)] = 0;
          }
        } else {
          out[(outPos++)] = packed[(pos++)];
        }
      }
    } catch (Exception localException) {}
  }
  
  public static void loadOffsets(String name, int[] offsets) {
    try {
      InputStream resourceAsStream = instance.getClass().getResourceAsStream(name);
      byte[] bytes = new byte[(offsets.length - 1) * 2];
      readFully(resourceAsStream, bytes);
      resourceAsStream.close();
      int total = (offsets.length - 1) * 2;
      
      for (int i = 0; i < offsets.length - 1; i++) {
        offsets[i] = total;
        total += (bytes[(i * 2 + 1)] << 8) + (bytes[(i * 2)] & 0xFF);
      }
      offsets[(offsets.length - 1)] = total;
    } catch (Exception localException) {}
  }
  
  public static void openGate() {
    for (int row = 0; row < 2; row++) {
      for (int col = 0; col < 3; col++) {
        for (int sub = 0; sub < 4; sub++) {
          tileData[(row * mapTileCount + (col + 1) * mapWidthTiles + sub + 13)] = 
            tileCache[(row * 12 + (col << 2) + sub)];
        }
      }
    }
    solidRects[solidStart] = packRect(205, 38, 18, 20);
    solidRects[(solidStart + 1)] = packRect(254, 38, 18, 20);
  }
  
  public static String readString(int index) {
    try {
      InputStream resourceAsStream = instance.getClass().getResourceAsStream("/strings.bin");
      byte[] bytes = new byte[(resourceAsStream.read() & 0xFF) + (resourceAsStream.read() << 8)];
      readFully(resourceAsStream, bytes);
      resourceAsStream.close();
      
      int start = 0;
      int current = 0;
      for (;;) {
        int length;
        for (length = 0; bytes[(start + length)] != 0; length++) {}
        if (current == index) {
          return new String(bytes, start, length);
        }
        start += length + 1;
        current++;
      }
    } catch (Exception localException) {
      return null;
    }
  }
  
  public static String readStory(int index) {
    try {
      InputStream resourceAsStream = 
        instance.getClass().getResourceAsStream("/stories.bin");
      byte[] bytes = new byte[(resourceAsStream.read() & 0xFF) + (resourceAsStream.read() << 8)];
      readFully(resourceAsStream, bytes);
      resourceAsStream.close();
      
      int start = 0;
      int current = 0;
      for (;;) {
        int length = 0;
        while (bytes[(start + length)] != 0) {
          length++;
        }
        if (current == index) {
          return new String(bytes, start, length);
        }
        start += length + 1;
        current++;
      }
    } catch (Exception localException) {
      return null;
    }
  }
  
  public static int fightDistance()
  {
    return fightOpponent.posX - fightPlayer.posX - "\u0016\u0016\u0016\u0018\u0016".charAt(fightOpponent.type - 11);
  }
  
  public static int axisInputX() {
    int axis = 0;
    if ((heldKeys & 0x8) != 0) {
      axis--;
    }
    if ((heldKeys & 0x2) != 0) {
      axis++;
    }
    return axis;
  }
  
  public static int axisInputY() {
    int axis = 0;
    if ((heldKeys & 0x1) != 0) {
      axis--;
    }
    if ((heldKeys & 0x4) != 0) {
      axis++;
    }
    return axis;
  }
  
  public static boolean[] selectSpriteSheets(int screenId, boolean resuming) {
    boolean[] wanted = new boolean[15];
    for (int i = 0; i < 15; i++) {
      wanted[i] = false;
    }
    switch (screenId) {
    case 2: case 3: case 4: case 5: 
      wanted[2] = true;wanted[3] = true;
      wanted[8] = true;wanted[12] = true;
      break;
    case 21: 
      wanted[0] = true;wanted[1] = true;
      wanted[5] = true;wanted[14] = true;
      break;
    case 23: 
      wanted[5] = true;wanted[13] = true;
      break;
    case 26: 
      if (!resuming) {
        wanted[0] = true;wanted[1] = true;
      }
      wanted[9] = true;wanted[7] = true;
      wanted[10] = true;wanted[5] = true;
      break;
    case 29: 
      wanted[5] = true;wanted[4] = true;
      break;
    default: 
      break;
    }
    
    if ((isMenuScreen(screenId)) || (screen == 13)) {
      wanted[8] = true;wanted[11] = true;
      wanted[13] = true;
    }
    return wanted;
  }
  
  public static void setInputState(int newMode) {
    if ((newMode != inputMode) && (screen == 26)) {
      if (newMode == 2) {
        messageCount = 0;
        scrollX = (player.posX - centerX);
        scrollY = (player.posY - centerY);
        loadSpriteSheet(29, false);
        resetMap();
      }
      if (inputMode == 2) {
        loadSpriteSheet(26, true);
        resetMap();
      }
    }
    inputMode = newMode;
  }
  
  public static int previousScreen() {
    if (stackDepth == 0) {
      return 0;
    }
    return screenStack[(stackDepth - 1)];
  }
  
  public static int readFully(InputStream stream, byte[] bytes) {
    int total = 0;
    try {
      if ((stream == null) || (bytes == null)) {
        return -1;
      }
      int length = bytes.length;
      
      int count;
      for (; total < length; total += count) {
        count = stream.read(bytes, total, length - total);
        if (count < 0)
          break;
      }
    } catch (IOException localIOException) {}
    return total > 0 ? total : -1;
  }
  
  public void commandAction(Command command, Displayable displayable)
  {
    pendingKey = command == commands[leftCommandIndex()] ? FIRE : KEY_POUND;
  }
  
  public static void readPngPalette() {
    try {
      DataInputStream stream = new DataInputStream(
        new ByteArrayInputStream(pngBuffer));
      
      stream.skip(8L);
      paletteOffset = 0;
      pngPos = 8;
      while (true) {
        int chunkLength = stream.readInt();
        int chunkType = stream.readInt();
        pngPos += chunkLength + 12;
        // PLTE chunk: read the palette entries
        if (chunkType == 1347179589) {
          paletteOffset = pngPos - chunkLength - 12;
          pngPalette = new int[chunkLength / 3];
          int entry = 0;
          for (; chunkLength > 0; chunkLength -= 3) {
            pngPalette[entry] = ((stream.readShort() & 0xFFFF) << 8);
            pngPalette[entry++] |= stream.readByte() & 0xFF;
          }
        // IEND chunk
        } else if (chunkType == 1229278788) {
          return;
        }
        stream.skip(chunkLength + 4);
      }
    }
    catch (Exception localException) {}
  }
  
  public static Image buildPngImage() {
    Image image = null;
    try {
      int pos = paletteOffset + 8;
      for (int i = 0; i < pngPalette.length; i++) {
        pngBuffer[(pos++)] = ((byte)(pngPalette[i] >>> 16));
        pngBuffer[(pos++)] = ((byte)(pngPalette[i] >>> 8));
        pngBuffer[(pos++)] = ((byte)pngPalette[i]);
      }
      
      // CRC-32 of the rewritten palette chunk
      int[] crcTable = new int[256];
      for (int i = 0; i < 256; i++) {
        int c = i;
        for (int k = 0; k < 8; k++) {
          if ((c & 0x1) == 1) {
            c = 0xedb88320 ^ c >>> 1;
          }
          else
          {
            c >>>= 1;
          }
        }
        crcTable[i] = c;
      }
      
      int crc = -1;
      for (int i = paletteOffset + 4; i < pos; i++) {
        crc = crcTable[((crc ^ pngBuffer[i]) & 0xFF)] ^ crc >>> 8;
      }
      
      int finalCrc = ~crc;
      pngBuffer[(pos++)] = ((byte)(finalCrc >>> 24));
      pngBuffer[(pos++)] = ((byte)(finalCrc >>> 16));
      pngBuffer[(pos++)] = ((byte)(finalCrc >>> 8));
      pngBuffer[(pos++)] = ((byte)finalCrc);
      pngPalette = null;
      image = Image.createImage(pngBuffer, 0, pngBuffer.length);
      pngBuffer = null;
      return image;
    } catch (Exception localException) {}
    return image;
  }
  
  public static void clearState(boolean clearFight, boolean clearLevel) {
    if (clearFight) {
      fightActors.removeAllElements();
      fightOpponent = null;
      fightPlayer = null;
      for (int i = 0; i < 20; i++)
        projectiles[i] = null;
    }
    if (clearLevel) {
      scrollY = 0;
      scrollX = 0;
      actors.removeAllElements();
      busyCount = 0;
      bossActor = null;
      guardActor = null;
      releaseFrameImages();
      doorActor = null;
      for (int i = 0; i < npcs.length; i++)
        npcs[i] = null;
      for (int i = 0; i < extraActors.length; i++)
        extraActors[i] = null;
      for (int i = 0; i < 6; i++)
        collisionQueue[i] = null;
      collisionCount = 0;
    }
  }
}
