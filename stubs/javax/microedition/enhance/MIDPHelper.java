/*
 * Stand-in for a helper of the phone's runtime that MIDP itself lacks: it opens a resource
 * bundled with the MIDlet. Only the member that the game calls is here.
 */
package javax.microedition.enhance;

import java.io.InputStream;

public class MIDPHelper {
	/** The resource at path, from the root of the MIDlet's jar (cls is one of its classes), or null. */
	public static InputStream d(Class cls, String path) {
		String absolute = path.startsWith("/") ? path : "/" + path;
		// A folder, such as the one an empty path names, is not a resource.
		if (absolute.endsWith("/")) {
			return null;
		}
		InputStream in = cls.getResourceAsStream(absolute);
		return in != null ? in : MIDPHelper.class.getResourceAsStream(absolute);
	}
}
