/*
 * Base for setup tasks run as Runnables, with at most one current task held in the static current
 * field. Subclass create methods stop the current task before replacing it. stop cancels the
 * task's Future, runs cleanup, and clears current only if it still points at this task.
 */
package ble.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/*
 * 任务基类，同一时间只有一个当前任务
 * */
public abstract class BaseTask implements Runnable {

    public static BaseTask current;
    /**
     * Shared by all tasks; ListDeviceApTask stores its Bluetooth devices here under bleDevice.
     */
    public static final Map<String, Object> cache = new ConcurrentHashMap<>();
    public Future<?> future;

    public static BaseTask getInstance() {
        return current;
    }

    public static Object getCache(String key) {
        return cache.get(key);
    }

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    public void stop() {
        // cancel(true) interrupts the running thread, which cuts a sleeping scan short.
        if (future != null) future.cancel(true);
        cleanup();
        if (current == this) current = null;
    }

    public void cleanup() {
        future = null;
    }
}
