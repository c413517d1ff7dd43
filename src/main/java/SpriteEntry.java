public class SpriteEntry {
	AnimationData image;
	int id;
	String name;
}
