package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draw helpers that ScreenTransition does not hold. */
public final class GraphicsUtil {
    /** Draws frame number frame of a strip of square frames laid left to right. */
    public static final void drawFrame(Graphics graphics, Image strip, int x, int y, int frame) {
        int size = strip.getHeight();
        ScreenTransition.drawClipped(graphics, strip, x, y, size, size, frame * size, 0);
    }
}
