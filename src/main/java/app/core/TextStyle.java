/*
 * Text metrics shared by the game's code, all taken from one plain, medium-size system font.
 */
package app.core;

import javax.microedition.lcdui.Font;

/** The game's text metrics. */
public interface TextStyle {
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	int lineHeight = font.getHeight();
	int charWidth = font.charWidth('\u54c8');
}
