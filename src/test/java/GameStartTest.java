/*
 * Boots the game and waits up to 30 s for the title menu (a MenuScreen scene, state 21 and a
 * filled menu list), then paints one off-screen frame and checks that no game thread failed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {
	@Test
	public void startReachesTheTitleMenu() throws Exception {
		EmulatorHarness.start();
		assertTrue("title menu shown", EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean holds() {
				return GameMidlet.canvas.scene instanceof MenuScreen && GameScreen.screenState == 21
						&& MenuScreen.instance.menuItems != null;
			}
		}, 30000));
		assertEquals("开始游戏", MenuScreen.instance.menuItems[MenuScreen.instance.cursor]);
		// A frame of the title menu paints without an exception (MicroEmulator swallows those).
		javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(
				GameMidlet.canvas.getWidth(), GameMidlet.canvas.getHeight());
		GameMidlet.canvas.paint(frame.getGraphics());
		// The pause gives a failure on another game thread time to reach EmulatorHarness.failures
		// before it is read.
		Thread.sleep(500);
		assertEquals("no exception on a game thread", "[]", EmulatorHarness.failures.toString());
	}
}
