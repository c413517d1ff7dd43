/*
 * 二维矩形类，表示一个二维空间中的矩形区域，包含位置和尺寸信息。
 */
public class Rect {
	int x; // 矩形左上角的X坐标
	int y; // 矩形左上角的Y坐标
	int width; // 矩形的宽度
	int height; // 矩形的高度

	/*
	 * 无参构造函数
	 */
	public Rect() {
	}

	/*
	 * 带参数的构造函数，创建一个指定位置和尺寸的矩形。
	 */
	public Rect(int x, int y, int width, int height) {

		// No checks: negative width or height are stored as given.
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/*
	 * 获取尺寸信息
	 */
	public int[] getSize() {
		// Returns a new array on each call; writing into it leaves the Rect unchanged.
		return new int[] { width, height };
	}
}
