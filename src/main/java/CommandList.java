/*
 * Pairs an Entity id with a Vector of items and a RecordTable handler, both stored as given.
 */
import java.util.Vector;

/*
 * 命令列表项
 */
public class CommandList extends Entity {
	Vector items = null; // 列表项集合
	RecordTable handler = null; // 关联的记录表对象

	/*
	 * 带参数的构造函数，创建一个命令列表项实例。
	 */
	CommandList(int id, Vector items, RecordTable handler) {
		super(id);
		this.items = items;
		this.handler = handler;
	}
}
