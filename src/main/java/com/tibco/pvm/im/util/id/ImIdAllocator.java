package com.tibco.pvm.im.util.id;

/**
 * Source of id blocks for the block generators.
 */
public interface ImIdAllocator {
	/**
	 * Allocate and return a block of id's
	 * @param size
	 * @return BlockId
	 */
    public abstract long allocateIds(int size);
}
