package com.tibco.pvm.im.util.id;

/**
 * An ImIdGenInt which gets pulls block of Id's from a ImIdAllocator.
 */
public class ImIdGenIntBlock
	implements ImIdGenInt
{
	private final ImIdAllocator allocator;
	/**
	 * Only meaningful while remaining is above zero.
	 */
	private int currentId;
	private int remaining;
	private final int blockSize;

	/**
	 * Constructor.
	 * @param allocator The ImIdAllocator
	 * @param blockSize The size of the block of ids to grab when more ids are needed.
	 */
	public ImIdGenIntBlock(ImIdAllocator allocator, int blockSize) {
		this.allocator = allocator;
		this.currentId = 0;
		this.remaining = 0;
		this.blockSize = blockSize;
	}

	@Override
	public synchronized int nextId() {
		// Remaining starts at 0, so the first call always fetches a block.
		if (remaining <= 0) {
			// The long block start is narrowed to int; starts above Integer.MAX_VALUE wrap to
			// other values.
			currentId = (int)allocator.allocateIds(blockSize);
			remaining = blockSize;
		}

		int result = currentId;
		++currentId;
		--remaining;

		return result;
	}
}
