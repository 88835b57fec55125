/*
 * Ties the application lifecycle to the game canvas: the constructor builds the canvas and
 * Director, startApp shows the canvas and starts its thread only on first start, and later resumes
 * and pauses notify the canvas.
 */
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
      new Thread(canvas).start();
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
    canvas.display.setCurrent(null);
    notifyDestroyed();
  }
}
