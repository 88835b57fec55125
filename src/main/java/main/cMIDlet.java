package main;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
  static cMIDlet instance;

  static GameCanvas canvas;

  public static Director game;

  public cMIDlet() {
    instance = this;
    canvas = new GameCanvas();
    game = new Director();
  }


  public void startApp() {
    if (!GameState.started) {

      canvas.display.setCurrent(canvas);
      Thread thread = new Thread(canvas);
      thread.start();
    }
    else {

      canvas.showNotify();
    }
  }


  public void pauseApp() {
    if (GameState.started) {
      canvas.hideNotify();
    }
  }

  public void destroyApp(boolean unconditional) {
    GameCanvas canvas;
    (canvas = cMIDlet.canvas).display.setCurrent(null);
    notifyDestroyed();
  }
}
