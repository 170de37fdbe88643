/*
 * Checks which thread each task executor runs its tasks on: the callback executor uses a thread
 * other than the main one, BackgroundTask runs on a thread named "backgroundtask", and
 * MainThreadExecutor posts to the main looper. The queue holds the thread of each run, and since
 * Robolectric's main looper runs posted work only when idled, the last check must drain it
 * explicitly.
 */
package com.xiaomi.gamecenter.sdk.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.gamecenter.sdk.support.BackgroundTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorsTest {

    @Test
    public void executorsRunTasksOnTheirThreads() throws Exception {
        BlockingQueue<Thread> ran = new ArrayBlockingQueue<>(3);
        Runnable record = () -> ran.add(Thread.currentThread());

        TaskExecutors.getInstance().getCallbackExecutor().execute(record);
        Thread callback = ran.poll(5, TimeUnit.SECONDS);
        assertNotEquals(Looper.getMainLooper().getThread(), callback);

        BackgroundTask.getInstance().post(record);
        assertEquals("backgroundtask", ran.poll(5, TimeUnit.SECONDS).getName());

        new TaskExecutors.MainThreadExecutor().execute(record);
        // The task has only been posted, so nothing arrives within 200 ms until the test idles the
        // main looper.
        assertNull(ran.poll(200, TimeUnit.MILLISECONDS)); // posted, runs when the main looper does
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ran.poll(1, TimeUnit.SECONDS));
    }
}
