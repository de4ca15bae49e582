// Stand-in for Minecraft 1.20.1's ThreadExecutor (not the real game): a task queue that the host runs
// once a tick.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_1255<R extends Runnable> implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Queued from any thread; runs at the next tick. */
    @Override
    public void execute(Runnable runnable) {
        // Always queued here. The game runs the task at once when called on its own thread.
        tasks.add(runnable);
    }

    /** The host's part: runs the tasks queued before this call. */
    public void runTasks() {
        int count = tasks.size();
        for (int i = 0; i < count; i++) {
            Runnable task = tasks.poll();
            if (task == null) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
