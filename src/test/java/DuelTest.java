/*
 * Drives the practice duel through GameHarness. Setup goes five entries down the main menu to
 * screen 13, then picks the entry below to open screen 21 with the opponent at 25 energy. The
 * tests check that a close punch costs hitDamage[0], that key 1 throws item 0 as projectiles[10]
 * for itemDamage[0], that the opponent's blows can end on screen 20, that a seeded random lets
 * some kicks be jumped, and that a win returns to screen 13.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class DuelTest {
  @Before
  public void practiceDuel() {
    GameHarness.start();
    GameHarness.toMainMenu();
    for (int i = 0; i < 5; i++) GameHarness.key(GameHarness.code(Canvas.DOWN));
    GameHarness.key(GameHarness.code(Canvas.FIRE));
    assertEquals(13, GameCanvas.screen);
    GameHarness.key(GameHarness.code(Canvas.DOWN));
    GameHarness.key(GameHarness.code(Canvas.FIRE));
    assertEquals(21, GameCanvas.screen);
    assertEquals(25, GameCanvas.opponentEnergy);
  }

  static void closeIn() {
    GameHarness.frames(4);
    // Putting the player 24 pixels left of the opponent gives a distance that the assertion
    // confirms counts as close range.
    GameCanvas.fightPlayer.posX = GameCanvas.fightOpponent.posX - 24;
    assertTrue(GameCanvas.fightDistance() < 6);
  }

  static void winWithAPunch() {
    closeIn();
    GameCanvas.opponentEnergy = 1;
    GameHarness.key(GameHarness.code(Canvas.RIGHT));
    // Frames run until the screen leaves the duel and any pending change, for at most 40 frames.
    for (int i = 0; i < 40 && (GameCanvas.screen == 21 || GameCanvas.screen == 0); i++) GameHarness.frames(1);
  }

  @Test
  public void aPunchAtCloseRangeLowersTheOpponentsEnergy() {
    closeIn();
    GameHarness.key(GameHarness.code(Canvas.RIGHT));
    GameHarness.frames(2);
    assertEquals(25 - GameCanvas.hitDamage[0], GameCanvas.opponentEnergy);
  }

  @Test
  public void anItemThrownWithKeyOneFliesAndLowersTheOpponentsEnergy() {
    GameHarness.key('9'); // no item: the duel goes on as it was
    assertEquals(25, GameCanvas.opponentEnergy);
    GameHarness.key('1');
    assertEquals(9, GameCanvas.itemCounts[0]);
    Actor stone = GameCanvas.projectiles[10];
    assertEquals(42, stone.action);
    int x = stone.posX;
    GameHarness.frames(1);
    assertTrue(stone.posX > x);
    for (int i = 0; i < 20 && stone.action != -1; i++) GameHarness.frames(1);
    assertEquals(25 - Actor.itemDamage[0], GameCanvas.opponentEnergy);
    assertTrue(!GameCanvas.fightActors.contains(stone));
  }

  @Test
  public void theOpponentsBlowsLowerThePlayersEnergyAndLosingOpensGameOver() {
    closeIn();
    for (int i = 0; i < 100 && GameCanvas.playerEnergy == 25; i++) GameHarness.frames(1);
    assertTrue(GameCanvas.playerEnergy < 25);
    GameCanvas.playerEnergy = 1;
    closeIn();
    for (int i = 0; i < 200 && GameCanvas.screen != 20; i++) GameHarness.frames(1);
    assertEquals(20, GameCanvas.screen);
  }

  @Test
  public void theOpponentJumpsSomeKicksAsTheyCome() {
    final int down = GameHarness.code(Canvas.DOWN);
    GameHarness.serially(() -> {
      // Seeding on the event thread makes the opponent's jump choices repeatable.
      GameCanvas.random = new Random(1);
    });
    int avoided = 0;
    for (int i = 0; i < 12; i++) {
      GameCanvas.playerEnergy = 25;
      GameCanvas.opponentEnergy = 25;
      closeIn();
      GameHarness.key(down);
      GameHarness.serially(() -> GameCanvas.instance.keyPressed(down));
      GameHarness.frames(1); // a second tap kicks, and the kick lands in this frame
      // A kick that lands at close range with the opponent unflashed and still at full energy
      // counts as jumped.
      if (GameCanvas.fightPlayer.state == 1 && GameCanvas.fightDistance() < 6 && GameCanvas.fightOpponent.flashTime == 0
          && GameCanvas.opponentEnergy == 25) avoided++;
      GameHarness.serially(() -> GameCanvas.instance.keyReleased(down));
    }
    assertTrue(avoided > 0);
  }

  @Test
  public void winningReturnsToTheScreenBefore() {
    winWithAPunch();
    assertEquals(13, GameCanvas.screen);
  }
}
