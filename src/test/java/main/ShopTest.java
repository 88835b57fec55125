package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Tree Soul shop (state 14) as a player reaches it: walk RIGHT from the start to the Tree Soul
 * (stage 101 slot 24, x 230), UP opens the shop; craft, buy and sell through its own keys.
 * The gems and materials a job needs are given through the game's own GameData.addGold / addItemOfId
 * (a player earns them in play); everything else is key presses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	static final int TREE_SOUL = 24;

	static Object game() throws Exception {
		return Phone.get("main.cMIDlet", "game");
	}

	static int shop(String field) throws Exception {
		// The field is read as a Number so any numeric field type works.
		return ((Number) Phone.field(game(), field).get(game())).intValue();
	}

	static int gold() throws Exception {
		return (Integer) Phone.get("main.GameData", "gold");
	}

	static int count(int id) throws Exception {
		return (Integer) Phone.call("main.GameData", "countItem", id);
	}

	/**
	 * With n 0 only gems are given.
	 */
	static void give(int gold, int id, int n) throws Exception { // what play would have earned
		Phone.call("main.GameData", "addGold", gold);
		if (n > 0) {
			Phone.call("main.GameData", "addItemOfId", id, n);
		}
	}

	static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			Phone.press(key);
		}
	}

	/** OK on the shop's "…?" question, then OK until its notice closes; returns the notice. */
	static String confirm() throws Exception {
		Phone.press(Phone.FIRE);
		// The question must open a notice; its text is taken before more presses page it away.
		assertEquals(true, Phone.get("main.GameState", "dialogActive"));
		String notice = (String) Phone.get("main.Director", "lastText");
		// At most 8 presses page and close the notice.
		for (int i = 0; i < 8 && (Boolean) Phone.get("main.GameState", "dialogActive"); i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals(false, Phone.get("main.GameState", "dialogActive"));
		return notice;
	}

	/** UP at the Tree Soul opens the shop on its first item; OK enters item n (0-based). */
	static void openShop(int item) throws Exception {
		Phone.press(Phone.UP);
		assertEquals(14, Phone.state());
		assertEquals(0, shop("shopState"));
		press(Phone.DOWN, item);
		Phone.press(Phone.FIRE);
		// Inside a list shopState is item + 1: 1 craft, 2 buy, 3 sell; 0 is the menu.
		assertEquals(item + 1, shop("shopState"));
	}

	/** RSK from a list back to the shop's menu, RSK again back to play. */
	static void leave() throws Exception {
		Phone.press(Phone.RSK);
		assertEquals(0, shop("shopState"));
		Phone.press(Phone.RSK);
		assertEquals(7, Phone.state());
	}

	@Test
	public void a_upAtTheTreeSoulOpensTheShopAndItsLastItemLeavesIt() throws Exception {
		Phone.boot();
		Phone.title(Phone.LSK);
		Phone.newGame();
		Object player = Phone.actor(0);
		// 226 << 8: 4 px left of the Tree Soul at x 230, within its prompt.
		Phone.field(player, "xPos").set(player, 226 << 8); // at the Tree Soul (x 230), where walking right leads
		Object hud = Phone.get("main.Director", "gameScreen");
		// Waits up to 20 frames for the prompt, which sets numbersDirty and puts the slot in
		// numberMax.
		for (int i = 0; i < 20 && !(Boolean) Phone.field(hud, "numbersDirty").get(hud); i++) {
			Phone.frames(1);
		}
		assertEquals(TREE_SOUL, Phone.field(hud, "numberMax").get(hud)); // the UP prompt over the Tree Soul
		Phone.press(Phone.UP);
		assertEquals(14, Phone.state());
		Phone.press(Phone.UP); // previous wraps to the last item, "Ra khỏi Cửa hàng"
		assertEquals(3, shop("shopIndex"));
		Phone.press(Phone.FIRE);
		assertEquals(7, Phone.state());
		Phone.press(Phone.UP);
		assertEquals(0, shop("shopIndex")); // opens on its first item again
		Phone.press(Phone.RSK);
		assertEquals(7, Phone.state());
	}

	@Test
	public void b_craftTakesTheMaterialsAndGemsAndGivesTheElement() throws Exception {
		// recipe 4, "MP Nước trung bình" (item 6): 2 x "MP Nước thấp" (item 5) and 50 gems
		give(49, 5, 2);
		openShop(0);
		press(Phone.DOWN, 4); // three rows show: the list scrolls to the fifth recipe
		Phone.press(Phone.FIRE);
		assertEquals(10, shop("shopState")); // its description
		press(Phone.FIRE, 2);
		assertEquals(100, shop("shopState")); // "Tạo ra các yếu tố thành phần?"
		assertEquals("Thất bại, không đủ nguyên liệu", confirm()); // one gem short
		assertEquals(1, shop("shopState"));
		assertEquals(49, gold());
		assertEquals(2, count(5));
		assertEquals(0, count(6));

		// One more gem makes the 50 the recipe needs.
		give(1, 5, 0);
		// From the list: the description, then on to the question, as before.
		press(Phone.FIRE, 3);
		assertEquals("Thành công.", confirm());
		// 50 - 50 = 0 gems; both materials spent.
		assertEquals(0, gold());
		assertEquals(0, count(5));
		assertEquals(1, count(6));

		press(Phone.FIRE, 3); // the materials are gone now
		assertEquals("Thất bại, không đủ nguyên liệu", confirm());
		assertEquals(1, count(6));
		leave();
	}

	@Test
	public void c_buyTakesTheQuantitysTotalOrRefusesWhatTheGemsDoNotCover() throws Exception {
		give(1000, 0, 0);
		openShop(1);
		assertEquals(5, ((short[]) Phone.field(game(), "itemIds").get(game())).length); // items flagged 0x4
		press(Phone.DOWN, 3); // "Thuốc phục hồi" (item 24), 100 gems
		Phone.press(Phone.FIRE);
		assertEquals(20, shop("shopState"));
		Phone.press(Phone.LEFT); // never below 1
		assertEquals(1, shop("sellQuantity"));
		press(Phone.RIGHT, 4);
		assertEquals(5, shop("sellQuantity"));
		Phone.press(Phone.FIRE);
		assertEquals(200, shop("shopState")); // "Mua?"
		assertEquals("Thành côngThuốc phục hồix5", confirm());
		// 1000 - 5 x 100 = 500.
		assertEquals(500, gold());
		assertEquals(5, count(24));

		Phone.press(Phone.FIRE);
		// The quantity is back at 1, so five RIGHTs make 6.
		press(Phone.RIGHT, 5); // 6 x 100 > 500
		Phone.press(Phone.FIRE);
		assertEquals("Thất bại, không đủ ", confirm());
		assertEquals(500, gold());
		assertEquals(5, count(24));
		// A refused buy resets the quantity to 1.
		assertEquals(1, shop("sellQuantity"));

		Phone.press(Phone.FIRE); // "Không" on "Mua?" buys nothing
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		// State 2: back on the buy list, nothing bought.
		assertEquals(2, shop("shopState"));
		assertEquals(500, gold());
		leave();
		Object hud = Phone.get("main.Director", "gameScreen"); // back in play: the first HP potion's hint
		// The bought potions queue a hint; closing it lets the next test start with no box open.
		assertEquals(true, Phone.field(hud, "hasPendingMessage").get(hud));
		for (int i = 0; i < 8 && (Boolean) Phone.field(hud, "hasPendingMessage").get(hud); i++) {
			Phone.press(Phone.FIRE);
		}
	}

	@Test
	public void d_sellIsBoundedByTheAmountOwnedAndGivesAThirdOfThePrice() throws Exception {
		openShop(2); // owned: "MP Nước trung bình" (item 6, from the craft), 5 x "Thuốc phục hồi" (item 24)
		// Only owned items are listed.
		assertEquals("[6, 24]", java.util.Arrays.toString((short[]) Phone.field(game(), "itemIds").get(game())));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(30, shop("shopState"));
		// Seven RIGHTs stop at the 5 owned.
		press(Phone.RIGHT, 7);
		assertEquals(5, shop("sellQuantity")); // no more than owned
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals(300, shop("shopState")); // "Bán?"
		// The price is split per item first: 100 / 3 = 33, and 33 x 4 = 132.
		assertEquals("Thành công132Ngọc", confirm()); // 4 x 100 / 3
		// 500 + 132 = 632.
		assertEquals(632, gold());
		assertEquals(1, count(24));

		Phone.press(Phone.FIRE); // the element: 900 / 3
		press(Phone.FIRE, 1);
		assertEquals("Thành công300Ngọc", confirm());
		assertEquals(0, count(6));
		Phone.press(Phone.FIRE);
		press(Phone.FIRE, 1);
		assertEquals("Thành công33Ngọc", confirm());
		// 632 + 300 + 33 = 965.
		assertEquals(965, gold());

		// Once nothing is owned, the list is null.
		assertTrue(Phone.field(game(), "itemIds").get(game()) == null); // "Không."
		Phone.press(Phone.FIRE); // nothing to sell: OK stays on the list
		assertEquals(3, shop("shopState"));
		leave();
	}
}
