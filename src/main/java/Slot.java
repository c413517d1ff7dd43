public class Slot
{
	//位置
	int slotX, slotY;
	// 存储空间标题
	String slotLabel;
	/**
	 * Plain record; numeric fields start at zero and the label at null.
	 */
	int slotKind;
	int slotLevel;
	int slotCount;
	int slotUnit;
	int slotValue;
}
