/*
 * Drives the game from boot to screen 6 through the harness: frames are stepped until loading
 * leaves screens 0 and 1, then one FIRE press per screen walks screens 2, 3, 4 and 5 in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.HashSet;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MainMenuTest {
  @Test
  public void leavesLoadingPassesSplashAndTitleWithKeysAndShowsMainMenu() {
    GameHarness.start();
    for (int i = 0; i < 50 && GameCanvas.screen < 2; i++) GameHarness.frames(1);
    for (int s = 2; s <= 5; s++) {
      assertEquals(s, GameCanvas.screen);
      GameHarness.key(GameHarness.code(Canvas.FIRE));
    }
    assertEquals(6, GameCanvas.screen);
    assertEquals(1, GameCanvas.leftCommandIndex());
    assertEquals(6, GameCanvas.rightCommandIndex());
    assertNotNull(GameCanvas.commands[1]);
    // Compared as sets, so either slot may hold either soft command.
    assertEquals(new HashSet<Object>(Arrays.asList(GameCanvas.commands[1], GameCanvas.commands[6])),
        new HashSet<Object>(Arrays.asList(GameHarness.softCommand(true), GameHarness.softCommand(false))));
  }
}
