/*
 * Stand-in for the operator's text-message billing that a SEND_SMS script event pays through.
 * No billing service can be reached here, so every purchase answers unpaid; only a test's own
 * call to setPaid changes that.
 */
public class SmsBilling {
	private static boolean paid = false;

	/** Asks to send count paid messages; true only when the purchase went through. */
	static boolean purchase(int count) {
		return paid;
	}

	/** For tests only: the answer that purchase gives from now on. */
	static void setPaid(boolean value) {
		paid = value;
	}
}
