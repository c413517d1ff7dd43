/*
 * 物品信息提供器类
 * 负责获取和提供游戏中物品的详细信息，包括名称、描述和价格。
 */
public class ItemInfoProvider {
	GameScreen game;

	/*
	 * 带参数的构造函数，创建一个物品信息提供器实例。
	 */
	public ItemInfoProvider(GameScreen g) {
		game = g;
	}

	/*
	 * 获取任务简介
	 */
	String getTaskIntro(int itemId) {
		// Intro, title and cost all come from the TaskEntry found for the id: its
		// description, title and priority fields.
		return TaskEntry.findTask(itemId).description;
	}

	/*
	 * 获取任务名称
	 */
	String getTaskTitle(int itemId) {
		return TaskEntry.findTask(itemId).title;
	}

	/*
	 * 获取物品价格
	 */
	int getItemCost(int itemId) {
		return TaskEntry.findTask(itemId).priority;
	}
}
