package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Thread setup to run on a timer loop, which kills the application when timeout occurs
 */

class Watchdog implements Runnable
{
    /**
     * Seconds between each watchdog firing
     */
    private int intervalSeconds;

    /**
     * Timeout before application killed
     */
    private int timeoutSeconds;

    /**
     * True while the watchdog loop is not active, false while it is looping
     */
    private volatile boolean idle = true;

    /**
     * Handler instance to poll main thread.
     */
    private Handler handler;

    /**
     * Construct ANR Supervisor
     *
     * @param watchDogLooper  Target Looper to post watchdog on
     * @param timeoutSeconds  Seconds before application kill on ANR
     * @param intervalSeconds Seconds between each watchdog
     */
    public Watchdog(final Looper watchDogLooper, final int timeoutSeconds, final int intervalSeconds)
    {
        this.handler = new Handler(watchDogLooper);

        this.timeoutSeconds = timeoutSeconds;
        this.intervalSeconds = intervalSeconds;
    }

    /**
     * Get whether the watchdog may be started
     *
     * @return <code>true</code> Loop not active<br> <code>false</code> Loop currently active
     */
    synchronized boolean isIdle()
    {
        return idle;
    }

    @Override
    public void run()
    {
        // Cleared on entry so isIdle() reports an active loop.
        idle = false;
        while (!Thread.interrupted())
        {
            try
            {
                // With an interval of 1, a ping is posted about once per second plus the response
                // time.
                Thread.sleep(intervalSeconds * 1000);
                MainThreadPing mainThreadPing = new MainThreadPing();

                // The lock is taken before posting, so the ping cannot finish before wait(); run()
                // blocks until wait() releases the lock.
                synchronized (mainThreadPing)
                {
                    handler.post(mainThreadPing);

                    // Waits at most timeoutSeconds (4 gives 4000 ms); hasResponded() decides, not
                    // the wake reason.
                    long deadline = System.nanoTime() + timeoutSeconds * 1000000000L;
                    mainThreadPing.wait(timeoutSeconds * 1000);
                    long remaining;
                    while (!mainThreadPing.hasResponded() && (remaining = deadline - System.nanoTime()) > 0)
                    {
                        mainThreadPing.wait(remaining / 1000000 + 1);
                    }

                    if (!mainThreadPing.hasResponded()) // Mainthread did not respond in time
                    {
                        android.os.Process.killProcess(android.os.Process.myPid()); // Mainthread blocked for too long, kill the application
                        System.exit(0);
                    }
                }
            }
            catch (InterruptedException eInterrupted)
            {
                // Interruption during sleep or wait ends the loop, and the flag below marks it
                // idle again.
                break;
            }
        }
        idle = true;
    }
}
