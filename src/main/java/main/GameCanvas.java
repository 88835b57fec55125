/*
 * Links the platform canvas to the game. The thread running run() marks the game started and
 * enters its loop. Paints go to the renderer, and key presses OR a mask into keysCurrent. Hiding
 * the canvas pauses the game and showing it resumes.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/** The full-screen canvas the MIDlet shows: runs the game loop and hands on paints and keys. */
public final class GameCanvas extends Canvas implements Runnable {
    Display display = Display.getDisplay(cMIDlet.instance);

    GameCanvas() {
        setFullScreenMode(true);
    }

    public void run() {
        GameState.started = true;
        cMIDlet.game.runLoop();
    }

    protected void paint(Graphics g) {
        cMIDlet.game.renderFrame(g);
    }

    protected void keyPressed(int keyCode) {
        int mask = Director.keyToMask(keyCode);
        GameState.keysCurrent |= mask;
    }

    protected void keyReleased(int keyCode) {
        // A release only sets this flag and clears no bits of keysCurrent.
        GameState.keyReleased = 1;
    }

    protected void hideNotify() {
        Director.pauseGame();
    }

    protected void showNotify() {
        Director.resumeGame();
    }
}
