package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/** Stand-in for Minecraft's Util: the background I/O pool and memoised functions. */
public final class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(task -> {
        // Every worker gets the same name here, while Minecraft numbers each one.
        Thread thread = new Thread(task, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }

    public static <T, R> Function<T, R> memoize(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return key -> cache.computeIfAbsent(key, function);
    }
}
