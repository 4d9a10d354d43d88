/*
 * Checks play rules through menus and key presses. play turns hints off and sets a difficulty
 * before reusing MapActorsTest.play, and press reuses the key loop of TextAndProgressTest. Tests
 * cover guard sight past a crate, the skill change on abandoning, leaving the fall screen, and
 * name entry during a game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class PlayRulesTest {
  static final int FIRE = Canvas.FIRE, DOWN = Canvas.DOWN;

  @Before
  public void boot() {
    GameHarness.start();
    GameHarness.toMainMenu();
  }

  static void play(int levelType, int difficulty) {
    GameCanvas.hintsOn = false;
    GameCanvas.difficulty = difficulty;
    MapActorsTest.play(levelType);
  }

  static void press(int action, int times) {
    TextAndProgressTest.press(action, times);
  }

  /** From the running game to item index of the in-game menu, selected. */
  static void inGameMenu(int index) {
    // The right soft key opens screen 6 from a running game; one frame is stepped before the
    // screen is checked.
    GameHarness.softRight();
    GameHarness.frames(1);
    assertEquals(6, GameCanvas.screen);
    press(DOWN, index);
    press(FIRE, 1);
  }

  @Test
  public void aGuardSeesAlongAStraightLinePastACrateBesideIt() {
    play(0, 0);
    Actor guard = GameCanvas.npcs[2];
    guard.setPosition(98, 432);
    guard.direction = 3;
    GameCanvas.player.setPosition(60, 432);
    GameHarness.frames(3);
    assertTrue(guard.alertness > 0);
  }

  @Test
  public void yesToAbandonTheGameMovesTheSkillOneStep() {
    play(0, 1);
    inGameMenu(3);
    assertEquals(8, GameCanvas.screen);
    press(FIRE, 1);
    assertEquals(15, GameCanvas.screen);
    GameHarness.softLeft();
    GameHarness.frames(1);
    assertEquals(8, GameCanvas.screen);
    // Confirming yes on screen 15 moved difficulty from 1 to 2.
    assertEquals(2, GameCanvas.difficulty);
  }

  @Test
  public void backOnTheFallScreenLandsThePlayerOnTheFloorOnce() {
    play(1, 1);
    Actor player = GameCanvas.player;
    player.layer = 1;
    // Layer 1 at (300, 127), so that two frames of DOWN reach the fall screen 27.
    player.setPosition(300, 127);
    GameHarness.hold(GameHarness.code(DOWN), 2);
    assertEquals(27, GameCanvas.screen);
    GameHarness.softRight();
    GameHarness.frames(3);
    assertEquals(26, GameCanvas.screen);
    assertEquals(0, player.layer);
  }

  @Test
  public void nameEntryDuringAGameDeletesInPlaceAndConfirmsNineLetters() {
    play(0, 1);
    inGameMenu(4);
    press(DOWN, 1);
    press(FIRE, 1);
    assertEquals(14, GameCanvas.screen);
    // Bounded at nine soft-right presses, each removing one letter while screen 14 stays open.
    for (int i = 0; i < 9 && GameCanvas.typedName.length() > 0; i++) GameHarness.softRight();
    assertEquals(14, GameCanvas.screen);
    for (char k : "232323232".toCharArray()) GameHarness.key(k);
    // The first FIRE confirms the pending letter, making nine; the second accepts the name and
    // returns to screen 10.
    press(FIRE, 1);
    assertEquals(9, GameCanvas.typedName.length());
    press(FIRE, 1);
    assertEquals("ADADADADA", GameCanvas.playerName);
    assertEquals(10, GameCanvas.screen);
  }
}
