/*
 * An unbounded LinkedBlockingQueue that refills itself from an ItemProvider on a single background
 * thread. startReplenishing creates that thread and runs a first fill. After that, each take, poll
 * or peek first checks whether the queue is below the low-water mark with no filler active; if so
 * it submits another fill, then performs the normal queue operation. stopReplenishing marks the
 * queue idle and shuts the thread down, after which the queue behaves as a plain blocking queue.
 */
package com.tibco.pvm.infra.services.engine.util;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SelfReplenishingQueue<E> extends LinkedBlockingQueue<E> {

	private static final long serialVersionUID = 1L;
	private static final int STATUS_REPLENISHING = 1;
	private static final int STATUS_IDLE = 0;
	
	private final ThreadFactory m_threadFactory;
	private final ItemProvider<E> m_itemProvider;
	private ThreadPoolExecutor m_itemPoller;
	
	/**
	 * A refill is triggered below 5 items and runs until 15 are queued. When the provider returns
	 * null, the filler sleeps 100 milliseconds before asking again.
	 */
	private int m_lowWaterMark = 5;
	private int m_fillLevel = 15;
	private int m_emptySleep = 100;
	private int m_status = STATUS_IDLE;
	
	public SelfReplenishingQueue(ItemProvider<E> itemProvider, ThreadFactory threadFactory) {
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
	
	/**
	 * Sharing the queue's monitor with the checks in take, poll and peek keeps m_itemPoller from
	 * being replaced or nulled between their null check and their execute call.
	 */
	public synchronized void startReplenishing() {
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
		m_itemPoller.execute(new ItemFiller());
	}
	
	public synchronized void stopReplenishing() {
		// The status is set idle before the interrupt because the filler ignores interrupts and
		// leaves its loop only on the status check or on reaching the fill level.
		m_status = STATUS_IDLE;
		m_itemPoller.shutdownNow();
		m_itemPoller = null;
	}
	
	public void setLowWaterMark(int lowWaterMark) {
		m_lowWaterMark = lowWaterMark;
	}
	
	public void setFillLevel(int fillLevel) {
		m_fillLevel = fillLevel;
	}

	@Override
	public E take() throws InterruptedException {
		synchronized (this) {
			// For example, with 4 items queued and no filler active, a take submits a filler that
			// adds items until 15 are queued.
			if ( m_itemPoller != null
					&& this.size() < m_lowWaterMark
					&& m_itemPoller.getActiveCount() < 1) {
			    m_itemPoller.execute(new ItemFiller());
			}
		}
		// The lock is released before the possibly blocking take, so a waiting consumer does not
		// keep start or stop from running.
		return super.take();
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		synchronized (this) {
			if ( m_itemPoller != null
					&& this.size() < m_lowWaterMark
					&& m_itemPoller.getActiveCount() < 1) {
				m_itemPoller.execute(new ItemFiller());
			}
		}
		return super.poll(timeout, unit);
	}

	@Override
	public E poll() {
		synchronized (this) {
			if ( m_itemPoller != null
					&& this.size() < m_lowWaterMark
					&& m_itemPoller.getActiveCount() < 1) {
				m_itemPoller.execute(new ItemFiller());
			}
		}
		return super.poll();
	}

	@Override
	public E peek() {
		synchronized (this) {
			if ( m_itemPoller != null
					&& this.size() < m_lowWaterMark
					&& m_itemPoller.getActiveCount() < 1) {
				m_itemPoller.execute(new ItemFiller());
			}
		}
		return super.peek();
	}

	private class ItemFiller implements Runnable {
		public void run() {
			Object item;
			while ( (SelfReplenishingQueue.this.size() < m_fillLevel)
					&& (m_status == STATUS_REPLENISHING) ) {
				item = m_itemProvider.getItem();
				if (item != null) {
					SelfReplenishingQueue.this.offer((E)item);
				} else {
					try {
						Thread.sleep(m_emptySleep);
					} catch (InterruptedException e) {
						// nothing to do, keep going!
					}
				}
			}
		}
	}
	
	public static interface ItemProvider<E> {
		public E getItem();
	}
}
