/*
 * Boots the emulated phone, runs frames until stateTimer reaches 42, then checks that the left
 * soft key leads to state 6 with sound on.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void logosThenSoundQuestionThenLoading() throws Exception {
		Phone.boot();
		assertEquals(1, Phone.state());
		while ((Integer) Phone.get("main.GameState", "stateTimer") < 42) {
			Phone.frames(1);
		}
		Phone.press(Phone.LSK);
		Phone.waitState(6);
		assertTrue((Boolean) Phone.get("main.GameState", "soundOn"));
	}
}
