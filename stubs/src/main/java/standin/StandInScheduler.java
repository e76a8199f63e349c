// Stand-in server: the org.bukkit.scheduler.BukkitScheduler. Time is a tick count that moves only when the server
// advances it (StandInServer.settle/advance). Main-thread tasks run on the server's main thread when their tick
// comes; asynchronous ones are handed to a pool then. A task that throws prints one line; the others go on.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> pending = new ArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final AtomicInteger threadNumber = new AtomicInteger();
    private final ExecutorService pool;
    private volatile long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
        this.pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StandIn Async #" + threadNumber.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        }
        Task task = new Task(nextId.getAndIncrement(), plugin, body, async, period);
        synchronized (pending) {
            task.nextRun = currentTick + Math.max(0, delay);
            pending.add(task);
        }
        return task;
    }

    void cancelTasks(Plugin plugin) {
        synchronized (pending) {
            new ArrayList<>(pending).stream().filter(task -> task.owner == plugin).forEach(Task::cancel);
        }
    }

    void cancelAll() {
        synchronized (pending) {
            new ArrayList<>(pending).forEach(Task::cancel);
        }
    }

    /** Runs (or hands to the pool) every task due at the current tick; true when there was one. */
    boolean runDue() {
        boolean ran = false;
        Task task;
        while ((task = nextDue()) != null) {
            ran = true;
            if (task.async) {
                runAsync(task::run);
            } else {
                task.run();
            }
        }
        return ran;
    }

    private Task nextDue() {
        synchronized (pending) {
            Task due = pending.stream().filter(task -> task.nextRun <= currentTick)
                    .min(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id))
                    .orElse(null);
            if (due != null) {
                if (due.period > 0) {
                    due.nextRun = currentTick + due.period;
                } else {
                    pending.remove(due);
                }
            }
            return due;
        }
    }

    /** Whether a task that runs once (not a repeating one) is due within the given number of ticks. */
    boolean onceDueWithin(long ticks) {
        synchronized (pending) {
            return pending.stream().anyMatch(task -> task.period <= 0 && task.nextRun <= currentTick + ticks);
        }
    }

    void nextTick() {
        currentTick++;
    }

    /** Runs work on the pool off the main thread (asynchronous tasks, the chat event). */
    Future<?> runAsync(Runnable work) {
        asyncRunning.incrementAndGet();
        return pool.submit(() -> {
            try {
                work.run();
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
    }

    /**
     * Waits until the pool and CompletableFuture work are idle (the common pool, or, with a parallelism of 1, the
     * thread-per-task threads, found by their CompletableFuture frames).
     */
    void awaitAsync() {
        while (asyncRunning.get() > 0 || !commonPoolIdle() || completableFutureThreadBusy()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean commonPoolIdle() {
        ForkJoinPool common = ForkJoinPool.commonPool();
        return common.isQuiescent() && common.getQueuedSubmissionCount() == 0;
    }

    private static boolean completableFutureThreadBusy() {
        if (ForkJoinPool.getCommonPoolParallelism() > 1) {
            return false;
        }
        String futureClass = CompletableFuture.class.getName() + "$";
        Thread self = Thread.currentThread();
        for (var entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            StackTraceElement[] frames = entry.getValue();
            if (thread == self) {
                continue;
            }
            if (frames.length == 0 && thread.getName().matches("Thread-\\d+")) {
                return true; // started a moment ago and not yet running its task
            }
            for (StackTraceElement frame : frames) {
                if (frame.getClassName().startsWith(futureClass) && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Stops the pool, letting work under way finish for a few seconds. */
    void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable body;
        private final boolean async;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable body, boolean async, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.async = async;
            this.period = period;
        }

        void run() {
            if (cancelled) {
                return;
            }
            try {
                body.run();
            } catch (Throwable t) {
                server.printError("Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        /** The task does not run again (a run already under way finishes). */
        public void cancel() {
            cancelled = true;
            synchronized (pending) {
                pending.remove(this);
            }
        }
    }
}
