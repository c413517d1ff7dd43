/**
 * Plain holder for a text, its AnimationData style and an alignment value.
 */
public class Label
{
	String text;
	AnimationData style;
	int align;
}
