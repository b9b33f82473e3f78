/*
 * Tests for the singleton ANRDetector, run under Robolectric with a security manager that turns
 * System.exit into a recorded status plus a SecurityException, so a detected hang can be asserted
 * without ending the test JVM. Each test installs or creates the detector, calls start, and then
 * either lets the watched looper run its queued pings or starves it. The tests observe the
 * background loop in two ways: through mSupervisorRunnable.isIdle, and by finding a thread whose
 * stack holds a Watchdog frame. setUp and tearDown clear the static instance and stop any live
 * loop, so no loop carries over between tests.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.security.Permission;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ANRDetectorTest
{
    /**
     * Written by the security manager on the exit-calling thread and polled from the test thread,
     * so it is volatile; null means no exit was attempted.
     */
    private volatile Integer exitStatus;

    @Before
    public void setUp()
    {
        ANRDetector.instance = null;
        // Empty checkPermission allows everything else, including the tearDown call that removes
        // this manager.
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(Permission permission)
            {
            }

            @Override
            public void checkExit(int status)
            {
                exitStatus = status;
                // Throwing stops the exit, so the test JVM survives a kill path.
                throw new SecurityException("exit blocked");
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException
    {
        try
        {
            Thread loop = loopThread();
            if (loop != null)
            {
                loop.interrupt();
            }
            // Fails tearDown if the interrupted loop has not left Watchdog code within two
            // seconds.
            await(() -> loopThread() == null, 2000);
        }
        finally
        {
            // Runs in finally so a failed wait still restores normal exit and a null singleton.
            System.setSecurityManager(null);
            ANRDetector.instance = null;
        }
    }

    @Test
    public void createKeepsOneDetectorAndStartLoopsOffTheMainThreadPingingIt() throws InterruptedException
    {
        ANRDetector.create();
        ANRDetector first = ANRDetector.instance;
        ANRDetector.create();
        assertSame(first, ANRDetector.instance);

        ANRDetector.start();
        await(ANRDetectorTest::loopActive, 2000);
        assertNotSame(Looper.getMainLooper().getThread(), loopThread());
        // The first ping reaches the main looper after the one-second interval.
        await(() -> !shadowOf(Looper.getMainLooper()).isIdle(), 3000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startBeforeCreateThrows()
    {
        // start dereferences the static instance, so it fails with NullPointerException while that
        // instance is still null.
        assertThrows(NullPointerException.class, ANRDetector::start);
    }

    @Test
    public void answeredPingsKeepTheAppAlive() throws InterruptedException
    {
        ANRDetector.instance = new ANRDetector(Looper.getMainLooper(), 1, 0);
        ANRDetector.start();
        // A wake-up before the ping has run is no answer.
        await(() -> !shadowOf(Looper.getMainLooper()).isIdle(), 2000);
        // Reads the head of the main queue by reflection; the ping is assumed to be the only
        // message there, and its callback is the object waited on.
        Runnable ping = ReflectionHelpers.<Message>getField(Looper.getMainLooper().getQueue(), "mMessages").getCallback();
        synchronized (ping)
        {
            ping.notifyAll();
        }
        Thread.sleep(100);

        // Idles the main looper every 10 ms for 2.5 s, so each ping queued in that time runs and
        // is answered.
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(exitStatus);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(loopActive());
    }

    @Test
    public void unansweredPingKillsTheApp() throws InterruptedException
    {
        ANRDetector.instance = new ANRDetector(Looper.getMainLooper(), 1, 0);
        ANRDetector.start();

        // Nothing idles the main looper, so the ping never runs and the exit path fires.
        await(() -> exitStatus != null, 5000);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, (int) exitStatus);
    }

    @Test
    public void secondStartWhileLoopingQueuesNoSecondLoop() throws InterruptedException
    {
        ANRDetector.instance = new ANRDetector(Looper.getMainLooper(), 1, 1);
        ANRDetector.start();
        await(ANRDetectorTest::loopActive, 2000);
        ANRDetector.start();

        // Interrupting the Watchdog thread is how a loop is ended from outside.
        loopThread().interrupt();
        await(() -> !loopActive(), 2000);
        // A queued second loop would start on the executor as soon as the first one ends.
        Thread.sleep(500);
        assertFalse(loopActive());
        assertNull(loopThread());
    }

    @Test
    public void watchesItsOwnLooperWithItsOwnTimeout() throws InterruptedException
    {
        HandlerThread watched = new HandlerThread("watched");
        watched.start();
        // Has no permits, so a task that acquires it blocks the watched looper until finally
        // releases one.
        Semaphore release = new Semaphore(0);
        try
        {
            ANRDetector.instance = new ANRDetector(watched.getLooper(), 1, 0);
            ANRDetector.start();

            // The main looper is never idled here: only the watched looper answers.
            Thread.sleep(2500);
            assertNull(exitStatus);
            assertTrue(loopActive());

            // Blocks the watched looper's thread, so the next ping goes unanswered.
            new Handler(watched.getLooper()).post(release::acquireUninterruptibly);
            // Well before the default four seconds.
            await(() -> exitStatus != null, 3000);
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        }
        finally
        {
            // Frees the blocked task so quit can stop the HandlerThread, even when an assertion
            // failed.
            release.release();
            watched.quit();
        }
    }

    @Test
    public void interruptedLoopStopsAndStartRunsItAgain() throws InterruptedException
    {
        ANRDetector.instance = new ANRDetector(Looper.getMainLooper(), 1, 1);
        ANRDetector.start();
        await(ANRDetectorTest::loopActive, 2000);

        loopThread().interrupt();
        await(() -> !loopActive(), 2000);

        ANRDetector.start();
        await(ANRDetectorTest::loopActive, 2000);
    }

    private static boolean loopActive()
    {
        // Throws NullPointerException if no detector is installed.
        return !ANRDetector.instance.mSupervisorRunnable.isIdle();
    }

    /**
     * The thread running a watchdog loop, or null when none does.
     */
    private static Thread loopThread()
    {
        // Scans all live threads for a stack frame in Watchdog; if several match, whichever the
        // map yields first is returned.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals(Watchdog.class.getName())))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    private static void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean())
        {
            // The condition is checked before the deadline, so a condition already true never
            // fails even with a zero timeout.
            assertTrue("condition not met in " + timeoutMillis + " ms", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
