/*
 * Searches the game's tile grid, A*-style, for a route one actor can walk. The open node with the
 * smallest totalCost, the steps so far plus the Manhattan distance to the end, is expanded next
 * and moved to the closed list. Neighbours are the four orthogonal cells, and only cells from the
 * second to the second-to-last row and column are considered. Costs are bytes kept in PathNode
 * objects, which the finder builds once and reuses across searches.
 */
import java.lang.reflect.Array;
import java.util.Vector;

public class PathFinder {
	PathNode[][] nodes;
	Vector openList;
	Vector closedList;
	GameScreen game;
	RecordTable actor;

	/**
	 * Builds one node per cell, sized from the map at construction, so the finder is tied to that
	 * map's dimensions.
	 */
	public PathFinder(GameScreen game, RecordTable actor) {
		this.openList = new Vector();
		this.closedList = new Vector();
		this.game = game;
		this.actor = actor;
		this.nodes = new PathNode[this.game.map.columns][this.game.map.rows];
		for (byte x = 0; x < this.game.map.columns; x++) {
			for (byte y = 0; y < this.game.map.rows; y++) {
				this.nodes[x][y] = new PathNode(this, x, y);
			}
		}
	}

	public void scanMinCost(Vector nodes) {
		int minCost = Integer.MAX_VALUE;
		for (int i = 0; i < nodes.size(); i++) {
			byte totalCost = ((PathNode) nodes.elementAt(i)).totalCost;
			if (minCost > totalCost) {
				PathNode pathNode = (PathNode) nodes.elementAt(i);
				minCost = totalCost;
			}
		}
	}

	/**
	 * Returns the cells from the end back to the start's neighbour, with the start excluded. For
	 * example, going from (2,2) to (4,2) on open ground gives {{4,2},{3,2}}. If start equals end,
	 * the result is an empty array. An unreachable end, including one on the outer border, gives
	 * null, as does any exception.
	 */
	public int[][] findPath(int srcX, int srcY, int endX, int endY) {
		int[][] paths = null;
		if (srcX < 0) {// 小于0中断寻路
			return null;
		}
		if (srcX >= this.nodes.length) {// 大于自身长度中断寻路
			return null;
		}
		if (srcY < 0) { // 小于0中断寻路
			return null;
		}
		if (srcY >= this.nodes[0].length) { // 大于自身长度中断寻路
			return null;
		}
		this.openList.removeAllElements();
		this.closedList.removeAllElements();

		PathNode currentNode = this.nodes[srcX][srcY];// 存储当前遍历到的可行走区域,起始点为自身所处的位置,距离为零并加入开放列表.
		// Nodes keep values from earlier searches. A node's costs and parent are rewritten when it
		// first enters the open list, so old values are never read.
		currentNode.gCost = 0;
		currentNode.heuristic = (byte) (Math.abs(currentNode.mapX - endX) + Math
				.abs(currentNode.mapY - endY));
		currentNode.totalCost = (byte) (currentNode.gCost + currentNode.heuristic);
		// A start node that is its own parent stops the backtrack below.
		currentNode.parent = currentNode;

		this.openList.addElement(currentNode);
		int matr[][] = { { 0, -1 }, { -1, 0 }, { 1, 0 }, { 0, 1 }, };
		try {
			// 迭代,直到终点被加到可行走区域闭合列表中
			do {
				currentNode = findMinCost(this.openList);
				this.openList.removeElement(currentNode);
				this.closedList.addElement(currentNode);

				for (int i = 0; i < matr.length; i++) {

					if (((currentNode.mapY + matr[i][1]) >= 1)
							&& ((currentNode.mapY + matr[i][1]) <= this.game.map.rows - 2)) {// 碰到上下边界
						if (((currentNode.mapX + matr[i][0]) >= 1)
								&& ((currentNode.mapX + matr[i][0]) <= this.game.map.columns - 2)) {// 碰到边界
							PathNode node = this.nodes[currentNode.mapX
									+ matr[i][0]][currentNode.mapY + matr[i][1]];
							if (!this.closedList.contains(node)) {
								// The actor's current frame box is placed at the cell's pixel
								// origin. The cell is walkable only when isBlockedAt returns 0.
								Rect box = AnimationData.getFrameBox(game
										.getTileOf(actor), actor.currentIndex,
										actor.step);
								if (this.game
										.isBlockedAt(
												node.mapX
														* TileMap.tileWidth
														+ box.x,
												node.mapY
														* TileMap.tileHeight
														+ box.y, box.width,
												box.height,
												(PatrolActor) actor) == 0) {
									int score = currentNode.gCost;
									if ((matr[i][0] != 0) && (matr[i][1] != 0)) {// 斜向移动
										score += 2;
									} else { // 上下左右移动
										// A step costs 1, as a cell does in the heuristic, so the
										// byte costs hold paths across the whole map.
										score += 1;
									}

									// A node seen for the first time gets a parent and costs. A
									// node already open is updated only when this route to it is
									// cheaper.
									if (!this.openList.contains(node)) {

										this.openList.addElement(node);
										node.parent = currentNode;
										node.gCost = (byte) score;
										node.heuristic = (byte) (Math
												.abs(node.mapX - endX) + Math
												.abs(node.mapY - endY));
										node.totalCost = (byte) (node.gCost + node.heuristic);
									} else if (score < node.gCost) {
										node.parent = currentNode;
										node.gCost = (byte) score;
										node.heuristic = (byte) (Math
												.abs(node.mapX - endX) + Math
												.abs(node.mapY - endY));
										node.totalCost = (byte) (node.gCost + node.heuristic);
									}
								}
							}
						}
					}
				}
				// The end is tested after it is taken from the open list, not when it is first
				// seen as a neighbour.
				if ((currentNode.mapX == endX) && (currentNode.mapY == endY)) {// 到达目标
					Vector xv = new Vector();
					Vector yv = new Vector();
					while (!(currentNode.mapX == srcX && currentNode.mapY == srcY)
							&& currentNode.parent != currentNode) {
						xv.addElement(new Integer(currentNode.mapX));
						yv.addElement(new Integer(currentNode.mapY));
						currentNode = currentNode.parent;
					}
					paths = new int[xv.size()][2];
					for (int i = 0; i < xv.size(); i++) {
						paths[i][0] = ((Integer) xv.elementAt(i)).intValue();
						paths[i][1] = ((Integer) yv.elementAt(i)).intValue();
					}
					return paths;
				}
			} while (!this.openList.isEmpty());
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return paths;
	}

	/**
	 * Linear scan. Ties keep the earlier node because the test is strict, and an empty Vector
	 * gives null.
	 */
	public PathNode findMinCost(Vector nodes) {
		int minCost = Integer.MAX_VALUE;
		PathNode minNode = null;
		for (int i = 0; i < nodes.size(); i++) {
			byte totalCost = ((PathNode) nodes.elementAt(i)).totalCost;
			if (minCost > totalCost) {
				minNode = (PathNode) nodes.elementAt(i);
				minCost = totalCost;
			}
		}
		return minNode;
	}
}
