/*
 * Boots the game, takes the first AnimTable it loaded and checks that Actor.setAction copies
 * action 1's first frame id, its dx and ax motion and that frame's body box into the actor. It
 * then checks the -1 returned past a sequence's end, that dx is negated once the actor's flags are
 * set to true, false, false, true, and that drawFrame returns without error for out-of-range
 * frames and for a table never loaded.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Array;
import java.lang.reflect.Method;


import org.junit.Test;

public class AnimTableTest {
	static Object field(Object o, String name) throws Exception {
		return Phone.field(o, name).get(o);
	}

	/**
	 * Takes the first declared method whose name and argument count match, so same-arity overloads
	 * are not told apart; boxed ints and booleans are unboxed by Method.invoke.
	 */
	static Object invoke(Object o, String name, Object... args) throws Exception {
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void loadedTableDrivesAnActorsAction() throws Exception {
		Phone.boot();
		Phone.title(Phone.LSK);
		// The tables come from the MIDlet class loader, so the array is read by reflection rather
		// than cast.
		Object table = Array.get(Phone.get("main.GameState", "actorTypes"), 0);
		assertNotNull(field(table, "frames"));
		short[] moves = (short[]) field(table, "moveTable");
		short[] bounds = (short[]) field(table, "frameBounds");

		Object actor = Phone.cls("main.Actor").getConstructor().newInstance();
		Phone.field(actor, "anim").set(actor, table);
		Method setAction = Phone.cls("main.Actor").getDeclaredMethod("setAction", int.class, boolean.class);
		setAction.setAccessible(true);
		setAction.invoke(actor, 1, true);
		int frame = (Integer) invoke(table, "getFrameId", 1, 0);
		assertEquals(frame, field(actor, "curFrame"));
		// moveTable holds four shorts per action, so action 1's dx is at 1*4+0 = 4 and its ax at
		// 1*4+2 = 6.
		assertEquals((int) moves[4], field(actor, "dx"));
		assertEquals((int) moves[6], field(actor, "ax"));
		// frameBounds holds eight shorts per frame, and the first four are the body box L, T, R,
		// B.
		assertArrayEquals(new int[] { bounds[frame * 8], bounds[frame * 8 + 1], bounds[frame * 8 + 2], bounds[frame * 8 + 3] },
				(int[]) field(actor, "bounds"));
		// Index 99 is past action 1's frame count.
		assertEquals(-1, invoke(table, "getFrameId", 1, 99));

		Phone.field(actor, "flags").set(actor, new boolean[] { true, false, false, true });
		setAction.invoke(actor, 1, true);
		assertEquals(-moves[4], field(actor, "dx"));

		// Frame ids 9999 and -1 lie outside the frame range, so drawFrame returns before drawing.
		invoke(table, "drawFrame", 10, 10, false, false, 9999);
		invoke(table, "drawFrame", 10, 10, true, true, -1);
		invoke(table, "unload");
		java.lang.reflect.Constructor<?> empty = Phone.cls("main.AnimTable").getDeclaredConstructor();
		empty.setAccessible(true);
		Object missing = empty.newInstance();
		// A fresh table's frames array is null, so drawFrame stops at its guard.
		invoke(missing, "drawFrame", 10, 10, false, false, 0);
	}
}
