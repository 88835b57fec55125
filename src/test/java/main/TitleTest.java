/*
 * Walks the title menu by key presses: one entry turns sound off, another pages a text list, and a
 * third ends the game loop.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TitleTest {
	@Test
	public void settingsHelpAboutAndExit() throws Exception {
		Phone.boot();
		Phone.title(Phone.LSK);
		Object sound = Phone.get("main.Director", "sound");
		// The sound object's currentSound field is read reflectively and should be "menu" once the
		// title is passed with the left soft key.
		assertEquals("menu", sound.getClass().getField("currentSound").get(sound));

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitState(11);
		Phone.press(Phone.FIRE);
		assertFalse((Boolean) Phone.get("main.GameState", "soundOn"));
		Phone.press(Phone.RSK);
		Phone.waitState(5);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitState(11);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.get("app.core.TextPager", "listPage"));
		Phone.press(Phone.RSK);
		Phone.waitState(5);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitState(0);
		// If lastFrameTime is unchanged after half a second, no frame ran in that time, so the
		// loop has stopped.
		Object last = Phone.get("main.GameState", "lastFrameTime");
		Thread.sleep(500);
		assertEquals("the loop has ended", last, Phone.get("main.GameState", "lastFrameTime"));
	}
}
