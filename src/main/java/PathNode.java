/**
 * One grid cell's search state for PathFinder: its costs, parent link and coordinates.
 */
class PathNode {
	public byte gCost = 0;

	public byte heuristic = 0;
	public byte totalCost = 0;

	public PathNode parent;

	public int mapX;

	public int mapY;

	public PathNode(PathFinder finder, int mapX, int mapY) {

		this.mapX = mapX;
		this.mapY = mapY;
	}
}
