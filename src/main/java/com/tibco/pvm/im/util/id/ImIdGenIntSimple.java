package com.tibco.pvm.im.util.id;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * ImIdGenIntSimple can be used as a simple ID Generator to implement
 *  standard object identities within a store.
 *  Each id generated is a unique integer, identified by a increment integer.
 *  This implementation can be used in scenarios where you want all of your ID's to
 *  be unique no matter what the object class.   
 */
public class ImIdGenIntSimple implements ImIdGenInt { 

    /**
     * Package-private and replaceable; starting at 5, calls return 5, 6, 7 and so on.
     */
    AtomicInteger counter;
    
    public ImIdGenIntSimple(int startingId) {
        this.counter = new AtomicInteger(startingId);        
    }

    @Override
    public int nextId() {
       // Atomic, so concurrent callers never get the same id until the int wraps past
       // Integer.MAX_VALUE.
       return counter.getAndIncrement();
    }
    
}
