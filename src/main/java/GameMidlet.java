/*
 * Runs the MIDlet lifecycle for the game: the first startApp shows a new GameCanvas, pauseApp
 * saves the current screen and pauses it if it is a GameCanvas, and a later startApp shows that
 * saved canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

  private boolean started = false;
  private Displayable currentCanvas;
    
  public GameMidlet() {
      instance = this;
  }

  static Player player;
  static boolean soundEnabled = true;

  protected void startApp() {
      // A resumed MIDlet reshows only a GameCanvas that pauseApp saved; otherwise the display is
      // left unchanged.
      if (this.started) {
          if (currentCanvas instanceof GameCanvas) {
          // Back to previous canvas
          Display.getDisplay(this).setCurrent(currentCanvas);
          }      
      }else{
          this.started = true;
          Display.getDisplay(this).setCurrent(new GameCanvas(this));
      }
  }

  public void pauseApp() {
      currentCanvas = Display.getDisplay(this).getCurrent();
      if (currentCanvas instanceof GameCanvas) {
        ((GameCanvas)currentCanvas).pauseGame();
      }
  }

  public void destroyApp(boolean unconditional) {
      if (currentCanvas != null) {
        currentCanvas = null;
      }
      // Tells the platform the MIDlet has finished, whatever unconditional says.
      notifyDestroyed();    
  }

  private static GameMidlet instance;

}
