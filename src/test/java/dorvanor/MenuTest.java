/*
 * Drives the game's title menu through the one emulator session that Phone starts, with the tests
 * run in name order because each leaves the game where the next one expects it. a checks the
 * cover, and b opens the menu from it. c to e each enter a screen and return to the list with the
 * back key, -7. z quits the MIDlet, so no test may follow it. The menu's private state is read by
 * reflection through Phone.field.
 */
package dorvanor;

import app.ui.MenuCanvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static dorvanor.Phone.*;
import static org.junit.Assert.*;

/** The cover and the main menu's six items, in the order a player meets them; quitting comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	/**
	 * Set once by startGame and shared by every test, since the menu stays the same object on the
	 * GameScreen for the whole run.
	 */
	static MenuCanvas menu;

	@BeforeClass
	public static void startGame() throws Exception {
		menu = start().menu;
	}

	/**
	 * 0 is the list, 1 a text screen, 3 the settings and 55 the high score, as the waits below
	 * name them.
	 */
	private static int menuState() {
		return (Integer) field(menu, "state");
	}

	private static int scrollOffset() {
		return (Integer) field(menu, "scrollOffset");
	}

	/** The text's lines, as the last paint counted them, less a page. */
	private static int lastPage() {
		// For example, 40 lines with 10 visible gives 30, the largest offset that scrolling down
		// can reach.
		return (Integer) field(menu, "lineCount") - (Integer) field(menu, "visibleLines");
	}

	@Test
	public void a_splashGivesWayToTheCover() {
		assertTrue("the splash was shown first", splashShown);
		assertSame(game, current());
		assertEquals(13, game.state);
	}

	@Test
	public void b_anyKeyOnTheCoverOpensTheMenuWhichWrapsAround() {
		// Any key leaves the cover; -2 is also the down key, so its second press, on the menu,
		// moves the selection.
		press(-2);
		menu();
		assertEquals(6, game.state);
		assertArrayEquals(new String[] {"进入游戏", "声音设置", "游戏帮助", "客服信息", "最高纪录", "退出游戏"}, menu.items);
		press(-1);
		// From index 0, up (-1) wraps to 5, the last of the six items.
		waitFor("up wraps to the last item", () -> (Integer) field(menu, "selectedIndex") == 5);
		press(-2);
		waitFor("down wraps to the first item", () -> (Integer) field(menu, "selectedIndex") == 0);
	}

	@Test
	public void c_soundSettingTogglesTheGamesMusic() {
		choose(1);
		waitFor("the settings screen", () -> menuState() == 3);
		press(-6);
		waitFor("the game's sound goes off", () -> !game.soundOn);
		press(-6);
		waitFor("the game's sound comes back on", () -> game.soundOn);
		press(-7);
		waitFor("back to the list", () -> menuState() == 0);
	}

	@Test
	public void d_textScreensScrollWithinTheirText() {
		choose(2);
		waitFor("the help text", () -> menuState() == 1);
		assertEquals("游戏帮助", field(menu, "title"));
		for (int i = 0; i < 30; i++)
			press(-2);
		// The offset must have actually moved, so the wait cannot pass at the top while lastPage
		// is still 0.
		waitFor("down stops at the last page", () -> scrollOffset() > 0 && scrollOffset() == lastPage());
		// The pause lets the remaining presses arrive, and the offset must still stay clamped
		// after them.
		sleep(200);
		assertEquals(lastPage(), scrollOffset());
		for (int i = 0; i < 30; i++)
			press(-1);
		waitFor("up stops at the top", () -> scrollOffset() == 0);
		sleep(200);
		assertEquals(0, scrollOffset());
		press(-7);
		waitFor("back to the list", () -> menuState() == 0);

		choose(3);
		waitFor("the service text", () -> menuState() == 1);
		assertEquals("示例工作室", field(menu, "title"));
		press(-7);
		waitFor("back to the list", () -> menuState() == 0);
	}

	@Test
	public void e_highScoreShowsTheStoredScore() throws Exception {
		// The score is written before the screen opens, so the screen has to read the store when
		// it is entered.
		storeScore(1234);
		choose(4);
		waitFor("the high score screen", () -> menuState() == 55);
		assertEquals(1234, menu.score);
		press(-7);
		waitFor("back to the list", () -> menuState() == 0);
	}

	@Test
	public void z_quitEndsTheMidlet() {
		choose(5);
		// Quitting clears DorvanorMIDlet.instance, and after that Phone.current returns null.
		waitFor("the MIDlet is gone", () -> DorvanorMIDlet.instance == null);
	}
}
