/*
 * 文本查找工具类
 * 负责获取游戏中各种文本信息，包括描述、标签和字符串。
 */
public class TextLookup {
	/*
	 * 获取指定索引的图标路径
	 */
	static String getIconPath(int nameIndex) {
		// Each method builds a fresh RoleElement per call and forwards the index; getLabel
		// forwards to getBonusText.
		return (new RoleElement()).getIconPath(nameIndex);
	}

	/*
	 * 获取指定索引的标签文本
	 */
	static String getLabel(int labelIndex) {
		return (new RoleElement()).getBonusText(labelIndex);
	}

	/*
	 * 获取指定索引的角色名
	 */
	static String getRoleName(int descIndex) {
		return (new RoleElement()).getRoleName(descIndex);
	}
}
