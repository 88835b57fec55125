package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The character menu (state 17, RSK in play) as a player uses it: the stage's pickups (breakables at
 * x 430 and 490 in /s_date/script101.bin, slots 29 and 30) give the fire element (item 0) and an HP
 * potion (item 24); then the weapon-element slots, the bag, the skills and the quest, by their keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterMenuTest {
	/**
	 * Actor slots of the two breakables, and the item ids their drops give.
	 */
	static final int ELEMENT_BOX = 29, POTION_BOX = 30, FIRE_ELEMENT = 0, HP_POTION = 24;

	static int data(String method, Object... args) throws Exception {
		return ((Number) Phone.call("main.GameData", method, args)).intValue();
	}

	/**
	 * Row 0 of equipped, one entry per weapon-element slot; -1 is an empty slot.
	 */
	static int equipped(int slot) throws Exception {
		return ((int[][]) Phone.get("main.GameData", "equipped"))[0][slot];
	}

	static int sub() throws Exception {
		return (Integer) Phone.get("main.GameState", "subChoice");
	}

	/**
	 * flags[3] is read as "shown": a broken breakable and an unused sheet both read false.
	 */
	static boolean visible(Object actor) throws Exception {
		return ((boolean[]) Phone.field(actor, "flags").get(actor))[3];
	}

	/** Hits the breakable at slot box (the player put just left of it, as walking right brings him) until it breaks; then he walks over its drop. */
	static void breakAndCollect(int box) throws Exception {
		Object breakable = Phone.actor(box);
		// Positions are x << 8, so 20 << 8 (5120 raw) puts the player 20 units left of the
		// breakable.
		Phone.field(Phone.actor(0), "xPos").set(Phone.actor(0), Phone.number(breakable, "xPos") - (20 << 8));
		// At most five hits of 20 frames each, stopping as soon as it breaks.
		for (int i = 0; i < 5 && visible(breakable); i++) {
			Phone.press(Phone.FIRE);
			Phone.frames(20);
		}
		assertFalse("the breakable broke", visible(breakable));
		Phone.hold(Phone.RIGHT, 6); // over the drop
		Phone.frames(20);
	}

	/** What the paged-text panel (the quest's) shows on its first page. */
	static String shownText() throws Exception {
		// Joins the lines of the first page with no separator, so the expected text is one run.
		return String.join("", ((String[][]) Phone.get("app.core.TextPager", "pages"))[0]);
	}

	/**
	 * The tests run in name order on one booted game, each starting where the one before left off.
	 * Bag contents, skill progress and cursor positions carry over between them.
	 */
	@Test
	public void a_theStagesBreakablesGiveAnElementAndAPotion() throws Exception {
		Phone.boot();
		Phone.title(Phone.LSK); // sound on
		Phone.newGame();
		breakAndCollect(ELEMENT_BOX);
		assertEquals(1, data("getItemCount"));
		assertEquals(FIRE_ELEMENT, data("getEntryId", 0, 0));
		breakAndCollect(POTION_BOX);
		assertEquals(1, data("getBuffCount"));
		assertEquals(HP_POTION, data("getEntryId", 1, 0));
		Object hud = Phone.get("main.Director", "gameScreen");
		// At most five presses, stopping once no message is pending.
		for (int i = 0; i < 5 && (Boolean) Phone.field(hud, "hasPendingMessage").get(hud); i++) {
			Phone.press(Phone.FIRE); // the potion's tutorial hint
		}
	}

	@Test
	public void b_anEmptySlotEquipsTheElementAndAFilledOneRemovesIt() throws Exception {
		Phone.press(Phone.RSK);
		Phone.waitState(17);
		assertEquals(0, sub()); // the five icons
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(2, sub()); // weapon elements, slot 0 (UP) empty
		Phone.press(Phone.FIRE);
		assertEquals(200, sub()); // the owned elements
		Phone.press(Phone.FIRE);
		assertEquals(2, sub());
		// Equipping takes the element out of the bag: the item count goes from 1 to 0.
		assertEquals(FIRE_ELEMENT, equipped(0));
		assertEquals(0, data("getItemCount"));
		// With fire equipped, phase is 2. With no element it is 4, with water 0, and with a fire
		// and water tie 3.
		assertEquals(2, Phone.get("main.GameData", "phase")); // fire
		// Actor 5's sheet is 54 + phase: 54 + 2 = 56.
		assertEquals(56, Phone.number(Phone.actor(5), "kind")); // the attack sheet Actor54+phase

		Phone.press(Phone.FIRE);
		assertEquals(20, sub()); // "Ngọc thạch" / "Dỡ bỏ" / "Hủy bỏ tất cả" / "Quay lại"
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Dỡ bỏ
		assertEquals(2, sub());
		assertEquals(-1, equipped(0));
		assertEquals(1, data("getItemCount"));
		assertEquals(4, Phone.get("main.GameData", "phase"));

		// The empty slot opens the owned elements, and the second FIRE equips fire.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); // equipped again
		Phone.press(Phone.RSK);
		Phone.press(Phone.RSK);
		Phone.waitState(7);
		Object[] sheets = (Object[]) Phone.get("main.Director", "actorImages");
		assertNotNull(sheets[56]); // Actor56.png
		assertNotNull(sheets[4]); // Actor4-2.png
		// The element's sheet may need some frames to show, so wait up to 30.
		for (int i = 0; i < 30 && !visible(Phone.actor(6)); i++) {
			Phone.frames(1);
		}
		assertTrue(visible(Phone.actor(6))); // the element's sheet on the idle player
	}

	@Test
	public void c_theToolsTabUsesThePotion() throws Exception {
		// 300 HP is lost first, so the potion's +300 can show whole, without being cut at the
		// maximum.
		Phone.call("main.GameData", "takeDamage", 0, 300); // the enemy's hits
		int hp = data("getHp", 0);
		Phone.press(Phone.RSK);
		Phone.waitState(17);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(3, sub()); // the bag, tab 0: elements
		Phone.press(Phone.RIGHT); // tab 1: tools
		Phone.press(Phone.FIRE);
		assertEquals(30, sub()); // "Sử dụng…?"
		Phone.press(Phone.FIRE); // Đồng ý
		assertEquals(3, sub());
		assertEquals(hp + 300, data("getHp", 0));
		assertEquals(0, data("getBuffCount"));
		assertEquals("Thành công", Phone.get("main.Director", "lastText"));
		Phone.frames(10); // the notice shown whole, FIRE closes it
		Phone.press(Phone.FIRE);
		assertFalse((Boolean) Phone.get("main.GameState", "dialogActive"));
		Phone.press(Phone.RSK);
		assertEquals(0, sub());
	}

	@Test
	public void d_fireSpendsASkillPointOnTheChosenSkill() throws Exception {
		Phone.call("main.GameData", "rankUp", 1); // two souls
		Phone.call("main.GameData", "rankUp", 1);
		// The icon cursor is still on the bag from the test before, so one DOWN reaches the skills
		// (sub 4).
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(4, sub());
		Phone.press(Phone.DOWN); // the second skill
		Phone.press(Phone.FIRE);
		// One of the two points went into skill 1. Skill 0's progress is untouched.
		assertEquals(1, data("getRank"));
		assertEquals(1, data("getSkillProgress", 0, 1));
		assertEquals(0, data("getSkillProgress", 0, 0));
		Phone.press(Phone.RSK);
		assertEquals(0, sub());
	}

	@Test
	public void e_theQuestShowsNoneOrTheCurrentOneAndRskLeavesIt() throws Exception {
		// The cursor is on the skills, so one DOWN reaches the quest (sub 5).
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(5, sub());
		assertEquals("Không hoàn thành nhiệm vụ", shownText());
		Phone.press(Phone.RSK);
		assertEquals(0, sub());
		Phone.set("main.GameData", "selectedSlot", 0); // as a story's op 37 sets it
		Phone.press(Phone.FIRE);
		assertTrue(shownText().startsWith("Nội dung nhiệm vụ:Hãy di chuyển viên đá nhiệm màu"));
		Phone.press(Phone.RSK);
		Phone.press(Phone.RSK);
		Phone.waitState(7);
	}

	@Test
	public void f_changeSwapsTheElementAndRemoveAllReturnsThemToTheBag() throws Exception {
		Phone.call("main.GameData", "applyReward", 5); // a water element (as fire, 500 gems)
		Phone.press(Phone.RSK);
		Phone.waitState(17);
		// Opened again from play, the cursor is back on the first icon, so one DOWN reaches the
		// slots.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // the slots; slot 0 holds fire
		Phone.press(Phone.FIRE);
		assertEquals(20, sub());
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE); // Ngọc thạch: the owned elements
		assertEquals(200, sub());
		Phone.press(Phone.FIRE);
		assertEquals(5, equipped(0));
		assertEquals(FIRE_ELEMENT, data("getEntryId", 0, 0)); // fire went back to the bag
		assertEquals(0, Phone.get("main.GameData", "phase")); // water
		Phone.press(Phone.DOWN); // slot 1
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(FIRE_ELEMENT, equipped(1));
		// Fire and water equipped together give phase 3.
		assertEquals(3, Phone.get("main.GameData", "phase")); // a tie
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Hủy bỏ tất cả
		assertEquals(-1, equipped(0));
		assertEquals(-1, equipped(1));
		// Both elements are back in the bag, and phase returns to the no-element value 4.
		assertEquals(2, data("getItemCount"));
		assertEquals(4, Phone.get("main.GameData", "phase"));
		Phone.press(Phone.RSK);
		Phone.press(Phone.RSK);
		Phone.waitState(7);
	}

	@Test
	public void g_aPotionRestoresUpToTheMaximumAndTheLastOneLeavesTheBag() throws Exception {
		int maxMp = data("getMaxMp", 0);
		Phone.call("main.GameData", "addItemOfId", 25, 2); // two MP potions
		assertEquals(2, data("countItem", 25));
		// From full MP, skill 0 costs 15, which leaves room for less than one potion's 50.
		Phone.call("main.GameData", "useSkill", 0, 0); // 15 MP
		assertEquals(maxMp - 15, data("getMp", 0));
		assertTrue((Boolean) Phone.call("main.GameData", "useItem", 0, 25));
		assertEquals(maxMp, data("getMp", 0)); // +50, no more than the maximum
		assertEquals(1, data("countItem", 25));
		// Potions count as buffs: one left still counts as one entry.
		assertEquals(1, data("getBuffCount"));
		assertTrue((Boolean) Phone.call("main.GameData", "useItem", 0, 25));
		assertEquals(0, data("getBuffCount"));
		// With no potion left, useItem returns false.
		assertFalse((Boolean) Phone.call("main.GameData", "useItem", 0, 25)); // none left
	}

	@Test
	public void h_fifteenPointsRaiseASkillsLevelAndItsNextLevelCostsThirty() throws Exception {
		assertEquals(15, data("getSkillMaxProgress", 0, 1)); // at level 1
		// Starts from the point test d left on skill 1, so 14 more calls reach 15.
		for (int i = data("getSkillProgress", 0, 1); i < 15; i++) {
			Phone.call("main.GameData", "addSkillProgress", 0, 1, 1);
		}
		assertEquals(2, data("getSkillLevel", 0, 1));
		assertEquals(0, data("getSkillProgress", 0, 1));
		assertEquals(30, data("getSkillMaxProgress", 0, 1));
		// Level 2 at 300 a level gives 600.
		assertEquals(600, data("getSkillMagic", 0, 1)); // 300 a level
		assertEquals(1, data("getSkillLevel", 0, 0)); // the other skill unchanged
	}

	@Test
	public void i_theBagHoldsFortyNineElementsAndTakesNoMore() throws Exception {
		Phone.call("main.GameData", "addItemOfId", FIRE_ELEMENT, 60); // each element takes an entry of its own
		// Fire and water were already in the bag from test f. Of the 60 asked for, only 47 go in,
		// which stops the bag at 49.
		assertEquals(49, data("getItemCount"));
	}
}
