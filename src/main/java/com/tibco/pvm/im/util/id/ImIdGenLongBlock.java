package com.tibco.pvm.im.util.id;

public class ImIdGenLongBlock
	implements ImIdGenLong
{
	private final ImIdAllocator allocator;
	private long currentId;
	private int remaining;
	private final int blockSize;

	/**
	 * Constructor.
	 * @param allocator The ImIdAllocator
	 * @param blockSize The size of the block of ids to grab when more ids are needed.
	 */
	public ImIdGenLongBlock(ImIdAllocator allocator, int blockSize) {
		this.allocator = allocator;
		this.currentId = 0;
		this.remaining = 0;
		this.blockSize = blockSize;
	}

	@Override
	public synchronized long nextId() {
		// With blockSize 100 and a block starting at 500, calls return 500 to 599, then fetch
		// again.
		if (remaining <= 0) {
			// Called under this object's lock, so the allocator sees one request at a time per
			// generator.
			currentId = allocator.allocateIds(blockSize);
			remaining = blockSize;
		}

		long result = currentId;
		++currentId;
		--remaining;

		return result;
	}
}
