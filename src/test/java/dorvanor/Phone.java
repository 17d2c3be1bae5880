/*
 * Boots the game MIDlet once in a headless emulator, then gives tests a way to press keys, wait
 * for conditions, read private fields by reflection, and read or seed record stores. start keeps
 * the GameScreen in a static field, so every test class in the JVM shares one running game and its
 * state. Any helper that uses game needs start to have run first. Keys go through the emulator's
 * DisplayAccess, so they reach the current Displayable as the keypad's would. Waits poll every 20
 * ms and fail the test after 15 seconds.
 */
package dorvanor;

import app.ui.LoadingCanvas;
import app.ui.MenuCanvas;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the MIDlet in the emulator once a JVM and plays it through the emulator's key path. */
final class Phone
{
	/**
	 * Null until start has seen the game screen; after that, later start calls return it at once.
	 */
	static GameScreen game;
	/**
	 * Set if a LoadingCanvas was current at any 5 ms poll while start waited, so a splash that was
	 * shown more briefly could be missed.
	 */
	static boolean splashShown;

	static GameScreen start() throws Exception {
		if (game == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "dorvanor.DorvanorMIDlet"});
			long end = System.currentTimeMillis() + 20000;
			// Polls for up to 20 seconds. If time runs out on another screen, the cast below
			// throws; if the MIDlet has gone, game stays null and the next start call retries.
			while (!(current() instanceof GameScreen) && System.currentTimeMillis() < end) {
				splashShown |= current() instanceof LoadingCanvas;
				Thread.sleep(5);
			}
			game = (GameScreen) current();
		}
		return game;
	}

	static Displayable current() {
		DorvanorMIDlet midlet = DorvanorMIDlet.instance;
		// Null once the MIDlet has exited and cleared instance.
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	static MenuCanvas menu() {
		waitFor("the menu is shown", () -> current() == game.menu);
		return game.menu;
	}

	static void press(int key) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Pressing and releasing at once makes a single tap; hold is used to keep a key down.
		display.keyPressed(key);
		display.keyReleased(key);
	}

	/** Holds a key until the condition holds, as a player keeps an arrow down. */
	static void hold(int key, String what, BooleanSupplier condition) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		try {
			waitFor(what, condition);
		} finally {
			display.keyReleased(key);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			// The clock is checked only after the condition fails, so a condition that is already
			// true passes at any time.
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Moves the menu's selection with the down key to the item and selects it with fire. */
	static void choose(int item) {
		MenuCanvas menu = menu();
		waitFor("the menu list is shown", () -> (Integer) field(menu, "state") == 0);
		int index;
		// Steps down one press at a time and waits for each move before the next press. Because
		// the list wraps, any item from 0 to 5 is reached.
		while ((index = (Integer) field(menu, "selectedIndex")) != item) {
			press(-2);
			final int from = index;
			waitFor("the selection moves", () -> (Integer) field(menu, "selectedIndex") != from);
		}
		// -5 is fire, which opens the selected item.
		press(-5);
	}

	static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static byte[] record(String store) throws Exception {
		// With false, the store must already exist, or the call throws
		// RecordStoreNotFoundException; only record 1 is returned.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	static void storeScore(int score) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("Score", true);
		// Big-endian: 1234 becomes 0, 0, 4, 210, since 4 × 256 + 210 = 1234.
		byte[] data = {(byte) (score >> 24), (byte) (score >> 16), (byte) (score >> 8), (byte) score};
		if (rs.getNumRecords() == 0)
			rs.addRecord(data, 0, 4);
		else
			rs.setRecord(1, data, 0, 4);
		rs.closeRecordStore();
	}
}
