/*
 * Receives messages from one queue and turns each "Message" element of the XML reply into a
 * Message. The constructor always requests all system and message attributes. When the wait time
 * is exactly 0, the request runs on the caller's thread. Otherwise it runs on one static pool of
 * daemon threads while the caller blocks on the Future, so interrupting the caller ends its wait
 * with InterruptedException. shutdown() stops that pool and waits up to five seconds.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.thread.MyThreadFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReceiveMessage extends SQSRequest {
	/**
	 * Defaults to false, so a request whose wait time was never set also goes through the pool.
	 */
	private boolean noWait = false;
	/**
	 * Volatile so that the unlocked read in shutdown() sees a pool created inside the synchronized
	 * block.
	 */
	private static volatile ExecutorService downloadQueue;

	public ReceiveMessage(Signer signer, boolean encrypt, @NotNull String queueUrl) {
		super(signer, encrypt, queueUrl);
		setQueryParam("Action", "ReceiveMessage");
		setQueryParam("AttributeName", "All");
		setQueryParam("MessageAttributeName", "All");
	}

	public ReceiveMessage setMaxNumberOfMessages(int maxNumberOfMessages) {
		// The range 1 to 10 is inclusive: 0 or 11 throws before the parameter is set.
		if (maxNumberOfMessages < 1 || maxNumberOfMessages > 10) {
			throw new IllegalArgumentException("MaxNumberOfMessages must be between 1 and 10; called with " + maxNumberOfMessages);
		}
		setQueryParam("MaxNumberOfMessages", String.valueOf(maxNumberOfMessages));
		return this;
	}

	public ReceiveMessage setVisibilityTimeout(int visibilityTimeoutSeconds) {
		setQueryParam("VisibilityTimeout", String.valueOf(visibilityTimeoutSeconds));
		return this;
	}

	public ReceiveMessage setWaitTimeSeconds(int waitTimeSeconds) {
		// Only a wait time of exactly 0 takes the direct path. Every other value goes through the
		// pool, where an interrupt can end the wait.
		noWait = waitTimeSeconds == 0;
		setQueryParam("WaitTimeSeconds", String.valueOf(waitTimeSeconds));
		return this;
	}

	public static void shutdown() {
		// Read once into a local so the null check and the calls act on the same reference.
		ExecutorService queue = downloadQueue;
		// Nothing to shut down if no waiting receive has been made yet
		if (queue == null) return;
		queue.shutdown();
		try {
			// Waits at most five seconds, so receives still in flight may outlive this call.
			queue.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
		}
	}

	public List <Message> call() throws IOException, InterruptedException {
		// Shared by both paths. It returns an empty list when the reply holds no "Message"
		// element.
		Callable <List <Message>> callable = new Callable <List <Message>>() {
			@Override
			public List <Message> call() throws IOException {
				AwsResult awsResult = sendWithRetry();
				awsResult.validate();
				NodeList messages = awsResult.getDocument().getElementsByTagName("Message");
				List <Message> result = new ArrayList <>(messages.getLength());
				for (int n = 0; n < messages.getLength(); n++) {
					Element messageElement = (Element) messages.item(n);
					result.add(new Message(messageElement));
				}
				return result;
			}
		};
		if (noWait) {
			// Since we're not going to wait, we might as well make the SQS call synchronously
			try {
				return callable.call();
			} catch (IOException | RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			// One pool for all threads, so none is left behind without shutdown
			synchronized (ReceiveMessage.class) {
				if (downloadQueue == null) {
					MyThreadFactory threadFactory = new MyThreadFactory("Interruptible ReceiveMessage") {
						@Override
						public Thread newThread(@NotNull Runnable r) {
							Thread result = super.newThread(r);
							result.setDaemon(true);
							return result;
						}
					};
					// With no core threads, no upper bound and a SynchronousQueue, each submit
					// goes to an idle thread or a new one, so concurrent receives never queue
					// behind each other. Idle threads end after five seconds, and being daemons
					// they do not keep the JVM alive.
					downloadQueue = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 5, TimeUnit.SECONDS, new SynchronousQueue <>(), threadFactory);
				}
			}
			Future <List <Message>> future = downloadQueue.submit(callable);
			try {
				return future.get();
			} catch (InterruptedException e) {
				throw e;
			} catch (ExecutionException e) {
				// Unwraps the cause so callers see the same exception types as on the synchronous
				// path.
				if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
				if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
				if (e.getCause() instanceof Error) throw (Error) e.getCause();
				throw new RuntimeException(e);
			}
		}
	}
}
