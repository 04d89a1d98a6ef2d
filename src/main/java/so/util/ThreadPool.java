package so.util;

/**
 * Starts the background workers of the library.
 */
public final class ThreadPool {

    private ThreadPool() {
    }

    /**
     * Runs the task on a new daemon thread, so that a worker never keeps the program alive.
     */
    public static void startThread(int priority, Runnable task) {

        // Named after the task's class, so threads of one kind can be found by name.
        Thread thread = new Thread(task, task.getClass().getName());
        // Must come before start(), which would otherwise throw IllegalThreadStateException.
        thread.setDaemon(true);
        // Must lie between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY, or this throws
        // IllegalArgumentException.
        thread.setPriority(priority);
        thread.start();
    }
}
