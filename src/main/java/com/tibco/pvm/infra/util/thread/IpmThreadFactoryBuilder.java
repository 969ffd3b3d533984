/*
 * Collects thread settings through chained setters and builds a ThreadFactory that copies them
 * when it is built, so later builder changes do not affect factories already built. build first
 * writes the prefix and thread-group defaults into the builder itself. Each factory names its
 * threads by formatting nameFormat with the prefix and its own counter, which starts at 1.
 */
package com.tibco.pvm.infra.util.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class IpmThreadFactoryBuilder {

    private static final String DEFAULT_PREFIX = "PVM";

    private String prefix;
    private int priority = Thread.NORM_PRIORITY;
    private boolean daemon = false;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    private ThreadGroup threadGroup;
    private String nameFormat;

    public IpmThreadFactoryBuilder(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Creates a new group whose parent is the calling thread's group, as the ThreadGroup(String)
     * constructor does.
     */
    public IpmThreadFactoryBuilder setThreadGroup(String name) {
        this.threadGroup = new ThreadGroup(name);
        return this;
    }

    public IpmThreadFactoryBuilder setThreadGroup(ThreadGroup group) {
        this.threadGroup = group;
        return this;
    }

    public IpmThreadFactoryBuilder setDaemon(boolean daemon) {
        this.daemon = daemon;
        return this;
    }

    public IpmThreadFactoryBuilder setNameFormat(String nameFormat) {
        this.nameFormat = nameFormat;
        return this;
    }

    /**
     * Rejects values outside Thread.MIN_PRIORITY to Thread.MAX_PRIORITY (1 to 10) at configuration
     * time rather than when threads are created.
     */
    public IpmThreadFactoryBuilder setPriority(int priority) {
        if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
            throw new IllegalArgumentException("'priority' not a valid thread priority");
        }
        this.priority = priority;
        return this;
    }

    public IpmThreadFactoryBuilder setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        return this;
    }

    public ThreadFactory build() {
        if (prefix == null) {
            prefix = DEFAULT_PREFIX;
        }

        if (threadGroup == null) {
            // Without an explicit group, threads join the security manager's group if one is
            // installed, and otherwise the group of the thread calling build.
            SecurityManager sm = System.getSecurityManager();
            threadGroup = sm != null ? sm.getThreadGroup() : Thread.currentThread().getThreadGroup();
        }

        return new IpmThreadFactory(this);
    }

    private static class IpmThreadFactory implements ThreadFactory {

        /**
         * One counter per factory; getAndIncrement keeps thread numbers unique across concurrent
         * newThread calls.
         */
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        private final ThreadGroup threadGroup;
        private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

        private final String prefix;
        private final boolean daemon;
        private final int priority;
        private final String nameFormat;

        IpmThreadFactory(IpmThreadFactoryBuilder builder) {
            this.threadGroup = builder.threadGroup;
            this.prefix = builder.prefix;
            this.daemon = builder.daemon;
            this.priority = builder.priority;
            this.nameFormat = builder.nameFormat;
            this.uncaughtExceptionHandler = builder.uncaughtExceptionHandler;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // The prefix is the first format argument and the number the second, e.g. format
            // "%s-worker-%d" with prefix "PVM" yields PVM-worker-1, then PVM-worker-2.
            String threadName = String.format(nameFormat, prefix, threadNumber.getAndIncrement());
            Thread thread = createThread(threadName, runnable);
            if (uncaughtExceptionHandler != null) {
                thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
            }
            return thread;
        }

        public Thread createThread(String threadName, Runnable runnable) {
            // A stack size of 0 lets the JVM use its default.
            Thread thread = new Thread(threadGroup, runnable, threadName, 0);
            thread.setDaemon(daemon);
            thread.setPriority(priority);
            return thread;
        }

    }

}
