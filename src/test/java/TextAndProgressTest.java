/*
 * Checks menu text, saved progress and item hovering after booting to the main menu. The shared
 * press helper sends a Canvas action several times, and each test drives screens with it. One test
 * changes the options, the name and the high score, restarts the harness, and expects all of them
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class TextAndProgressTest {
  static final int FIRE = Canvas.FIRE, DOWN = Canvas.DOWN;

  @Before
  public void boot() {
    GameHarness.start();
    GameHarness.toMainMenu();
  }

  /**
   * Each action goes through GameHarness.code, so callers name actions rather than raw key codes.
   */
  static void press(int action, int times) {
    for (int i = 0; i < times; i++) GameHarness.key(GameHarness.code(action));
  }

  @Test
  public void mainMenuComesFromStringsAndIntroShowsItsFirstPage() {
    String menu = GameCanvas.menuText;
    assertEquals(6, GameCanvas.countLines(menu));
    assertEquals("New game", GameCanvas.lineAt(menu, 0));
    assertEquals(GameCanvas.lineAt(GameCanvas.readString(15).substring(1), 0), GameCanvas.lineAt(menu, 1));
    press(DOWN, 5);
    press(FIRE, 1);
    assertEquals(13, GameCanvas.screen);
    press(FIRE, 1);
    assertEquals(24, GameCanvas.screen);
    String story = GameCanvas.readStory(0);
    assertEquals(story, GameCanvas.scrollText);
    assertTrue(GameCanvas.scrollLineCount > 0);
    // The first scroll page is the wrapped story text up to the first tilde.
    assertEquals(GameCanvas.wrapText(story.substring(0, story.indexOf('~'))), GameCanvas.scrollLine);
  }

  @Test
  public void optionsNameAndHighScoreComeBackAfterRestart() {
    // The targets are the next difficulty modulo 3 and the flipped hints flag, so the checks after
    // restart differ from the booted values.
    int difficulty = (GameCanvas.difficulty + 1) % 3;
    boolean hints = !GameCanvas.hintsOn;
    press(DOWN, 3);
    press(FIRE, 2); // Options, then skill
    press(DOWN, 3);
    press(FIRE, 1); // hints
    GameHarness.softRight();
    GameHarness.frames(1);
    // Down presses wrap in the six-line menu, so (10 - menuIndex) % 6 reaches item 4: index 1
    // takes 3 presses, index 5 takes 5.
    press(DOWN, (10 - GameCanvas.menuIndex) % 6); // to item 4, High scores
    press(FIRE, 1);
    press(DOWN, 1);
    press(FIRE, 1);
    assertEquals(14, GameCanvas.screen);
    while (GameCanvas.typedName.length() > 0) GameHarness.softRight();
    for (char k : "455".toCharArray()) GameHarness.key(k);
    press(FIRE, 2);
    assertEquals("GK", GameCanvas.playerName);
    GameHarness.softRight();
    GameHarness.frames(1);
    assertEquals(6, GameCanvas.screen);
    GameHarness.serially(() -> {
      GameCanvas.startGame(0);
    });
    for (int i = 0; i < 20 && !(GameCanvas.screen == 26 && GameCanvas.screenTime > 3); i++) GameHarness.frames(1);
    // The score is set 500 above the current best, so finishLevel must put it first in the table.
    int best = GameCanvas.highScores[0] + 500;
    GameHarness.serially(() -> {
      GameCanvas.score = best;
      GameCanvas.finishLevel(25, -1);
    });
    GameHarness.frames(1);
    assertEquals(22, GameCanvas.screen);
    press(FIRE, 1);
    GameHarness.restart();
    GameHarness.toMainMenu();
    assertEquals(difficulty, GameCanvas.difficulty);
    assertEquals(hints, GameCanvas.hintsOn);
    assertEquals("GK", GameCanvas.playerName);
    assertEquals(best, GameCanvas.highScores[0]);
    // Names sit in 9-character slots of highScoreNames, so the trimmed first slot holds the name.
    assertEquals("GK", GameCanvas.highScoreNames.toString().substring(0, 9).trim());
  }

  @Test
  public void stonesHoverAGuardOnlyInsideTheirRadius() {
    GameHarness.serially(() -> {
      GameCanvas.storyOn = false;
      GameCanvas.hintsOn = false;
      GameCanvas.startGame(0);
    });
    for (int i = 0; i < 200 && !(GameCanvas.screen == 26 && GameCanvas.screenTime > 40); i++) GameHarness.frames(1);
    assertTrue(GameCanvas.itemCounts[0] > 0);
    GameHarness.key('1');
    assertEquals(0, GameCanvas.selectedItem);
    Actor guard = GameCanvas.npcs[2];
    // d takes only 59 and 61, just inside and just outside a 60-pixel hover radius.
    for (int d = 59; d <= 61; d += 2) {
      Actor p = GameCanvas.player;
      // The guard goes on whichever side of the player has more room on screen, and the aim sits 9
      // pixels above him.
      int side = p.posX - GameCanvas.scrollX < GameCanvas.screenW / 2 ? 1 : -1;
      guard.setPosition(p.posX + side * d, p.posY);
      GameCanvas.aimX = guard.posX;
      GameCanvas.aimY = guard.posY - 9;
      GameHarness.frames(1);
      if (d < 60) assertSame(guard, GameCanvas.hoverActor);
      else assertNull(GameCanvas.hoverActor);
    }
  }
}
