import java.util.Vector;

/**
 * Starts GameMidlet the way a phone does, in MicroEmulator's headless runtime inside the test
 * JVM (once per JVM), and records any exception that ends a thread.
 */
class EmulatorHarness {
	static final Vector failures = new Vector();
	private static boolean started = false;

	interface Condition {
		boolean holds();
	}

	static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		System.setProperty("java.awt.headless", "true");
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
				failures.addElement(t.getName() + ": " + e);
			}
		});
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320", "GameMidlet" });
	}

	/** Polls every 50 ms until the condition holds or the time runs out. */
	static boolean waitFor(Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.holds()) {
					return true;
				}
			} catch (RuntimeException notYet) {
				// The game is still building the objects that the condition reads.
			}
			Thread.sleep(50);
		}
		return false;
	}
}
