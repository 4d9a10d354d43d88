import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real MainMidlet inside MicroEmulator (default device, no display, record stores in
 * memory, system class loader so tests see the game's own statics) and drives it like a phone.
 * MicroEmulator never paints here (its display component ignores repaint requests), and
 * GameCanvas.running stays false, so the MIDlet's own run() loop is idle: every frame is
 * GameCanvas.updateFrame() then renderScreen() into an offscreen image, on the test's thread,
 * under synchronized (GameCanvas.instance), as run() and paint() would do it.
 */
public class GameHarness {
  private static Common emulator;
  private static Image offscreen;
  private static final Map<Field, Object> initial = new HashMap<Field, Object>();

  /** Fresh game start: MicroEmulator starts MainMidlet; returns once its canvas is shown. */
  public static void start() {
    if (emulator != null) {
      restart();
      return;
    }
    System.setProperty("java.awt.headless", "true");
    emulator = new Common(new EmulatorContext() {
      final InputMethod input = new J2SEInputMethod();
      final DeviceDisplay display = new J2SEDeviceDisplay(this);
      final FontManager fonts = new J2SEFontManager();
      final DisplayComponent component = new DisplayComponent() {
        public void addDisplayRepaintListener(DisplayRepaintListener l) {}
        public void removeDisplayRepaintListener(DisplayRepaintListener l) {}
        public MutableImage getDisplayImage() { return null; }
        public void repaintRequest(int x, int y, int w, int h) {} // no paint() from the emulator
      };
      public DisplayComponent getDisplayComponent() { return component; }
      public InputMethod getDeviceInputMethod() { return input; }
      public DeviceDisplay getDeviceDisplay() { return display; }
      public FontManager getDeviceFontManager() { return fonts; }
      public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }
      public boolean platformRequest(String url) { return false; }
    });
    emulator.initParams(new ArrayList<String>(Arrays.asList(
        "--rms", "memory", "--appclassloader", "system", "MainMidlet")),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
    snapshot(GameCanvas.class);
    snapshot(Actor.class);
    DeviceDisplay d = DeviceFactory.getDevice().getDeviceDisplay();
    offscreen = Image.createImage(d.getFullWidth(), d.getFullHeight());
    launch();
  }

  /** Starts the MIDlet again in this JVM, as a phone does after it was closed: statics of
   *  GameCanvas and Actor are set back to what class loading gave them; the in-memory record
   *  store is kept. destroyApp is called first if the game did not quit by itself. */
  public static void restart() {
    MIDletAccess access = MIDletBridge.getMIDletAccess();
    if (access != null && access.midlet == MainMidlet.instance) {
      try {
        access.destroyApp(true);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      emulator.notifyDestroyed(MIDletBridge.getMIDletContext());
    }
    for (Map.Entry<Field, Object> e : initial.entrySet()) restore(e.getKey(), e.getValue());
    launch();
  }

  private static void launch() {
    GameCanvas.instance = null;
    MainMidlet.instance = null;
    emulator.initMIDlet(true);
    long end = System.currentTimeMillis() + 20000;
    while (GameCanvas.instance == null || MainMidlet.instance == null || !GameCanvas.instance.isShown()) {
      if (System.currentTimeMillis() > end) throw new IllegalStateException("MainMidlet did not start");
      sleep();
    }
    // Wait until the emulator's queue has run everything before this point (showNotify etc.).
    final boolean[] done = new boolean[1];
    Display.getDisplay(MainMidlet.instance).callSerially(new Runnable() {
      public void run() { done[0] = true; }
    });
    while (!done[0]) sleep();
    synchronized (GameCanvas.instance) {
      GameCanvas.running = false;
      GameCanvas.random = new Random(1);
    }
  }

  /** n game frames: updateFrame() then renderScreen() into the offscreen image. */
  public static void frames(int n) {
    for (int i = 0; i < n; i++) {
      serially(new Runnable() {
        public void run() {
          GameCanvas.running = false;
          GameCanvas.lastFrameTime = System.currentTimeMillis();
          GameCanvas.updateFrame();
          GameCanvas.graphicsTarget = offscreen.getGraphics();
          GameCanvas.renderScreen();
        }
      });
    }
  }

  /** Runs r on the emulator's event thread, as the MIDlet's own run() and key events are,
   *  under synchronized (GameCanvas.instance), and waits for it; its exception is rethrown. */
  public static void serially(final Runnable r) {
    final Throwable[] error = new Throwable[1];
    final boolean[] done = new boolean[1];
    Display.getDisplay(MainMidlet.instance).callSerially(new Runnable() {
      public void run() {
        try {
          synchronized (GameCanvas.instance) {
            r.run();
          }
        } catch (Throwable t) {
          error[0] = t;
        }
        synchronized (done) {
          done[0] = true;
          done.notifyAll();
        }
      }
    });
    synchronized (done) {
      while (!done[0]) {
        try {
          done.wait(10000);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    }
    if (error[0] instanceof RuntimeException) throw (RuntimeException) error[0];
    if (error[0] instanceof Error) throw (Error) error[0];
  }

  /** Press, one frame, release, one frame. */
  public static void key(int keyCode) {
    hold(keyCode, 1);
  }

  /** Key down for n frames, then released, then one frame. */
  public static void hold(final int keyCode, int n) {
    serially(new Runnable() {
      public void run() {
        GameCanvas.instance.keyPressed(keyCode);
      }
    });
    frames(n);
    serially(new Runnable() {
      public void run() {
        GameCanvas.instance.keyReleased(keyCode);
      }
    });
    frames(1);
  }

  /** The device's key code for a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
  public static int code(int gameAction) {
    return GameCanvas.instance.getKeyCode(gameAction);
  }

  /** The command MicroEmulator shows on the left soft key (SOFT1), or null. */
  public static Command softCommand(boolean left) {
    for (Object o : DeviceFactory.getDevice().getSoftButtons()) {
      SoftButton b = (SoftButton) o;
      if (b.getName().equals(left ? "SOFT1" : "SOFT2")) return b.getCommand();
    }
    return null;
  }

  /** Fires the left soft key's command as MicroEmulator does, then one frame. */
  public static void softLeft() {
    soft(true);
  }

  /** Fires the right soft key's command as MicroEmulator does, then one frame. */
  public static void softRight() {
    soft(false);
  }

  private static void soft(boolean left) {
    final Command c = softCommand(left);
    if (c == null) throw new IllegalStateException("no command on the " + (left ? "left" : "right") + " soft key");
    final DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
    serially(new Runnable() {
      public void run() {
        da.commandAction(c, da.getCurrent());
      }
    });
    frames(1);
  }

  /** From start: loading, splash screens 2-4 and title 5 passed with fire, until the main menu. */
  public static void toMainMenu() {
    for (int i = 0; i < 300 && GameCanvas.screen != 6; i++) {
      if (GameCanvas.screen >= 2 && GameCanvas.screen <= 5) key(code(Canvas.FIRE));
      else frames(1);
    }
    if (GameCanvas.screen != 6) throw new IllegalStateException("no main menu, screen " + GameCanvas.screen);
  }

  private static void snapshot(Class<?> c) {
    try {
      Class.forName(c.getName(), true, c.getClassLoader());
      for (Field f : c.getDeclaredFields()) {
        if (!Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
        f.setAccessible(true);
        initial.put(f, copy(f.get(null)));
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static void restore(Field f, Object v) {
    try {
      if (!Modifier.isFinal(f.getModifiers())) f.set(null, copy(v));
      else if (v != null && v.getClass().isArray()) System.arraycopy(copy(v), 0, f.get(null), 0, Array.getLength(v));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static Object copy(Object v) {
    if (v == null) return null;
    if (v.getClass().isArray()) {
      int n = Array.getLength(v);
      Object c = Array.newInstance(v.getClass().getComponentType(), n);
      for (int i = 0; i < n; i++) Array.set(c, i, copy(Array.get(v, i)));
      return c;
    }
    if (v instanceof StringBuffer) return new StringBuffer(v.toString());
    if (v instanceof Vector) return new Vector<Object>((Vector<?>) v);
    return v;
  }

  private static void sleep() {
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
