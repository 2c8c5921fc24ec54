/*
 * Holds two process-wide executors, each created on first use with double-checked locking. The
 * volatile field is read once without a lock; only a null read takes the class lock and checks
 * again, so concurrent first callers all get one instance. Nothing in this class shuts either one
 * down, and both use daemon threads, so neither keeps the JVM alive.
 */
package dev.talrorix.bedrock.transport;

import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared networking for the Bedrock stack: one small event loop group for the channels, and one
 * cached pool for blocking work. Both are created lazily.
 */
public final class NetLoops {

    private static volatile EventLoopGroup group;
    private static volatile ExecutorService worker;

    private NetLoops() {
    }

    public static EventLoopGroup group() {
        EventLoopGroup current = group;
        if (current == null) {
            synchronized (NetLoops.class) {
                current = group;
                if (current == null) {
                    // Two NIO event loops with daemon threads; the LAN discovery and RakNet ping
                    // channels run on this group.
                    current = new MultiThreadIoEventLoopGroup(2,
                            new DefaultThreadFactory("Talrorix Bedrock", true),
                            NioIoHandler.newFactory());
                    group = current;
                }
            }
        }
        return current;
    }

    /**
     * Returns one loop from the group, chosen in Netty's round-robin order.
     */
    public static EventLoop nextLoop() {
        return group().next();
    }

    /** Unbounded cached pool of daemon threads. */
    public static ExecutorService worker() {
        ExecutorService current = worker;
        if (current == null) {
            synchronized (NetLoops.class) {
                current = worker;
                if (current == null) {
                    // Shared by the factory, so worker threads are numbered 1, 2, 3 in creation
                    // order.
                    AtomicInteger count = new AtomicInteger();
                    ThreadFactory factory = runnable -> {
                        Thread thread = new Thread(runnable,
                                "Talrorix net worker " + count.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    };
                    current = Executors.newCachedThreadPool(factory);
                    worker = current;
                }
            }
        }
        return current;
    }
}
