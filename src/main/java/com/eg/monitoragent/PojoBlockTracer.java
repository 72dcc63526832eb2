package com.eg.monitoragent;

/**
 * Per request thread: while a traced POJO method runs, its recursive calls are counted in one
 * block instead of each becoming an event of the call tree.
 */
public class PojoBlockTracer {
	private boolean active;
	private String blockKey;
	private int nested;
	private int collapsed;

	public void setActive(boolean active) {
		this.active = active;
		if (!active) {
			blockKey = null;
			nested = 0;
			collapsed = 0;
		}
	}

	/** True for a recursive call of the active method: it is counted, not traced. */
	public boolean enterNested(String key) {
		// key must not be null while a block is active.
		if (active && key.equals(blockKey)) {
			nested++;
			collapsed++;
			return true;
		}
		return false;
	}

	/** A traced call: the first one opens the block. */
	public void open(String key) {
		// A block already open keeps its key; another method's calls are traced, not counted.
		if (!active) {
			active = true;
			blockKey = key;
		}
	}

	/** End of an untraced call: leaves one recursion level of the block. */
	public void leaveNested(String key) {
		if (active && nested > 0 && key.equals(blockKey)) {
			nested--;
		}
	}

	/** End of a traced call: closing the block gives the number of recursive calls it took in. */
	public int close(String key) {
		int count = 0;
		// Only the outermost call closes the block; with recursions still open it returns 0.
		if (active && nested == 0 && key.equals(blockKey)) {
			count = collapsed;
			setActive(false);
		}
		return count;
	}
}
