/*
 * Deletes items from a SimpleDB domain in batches of 25. addItem fills a private request; when
 * that request is full, addItem hands it to a fixed thread pool and starts a fresh one with the
 * same region. Attribute deletions apply to the most recently added item. call submits the last
 * batch, waits for every future in submission order, logs failures without throwing and shuts the
 * pool down, so an instance serves one run only.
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
 * Performs BatchDeleteAttributes requests in batches of at most 25 items each. Each full batch is sent on a fixed thread pool while the next
 * batch is being filled; {@link #call()} sends the last batch and waits for all batches to finish.
 * 
 */
public class BatchDeleteAttributes {
	private final static Logger log = Logger.getLogger(BatchPutAttributes.class.getName());

	private final Signer signer;
	private final boolean encrypt;
	private final String domain;
	private final ExecutorService sendingThreads;
	private final List<Future<Void>> waitingBatches = new LinkedList<Future<Void>>();
	/**
	 * Null until setRegion is called. Each new batch copies this value, so a region set midway
	 * affects the current and later batches but not those already submitted.
	 */
	private Region region = null;

	private BatchDeleteAttributesRequest currentBatch;

	public BatchDeleteAttributes(@NotNull Signer signer, boolean encrypt, String domain, int threadCount) {
		super();
		this.signer = signer;
		this.encrypt = encrypt;
		this.domain = domain;
		sendingThreads = Executors.newFixedThreadPool(threadCount, new MyThreadFactory("SimpleDB batch deleter"));
		initializeCurrentBatch();
	}

	public void setRegion(Region region) {
		this.region = region;
		currentBatch.setRegion(region);
	}

	public BatchDeleteAttributes addItem(String itemName) {

		// The check runs before adding, so a batch is sent only when a 26th item arrives. For
		// example, 60 items give two pool submissions here and a final batch of 10 from call.
		if (currentBatch.isFull()) {
			// Copied to a final local because the pool runs the request later, after currentBatch
			// points to a new batch.
			final BatchDeleteAttributesRequest batchToSend = currentBatch;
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

	public BatchDeleteAttributes deleteAttribute(String name) {
		currentBatch.deleteAttribute(name);
		return this;
	}

	public BatchDeleteAttributes deleteAttribute(String name, String value) {
		currentBatch.deleteAttributeValue(name, value);
		return this;
	}

	private void initializeCurrentBatch() {
		currentBatch = new BatchDeleteAttributesRequest(signer, encrypt, domain);
		currentBatch.setRegion(region);
	}

	public void call() throws IOException {
		// Submitted even when empty; the request's call skips sending when it holds no items.
		waitingBatches.add(sendingThreads.submit(new Callable<Void>() {
			public Void call() throws Exception {
				currentBatch.call();
				return null;
			}
		}));

		for (Future<Void> waitingBatch : waitingBatches) {
			boolean wasInterrupted = false;

			while (true) {
				try {
					// On interrupt the wait is retried so that every batch finishes; the interrupt
					// flag is restored after this future completes.
					waitingBatch.get();
					break;
				} catch (InterruptedException ignore) {
					wasInterrupted = true;
					// Retry call
					log.log(Level.WARNING, "Processing thread was interrupted, but all SimpleDB batch operations must conclude first. Ignoring interruption.", ignore);
				} catch (ExecutionException e) {
					// Failures are only logged, and call returns normally even if some batches
					// failed.
					log.log(Level.SEVERE, "Batch delete operation failed! Proceeding with other batches normally.", e);
					break;
				}
			}
			if (wasInterrupted) Thread.currentThread().interrupt();
		}

		// After shutdown the pool rejects new tasks, so a later full batch or a second call on
		// this instance would be rejected.
		sendingThreads.shutdown();
	}

	private static class BatchDeleteAttributesRequest extends SimpleDbRequest {
		private final static int ITEMS_PER_BATCH = 25;

		private int itemIndex = 0;
		private int attributeIndex = 0;

		public BatchDeleteAttributesRequest(@NotNull Signer signer, boolean encrypt, String domainName) {
			super(signer, encrypt);
			setQueryParam("Action", "BatchDeleteAttributes");
			setQueryParam("DomainName", domainName);
		}

		boolean isFull() {
			return itemIndex == ITEMS_PER_BATCH;
		}

		public void call() throws IOException {
			if (itemIndex > 0) {
				log.info("Deleting batch with " + itemIndex + " items from domain '" + getParam("DomainName") + "' in thread " + Thread.currentThread().getName());
				sendWithRetry().validate();
			}
		}

		// TODO Make sure values don't exceed 1024 bytes in length

		public void addItem(String itemName) {
			// Items are numbered from 1 and each new item resets the attribute counter, so the
			// first attribute of the first item is Item.1.Attribute.1.Name.
			if (itemIndex == ITEMS_PER_BATCH) throw new IllegalStateException("BatchDeleteAttributesRequest already has " + itemIndex + " items; cannot hold any more.");
			itemIndex++;
			attributeIndex = 0;
			setQueryParam("Item." + itemIndex + ".ItemName", itemName);
		}

		public void deleteAttribute(String name) {
			attributeIndex++;
			setQueryParam("Item." + itemIndex + ".Attribute." + attributeIndex + ".Name", name);
		}

		public void deleteAttributeValue(String name, String value) {
			// deleteAttribute advances the index first, so the Value lands under the same
			// attribute number as its Name.
			deleteAttribute(name);
			setQueryParam("Item." + itemIndex + ".Attribute." + attributeIndex + ".Value", value);
		}
	}

}
