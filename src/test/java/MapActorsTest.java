/*
 * Tests actors on level maps after booting to the main menu. play starts a level with story text
 * off and steps frames until busyCount is zero. The tests then set positions with place and check
 * walking against solid rects, guard sight and alertness, the duel on screen 21 and its loot, hint
 * screens, the club, and the hatch path that ends level three.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class MapActorsTest {
  /**
   * A raw key code given straight to GameHarness.key, not passed through GameHarness.code.
   */
  static final int FIRE = -5;

  @Before
  public void boot() {
    GameHarness.start();
    GameHarness.toMainMenu();
  }

  static void play(int levelType) {
    GameHarness.serially(() -> {
      GameCanvas.storyOn = false;
      GameCanvas.startGame(levelType);
    });
    // Three frames pass before busyCount is polled; the loop below has no bound, so a level that
    // never stops being busy hangs the test.
    GameHarness.frames(3);
    while (GameCanvas.busyCount > 0) GameHarness.frames(1);
  }

  static void place(Actor actor, int x, int y, int direction) {
    actor.setPosition(x, y);
    actor.direction = direction;
  }

  /**
   * A point counts only when a rect on the same layer contains it, so cover on another layer
   * returns false.
   */
  static boolean inSolidRect(int x, int y, int layer) {
    for (int i = 0; i < GameCanvas.solidCount; i++) {
      if (GameCanvas.solidLayers[i] == layer && GameCanvas.rectContains(GameCanvas.solidRects[i], x, y)) return true;
    }
    return false;
  }

  @Test
  public void newGameReachesLevelZeroWhereThePlayerWalksUntilASolidRectStopsHim() {
    GameHarness.key(GameHarness.code(Canvas.FIRE));
    for (int i = 0; i < 60 && GameCanvas.screen != 26; i++) GameHarness.key(GameHarness.code(Canvas.FIRE));
    assertEquals(26, GameCanvas.screen);
    assertEquals(0, GameCanvas.levelType);
    GameHarness.frames(40);
    Actor player = GameCanvas.player;
    int startX = player.posX;
    GameHarness.hold(GameHarness.code(Canvas.LEFT), 3);
    assertTrue(player.posX < startX);
    // After 20 frames of UP from y 500, the point one pixel above the player must lie in a layer-0
    // solid rect, showing he stopped against it.
    place(player, 71, 500, 0);
    GameHarness.hold(GameHarness.code(Canvas.UP), 20);
    assertTrue(player.posY < 500);
    assertTrue(inSolidRect(player.posX, player.posY - 1, 0));
  }

  @Test
  public void aGuardSeesThePlayerInFrontButNotBehindHimNorThroughAWallAndACatchStartsADuelWhoseWinnerTakesHisLoot() {
    play(0);
    Actor guard = GameCanvas.npcs[2];
    Actor player = GameCanvas.player;
    place(guard, 130, 400, 2);
    place(player, 130, 370, 0);
    GameHarness.frames(5);
    assertEquals(0, guard.alertness);
    // Second case: guard and player 40 pixels apart, with a layer-0 solid rect at (70, 475)
    // between them that is checked first.
    place(guard, 70, 455, 2);
    place(player, 70, 495, 0);
    assertTrue(inSolidRect(70, 475, 0));
    GameHarness.frames(5);
    assertEquals(0, guard.alertness);
    place(guard, 130, 400, 2);
    place(player, 130, 430, 0);
    GameHarness.frames(2);
    assertTrue(guard.alertness > 0);
    for (int i = 0; i < 40 && GameCanvas.screen != 21; i++) GameHarness.frames(1);
    assertEquals(21, GameCanvas.screen);
    assertSame(guard, GameCanvas.duelActor);
    assertEquals(11, GameCanvas.fightOpponent.type);
    int herbs = GameCanvas.itemCounts[3];
    DuelTest.winWithAPunch();
    assertEquals(26, GameCanvas.screen);
    assertEquals(0, guard.health);
    assertEquals(-1, guard.layer);
    assertEquals(herbs + 3, GameCanvas.itemCounts[3]);
  }

  static int screenAfterAGuardNotices() {
    Actor guard = GameCanvas.npcs[2];
    // alertness is reset first so the helper can be called again after a guard has already
    // noticed.
    guard.alertness = 0;
    place(guard, 130, 400, 2);
    place(GameCanvas.player, 130, 440, 0);
    GameHarness.frames(3);
    return GameCanvas.screen;
  }

  @Test
  public void hintsShowOnceAtAFirstEncounterAndNotAtAllWhenTheOptionIsOff() {
    play(0);
    GameCanvas.storyOn = true;
    GameCanvas.hintsOn = true;
    assertEquals(24, screenAfterAGuardNotices());
    assertEquals(13, GameCanvas.storyId);
    // FIRE is pressed up to 50 times to leave the hint; the next notice then stays on screen 26.
    for (int i = 0; i < 50 && GameCanvas.screen != 26; i++) GameHarness.key(FIRE);
    assertEquals(26, screenAfterAGuardNotices());
    // Clearing hintsShown re-arms the hint, so only hintsOn false keeps it away.
    Actor.hintsShown = 0;
    GameCanvas.hintsOn = false;
    assertEquals(26, screenAfterAGuardNotices());
  }

  @Test
  public void theClubUsedOnAGuardInReachKnocksHimOutAndGivesHisLoot() {
    play(0);
    Actor guard = GameCanvas.npcs[2];
    place(guard, 100, 455, 0);
    place(GameCanvas.player, 100, 480, 0);
    GameHarness.frames(1);
    int herbs = GameCanvas.itemCounts[3];
    int clubs = GameCanvas.itemCounts[1];
    GameHarness.key('2');
    GameHarness.frames(1);
    assertSame(guard, GameCanvas.hoverActor);
    GameHarness.key(FIRE);
    assertEquals(0, guard.health);
    assertEquals(herbs + 3, GameCanvas.itemCounts[3]);
    // One club is spent and two come back with the loot, a net gain of one.
    assertEquals(clubs - 1 + 2, GameCanvas.itemCounts[1]);
    assertEquals(5, GameCanvas.collectedCount);
    assertTrue(GameCanvas.killCounts[0] > 0);
    GameHarness.key('2');
    GameHarness.frames(1);
    assertNull(GameCanvas.hoverActor);
  }

  @Test
  public void theHatchOnTheTowerTopStartsPathSixWhichEndsLevelThree() {
    play(3);
    Actor player = GameCanvas.player;
    player.layer = 5;
    place(player, 125, 90, 0);
    GameHarness.hold(GameHarness.code(Canvas.UP), 12);
    assertEquals(6, player.action);
    for (int i = 0; i < 60 && GameCanvas.screen != 22; i++) GameHarness.frames(1);
    assertEquals(22, GameCanvas.screen);
    // Screen 22 holds 26 as the queued screen, and levelType has already moved from 3 to 4.
    assertEquals(26, GameCanvas.queuedScreen);
    assertEquals(4, GameCanvas.levelType);
  }
}
