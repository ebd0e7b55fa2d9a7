/*
 * Writes items to a SimpleDB domain in batches of 25. addItem fills a private request; once it
 * holds 25 items, addItem submits it to a fixed thread pool and starts a fresh batch with the same
 * region. Attributes belong to the most recently added item. call submits the final batch, waits
 * for every future and shuts the pool down, then throws for the first failed batch, so an instance
 * serves one run only.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.thread.MyThreadFactory;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Performs BatchPutAttributes requests in batches of at most 25 items each. Each full batch is sent on a fixed thread pool while the next
 * batch is being filled; {@link #call()} sends the last batch and waits for all batches to finish.
 * 
 */
public class BatchPutAttributes {
	private final static Logger log = Logger.getLogger(BatchPutAttributes.class.getName());

	private final Signer signer;
	private final boolean encrypt;
	private final String domain;
	private final ExecutorService sendingThreads;
	private final List<Future<Void>> waitingBatches = new LinkedList<Future<Void>>();
	/**
	 * Null until setRegion is called. Each new batch copies this value, so a region set midway
	 * reaches the current and later batches but not those already submitted.
	 */
	private Region region = null;

	private BatchPutAttributesRequest currentBatch;

	public BatchPutAttributes(@NotNull Signer signer, boolean encrypt, String domain, int threadCount) {
		super();
		this.signer = signer;
		this.encrypt = encrypt;
		this.domain = domain;
		sendingThreads = Executors.newFixedThreadPool(threadCount, new MyThreadFactory("SimpleDB batch writer"));
		initializeCurrentBatch();
	}

	public void setRegion(Region region) {
		this.region = region;
		currentBatch.setRegion(region);
	}

	public BatchPutAttributes addItem(String itemName) {

		// With 25 items per batch, 60 items submit two full batches from here, while the last 10
		// wait for call.
		if (currentBatch.isFull()) {
			// Held in a final local because currentBatch is replaced right after submission,
			// before the pool runs the task.
			final BatchPutAttributesRequest batchToSend = currentBatch;
			waitingBatches.add(sendingThreads.submit(new Callable<Void>() {
				public Void call() throws Exception {
					batchToSend.call();
					return null;
				}
			}));
			initializeCurrentBatch();
		}

		currentBatch.addItem(itemName);
		return this;
	}

	public BatchPutAttributes setAttribute(String name, String value) {
		currentBatch.setAttribute(name, value);
		return this;
	}

	public BatchPutAttributes addAttribute(String name, String value) {
		currentBatch.addAttribute(name, value);
		return this;
	}

	public void call() throws IOException {
		// Submitted even when empty; the request's call sends nothing when it holds no items.
		waitingBatches.add(sendingThreads.submit(new Callable<Void>() {
			public Void call() throws Exception {
				currentBatch.call();
				return null;
			}
		}));

		// Each future is awaited in turn. An ExecutionException is logged, so one failed batch does
		// not stop the others; the first failure is thrown once all batches are done.
		ExecutionException failure = null;
		for (Future<Void> waitingBatch : waitingBatches) {
			boolean wasInterrupted = false;

			while (true) {
				try {
					waitingBatch.get();
					break;
				} catch (InterruptedException ignore) {
					// The wait is retried so that no batch is abandoned; the interrupt flag is set
					// again once this future is done.
					wasInterrupted = true;
					// Retry call
					log.log(Level.WARNING, "Processing thread was interrupted, but all SimpleDB batch operations must conclude first. Ignoring interruption.", ignore);
				} catch (ExecutionException e) {
					log.log(Level.SEVERE, "Batch put operation failed! Proceeding with other batches normally.", e);
					if (failure == null) failure = e;
					break;
				}
			}
			if (wasInterrupted) Thread.currentThread().interrupt();
		}

		// The pool shuts down before any failure is thrown, so its threads end either way; a later
		// full batch or a second call would be rejected.
		sendingThreads.shutdown();
		// The IOException carries the batch's own exception as its cause, not the
		// ExecutionException wrapper.
		if (failure != null) throw new IOException("A SimpleDB batch put failed", failure.getCause());
	}

	private void initializeCurrentBatch() {
		currentBatch = new BatchPutAttributesRequest(signer, encrypt, domain);
		currentBatch.setRegion(region);
	}

	private static class BatchPutAttributesRequest extends SimpleDbRequest {
		private final static int ITEMS_PER_BATCH = 25;

		private int itemIndex = 0;
		private int attributeIndex = 0;

		public BatchPutAttributesRequest(@NotNull Signer signer, boolean encrypt, String domainName) {
			super(signer, encrypt);
			setQueryParam("Action", "BatchPutAttributes");
			setQueryParam("DomainName", domainName);
		}

		boolean isFull() {
			return itemIndex == ITEMS_PER_BATCH;
		}

		public void call() throws IOException {
			if (itemIndex > 0) {
				log.fine("Sending batch with " + itemIndex + " items from thread " + Thread.currentThread().getName());
				sendWithRetry().validate();
			}
		}

		// TODO Make sure values don't exceed 1024 bytes in length

		public void addItem(String itemName) {
			// Item numbering starts at 1 and each new item restarts attribute numbering. For
			// example, item "a" with one attribute gives Item.1.ItemName and
			// Item.1.Attribute.1.Name.
			if (itemIndex == ITEMS_PER_BATCH) throw new IllegalStateException("BatchPutAttributesRequest already has " + itemIndex + " items; cannot hold any more.");
			itemIndex++;
			attributeIndex = 0;
			setQueryParam("Item." + itemIndex + ".ItemName", itemName);
		}

		public void setAttribute(String name, String value) {
			addAttribute(name, value);
			// Replace=true makes this value replace the attribute's existing values, while
			// addAttribute alone adds a value beside them.
			setQueryParam("Item." + itemIndex + ".Attribute." + attributeIndex + ".Replace", "true");
		}

		public void addAttribute(String name, String value) {
			attributeIndex++;
			setQueryParam("Item." + itemIndex + ".Attribute." + attributeIndex + ".Name", name);
			// Attribute names go in query parameters and values go in post parameters.
			setPostParam("Item." + itemIndex + ".Attribute." + attributeIndex + ".Value", value);
		}
	}

}
