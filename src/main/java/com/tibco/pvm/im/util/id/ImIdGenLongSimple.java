package com.tibco.pvm.im.util.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * ImIdGenLongSimple can be used as a simple ID Generator to implement
 *  standard object identities within a store.
 *  Each id generated is a unique long, identified by a increment long.
 *  This implementation can be used in scenarios where you want all of your ID's to
 *  be unique no matter what the object class.   
 */
public class ImIdGenLongSimple implements ImIdGenLong { 

    AtomicLong counter;
    
    public ImIdGenLongSimple(long startingId) {
        this.counter = new AtomicLong(startingId);        
    }

    /**
     * Replaces the counter rather than resetting it; a caller racing with this may draw from the
     * old counter.
     */
    public void setStartingId(long startingId) {
    	counter = new AtomicLong(startingId);
    }
    
    @Override
    public long nextId() {
       // Atomic increment, so concurrent callers each get a distinct value.
       return counter.getAndIncrement();
    }
    
}
