/*
 * Plays the first level in the shared emulator session. Each test sets up its case by writing the
 * game's grid and sprite arrays directly, then drives it with real key presses. Before each test,
 * newLevel returns to the cover and starts a fresh first level, so no test depends on another's
 * field. In name order, z runs last because it lets the SMS handler send, and that static flag
 * stays set for the rest of the JVM.
 */
package dorvanor;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static dorvanor.Phone.*;
import static org.junit.Assert.*;

/** A level from the menu on: moving, pushing, breaking, keys, enemies, the menus in play and paying. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	/**
	 * The arrow key codes, as the tests' waits show.
	 */
	static final int LEFT = -3, RIGHT = -4;

	static int cell(int col, int row) {
		// The grid is 15 columns by 14 rows, 210 cells; for example, cell(6, 5) is 81.
		return row * 15 + col;
	}

	/** From play or the cover, through the cover and the menu's "进入游戏", to a new first level. */
	@Before
	public void newLevel() throws Exception {
		start();
		// If play is on, -6 opens the in-game menu and its item 5 quits to the cover; other tests
		// already end on the cover.
		if (current() == game && game.state == 2) {
			press(-6);
			choose(5);
		}
		// Level 0 on the cover shows the previous game was reset.
		waitFor("the cover is drawn", () -> current() == game && game.state == 13 && game.level == 0);
		// Any key leaves the cover, and menu item 0 starts play.
		press(-5);
		choose(0);
		waitFor("play", () -> current() == game && game.state == 2);
	}

	/** Empties the field, stops new enemies and puts the player at a cell. */
	static void clearField(int col, int row) {
		game.spawned = 99;
		game.spriteCount = 1;
		// Only the inside, columns 1 to 11 and rows 1 to 12, is cleared; the border walls stay.
		for (int r = 1; r <= 12; r++)
			for (int c = 1; c <= 11; c++)
				game.grid[cell(c, r)] = 0;
		placePlayer(col, row);
	}

	static void placePlayer(int col, int row) {
		// Moving the player mid-step would leave it between cells. Cells are 16 pixels, so column
		// 5 is x 80.
		waitFor("the player stands still", () -> game.moveDir[0] == 0);
		game.xPos[0] = col * 16;
		game.yPos[0] = row * 16;
	}

	static void placeEnemy(int col, int row) {
		game.xPos[1] = col * 16;
		game.yPos[1] = row * 16;
		// The enemy takes sprite slot 1, and a spriteCount of 2 brings it into play.
		game.xSpeed[1] = game.ySpeed[1] = 1;
		game.moveDir[1] = 0;
		game.behavior[1] = 4;
		game.spriteCount = 2;
	}

	/** An enemy in the player's row, crushed by a rock that the player pushes at it. */
	static void crushEnemy() {
		clearField(2, 5);
		// The rock sits just right of the player, and with the row empty it slides along row 5
		// into the enemy at column 8.
		game.grid[cell(3, 5)] = 2;
		placeEnemy(8, 5);
		hold(RIGHT, "the rock slides", () -> game.grid[cell(3, 5)] == 0);
		// 50 is the score for a crush, and the score starts from 0 because newLevel begins a new
		// game.
		waitFor("the enemy is crushed", () -> game.score == 50);
	}

	@Test
	public void a_enteringTheGameBuildsALevel() {
		int walls = 0, rocks = 0, keys = 0, stones = 0;
		for (int i = 0; i < 210; i++) {
			int col = i % 15, row = i / 15;
			// The border is column 0, columns 12 to 14, row 0 and row 13: 210 − 11 × 12 = 78 wall
			// cells.
			if (col == 0 || col > 11 || row == 0 || row > 12) {
				walls += game.grid[i] == 1 ? 1 : 0;
			} else {
				rocks += game.grid[i] == 2 ? 1 : 0;
				keys += game.grid[i] == 10 ? 1 : 0;
				stones += game.grid[i] == 1 ? 1 : 0;
			}
		}
		assertEquals(210 - 11 * 12, walls);
		assertEquals(game.rockCounts[0], rocks);
		assertEquals(game.stoneCounts[0], stones);
		assertEquals(5, keys);
		// The player's start cell at (1, 1) is left empty.
		assertEquals(0, game.grid[cell(1, 1)]);
		assertEquals(0, game.level);
	}

	@Test
	public void b_theArrowsMoveThePlayerUntilAStone() {
		clearField(5, 5);
		game.grid[cell(7, 5)] = 1;
		hold(RIGHT, "the player starts to move", () -> game.moveDir[0] != 0);
		// One cell on from column 5 is column 6, x 6 × 16 = 96, which is next to the stone at
		// column 7.
		waitFor("one cell on", () -> game.moveDir[0] == 0 && game.xPos[0] == 96);
		// nextCell turns 1 when the cell ahead is the stone. Holding longer must not move the
		// player, so it is still at (96, 80) after 300 ms.
		hold(RIGHT, "the stone is met", () -> game.nextCell == 1);
		sleep(300);
		assertEquals(96, game.xPos[0]);
		assertEquals(80, game.yPos[0]);
	}

	@Test
	public void c_pushedBlocksSlideUntilTheyMeetSomething() {
		clearField(5, 5);
		game.grid[cell(6, 5)] = 2;
		game.grid[cell(10, 5)] = 1;
		game.grid[cell(4, 5)] = 10;
		hold(RIGHT, "the rock slides", () -> game.grid[cell(6, 5)] == 0);
		// The rock stops at column 9, beside the stone at 10; the key block at 4 slides left to
		// column 1, beside the wall at column 0.
		waitFor("the rock settles at the stone", () -> game.grid[cell(9, 5)] == 2);
		hold(LEFT, "the key block slides", () -> game.grid[cell(4, 5)] == 0);
		waitFor("the key block settles at the wall", () -> game.grid[cell(1, 5)] == 10);
		// Sliding scores nothing; only breaking does.
		assertEquals(0, game.score);
	}

	@Test
	public void d_blockedBlocksBreakAfterTheirHits() {
		clearField(5, 5);
		game.grid[cell(6, 5)] = 2;
		game.grid[cell(7, 5)] = 1;
		// A block pushed against a stone first takes a hit, which raises its value above 2, and
		// breaks on later hits.
		hold(RIGHT, "the rock takes a hit", () -> game.grid[cell(6, 5)] > 2);
		assertEquals(0, game.score);
		hold(RIGHT, "the rock breaks", () -> game.grid[cell(6, 5)] == 0);
		assertEquals(5, game.score);
		assertEquals(0, game.collected);

		placePlayer(5, 5);
		game.grid[cell(4, 5)] = 10;
		game.grid[cell(3, 5)] = 1;
		hold(LEFT, "the key block breaks", () -> game.grid[cell(4, 5)] == 0);
		// A broken rock scores 5, and a broken key block scores 100 and adds one collected key: 5
		// + 100 = 105.
		assertEquals(105, game.score);
		assertEquals(1, game.collected);
	}

	@Test
	public void e_fiveKeysEndTheLevelAndAnUnpaidPlayerMeetsThePopup() {
		clearField(5, 5);
		for (int key = 1; key <= 5; key++) {
			// placePlayer first waits for any step into the freed cell to finish, then puts the
			// player back at column 5.
			placePlayer(5, 5);
			game.grid[cell(6, 5)] = 10;
			game.grid[cell(7, 5)] = 1;
			hold(RIGHT, "the key block breaks", () -> game.grid[cell(6, 5)] == 0);
		}
		// The fifth key ends level 0: the level becomes 1, a bonus of 1000 comes on top of 5 ×
		// 100, and popup 2 waits in state 1.
		waitFor("the next level waits behind its pay popup", () -> GameScreen.popupVisible && game.state == 1);
		assertEquals(2, GameScreen.popupId);
		assertEquals(1, game.level);
		assertEquals(5 * 100 + 1000, game.score);

		// Refusing with -7 goes back to the cover with the score and level reset.
		press(-7); // 不发送
		waitFor("the cover is drawn", () -> game.state == 13 && game.level == 0);
		sleep(200);
		// The pause checks that the popup does not reopen on the cover.
		assertFalse("the popup stays closed on the cover", GameScreen.popupVisible);
		assertEquals(0, game.score);
	}

	@Test
	public void f_aCrushedEnemyScoresAndARefusedSmsEndsTheGame() {
		crushEnemy();
		waitFor("the first pay popup", () -> GameScreen.popupVisible);
		// Popup 1 appears after the first crush in this fresh game.
		assertEquals(1, GameScreen.popupId);

		// With sendAllowed false, the SMS stub's send throws an IOException, and the game falls
		// back to the cover.
		press(-5); // 确定发送, refused by the phone
		waitFor("the cover", () -> game.state == 13);
		assertFalse(GameScreen.popupVisible);
		assertEquals(0, game.score);
	}

	@Test
	public void g_enemiesTakeLivesUntilTheGameIsOver() throws Exception {
		clearField(5, 5);
		placeEnemy(7, 5);
		waitFor("a life is lost", () -> game.lives == 1);
		// behavior[0] back at 1 marks the player as in play again after the lost life.
		waitFor("play goes on", () -> game.behavior[0] == 1);
		assertEquals(2, game.state);

		// Spawns are stopped again, and the pause lets the field settle before it is cleared.
		game.spawned = 99;
		sleep(200);
		clearField(5, 5);
		game.lives = 0;
		game.score = 300;
		// The stored best of 200 is below 300, so game over must write 300: bytes 0, 0, 1, 44,
		// since 1 × 256 + 44 = 300.
		storeScore(200);
		placeEnemy(7, 5);
		waitFor("the game is over", () -> game.state == 6);
		assertSame(game, current());
		assertEquals(300, game.score);
		assertArrayEquals(new byte[] {0, 0, 1, 44}, record("Score"));

		// Fire on game over returns to the cover and resets the score.
		press(-5);
		waitFor("the cover", () -> game.state == 13);
		assertEquals(0, game.score);
	}

	@Test
	public void h_theInGameMenuResumesOrQuitsToTheCover() {
		// A marker score shows that resuming keeps the same game and quitting resets it.
		game.score = 42;
		press(-6);
		assertEquals("返回游戏", menu().items[0]);
		// Opening the in-game menu pauses play, with active false.
		assertFalse(game.active);
		// Both the back key and item 0 resume play.
		press(-7);
		waitFor("play resumes", () -> current() == game && game.active);
		press(-6);
		choose(0);
		waitFor("play resumes", () -> current() == game && game.active);
		assertEquals(42, game.score);

		press(-6);
		choose(5);
		waitFor("the cover", () -> current() == game && game.state == 13);
		assertEquals(0, game.score);
	}

	@Test
	public void i_musicPlaysOnlyInPlayWithSoundOn() {
		// 400 is the state of a started MMAPI Player.
		waitFor("the music plays", () -> game.player.getState() == 400);
		press(-6);
		waitFor("the in-game menu stops it", () -> game.player.getState() != 400);
		choose(1);
		// In the settings screen, -6 turns the sound off, as MenuTest's c shows; -7 then goes back
		// to the list.
		press(-6); // sound off
		press(-7);
		choose(0);
		waitFor("play resumes without sound", () -> current() == game && !game.soundOn);
		sleep(500);
		assertNotEquals(400, game.player.getState());
	}

	@Test
	public void z_aSentSmsPaysAndPlayGoesOn() throws Exception {
		// The flag is static and never reset, so any later test in this JVM would also pay.
		org.microemu.cldc.sms.Connection.sendAllowed = true;
		crushEnemy();
		waitFor("the first pay popup", () -> GameScreen.popupVisible);
		press(-5); // 确定发送
		waitFor("the popup closes", () -> !GameScreen.popupVisible);
		assertEquals(2, game.state);
		assertEquals(50, game.score);
		// After paying, record 1 of the "paypoint" store holds the single byte 1.
		assertArrayEquals(new byte[] {1}, record("paypoint"));
	}
}
