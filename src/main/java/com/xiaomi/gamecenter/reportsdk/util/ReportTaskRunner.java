/*
 * Schedules report work. Runnables posted under a thread name run one at a time, in submission
 * order, on a lazily created named thread. ReportEvent runnables skip these queues and go to
 * ReportThreadPool instead. The static queues map holds one SerialWorker per name and is guarded
 * by synchronizing on the map. Each SerialWorker keeps its current TaskThread in its worker field.
 * A TaskThread drains its task list, then waits on its lock and stops itself after an idle timeout
 * with no new work; the next enqueue then sees running false or worker null and starts a fresh
 * thread.
 */
package com.xiaomi.gamecenter.reportsdk.util;

import android.text.TextUtils;

import com.xiaomi.gamecenter.reportsdk.ReportEvent;

import java.util.HashMap;
import java.util.Vector;

/**
 * 任务调度，保证同一个线程的任务顺序执行
 */
public final class ReportTaskRunner {

    /**
     * 协调不同线程中相关任务的实现，工作线程有60秒的闲置时间
     * 超过这个时间没有任务需要处理，就会销毁这个工作线程，
     * 再有请求到来的时候，就会重新创建此线程。
     */
    public static HashMap<String, SerialWorker> queues = new HashMap<String, SerialWorker>(2);

    public static void execute(Runnable r) {
        ReportThreadPool.getInstance().execute(r);
    }

    public static void post(String threadName, Runnable r, int priority) {
        // ReportEvent runnables never reach a serial queue, so threadName and priority are ignored
        // for them. Only type 0 events are run; any other type is returned without being
        // scheduled.
        if (r instanceof ReportEvent) {
            ReportEvent event = (ReportEvent) r;
            int type = event.getType();
            if (type == 0) {
                int eventType = event.getEventType();
                // These three event type values go to the 3-thread background pool. Every other
                // type 0 event goes to the main pool.
                if (eventType == 1 || eventType == 4142 || eventType == 20) {
                    ReportThreadPool.getInstance()
                            .executeBackground(r);
                } else {
                    execute(r);
                }
            }
            return;
        }

        // Locking on the map makes the lookup and creation atomic, so two callers with the same
        // name share one SerialWorker. Entries are never removed from the map.
        synchronized (queues) {
            SerialWorker worker = queues.get(threadName);
            if (worker == null) {
                // Each new worker asks for a 60-second idle timeout. The constructor validates
                // both the timeout and the priority.
                worker = new SerialWorker(60 * 1000, priority, threadName);
                queues.put(threadName, worker);
            }
            worker.enqueue(r);
        }
    }

    /**
     * Owns the current TaskThread for one thread name and replaces it when it has stopped. Its
     * worker field is written both by callers and by the exiting thread.
     */
    public static class SerialWorker {

        /**
         * 工作线程的闲置时间，默认是60秒
         */
        public long idleTimeout = 60 * 1000;

        /**
         * 任务处理线程
         */
        public TaskThread worker;
        /**
         * Fallback priority, used when the requested one is outside
         * Thread.MIN_PRIORITY..Thread.MAX_PRIORITY (1..10).
         */
        public int priority = 3;
        public String threadName;

        public SerialWorker() {

        }

        public SerialWorker(long idleTimeout, int priority, String threadName) {
            // For example, a priority of 0 or 11 becomes 3, while 5 is kept.
            if (priority >= Thread.MIN_PRIORITY && priority <= Thread.MAX_PRIORITY) {
                this.priority = priority;
            } else {
                this.priority = 3;
            }

            // Timeouts shorter than 60 seconds are raised to 60 seconds. For example, 5000 becomes
            // 60000.
            if (idleTimeout < 60 * 1000) {
                this.idleTimeout = 60 * 1000;
            } else {
                this.idleTimeout = idleTimeout;
            }

            this.threadName = threadName;
        }

        /**
         * Ensures a thread exists first, so that the task is normally handed to a running
         * TaskThread.
         */
        public void enqueue(Runnable r) {
            startThread();
            if (worker != null) {
                worker.submit(r);
            }
        }

        /**
         * Builds a thread both when none exists and when the current one has left its loop. The
         * name is set only for a non-empty threadName, and the priority is applied before start().
         */
        private void startThread() {

            if (worker == null) {
                // 尚未初始化工作线程，则进行初始化并启动
                worker = new TaskThread();
                if (!TextUtils.isEmpty(threadName)) {
                    worker.setName(threadName);
                }
                worker.setPriority(priority);
                worker.start();
            } else if (!worker.running) {
                // 已经初始化但线程停止运行，则初始化新的工作线程并启动
                worker = null;
                worker = new TaskThread();
                if (!TextUtils.isEmpty(threadName)) {
                    worker.setName(threadName);
                }
                worker.setPriority(priority);
                worker.start();
            }
        }

        /**
         * 单独的一次任务工作线程
         */
        public class TaskThread extends Thread {

            /**
             * Holds pending tasks in first-in, first-out order.
             */
            public Vector<Runnable> tasks = new Vector<Runnable>(5);
            public Object lock = new Object();
            /**
             * Set to false only when the thread times out while idle. submit and startThread read
             * it to decide whether a replacement thread is needed.
             */
            public volatile boolean running = true;

            public void submit(Runnable r) {
                synchronized (lock) {
                /*
                 * 任务进入队列，唤醒工作线程。wait()操作时会将线程锁释放，并被加入到线程队列中，
                 * 在队列中等待。此处唤醒代码执行前需进行显示加锁，否则抛异常。
                 */
                    // A thread already stopped for idleness would never run it: hand it to a new worker.
                    if (!running) {
                        // Calls the outer SerialWorker.enqueue. Because running is false,
                        // startThread builds a replacement thread, which receives this task.
                        enqueue(r);
                        return;
                    }
                    // Adding and notifying under the lock that run waits on lets notifyAll wake a
                    // waiting thread at once, instead of leaving the task until the idle timeout
                    // ends.
                    tasks.add(r);
                    lock.notifyAll();
                }
            }

            // 工作线程执行具体的任务
            public void run() {
                while (running) {
                    if (tasks.size() > 0) {
                        // The head is read here and removed only after it runs, so tasks execute
                        // strictly in submission order.
                        Runnable runnable = tasks.firstElement();
                        try {
                            // Any Throwable from a task is printed and swallowed, so one failing
                            // task does not stop the thread or the tasks queued behind it.
                            runnable.run();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        tasks.remove(0);
                    }

                    // 再次检查目前的任务数量，若为0则考虑销毁或者等待
                    if (tasks.size() == 0) {
                        synchronized (lock) {
                            try {
                                // 记录当前的闲置时间
                                long time = System.currentTimeMillis();

                                // 等待，若无唤醒，则最多等待空闲时间
                                lock.wait(idleTimeout);

                                // 等待后检查任务数量，若依然为0，说明需要销毁此线程
                                if (tasks.size() <= 0) {
                                    // 闲置时间已超过最大允许时间
                                    if (System.currentTimeMillis() - time >= idleTimeout) {
                                        // A wake-up before the full timeout, with still no tasks,
                                        // keeps the thread alive. For example, if it is woken
                                        // after 10 seconds of a 60-second timeout, it loops and
                                        // waits again.
                                        running = false;
                                    }
                                }
                            } catch (Throwable e) {
                                // 被唤醒往往是加入了任务，若唤醒时出现异常，极有可能其他代码抛出异常
                            }

                            if (!running) {
                                break;
                            }
                        }
                    }
                }

                tasks.clear();
                // Synchronizes on queues, the same lock post holds while it calls enqueue, so
                // clearing worker cannot interleave with a post for this name.
                synchronized (queues) {
                    // Only clear itself: enqueue may already have started a new worker.
                    if (worker == this) {
                        worker = null;
                    }
                }
            }
        }
    }
}
