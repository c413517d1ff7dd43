/*
 * 选择项
 * 表示游戏中的一个可选选项。
 */
public class ChoiceItem extends Entity {
	RecordTable action = null; // 选择项关联的记录表
	boolean selected = false; // 该选项是否被选中
	boolean enabled = false; // 该选项是否可用
	/**
	 * Width and height are stored as given; this class neither checks nor uses them itself.
	 */
	int width;
	int height;

	/*
	 * 带参数的构造函数，创建一个选择项实例。
	 */
	ChoiceItem(int id, int width, int height, RecordTable action, boolean selected, boolean enabled) {
		// The id goes to Entity's constructor before any field here is set.
		super(id);
		this.width = width;
		this.height = height;
		this.selected = selected;
		this.enabled = enabled;
		this.action = action;
	}
}
