/*
 * Keeps a do-nothing task running until a deadline fixed at construction (20 s by default), or
 * until it is cancelled or interrupted, then returns a null error.
 */
package cfm.device.task;

import util.ErrorCode;

public class NullTask extends DeviceTask<ErrorCode, Integer> {

    final long timeToDie;

    public NullTask() {
        this(20000);
    }

    public NullTask(int timeToLive) {
        timeToDie = System.currentTimeMillis() + timeToLive;
    }

    @Override
    protected ErrorCode doInBackground() {
        workerThread = Thread.currentThread();
        // Checks once a second, so a cancel or the deadline can take up to a second to be noticed.
        while (System.currentTimeMillis() < timeToDie && !isCancelled()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                break;
            }
        }
        return null;
    }
}
