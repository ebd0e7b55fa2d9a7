package com.nortetix.aws.sqs.util;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.sqs.Message;
import com.nortetix.aws.sqs.ReceiveMessage;
import com.nortetix.thread.MyThreadFactory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs threadCount worker threads that long-poll one SQS queue. Each message ID is passed on once,
 * checked against a bounded memory of recently seen IDs.
 */
public class MessageCollector {

  private static final Logger log = Logger.getLogger(MessageCollector.class.getName());
  /**
   * Queue that the messages are written to as they are fetched.
   */
  private final BlockingQueue<Message> queue;
  private final int threadCount;
  private final Signer _signer;
  private final boolean encrypt;
  private final String queueUrl;
  private final Map<String, ?> dupeCheck;
  private ExecutorService threadPool = null;
  private boolean keepRunning = true;

  /**
   * @param queue         where messages will be posted.
   * @param threadCount   number of threads dedicated to processing this queue. This also equals the number of concurrent
   *                      long-poll HTTP requests that will be made to the AWS endpoint.
   * @param dupeCheckSize how many message IDs to hold in a duplicate messageId check. These IDs will be retained in
   *                      memory for as long as this collector is running.
   * @param signer        the signer to use when fetching messages from the queue.
   * @param encrypt       whether the messages in the queue are encrypted.
   * @param queueUrl      the URL of the queue to monitor.
   */
  public MessageCollector(BlockingQueue<Message> queue, int threadCount, int dupeCheckSize, @Nullable Signer signer,
                          boolean encrypt, @NotNull String queueUrl) {
    this.threadCount = threadCount;
    // Takes the text after the last '/', used only in thread names. A queue URL ending in
    // "/CloudMail_activations" gives "CloudMail_activations". A URL with no '/' is used whole.
    final String queuName = queueUrl.substring(queueUrl.lastIndexOf('/') + 1);
    this.threadPool = Executors.newFixedThreadPool(threadCount, new MyThreadFactory("MessageCollector for " + queuName));
    this.queue = queue;
    // The map keeps insertion order, so once it grows past dupeCheckSize the oldest remembered ID
    // is dropped. With dupeCheckSize 0, every ID is evicted as soon as it is added, so nothing is
    // ever detected as a duplicate.
    this.dupeCheck = new LinkedHashMap<String, Object>(dupeCheckSize) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
        return size() > dupeCheckSize;
      }
    };
    this._signer = signer;
    this.encrypt = encrypt;
    this.queueUrl = queueUrl;
  }

  public BlockingQueue<Message> getQueue() {
    return this.queue;
  }

  private Signer getSigner() throws IOException {
    // With no signer given, a role-based signer is looked up again for every receive call.
    if (_signer == null) {
      return Signer.getSignerForRole();
    } else {
      return _signer;
    }
  }

  /**
   * Spawn new threads that continuously update the queue.
   */
  public void start() {
    // threadPool is cleared only after a waiting shutdown. After a shutdown without waiting, the
    // pool is still set, and submit throws RejectedExecutionException from the executor.
    if (threadPool == null) {
      throw new IllegalStateException("shutdown() has already been called.");
    }

    for (int n = 0; n < threadCount; ++n) {
      threadPool.submit(new Runnable() {
        @Override
        public void run() {
          try {
            for (; ; ) {
              try {
                // SQS allows at most 10 messages per receive and at most 20 seconds of long
                // polling.
                List<Message> messageList = new ReceiveMessage(getSigner(), encrypt, queueUrl)
                        .setMaxNumberOfMessages(10)
                        .setWaitTimeSeconds(20)
                        .call();
                // All workers share the map, which is not thread-safe. queue.put blocks while
                // holding this lock, so a full queue stalls every worker here.
                synchronized (dupeCheck) {
                  for (Message message : messageList) {
                    final String messageId = message.getMessageId();
                    if (dupeCheck.containsKey(messageId)) {
                      // don't process message that we've already seen.
                      log.log(Level.WARNING, "Received messageId '" + messageId + "' more than once; will skip it. " +
                              "Message contents:\n" + message.toString());
                    } else {
                      // Only the key matters; the null value is allowed by the wildcard map type.
                      dupeCheck.put(messageId, null);
                      queue.put(message);
                    }
                  }
                }
              } catch (IOException e) {
                log.log(Level.SEVERE, "IOException occurred while fetching from queue " + queueUrl, e);
                // Back off before retrying so a persistent failure doesn't loop tightly. Other
                // runtime exceptions end this worker and are held in the Future returned by
                // submit.
                Thread.sleep(20000);
              } catch (AWSRuntimeException e) {
                log.log(Level.SEVERE, "AWSRuntimeException occurred while fetching from queue " + queueUrl, e);
                Thread.sleep(20000);
              }
              // The flag is checked only between receive calls, so a worker finishes its current
              // long poll before it stops.
              synchronized (MessageCollector.this) {
                if (!keepRunning) {
                  return;
                }
              }
            }
          } catch (InterruptedException e) {
            log.log(Level.WARNING, "MessageCollector thread was interrupted; exiting: " + MessageCollector.this.toString());
          }
        }
      });
    }
  }

  /**
   * shutdown immediately.
   */
  public void shutdown() {
    shutdown(true, true);
  }

  /**
   * shutdown.
   *
   * @param interrupt      whether the threads should be interrupted or allowed to complete their current iteration.
   * @param waitForShutdown whether this method should block until the threads exit.
   */
  public void shutdown(boolean interrupt, boolean waitForShutdown) {
    if (threadPool != null) {
      synchronized (this) {
        keepRunning = false;
      }
      if (interrupt) {
        threadPool.shutdownNow();
      } else {
        threadPool.shutdown();
      }

      if (waitForShutdown) {
        try {
          threadPool.awaitTermination(30, TimeUnit.SECONDS);
          // This is cleared even if awaitTermination timed out with threads still running. If the
          // wait is interrupted, the pool is kept so a later call can retry.
          threadPool = null;
        } catch (InterruptedException e) {
          log.log(Level.WARNING, "Interrupted during 30 second wait period to shut down this collector: " + this, e);
        }
      }
    }
  }

  @Override
  public String toString() {
    return "MessageCollector{" +
            "queueUrl='" + queueUrl + '\'' +
            ", threadCount=" + threadCount +
            '}';
  }
}
