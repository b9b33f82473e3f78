package unnamed;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class that starts a watchdog to detect UI locks
 */

public class ANRDetector
{
    /**
     * Timeout before application killed
     */
    private static final int TIMEOUT_SECONDS = 4;

    /**
     * Seconds between each watchdog firing
     */
    private static final int INTERVAL_SECONDS = 1;

    /**
     * Watchdog instance to hook events at the main thread
     */
    public final Watchdog mSupervisorRunnable;

    /**
     * Thread instance to run main Watchdog
     */
    private ExecutorService mExecutor;

    /**
     * Static instance
     */
    static ANRDetector instance;

    /**
     * Each detector owns a single-thread executor, so at most one watchdog loop runs on it at a
     * time.
     */
    public ANRDetector(final Looper watchDogLooper, final int timeoutSeconds, final int intervalSeconds)
    {
        mExecutor = Executors.newSingleThreadExecutor();
        mSupervisorRunnable = new Watchdog(watchDogLooper, timeoutSeconds, intervalSeconds);
    }

    /**
     * Create static instance
     */
    public static void create()
    {
        // Only the first call builds the instance; later calls keep the existing looper and
        // timings.
        if (instance == null)
        {
            instance = new ANRDetector(Looper.getMainLooper(), TIMEOUT_SECONDS, INTERVAL_SECONDS);
        }
    }

    /**
     * Loop polling main thread event until application dies
     */
    public synchronized static void start()
    {
        // Requires create() to have run first; otherwise instance is null and this throws.
        synchronized (instance.mSupervisorRunnable)
        {
            // Execute only while the loop is idle.
            if (instance.mSupervisorRunnable.isIdle()) // Prevent double start
            {
                // The loop runs on the executor thread, never on the watched main thread.
                instance.mExecutor.execute(instance.mSupervisorRunnable);
            }
        }
    }
}
