/*
 * Checks that the music follows the sound answer: with sound declined nothing plays, state 11
 * plays "menu" once FIRE is pressed, and a new game's stage 101 plays music whose name starts with
 * "city".
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest {
	/**
	 * currentSound is read with getField, so it must be a public field.
	 */
	static Object currentSound() throws Exception {
		Object sound = Phone.get("main.Director", "sound");
		return sound.getClass().getField("currentSound").get(sound);
	}

	@Test
	public void musicFollowsTheSoundSettingAndTheStage() throws Exception {
		Phone.boot();
		Phone.title(Phone.RSK);
		assertEquals("no music with the sound off", "", currentSound());

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitState(11);
		Phone.press(Phone.FIRE);
		assertEquals("menu", currentSound());
		Phone.press(Phone.RSK);
		Phone.waitState(5);

		Phone.press(Phone.UP);
		Phone.newGame();
		assertTrue("stage 101 plays its city music", String.valueOf(currentSound()).startsWith("city"));
	}
}
