/*
 * Runs the child side of a pipe protocol with a parent process, reading framed commands from stdin
 * and writing framed replies to stdout. Each incoming message starts with a parent thread ID, and
 * receiveCommand routes it to the worker thread mapped to that ID, creating one once a
 * PluginBridge2 exists. Workers pass the single input stream between them through inputLock and
 * one Condition per parent ID. Each worker reads a message's payload and separator under the lock,
 * releases it, then calls the bridge and answers through sendMessage, which outputLock serializes.
 * The JVM exits when the last worker ends.
 */
package com.nortetix.fmkit;

import com.nortetix.Platform;
import com.nortetix.infrastructure.LogUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * This is the main entrypoint for the child process. It runs as part of
 * JaCK's plug-in infrastructure, with the parent DLL as the other side.
 *
 * Initial entrypoint is {@link #main}.
 */
class PipeChild
{
    /**
     * Result code sent back for init when the bridge cannot be created, in place of the accepted
     * API version.
     */
    private static final short BAD_VERSION = -1;
    /** The version of this child process, reported in the log. */
    private static final float THIS_VERSION = 0.055f;

    /**
     * Assigned in the static block, so it is ready before main or the constructor runs.
     */
    private static Logger log;
    /**
     * Wraps the original stdin; every read from it must happen while inputLock is held, because
     * messages from different parent threads share this one stream.
     */
    final JackInputStream in;
    // Workers remove their entries while the reading thread adds others.
    private Map<Long, Thread> parentIdToThread = new ConcurrentHashMap<>();
    /**
     * Non-null means a message's parent thread ID has been read but the rest of that message has
     * not, and names the thread that must read it; null means the next read is a fresh thread ID.
     */
    private Thread threadForLastMessage = null;
    /**
     * Stays null until an init message succeeds; while it is null, receiveCommand runs every
     * message on the reading thread instead of starting new workers.
     */
    private PluginBridge2 pluginBridge;
    /**
     * ID from the most recently read message header; it is overwritten by each new header, so
     * readers copy it before releasing inputLock.
     */
    private long parentThreadId;

    /** The number of worker threads currently running. */
    private AtomicInteger workerThreadCount = new AtomicInteger();
    /**
     * Workers are created in this group; daemon status is not changed here, so they keep the JVM
     * alive until System.exit is called.
     */
    private final ThreadGroup threadGroup;
    private static final String INITIAL_THREAD_NAME = "Initial JaCK child thread worker";

    /** Guards reading from the input stream. */
    private final ReentrantLock inputLock = new ReentrantLock();

    /**
     * One Condition per parent thread ID, all made from inputLock, so awaiting or signalling one
     * requires holding inputLock; entries are added when a ChildThreadTask is constructed.
     */
    private Map<Long, Condition> conditionByParentId = new HashMap<>();

    /**
     * Held for a whole outgoing message so that bytes written by two workers never interleave on
     * stdout.
     */
    private final Object outputLock = new Object();

    /**
     * Wraps the original stdout captured in the constructor before System.out is redirected.
     */
    private final JackOutputStream out;

    /**
     * Runs when the class is initialized, before main, so the parent sees the ready marker on
     * stdout before any protocol traffic is read or written.
     */
    static
    {
        // Announce to the parent process that the child has started.
        DataOutputStream out = new DataOutputStream(System.out);

        try
        {
            out.writeBytes("IMALIVE");
            out.flush();
        }
        catch (IOException e)
        {
            // Failing to announce startup aborts class initialization, so main never runs.
            throw new RuntimeException(e);
        }

        // Sets the root logger to ALL so that fine-level protocol traces are not dropped at the
        // logger level.
        Logger.getLogger("").setLevel(Level.ALL);

        log = Logger.getLogger(PipeChild.class.getName());
        log.info("Configured console logging for version " + THIS_VERSION);
    }

    /**
     * run only starts the initial worker and returns; the process then lives on in that worker and
     * any it spawns.
     */
    public static void main(String[] args) throws InterruptedException {
        new PipeChild().run();
    }

    /**
     * Order matters: the protocol streams must wrap the real stdin and stdout before System.out is
     * replaced.
     */
    private PipeChild() {
        in = new JackInputStream(System.in);
        out = new JackOutputStream(System.out);

        // After this, any code that prints to System.out writes to stderr, so stray output cannot
        // corrupt the framed messages on stdout.
        System.setOut(System.err);

        // All worker threads are created in this group.
        threadGroup = new ThreadGroup("Child worker threads");
    }

    /**
     * Run loop for one worker bound to one parent thread ID; the main-flagged worker survives
     * sessionEnded and threadEnded, while other workers exit on them.
     */
    class ChildThreadTask implements Runnable 
    {
        private final long myThreadId;
        private final boolean isMainThread;
        /**
         * The condition this worker awaits when a message is meant for another thread.
         */
        final Condition inputQueueCondition = inputLock.newCondition();

        ChildThreadTask(long myThreadId, boolean isMainThread)
        {
            this.myThreadId = myThreadId;
            this.isMainThread = isMainThread;
            // Registration happens on the constructing thread, so the condition exists before the
            // new thread starts and can be signalled right away.
            conditionByParentId.put(myThreadId, inputQueueCondition);
        }

        @Override
        public void run() {
            try
            {
                log.info("Starting new ChildThreadTask on thread " + Thread.currentThread().getName());

                // Counted on start and uncounted in the finally block; the finally block exits the
                // JVM when the count reaches zero.
                workerThreadCount.incrementAndGet();

                boolean shutdown = false;

                MessageFromParent messageFromParent = null;
    
                // The only ways out of this loop are: 
                // a) shutdown commands,
                // b) an IOException when reading from the stream, or
                // c) throwing an exception in the processing of the command.
                while (!shutdown)
                {
                    try
                    {
                        // Each branch below is expected to release the lock after consuming the
                        // separator, so holding it here means a previous pass missed a release.
                        if (inputLock.isHeldByCurrentThread())
                        {
                            log.warning("inputLock is already held, even though it should have been released in the last pass through the loop. "
                                + "Previous messageFromParent: " + messageFromParent);
                        }

                        // Blocks until this thread may read; receiveCommand may then await inside,
                        // which releases and reacquires the same lock.
                        inputLockObtain();

                        try
                        {
                            messageFromParent = receiveCommand(myThreadId, true);
                            // Read under inputLock: once it is released, another reader may
                            // replace parentThreadId.
                            long messageParentThreadId = parentThreadId;

                            // Each branch reads its payload and separator while still holding the
                            // lock, releases it, and only then does the slower bridge work, so
                            // other workers can keep reading meanwhile.
                            if (messageFromParent.codeToChild == CodeToChild.shutdown)
                            {
                                // Shutting down a specific plug-in.

                                shutdown = true;

                                // The shutdown payload is a single boolean that comes before the
                                // separator.
                                boolean unsafeCalls = in.readBoolean();

                                log.info("Shutting down plug-in " + messageFromParent.quadChar.toString() + " on thread " + Thread.currentThread().getName());

                                try
                                {
                                    consumeSeparator();
                                }
                                finally
                                {
                                    inputLockRelease();
                                }

                                // Runs after releasing the lock; the finished reply is sent from
                                // inside doShutdown.
                                doShutdown(unsafeCalls, messageParentThreadId);
                            }
                            else if (messageFromParent.codeToChild == CodeToChild.sessionEnded)
                            {
                                // Shutting down a specific session.
                                log.info("Shutting down session " + messageFromParent.sessionId + " on thread " + Thread.currentThread().getName());

                                try
                                {
                                    consumeSeparator();
                                }
                                finally
                                {
                                    inputLockRelease();
                                }

                                if (pluginBridge != null)
                                {
                                    // At API version 56 or above the entry stays until this
                                    // worker's own finally block removes its ID.
                                    if (pluginBridge.getApiVersion() < 56)
                                    {
                                        // Only older plug-in API versions drop the thread mapping here.
                                        parentIdToThread.remove(messageParentThreadId);
                                    }

                                    pluginBridge.onSessionEnd(messageFromParent.sessionId);
                                }

                                // The initial worker keeps serving messages after a session ends;
                                // any other worker exits.
                                if (!isMainThread)
                                {
                                    shutdown = true;
                                }
                            }
                            else if (messageFromParent.codeToChild == CodeToChild.fileShutdown)
                            {
                                // Shutting down a specific file.
                                log.info("Shutting down file " + messageFromParent.fileId + " on thread " + Thread.currentThread().getName());

                                try
                                {
                                    consumeSeparator();
                                }
                                finally
                                {
                                    inputLockRelease();
                                }

                                // File close needs no reply to the parent here.
                                if (pluginBridge != null)
                                {
                                    pluginBridge.onFileClose(messageFromParent.sessionId, messageFromParent.fileId);
                                }
                            }
                            else if (messageFromParent.codeToChild == CodeToChild.threadEnded)
                            {
                                // Shutting down a specific thread
                                long thread_that_ended = in.readLong();
                                // This payload carries the ID of the thread that ended, which may
                                // differ from the ID in the message header.
                                log.info("Shutting down thread " + thread_that_ended + " on thread " + Thread.currentThread().getName());

                                try
                                {
                                    consumeSeparator();
                                }
                                finally
                                {
                                    inputLockRelease();
                                }

                                if (pluginBridge != null)
                                {
                                    // At version 56 or above the mapping for the ended thread is
                                    // left for that worker's finally block.
                                    if (pluginBridge.getApiVersion() < 56)
                                    {
                                        // Only older plug-in API versions drop the thread mapping here.
                                        parentIdToThread.remove(thread_that_ended);
                                    }

                                    pluginBridge.onThreadEnd(thread_that_ended);
                                }

                                // Worker threads exit when a threadEnded message reaches them.
                                if (!isMainThread)
                                {
                                    shutdown = true;
                                }
                            }
                            else
                            {
                                // Process any commands that arrive from the C++ side.
                                handleMessage(messageFromParent, parentThreadId);
                            }
                        }
                        finally
                        {
                            // This should *always* execute.
                            // This matters, because otherwise, if there's an exception in the above logic that prevents releasing the lock,
                            // then that lock stops us from ever processing another command from the framework.

                            if (inputLock.isHeldByCurrentThread())
                            {
                                // This path is reached when an exception was thrown between
                                // reading and the normal release, for example a bad separator.
                                inputLockRelease();

                                log.warning("InputLock was still held at the end of the top-level run loop; releasing. " + 
                                    "It should have been released before this. Last message from parent: " + messageFromParent);
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // Returning ends the loop; the outer finally still decrements the worker
                        // count and may exit the JVM.
                        log.log(Level.SEVERE, "Thread " + Thread.currentThread().getName() + " had an IOException. This should never happen! "
                            + "The thread will exit, which may cause FileMaker Pro to hang.", e);
                        return;
                    }
                    catch (Throwable t)
                    {
                        // Covers IllegalStateException from an unknown code or bad separator, as
                        // well as failures thrown by the bridge.
                        log.log(Level.SEVERE, "Unexpected error in top level run loop for worker thread " + Thread.currentThread(), t);
                        return;
                    }

                }

                // Reached only when the shutdown flag was set by one of the message branches.
                System.err.println("Java plug-in thread " + Thread.currentThread().getName() + " has exited; "
                    + "any further messages from C++ will result in a hang. Last message received: " + messageFromParent);
                return;
            }
            finally
            {
                // Flushing System.out and System.err forces any buffered output to be written
                // before we (potentially) shut down the process.
                System.out.flush();
                System.err.flush();

                // The count falls to zero only when this is the last running worker, and that ends
                // the process for all platforms.
                int remainingThreadCount = workerThreadCount.decrementAndGet();
                // Removes this worker's mapping, so a later message for the same parent ID starts
                // a fresh worker once a bridge exists.
                parentIdToThread.remove(myThreadId);
                if (remainingThreadCount == 0)
                {
                    log.info("Exiting JVM");
                    System.exit(0);
                }
                else
                {
                    log.info("JVM will not quit because there are " + remainingThreadCount + " thread still running");
                }
            }
        }
    }

    /**
     * Reads the first message's thread ID itself and hands the rest of that message to the initial
     * worker.
     */
    private void run()
    {
        try
        {
            log.info("Reading initial parent thread ID");

            parentThreadId = in.readLong();

            log.info("Initial parent thread ID: " + parentThreadId);

            // Setting threadForLastMessage to the new thread means its first receiveCommand call
            // skips reading a thread ID, which was already consumed above, and reads the rest of
            // that message directly.
            this.threadForLastMessage = new Thread(threadGroup, new ChildThreadTask(parentThreadId, true), INITIAL_THREAD_NAME);

            // This ensures that we'll output stack traces for any unhandled exceptions.
            this.threadForLastMessage.setUncaughtExceptionHandler(
                (t, e) -> log.log(Level.SEVERE, "An uncaught exception occurred in thread " + t.getName() + " with parent ID " + parentThreadId, e));

            parentIdToThread.put(parentThreadId, threadForLastMessage);

            this.threadForLastMessage.start();
        }
        catch (IOException e)
        {
            final String message = "Could not read from stdin; process will exit";
            log.log(Level.SEVERE, message, e);
            // Thrown on the main thread before any worker exists, so the process does not
            // continue.
            throw new IllegalStateException(message);
        }
    }


    /**
     * Caller must hold inputLock. It loops until the pending message belongs to the calling
     * thread, or checkThread is false, then reads the common header: session ID, file ID, command
     * code and QuadChar. The command-specific payload and separator are left for the caller.
     */
    private MessageFromParent receiveCommand(long whichThreadId, boolean checkThread) throws IOException
    {
        Condition inputQueueCondition;

        while (true)
        {
            if (threadForLastMessage == null)
            {
                // Nothing has arrived yet, so we just read.

                log.fine("Reading parent thread id");
                // The field is shared, so this value is only reliable while the lock is held.
                parentThreadId = in.readLong();
                log.fine("Parent thread id: " + parentThreadId);                

                threadForLastMessage = parentIdToThread.get(parentThreadId);

                if (threadForLastMessage == null)
                {
                    // Before init there is no bridge, so the reader handles the message itself;
                    // for example, if the initial worker reads ID 42, it maps 42 to itself, and
                    // later messages for 42 route to it.
                    if (pluginBridge == null)
                    {
                        // If we don't yet have a pluginBridge, then use the current thread for this.
                        threadForLastMessage = Thread.currentThread();
                    }
                    else
                    {
                        log.info("Starting new Child JVM worker for thread " + parentThreadId);
                        // The new worker registers its condition while constructed; it then
                        // contends for the lock, and because threadForLastMessage names it, it
                        // reads the body without reading a new ID.
                        threadForLastMessage = new Thread(threadGroup, new ChildThreadTask(parentThreadId, false), 
                            "Child JVM worker: " + parentThreadId);
                        threadForLastMessage.start();
                    }

                    parentIdToThread.put(parentThreadId, threadForLastMessage);
                }
            }
            else
            {
                // Same thread; so no field change.

                log.fine("Thread for last message id: " + Long.toString(threadForLastMessage.getId()));
                log.fine("Parent thread id: " + parentThreadId);
            }

            // Looked up by the caller's ID, not the message's, because this is the condition the
            // caller will wait on.
            inputQueueCondition = conditionByParentId.get(whichThreadId);

            // The message is for me or I'm not checking threads, so break, and go read its
            // code and contents.

            if (threadForLastMessage == Thread.currentThread() || !checkThread)
            {
                // With checkThread false, as used by callback, the next message is taken by the
                // caller whatever thread ID its header carries.
                break;
            }

            log.fine("Message is not for me");
            log.fine("Current thread: " + Thread.currentThread().getName());
            log.fine("Thread for last message: " + threadForLastMessage.getName());

            try
            {
                // Wake the thread the message is for, then wait until we are signalled again.
                conditionByParentId.get(parentThreadId).signal();

                // await releases inputLock while waiting and reacquires it before returning, after
                // which the loop rechecks who owns the pending message.
                inputQueueCondition.await();
            }
            catch (InterruptedException e)
            {
                // Turning the interrupt into an IOException makes the worker's run loop log it and
                // exit.
                throw new IOException("Interrupted while waiting for a response", e);
            }

            // Once we wake up, we check to see if we should continue processing.
        }

        MessageFromParent result = new MessageFromParent();

        log.fine("Reading session id");
        result.sessionId = in.readLong();
        log.fine("Session id: " + result.sessionId);

        log.fine("Reading file id");
        result.fileId = in.readLong();
        log.fine("File id: " + result.fileId);

        log.fine("Reading code to child");
        // The wire carries the enum ordinal, so constant order in CodeToChild must match the
        // parent; an out-of-range value throws ArrayIndexOutOfBoundsException.
        result.codeToChild = CodeToChild.values()[in.readShort()];
        log.fine("Command: " + result.codeToChild.name());

        log.fine("Reading QuadChar");
        result.quadChar = new QuadChar(in.readUTF16String());
        log.fine("QuadChar: " + result.quadChar.toString());

        // The thread has been used, so we clear out the field.
        threadForLastMessage = null;

        // Wakes at most one other waiting worker so that it can read the next thread ID once this
        // caller releases the lock; with checkThread false the first condition of any kind is
        // signalled.
        for (Condition condition : conditionByParentId.values()) 
        {
            if (condition != inputQueueCondition || !checkThread)
            {
                condition.signal();
                break;
            }
        }

        log.fine("Received message from PipeParent: " + result);

        return result;
    }

    /**
     * Interruptible, so an interrupted worker stops waiting instead of blocking forever.
     */
    private void inputLockObtain() throws IOException
    {
        try
        {
            inputLock.lockInterruptibly();
        }
        catch (InterruptedException e)
        {
            throw new IOException("Interrupted while waiting from input lock", e);
        }
    }

    private void inputLockRelease()
    {
        inputLock.unlock();
    }

    /**
     * Always answers the parent with finished and a zero value, even when there is no bridge to
     * shut down.
     */
    private void doShutdown(boolean unsafeCalls, long parentThreadId) throws IOException
    {
        if (pluginBridge == null)
        {
            log.warning("pluginBridge is null (presumably because of an error in init(), so shutdown call will be ignored");
        }
        else
        {
            pluginBridge.fmxShutdown(unsafeCalls, parentThreadId);
            
            // Dumps every thread's stack to stderr after shutdown, keeping it off the protocol
            // stream.
            System.err.print(LogUtils.dumpThreadStackTrace());
            
            log.info("End of PipeChild run loop");
        }

        sendMessage(CodeToParent.finished, parentThreadId, stream -> stream.writeInt(0));

        // The process exits here only on Windows.
        if (Platform.isWin())
        {
            System.exit(0);
        }
    }

    /**
     * Lets the bridge call back into the parent from a worker: sends the request, then takes the
     * very next incoming message on this thread as the reply. It must be called without inputLock
     * held, which is the case after the worker released it before calling the bridge.
     */
    public <E> E callback(CodeToParent codeToParent, long parentThreadId, PipeMessageSource messageToParent, PipeMessageReader<E> receiver)
    {
        try
        {
            sendMessage(codeToParent, parentThreadId, messageToParent);

            // Now lock the input so that this thread can read the callback result.
            inputLockObtain();

            try
            {
                MessageFromParent messageFromParent = receiveCommand(parentThreadId, false);

                // Any other code means the streams are out of step; the exception is thrown before
                // the payload is read.
                if (messageFromParent.codeToChild != CodeToChild.callbackResult)
                {
                    throw new IllegalStateException("Expected a callbackResult message from parent for message " + codeToParent + ", but received "
                        + messageFromParent + ". This error is fatal.");
                }

                E result = null;

                if (receiver != null)
                {
                    // Null receiver means the reply carries no payload, so null is returned after
                    // only the separator is read.
                    result = receiver.readMessage(in);
                }

                consumeSeparator();

                return result;
            }
            finally
            {
                inputLockRelease();
            }
        }
        catch (IOException e)
        {
            // Callers from the bridge see an unchecked exception, so pipe failure does not need
            // declaring on their signatures.
            throw new RuntimeException("IOException while reading/writing pipe to parent process. " + "This is a fatal error.", e);
        }
    }

    /**
     * Called with inputLock held and the header already read. Each branch reads its payload in
     * wire order, consumes the separator, releases the lock, and then calls the bridge; doIdle,
     * doFunction and init then reply with finished.
     */
    private void handleMessage(MessageFromParent message, long parentThreadId) throws IOException
    {
        CodeToChild codeToChild = message.codeToChild;

        if (codeToChild == CodeToChild.doIdle)
        {
            // The idle state arrives as a single byte and is widened to a short for the bridge.
            short idleState = (short) in.readByte();

            boolean unsafeCalls = in.readBoolean();

            try
            {
                consumeSeparator();
            }
            finally
            {
                inputLockRelease();
            }

            if (pluginBridge != null)
            {
                pluginBridge.fmxIdle(idleState, unsafeCalls, parentThreadId, message.sessionId);
            }

            sendMessage(CodeToParent.finished, parentThreadId, stream -> stream.writeInt(0));
        }
        else if (codeToChild == CodeToChild.doFunction)
        {
            log.info("-> doFunction started on thread " + Thread.currentThread().getName());

            short functionId = in.readShort();

            log.fine("functionId: " + functionId);

            // The parameter count is an int followed by that many longs; for example a count of 2
            // reads two longs, and a negative count throws NegativeArraySizeException.
            long[] params = new long[in.readInt()];

            for (int n = 0; n < params.length; n++)
            {
                params[n] = in.readLong();
            }

            long resultHolderToken = in.readLong();

            log.fine("resultHolderToken: " + resultHolderToken);

            boolean unsafeCalls = in.readBoolean();

            log.fine("unsafeCalls: " + unsafeCalls);

            try
            {
                consumeSeparator();
            }
            finally
            {
                inputLockRelease();
            }

            // The short result code from the bridge is sent back widened to an int.
            short resultCode = pluginBridge.doFunction(functionId, params, resultHolderToken, unsafeCalls, parentThreadId, message.sessionId, message.fileId);

            log.info("<- doFunction finished on thread " + Thread.currentThread().getName());

            sendMessage(CodeToParent.finished, parentThreadId, stream -> stream.writeInt(resultCode));
        }
        else if (codeToChild == CodeToChild.configure)
        {
            log.info("Configure called on thread " + Thread.currentThread().getName());

            boolean unsafeCalls = in.readBoolean();

            try
            {
                consumeSeparator();
            }
            finally
            {
                inputLockRelease();
            }

            // Configure sends no finished reply, unlike the other handled codes.
            if (pluginBridge == null)
            {
                log.warning("pluginBridge is null (presumably because of an error in init(), so configure call will be ignored");
            }
            else
            {
                pluginBridge.fmxDoAppPreferences(unsafeCalls, parentThreadId);
            }
        }
        else if (codeToChild == CodeToChild.init)
        {
            log.info("Init called on thread " + Thread.currentThread().getName());

            log.info("Reading api version");
            // Reads must follow the parent's write order exactly: API version, version string,
            // instance ID, unsafe flag, path, log path and application type.
            short apiVersion = in.readShort();
            log.info("API version: " + apiVersion);

            log.info("Reading version string");
            String versionString = in.readUTF16String();
            log.info("Version string: " + versionString);

            log.info("Reading instance id");
            long instanceId = in.readLong();
            log.info("Instance ID: " + instanceId);

            log.info("Reading unsafe calls");
            boolean unsafeCalls = in.readBoolean();
            log.info("Unsafe calls: " + unsafeCalls);

            log.info("Reading path info");
            String pathInfo = in.readUTF16String();
            log.info("Path info: " + pathInfo);

            String logPath = in.readUTF16String();

            log.info("Reading application type");
            short applicationType = in.readShort();
            log.info("Application type: " + applicationType);

            try
            {
                consumeSeparator();
            }
            finally
            {
                inputLockRelease();
            }

            short resultCode;

            try
            {
                log.info("Init called with sessionId " + message.sessionId);

                // Passing this lets the bridge reach callback; once assigned, receiveCommand
                // starts dedicated workers for new parent thread IDs.
                pluginBridge = new PluginBridge2(this, pathInfo, logPath, applicationType, apiVersion, versionString, instanceId, unsafeCalls, parentThreadId);

                // If we made it this far, then success.

                resultCode = apiVersion;
            }
            catch (BadApiVersionException e)
            {
                resultCode = BAD_VERSION;
            }
            catch (Throwable t)
            {
                log.log(Level.SEVERE, "Unexpected error while creating PluginBridge", t);
                resultCode = BAD_VERSION;
            }

            // Copied into a final local so the lambda below can capture it.
            final short finalResultCode = resultCode;
            sendMessage(CodeToParent.finished, parentThreadId, stream -> stream.writeInt(finalResultCode));
        }
        else
        {
            // Thrown while inputLock is still held; the run loop's finally block releases it and
            // the worker then exits.
            throw new IllegalStateException("No child handler for code: " + codeToChild);
        }
    }

    /**
     * Every message ends with a -1 byte, so any other value means the payload reads above took too
     * few or too many bytes.
     */
    private void consumeSeparator() throws IOException
    {
        byte separator = in.readByte();

        if (separator != -1)
        {
            throw new IllegalStateException("Expected a -1 separator byte, but received " + separator 
                + ". This probably indicates that the child did not consume the entire message.");
        }
    }

    /**
     * Holds the common header fields that receiveCommand reads for every message.
     */
    class MessageFromParent
    {
        CodeToChild codeToChild;
        QuadChar quadChar;
        long sessionId;
        long fileId;

        @Override
        public String toString()
        {
            return "MessageFromParent{" +
                "codeToChild=" + codeToChild +
                ", quadChar=" + quadChar +
                ", sessionId=" + sessionId +
                ", fileId=" + fileId +
                '}';
        }
    }

    /**
     * Writes one framed message: parent thread ID, -1 byte, command ordinal as a short, optional
     * payload, and a closing -1 byte, then flushes so that the parent does not wait on buffered
     * bytes.
     */
    private void sendMessage(CodeToParent codeToParent, long parentThreadId, @Nullable PipeMessageSource source)
        throws IOException
    {
        synchronized (outputLock)
        {
            // First, write the parent thread ID.
            log.fine("Writing parent thread ID " + parentThreadId);
            out.writeLong(parentThreadId);

            log.fine("Writing separator after the parent thread ID");
            out.writeByte((byte) -1);

            log.info("Sending message to parent: " + codeToParent + ", parent thread ID " + parentThreadId +
                " from thread " + Thread.currentThread().getName());

            // Now write the code we're calling back with.
            out.writeShort((short) codeToParent.ordinal());

            if (source != null)
            {
                source.writeTo(out);
            }

            log.fine("Writing separator for " + codeToParent.name() + " command");
            out.writeByte((byte) -1);

            // Flushing inside the lock keeps each reply whole and sends it before another thread
            // can write.
            out.flush();
        }
    }
}
