import javax.microedition.lcdui.Image;

public final class Choice
{
	/**
	 * Holds a kind byte, a label and a picture; the class is final.
	 */
	public byte kind;
	public String label;
	public Image picture;
}
