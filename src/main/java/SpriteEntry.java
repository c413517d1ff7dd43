/**
 * Pairs an animation with a numeric id and a name.
 */
public class SpriteEntry {
	AnimationData animation;
	int id;
	String name;
}
