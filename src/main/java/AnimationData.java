/*
 * Loads a binary sprite package into nested arrays and answers drawing and geometry queries about
 * its frames. load checks the header, reads the sheet name, then part rectangles, frames (each
 * with box bytes and part placements) and sequences (each a list of frame steps), and finally
 * calls computeFrameSizes to derive per-step sizes. drawFrame walks sequence, step, placement and
 * part rectangle to draw each piece, loading the sheet image from resourcePath on first use.
 * drawFrame, getFrameSize, getCollisionBox and getFrameBox replace a sequence or frame index at or
 * past its array's length with 0; unload clears the image and every array.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 精灵
 * 持有精灵包数据，并保存已加载的精灵相关数据
 */
public class AnimationData {
	// 原样返回读入的变换值
	private final byte identity(byte code) {
		// Called only from load, on the fourth byte of each placement, so drawFrame's switch sees
		// the file's byte exactly as read.
		return code;
	}
	
	/**
	 * Set by load to the package's parent directory joined with the sheet name from the file, so
	 * after loading it names the image rather than the package passed to the constructor.
	 */
	String resourcePath;
	/**
	 * Stays null after load; drawFrame fills it on first draw and unload sets it back to null.
	 */
	public Image image = null; // 精灵图片
	/**
	 * One row of four shorts per part, passed as the four values after the image to drawRegion;
	 * computeFrameSizes treats indices 2 and 3 as width and height.
	 */
	public short[][] partRects = null; // 存储精灵帧的各个部分矩形区域的二维数组
	/**
	 * Eight signed bytes per frame: 0 to 3 are the corners getFrameBox uses, 4 to 7 the corners
	 * getCollisionBox uses.
	 */
	public byte[][] frameParts = null; // 存储精灵各帧包含的部分信息的二维数组
	/**
	 * Per frame, one row per placed part: {index into partRects, x offset, y offset, flip code
	 * read by drawFrame}.
	 */
	public byte[][][] frameLayouts = null; // 存储精灵帧布局信息的三维数组
	/**
	 * Four bytes per sequence, kept as read.
	 */
	public byte[][] sequences = null; // 存储精灵动作序列信息的二维数组
	/**
	 * Per sequence, two bytes per step; byte 0 is the frame index into frameLayouts and
	 * frameParts.
	 */
	public byte[][][] sequenceFrames = null; // 存储精灵动作序列每帧信息的三维数组
	/**
	 * Filled by computeFrameSizes with {width, height} for each step, indexed like sequenceFrames.
	 */
	public int[][][] frameSizes = null; // 存储精灵帧尺寸信息的三维数组

	/*
	 * 加载精灵包并创建AnimationData实例
	 */
	public AnimationData(String resourcePath) {
		// The boolean from load is discarded, so a failed load leaves an object whose arrays past
		// the failure point are still null.
		load(this, resourcePath);
	}

	/*
	 * 获取指定精灵和序列的帧数量
	 */
	static int getFrameCount(AnimationData ani, int sequence) {
		// Unlike the drawing and box accessors, sequence is not clamped here, so it must be below
		// getSequenceCount; a null sprite counts as 0 frames.
		int frameCount = 0;
		if (ani == null) {
			frameCount = 0;
		} else {
			frameCount = ani.sequenceFrames[sequence].length;
		}
		return frameCount;
	}

	/*
	 * 卸载精灵包中已进行加载的数据
	 */
	static void unload(AnimationData ani) {
		// drawFrame reloads only the image lazily; the arrays stay null, so load must run again
		// before this object is drawn or queried.
		if (ani != null) {
			ani.image = null;
			ani.partRects = null;
			ani.frameParts = null;
			ani.frameLayouts = null;
			ani.sequences = null;
			ani.sequenceFrames = null;
			ani.frameSizes = null;
		}
	}

	/*
	 * 绘制精灵到指定位置
	 */
	public static void drawFrame(AnimationData ani, Graphics g, int x, int y, int sequence, int frame, boolean isPlayer) {
		if (ani != null) {
			// frame is checked against the already clamped sequence, so sequence 9 on a sprite
			// with 3 sequences draws from sequence 0.
			if (sequence >= ani.sequenceFrames.length) {
				sequence = 0;
			}
			if (frame > ani.sequenceFrames[sequence].length - 1) {
				frame = 0;
			}
			// Each layout row of the step's frame is one part, drawn in file order, so later rows
			// are painted over earlier ones.
			for (int i = 0, partIndex = ani.sequenceFrames[sequence][frame][0]; i < ani.frameLayouts[partIndex].length; i++) {
				int transform = 0;
				int dy = 0;
				byte[] frameInfo = ani.frameLayouts[partIndex][i];
				short[] partRect = ani.partRects[frameInfo[0]];
				int dx = 0;
				// Maps the file's flip code to the transform passed to drawRegion. Codes 1 and 5
				// also shift x, and 3 and 7 shift y, by part height minus width: a 16-wide,
				// 24-high part with code 1 gets dx = 24 - 16 = 8. Any other code draws with
				// transform 0 and no shift.
				switch (frameInfo[3]) {
				case 0:
					transform = 0;
					break;

				case 1:
					transform = 5;
					dx = partRect[3] - partRect[2];
					break;

				case 2:
					transform = 3;
					break;

				case 3:
					dy = partRect[3] - partRect[2];
					transform = 6;
					break;

				case 4:
					transform = 2;
					break;

				case 5:
					transform = 7;
					dx = partRect[3] - partRect[2];
					break;

				case 6:
					transform = 1;
					break;

				case 7:
					dy = partRect[3] - partRect[2];
					transform = 4;
					break;

				default:
					break;
				}
				if (ani.image == null) {
					ani.image = GraphicsUtil.loadImage(ani.image, ani.resourcePath);
				}
				// For isPlayer the transform is swapped in pairs (0 and 2, 1 and 3, 4 and 6, 5 and
				// 7), the x offset is negated and the last argument becomes 24 instead of 20: with
				// x = 100 and offset 10 the part goes to 90 plus dx instead of 110 plus dx.
				if (isPlayer) {
					switch (transform) {
					case 0:
						transform = 2;
						break;

					case 1:
						transform = 3;
						break;

					case 2:
						transform = 0;
						break;

					case 3:
						transform = 1;
						break;

					case 4:
						transform = 6;
						break;

					case 5:
						transform = 7;
						break;

					case 6:
						transform = 4;
						break;

					case 7:
						transform = 5;
						break;
					}
					GraphicsUtil.drawRegion(g, ani.image, partRect[0], partRect[1], partRect[2], partRect[3], transform, dx + (-frameInfo[1] + x), frameInfo[2] + y + dy,
							24);
				} else {
					GraphicsUtil.drawRegion(g, ani.image, partRect[0], partRect[1], partRect[2], partRect[3], transform, dx + (frameInfo[1] + x), frameInfo[2] + y + dy, 20);
				}
			}
			// The outline adds the getFrameBox offsets to x and y the same way for player and
			// non-player draws, so it is not mirrored.
			if (GameCanvas.debugMode) {
				Rect box = getFrameBox(ani, sequence, frame);
				g.setColor(255, 0, 0);
				g.drawRect(box.x + x, box.y + y, box.width, box.height);
			}
		}
	}

	/*
	 * 加载精灵包并将参数读入内存
	 */
	public static boolean load(AnimationData ani, String resourcePath) {
		InputStream input = null;
		try {
			input = MIDPHelper.d("a".getClass(), resourcePath);
			DataInputStream dataIn = new DataInputStream(input);

			// 从路径中提取文件夹名，用于子文件名拼接
			String folderName = GraphicsUtil.parentDirectory(resourcePath);
			byte[] headerStart = new byte[] { 74, 67, 65, 78, 73 };
			byte[] headerEnd = new byte[] { 48, 49, 49 };
			byte[] header = new byte[8];
			// The first five bytes must equal headerStart and bytes 5-7 must equal headerEnd, or load
			// returns false.
			dataIn.read(header);
			for (int i = 0; i < headerStart.length; i++) {
				if (headerStart[i] != header[i]) {
					return false;
				}
			}
			for (int i = 0; i < headerEnd.length; i++) {
				if (headerEnd[i] != header[(i + 5)]) {
					return false;
				}
			}
			// readUTF reads a two-byte length followed by that many modified UTF-8 bytes.
			String spriteSheetName = dataIn.readUTF();
			ani.resourcePath = String.valueOf(String.valueOf(folderName)).concat(String.valueOf(String.valueOf(spriteSheetName)));
			// Each count is one unsigned byte, so at most 255 entries; at end of stream read()
			// gives -1 and Array.newInstance throws NegativeArraySizeException, which the catch
			// turns into false.
			int[] dims = { dataIn.read(), 4 };
			ani.partRects = (short[][]) Array.newInstance(short.class, dims);
			for (int i = 0; i < ani.partRects.length; i++) {
				ani.partRects[i][0] = dataIn.readShort();
				ani.partRects[i][1] = dataIn.readShort();
				ani.partRects[i][2] = dataIn.readShort();
				ani.partRects[i][3] = dataIn.readShort();
			}
			// Frames are interleaved: eight box bytes, a placement count, then four bytes per
			// placement before the next frame, so the reads must stay in this order.
			dims = new int[] { dataIn.read(), 8 };
			ani.frameParts = (byte[][]) Array.newInstance(byte.class, dims);
			ani.frameLayouts = new byte[ani.frameParts.length][][];
			for (int i = 0; i < ani.frameParts.length; i++) {
				ani.frameParts[i][0] = dataIn.readByte();
				ani.frameParts[i][1] = dataIn.readByte();
				ani.frameParts[i][2] = dataIn.readByte();
				ani.frameParts[i][3] = dataIn.readByte();
				ani.frameParts[i][4] = dataIn.readByte();
				ani.frameParts[i][5] = dataIn.readByte();
				ani.frameParts[i][6] = dataIn.readByte();
				ani.frameParts[i][7] = dataIn.readByte();
				dims = new int[] { dataIn.read(), 4 };
				ani.frameLayouts[i] = (byte[][]) Array.newInstance(byte.class, dims);
				for (int j = 0; j < ani.frameLayouts[i].length; j++) {
					ani.frameLayouts[i][j][0] = dataIn.readByte();
					ani.frameLayouts[i][j][1] = dataIn.readByte();
					ani.frameLayouts[i][j][2] = dataIn.readByte();
					ani.frameLayouts[i][j][3] = ani.identity(dataIn.readByte());
				}
			}
			dims = new int[] { dataIn.read(), 4 };
			ani.sequences = (byte[][]) Array.newInstance(byte.class, dims);
			ani.sequenceFrames = new byte[ani.sequences.length][][];
			for (int i = 0; i < ani.sequences.length; i++) {
				// 读取每个动作序列的基本信息
				ani.sequences[i][0] = dataIn.readByte();
				ani.sequences[i][1] = dataIn.readByte();
				ani.sequences[i][2] = dataIn.readByte();
				ani.sequences[i][3] = dataIn.readByte();
				dims = new int[] { dataIn.read(), 2 };
				ani.sequenceFrames[i] = (byte[][]) Array.newInstance(byte.class, dims);
				for (int j = 0; j < ani.sequenceFrames[i].length; j++) {
					ani.sequenceFrames[i][j][0] = dataIn.readByte();
					ani.sequenceFrames[i][j][1] = dataIn.readByte();
				}
			}
			// Must follow all three sections, since it indexes frameLayouts and partRects through
			// sequenceFrames.
			computeFrameSizes(ani);
			dataIn.close();
			input.close();
			System.gc();
			return true;
		} catch (Exception ex) {
			System.out.println("ani load error ".concat(String.valueOf(String.valueOf(resourcePath))));
		} finally {
			// Closes the stream on the early returns and failures too; a second close is harmless.
			try { input.close(); } catch (Exception ex) { }
		}
		return false;
	}

	/*
	 * 获取指定精灵和序列的帧尺寸
	 */
	static int[] getFrameSize(AnimationData ani, int sequence, int frame) {
		// The returned array is the cached row inside frameSizes itself, so writing into it
		// changes later results.
		int[] frameSize = null;
		if (ani != null) {
			if (sequence >= ani.sequenceFrames.length) {
				sequence = 0;
			}
			if (frame >= ani.sequenceFrames[sequence].length) {
				frame = 0;
			}
			// If frameSizes was never filled, the catch yields null instead of throwing.
			try {
				frameSize = ani.frameSizes[sequence][frame];
			} catch (Exception ex) {
			}
		}
		return frameSize;
	}

	/*
	 * 精灵的序列数
	 */
	static int getSequenceCount(AnimationData ani) {
		if (ani == null) {
			return 0;
		} else {
			return ani.sequenceFrames.length;
		}
	}

	/*
	 * 获取精灵的碰撞区域
	 */
	static Rect getCollisionBox(AnimationData ani, int sequence, int frame) {
		if (ani == null) {
			return null;
		} else {
			if (sequence >= ani.sequenceFrames.length) {
				sequence = 0;
			}
			if (frame >= ani.sequenceFrames[sequence].length) {
				frame = 0;
			}
			// Bytes are signed, so coordinates run from -128 to 127: bytes -8, -20, 8, 0 give a
			// box at (-8, -20), 16 wide and 20 high. A new Rect is built on every call.
			int frameIndex = (ani.sequenceFrames[sequence][frame])[0];
			byte boxX = (ani.frameParts[frameIndex])[4];
			byte boxY = (ani.frameParts[frameIndex])[5];
			int boxWidth = ((ani.frameParts[frameIndex])[6] - (ani.frameParts[frameIndex])[4]);
			int boxHeight = ((ani.frameParts[frameIndex])[7] - (ani.frameParts[frameIndex])[5]);
			Rect rect = new Rect(boxX, boxY, boxWidth, boxHeight);
			rect.x = boxX;
			rect.y = boxY;
			rect.width = boxWidth;
			rect.height = boxHeight;

			return rect;
		}
	}

	/*
	 * 计算每个动画帧的尺寸
	 */
	static void computeFrameSizes(AnimationData ani) {
		ani.frameSizes = new int[ani.sequenceFrames.length][][];
		for (int i = 0; i < ani.sequenceFrames.length; i++) {
			int[] dims = { ani.sequenceFrames[i].length, 2 };
			ani.frameSizes[i] = (int[][]) Array.newInstance(int.class, dims);
			for (int j = 0; j < ani.sequenceFrames[i].length; j++) {
				// These start the running minimum and maximum; a frame with no placements keeps
				// them and gets width and height of -1998.
				int xmin = 999;
				int ymin = 999;
				int xmax = -999;
				int ymax = -999;
				int partIndex = ani.sequenceFrames[i][j][0];
				// The box spans each placement's offset to offset plus part width or height,
				// ignoring flip codes: parts at (-10, -30) sized 20x30 and (5, -10) sized 12x10
				// give 27 by 30.
				for (int k = 0; k < ani.frameLayouts[partIndex].length; k++) {
					byte[] frameInfo = ani.frameLayouts[partIndex][k];
					short[] partRect = ani.partRects[frameInfo[0]];
					if (frameInfo[1] < xmin) {
						xmin = frameInfo[1];
					}
					if (frameInfo[2] < ymin) {
						ymin = frameInfo[2];
					}
					if (frameInfo[1] + partRect[2] > xmax) {
						xmax = frameInfo[1] + partRect[2];
					}
					if (frameInfo[2] + partRect[3] > ymax) {
						ymax = frameInfo[2] + partRect[3];
					}
				}
				ani.frameSizes[i][j][0] = xmax - xmin;
				ani.frameSizes[i][j][1] = ymax - ymin;
			}
		}
	}

	/*
	 * 获取指定帧的矩形区域信息
	 */
	public static Rect getFrameBox(AnimationData ani, int sequence, int frame) {
		// No null check here, so ani must be non-null; drawFrame calls this only inside its own
		// null check.
		if (sequence >= ani.sequenceFrames.length) {
			sequence = 0;
		}
		if (frame >= ani.sequenceFrames[sequence].length) {
			frame = 0;
		}
		// Same as getCollisionBox but from bytes 0 to 3: width is byte 2 minus byte 0, height byte
		// 3 minus byte 1.
		int frameIndex = (ani.sequenceFrames[sequence][frame])[0];
		byte x = (ani.frameParts[frameIndex])[0];
		byte y = (ani.frameParts[frameIndex])[1];
		int width = (ani.frameParts[frameIndex])[2] - (ani.frameParts[frameIndex])[0];
		int height = (ani.frameParts[frameIndex])[3] - (ani.frameParts[frameIndex])[1];
		Rect rect = new Rect(x, y, width, height);
		rect.x = x;
		rect.y = y;
		rect.width = width;
		rect.height = height;

		return rect;
	}
}
