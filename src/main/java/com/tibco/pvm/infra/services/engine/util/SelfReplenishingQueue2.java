package com.tibco.pvm.infra.services.engine.util;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This queue is an extension of LinkedBlockingQueue that will self-replenish.
 * An ItemProvider implementation must be supplied at construction time and must
 * implement the getItems() method.  This will provide the key that the queue
 * uses to self-replenish itself.  Once the queue size drops below some configurable
 * low-water mark amounts, it will spawn a thread to fill itself back up to a some 
 * configurable amount.  If no ThreadFactory is supplied, the default thread
 * factory is used.  When replenishing is disabled everything will work just
 * like it is a standard LinkedBlockingQueue.
 *
 * @param <E> the element type
 */
public class SelfReplenishingQueue2<E> extends LinkedBlockingQueue<E> {

	/**
	 * Works like the single-item queue, but takes batches and isolates provider failures.
	 */
	private static final long serialVersionUID = 1L;
	private static final int STATUS_REPLENISHING = 1;
	private static final int STATUS_IDLE = 0;
	
	private final ThreadFactory m_threadFactory;
	private final ItemProvider<E> m_itemProvider;
	private volatile ThreadPoolExecutor m_itemPoller;
	
	/**
	 * Refill starts below 10 items and targets 50 with a 100 ms empty sleep; all three are
	 * settable.
	 */
	private int m_lowWaterMark = 10;
	private int m_fillLevel = 50;
	private int m_sleepInterval = 100;
	private int m_status = STATUS_IDLE;
	
	public SelfReplenishingQueue2(ItemProvider<E> itemProvider, ThreadFactory threadFactory) {
		super();
		m_itemProvider = itemProvider;
		if (threadFactory == null) {
			m_threadFactory = Executors.defaultThreadFactory();
		} else {
			m_threadFactory = threadFactory;
		}
	}
	
	public boolean isReplenishing() {
		if (m_status == STATUS_REPLENISHING) {
			return true;
		} else {
			return false;
		}
	}
	
	public void startReplenishing() {
		if (m_itemProvider == null) {
			throw new IllegalStateException("Item Provider must be set before Queue can Self-Replenish");
		}
		m_status = STATUS_REPLENISHING;
		m_itemPoller = new ThreadPoolExecutor(
				1,
				1,
				0, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(),
				m_threadFactory);
		// The first fill runs immediately instead of waiting for a read below the low water mark.
		m_itemPoller.execute(new ItemFiller());
	}
	
	public void stopReplenishing() {
		m_status = STATUS_IDLE;
		// The filler exits on the idle status; shutdownNow only wakes it from its sleep.
		m_itemPoller.shutdownNow();
		m_itemPoller = null;
	}
	
	public void setLowWaterMark(int lowWaterMark) {
		m_lowWaterMark = lowWaterMark;
	}
	
	public void setFillLevel(int fillLevel) {
		m_fillLevel = fillLevel;
	}
	
	public void setSleepInterval(int sleepInterval) {
	    m_sleepInterval = sleepInterval;
	}

	@Override
	public E take() throws InterruptedException {
		replenish();
		return super.take();
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		replenish();
		return super.poll(timeout, unit);
	}

	@Override
	public E poll() {
		replenish();
		return super.poll();
	}

	@Override
	public E peek() {
		replenish();
		return super.peek();
	}

	private void replenish() {
		// One filler at a time: a new filler is submitted only when the poller has no active task.
		ThreadPoolExecutor poller = m_itemPoller;
		if ( poller != null
				&& this.size() < m_lowWaterMark
				&& poller.getActiveCount() < 1) {
			try {
				poller.execute(new ItemFiller());
			} catch (RejectedExecutionException e) {
				// replenishing was stopped meanwhile; serve from the queue as is
			}
		}
	}

	private class ItemFiller implements Runnable {
		public void run() {
			List<E> items;
			// The size is checked only between batches. With 45 items and a batch of 20 the queue
			// reaches 65, above the fill level of 50.
			while ( (SelfReplenishingQueue2.this.size() < m_fillLevel)
					&& (m_status == STATUS_REPLENISHING) ) {
			    items = null;
			    try {
			        // A throwing provider is treated like an empty batch, so the filler sleeps and
			        // retries instead of dying.
			        items = m_itemProvider.getItems();
			    } catch (Throwable th) {
			        th.printStackTrace();
			    }
				if (items != null && !items.isEmpty()) {
				    for (E item : items) {
				        SelfReplenishingQueue2.this.offer(item);
				    }
				} else {
					try {
						Thread.sleep(m_sleepInterval);
					} catch (InterruptedException e) {
						// nothing to do, keep going!
					}
				}
			}
		}
	}
	
	public static interface ItemProvider<E> {
		public List<E> getItems();
	}
}
