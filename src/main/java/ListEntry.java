/*
 * An Entity holding the parameters of a list-like element: paging values (total, pageSize, index),
 * extra ints, a listener, text, a Vector of entries, coordinate arrays or a BattleMonster. Each
 * constructor sets one combination of these fields and leaves the rest at their defaults: zero,
 * null, or true for enabled. Code reading an entry must therefore know which constructor built it.
 */
import java.util.Vector;

public class ListEntry extends Entity {
	int total, pageSize, index, extra, tag;
	Vector entries = null;
	RecordTable listener;
	boolean enabled = true;
	String text;
	/**
	 * The constructor keeps the caller's arrays rather than copies, so later changes to them show
	 * here.
	 */
	int[] pointsX = null, pointsY = null;
	BattleMonster target = null;
	int style;

	ListEntry(int id, int total) {
		super(id);
		this.total = total;
	}

	ListEntry(int id, int pageSize, int index) {
		super(id);
		this.pageSize = pageSize;
		this.index = index;
	}

	ListEntry(int id, int total, int pageSize, int index) {
		super(id);
		this.total = total;
		this.pageSize = pageSize;
		this.index = index;
	}

	ListEntry(int id, int pageSize, int index, int extra, int tag) {
		super(id);
		this.pageSize = pageSize;
		this.index = index;
		this.extra = extra;
		this.tag = tag;
	}

	ListEntry(int id, int total, int pageSize, int index, RecordTable listener) {
		super(id);
		this.total = total;
		this.pageSize = pageSize;
		this.index = index;
		this.listener = listener;
	}

	ListEntry(int id, int total, RecordTable listener) {
		super(id);
		this.total = total;
		this.listener = listener;
	}

	ListEntry(int id, String text, int total, int pageSize, int index, int style) {
		super(id);
		this.text = text;
		this.total = total;
		this.pageSize = pageSize;
		this.index = index;
		this.style = style;
	}

	/**
	 * The Vector is kept by reference, like the coordinate arrays.
	 */
	ListEntry(int id, Vector entries, int pageSize, int index, boolean enabled) {
		super(id);
		this.entries = entries;
		this.pageSize = pageSize;
		this.index = index;
		this.enabled = enabled;
	}

	ListEntry(int id, BattleMonster monster) {
		super(id);
		target = monster;
	}

	ListEntry(int id, int[] xs, int[] ys, int pageSize, int index) {
		super(id);
		pointsX = xs;
		pointsY = ys;
		this.pageSize = pageSize;
		this.index = index;
	}
}
