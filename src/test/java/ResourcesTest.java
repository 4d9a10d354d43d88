/*
 * Checks loaded resources after booting to the main menu. Each of seven level types is started and
 * checked for map size, tile indices and wall tiles under solid rects. Another test checks letter
 * cycling in name entry, and a third checks sprite frame counts and sizes across the image packs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class ResourcesTest {
  @Before
  public void boot() {
    GameHarness.start();
    GameHarness.toMainMenu();
  }

  @Test
  public void eachLevelLoadsItsMapWithWallsUnderItsSolidRects() {
    // Expected {width, height} in tiles, indexed by level type 0 to 6.
    int[][] size = {{16, 36}, {28, 20}, {20, 29}, {16, 36}, {8, 8}, {24, 24}, {24, 24}};
    for (int type = 0; type < 7; type++) {
      final int levelType = type;
      GameHarness.serially(() -> GameCanvas.startGame(levelType));
      // Waits up to 20 frames for screen 26 with screenTime above 2, so the map is in place before
      // it is read.
      for (int i = 0; i < 20 && !(GameCanvas.screen == 26 && GameCanvas.screenTime > 2); i++) GameHarness.frames(1);
      assertEquals(size[type][0], GameCanvas.mapWidthTiles);
      assertEquals(size[type][1], GameCanvas.mapHeightTiles);
      int[] ids = GameCanvas.frameIds;
      for (int i = 0; i < GameCanvas.mapTileCount; i++) {
        // Tile values are 1-based indices into frameIds, so 0 or a value past its length fails.
        assertTrue(GameCanvas.tileData[i] > 0 && GameCanvas.tileData[i] <= ids.length);
      }
      for (int i = 0; i < GameCanvas.solidCount; i++) {
        long r = GameCanvas.solidRects[i];
        // Only layer-0 rects spanning at least one 16-pixel tile each way are checked. The centre
        // tile is found by dividing by 16, so a rect at x 32 with width 16 gives tx (32 + 8) / 16
        // = 2.
        if (GameCanvas.solidLayers[i] != 0 || GameCanvas.rectWidth(r) < 16 || GameCanvas.rectHeight(r) < 16) continue;
        int tx = (GameCanvas.rectX(r) + GameCanvas.rectWidth(r) / 2) / 16;
        int ty = (GameCanvas.rectY(r) + GameCanvas.rectHeight(r) / 2) / 16;
        int frame = ids[GameCanvas.tileData[ty * GameCanvas.mapWidthTiles + tx] - 1];
        assertNotEquals("floor under a wall, level " + type, ids[0], frame);
        // The centre tile may be neither frameIds[0] nor any of the last four frame ids.
        for (int k = ids.length - 4; k < ids.length; k++) assertNotEquals(ids[k], frame);
      }
    }
  }

  @Test
  public void nameEntryKeyTwoTwiceThenFireTypesB() {
    for (int i = 0; i < 4; i++) GameHarness.key(GameHarness.code(Canvas.DOWN));
    GameHarness.key(GameHarness.code(Canvas.FIRE));
    assertEquals(10, GameCanvas.screen);
    GameHarness.key(GameHarness.code(Canvas.DOWN));
    GameHarness.key(GameHarness.code(Canvas.FIRE));
    assertEquals(14, GameCanvas.screen);
    int before = GameCanvas.typedName.length();
    GameHarness.key('2');
    GameHarness.key('2');
    GameHarness.key(GameHarness.code(Canvas.FIRE));
    assertEquals(before + 1, GameCanvas.typedName.length());
    assertEquals('B', GameCanvas.typedName.charAt(before));
  }

  @Test
  public void framePackAndImagePacksLoad() {
    // Pairs of sprite kind and expected frame count, so kind 7 must have 3 frames and kind 45
    // none.
    int[] kindCount = {0, 2, 7, 3, 15, 3, 17, 8, 18, 1, 27, 8, 45, 0, 48, 3, 63, 1, 85, 8};
    for (int i = 0; i < kindCount.length; i += 2) {
      assertEquals(kindCount[i + 1], GameCanvas.spriteFrames[kindCount[i]].length);
    }
    for (int i : new int[] {8, 11, 13}) assertNotNull(GameCanvas.spriteImages[i]);
    GameHarness.serially(() -> {
      for (int type : new int[] {0, 4, 6}) {
        GameCanvas.levelType = type;
        // Sprites for levels 0, 4 and 6 are loaded in turn before every frame of kinds 0 to 90
        // must report positive sizes in both dimensions.
        GameCanvas.loadLevelSprites(false);
      }
      for (int k = 0; k < 91; k++) {
        for (int f = 0; f < GameCanvas.spriteFrames[k].length; f++) {
          assertTrue(GameCanvas.spriteSizeOf(k, f, 0) > 0 && GameCanvas.spriteSizeOf(k, f, 1) > 0);
        }
      }
    });
  }
}
