import javax.microedition.lcdui.Image;

public final class Choice
{
	/**
	 * Holds a type byte, a name and a picture; the class is final.
	 */
	public byte type;
	public String name;
	public Image picture;
}
