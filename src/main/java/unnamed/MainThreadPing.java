package unnamed;

/**
 * Ping class to call and wait for main thread respond
 */

class MainThreadPing implements Runnable
{
    private boolean responded;

    synchronized boolean hasResponded()
    {
        return responded;
    }

    @Override
    public synchronized void run()
    {
        // Runs on the watched looper; notifyAll wakes the watchdog waiting on this ping.
        this.responded = true;
        this.notifyAll();
    }
}
