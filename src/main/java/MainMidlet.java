import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    
    public static MainMidlet instance = null;
    
    public MainMidlet() {
        instance = this;
        Display display = Display.getDisplay(this);
        GameCanvas game = new GameCanvas();
        display.setCurrent(game);        
    }
    
    
    public void startApp() {
        // startApp runs at launch and after each pauseApp, so only a paused game is resumed.
        if (GameCanvas.paused) GameCanvas.instance.resumeGame();
        // paint drives the game loop; the host may drop a repaint asked before the MIDlet was started.
        GameCanvas.instance.repaint();
    }

    public void pauseApp() {
        // The guard prevents pausing an already paused game twice.
        if (!GameCanvas.paused) GameCanvas.instance.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
    }
}
