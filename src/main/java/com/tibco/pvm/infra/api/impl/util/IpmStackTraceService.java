/*
 * Keeps a per-thread stack of work-unit and event pairs that callers push and pop around model
 * events, so the current chain can be captured as a PmStackTrace. The single INSTANCE shares one
 * ThreadLocal, so each thread sees only its own entries. A captured trace is an unmodifiable copy
 * of that stack.
 */
package com.tibco.pvm.infra.api.impl.util;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.util.PmStackTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class IpmStackTraceService {
    public static final IpmStackTraceService INSTANCE = new IpmStackTraceService();

    public void push(PmWorkUnit target, PmModelEvent event) {
            threadStacks.get().push(new EntryImpl(target, event));
    }

    public void pop() {
        try {
            threadStacks.get().pop();
        }
        catch (Exception e) {
            // popping an empty stack is ignored
        }
    }
    
    /**
     * Empties only the calling thread's stack; the stack object itself stays bound to the thread.
     */
    public void clear() {
        threadStacks.get().clear();
    }

    public PmStackTrace constructStackTrace() {
        // The trace wraps a copy of the stack, so later pushes or pops on this thread do not
        // show through it.
        return new IpmStackTraceImpl(threadStacks.get());
    }
    
    private IpmStackTraceService() {
        
    }

    static class IpmStackTraceImpl implements PmStackTrace {
        /**
         * The list copies the stack bottom first, so pushing A then B gives a trace iterating A,
         * then B; remove through its iterator throws UnsupportedOperationException.
         */
        IpmStackTraceImpl(Stack<Entry> entries) {
            this.entries = Collections.unmodifiableList(new ArrayList<Entry>(entries));
        }
        
        @Override
        public Iterator<Entry> iterator() {
            return entries.iterator();
        }
        
        private final List<Entry> entries;
    }
    
    static class EntryImpl implements PmStackTrace.Entry {
        EntryImpl(PmWorkUnit target, PmModelEvent event) {
            this.event = event;
            this.target = target;
        }
        
        @Override
        public PmModelEvent getEvent() {
            return event;
        }

        @Override
        public PmWorkUnit getTarget() {
            return target;
        }
        
        private final PmModelEvent event;
        private final PmWorkUnit target;
    }

    /**
     * initialValue builds an empty stack on each thread's first get, so push, pop and clear never
     * see null.
     */
    private final static ThreadLocal<Stack<PmStackTrace.Entry>> threadStacks = new ThreadLocal<Stack<PmStackTrace.Entry>>() {
        protected synchronized Stack<PmStackTrace.Entry> createStack() {
            return new Stack<PmStackTrace.Entry>();
        }
        
        @Override
        protected Stack<PmStackTrace.Entry> initialValue() {
            return createStack();
        }
    };
}
