package com.eg.monitoragent;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queue between the BTM threads and the offload workers. When it is full, an
 * added element is dropped silently; poll never blocks.
 */
public class BoundedQueue<E> extends LinkedBlockingQueue<E> {

	private static final long serialVersionUID = 1L;

	public BoundedQueue(int capacity) {
		super(capacity);
	}

	@Override
	public boolean add(E e) {
		// offer returns false when the queue is full, where the inherited add would throw
		// IllegalStateException.
		return offer(e);
	}
}
