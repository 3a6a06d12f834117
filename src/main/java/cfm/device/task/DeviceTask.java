package cfm.device.task;

import cfm.MasterTask;
import cfm.device.LinkingDevice;
import cfm.message.Message;
import cfm.portal.Link;
import cfm.portal.MessageListener;
import cfm.portal.SerialLink;
import cfm.viewer.TextViewer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import util.ErrorCode;
import util.Hex;

/**
 * Base of all device operations. It wraps doInBackground in a FutureTask so the task can be run,
 * awaited and cancelled, and it gathers link messages into a bounded queue.
 */
public abstract class DeviceTask<T, V> implements RunnableFuture<T>, MessageListener {

    private static final String newLine = System.getProperty("line.separator");
    BlockingQueue<Message> messageQueue;
    FutureTask<T> future;
    protected Thread workerThread = null;        //set in doInBackground of any task that actually runs
    TextViewer display;
    Link link;
    boolean isTerminated = false;
    Message reply;
    Message request;
    /**
     * Volatile because the thread completing the future writes it while other threads poll
     * isFinished.
     */
    volatile Boolean finished = Boolean.FALSE;
    ErrorCode error = null;

    public DeviceTask() {
        // Holds at most 7 unread messages. An eighth add throws, and recieveLinkMessage then
        // terminates the task.
        messageQueue = new ArrayBlockingQueue<Message>(7);
        display = MasterTask.getInstance().getDisplay();

        Callable<T> callable = new Callable<T>() {
            @Override
            public T call() throws Exception {
                String s = "Task has begun execution: " + DeviceTask.this.getClass().getSimpleName() + " :  " + Thread.currentThread().getName();
                display.println(s);
                System.out.println(s);
                return DeviceTask.this.doInBackground();
            }
        };

        // FutureTask.done runs after a normal end, an exception or a cancellation, so done() and
        // finish() run in every case. A RuntimeException from them is logged, not thrown into the
        // completing thread.
        future = new FutureTask<T>(callable) {
            @Override
            protected void done() {
                try {
                    DeviceTask.this.done();
                } catch (RuntimeException ex) {
                    if (display != null) {
                        display.println("------Done method of " + DeviceTask.this.toString() + "created an exception: ------- \r\n" + ex.toString());
                    }
                    Logger.getLogger(DeviceTask.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
    } //end DeviceTask constructor

    //************************************************************************
    //
    //    Abstract Background Task REQUIRED
    //
    //************************************************************************
    //Subclasses implement doInBackground so the class can be run as a Future
    protected abstract T doInBackground() throws Exception;

    @Override
    public void recieveLinkMessage(Message message) {
        // A full queue discards the message and schedules termination of the task
        try {
            // add throws when the queue is full, unlike offer, and that exception is what starts
            // termination.
            messageQueue.add(message);
        } catch (IllegalStateException ex) {
            Logger.getLogger(DeviceTask.class.getName()).log(Level.SEVERE, null, ex);
            link.removeMessageListener(this);
            display.println(Thread.currentThread().getName() + ": Message queue full. Data lost. Scheduling Termination");
            // This only sets a flag. The running task notices it where its wait code checks
            // isTerminated, as PlusTask.waitForReply does.
            isTerminated = true;
        }
    }

    //-------------------  UTILITIES --------------------------------------------

    void getNextReply(int timeOut) throws InterruptedException {

        // put the timeLeft into 50 millisecond blocks of time for looping
        reply = null;                   //Reply will be forced case for success or null event
        // Waits about timeOut ms for the next message and leaves it in reply, or null if none
        // arrives. Values below 25 are raised to 25 so at least one poll happens.
        if (timeOut < 25) {
            timeOut = 25;
        }   //at least look for a message
        int splitTime; //split the time in two equal halves when mostly no timeOut.  Larger if more timeOut.
        // For timeOut 80, splitTime is 40 and the loop window is 40, which is one round. For 1000,
        // splitTime is 50 and the window is 950, which is 19 rounds of a 25 ms poll plus a 25 ms
        // sleep.
        if (timeOut < 100) {
            splitTime = timeOut / 2;
        } else {
            splitTime = 50;
        }
        timeOut -= splitTime;
        for (int time = 0; time < timeOut; time += 50) {   //only one loop for short times
            reply = messageQueue.poll(25, TimeUnit.MILLISECONDS);    //return with good message fast
            if (reply != null) {
                break;
            }
            Thread.sleep(25);
        }

        if (reply == null) {
            display.println(": got null in " + timeOut + " milliseconds.  Sleep " + splitTime + "milliseconds");
            // After the split-time sleep, a non-blocking poll picks up a message that arrived
            // late.
            Thread.sleep(splitTime);
            reply = messageQueue.poll();
            if (reply == null) {
                display.print(": returning NULL after sleeping." + newLine);
            } else {
                display.print(": returning MESSAGE after sleeping" + Hex.toHexString(reply.getData()) + newLine);

                // print the last 32 timeStamps and notice when there is a roll over in the index
                long[] timeList = null;
                int timeIndex = 0;
                if (link instanceof LinkingDevice)  {
                    LinkingDevice linkingDevice = (LinkingDevice) link;
                    // copyOf pads or trims the list to exactly 32 entries, so the print loop below
                    // stays in bounds.
                    timeList = Arrays.copyOf(linkingDevice.getMonitorList(), 32);
                    timeIndex = linkingDevice.getMonitorIndex();
                } 
                if (link instanceof SerialLink) {
                    SerialLink serialLink = (SerialLink) link;
                    timeList = Arrays.copyOf(serialLink.getMonitorList(), 32);
                    timeIndex = serialLink.getMonitorIndex();
                }
                System.out.println("Current Time: " + System.currentTimeMillis());
                if (timeList != null) {
                    for (int i = 0; i < 32; i++) {
                        System.out.print(timeList[i]);
                        if (i == timeIndex) {
                            System.out.print("    HERE");
                        }
                        System.out.println();
                    }
                }
            }
        }
    }

    //*************************************************************************
    //  done  method -  not to be overridden (private)
    //*************************************************************************
    // Call all finishTasks and shutdown tasks
    private void done() {
        // error is reset first, then taken from the result only when the result is an ErrorCode.
        error = null;

        try {
            // get does not block here, because done is only called once the future has completed.
            Object o = get();                 //retreive returned object if exists
            // The exact class is compared, so a subclass of ErrorCode is not picked up as an
            // error.
            if ((o != null) && (o.getClass() == ErrorCode.class)) {
                error = (ErrorCode) o;      // Error will contain a List of ErrorCodes
            }

        } catch (ExecutionException ex) {        //happens when background thread is dead because of internal error
            String s = "EXCEPTION IN BACKGROUND TASK: " + this.getClass().getSimpleName();
            error = new ErrorCode(s);
            System.out.println(s);
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            display.println(sw.toString());

            Logger.getLogger(DeviceTask.class.getName()).log(Level.SEVERE, null, ex.getCause());
        } catch (InterruptedException ex) {
            // interrupted while waiting in future.get; ignored
        } catch (CancellationException ex) {
            String s = "Device task issued Cancellation Exception: " + this.getClass().getSimpleName();
            error = new ErrorCode(s);
            display.println(s);
            Logger.getLogger(DeviceTask.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Error code may be null or any of types returned by
        // one or more sequential background tasks saved in error as list

        if (error != null) {
            display.println("Error Code was returned from background task" + error);
        }

        // finish runs before finished is set, so a caller polling isFinished, as CollectionTask
        // does, sees the cleanup already done.
        finish();//GUI aware update and shut down each type of task  // call finish next
        finished = Boolean.TRUE;
        display.println(this.toString() + ": has finished execution.");
    }

    protected void finish() {
    }

    public Boolean isFinished() {
        // This becomes true only after finish(). isDone becomes true earlier, as soon as the
        // future completes.
        return finished; //subclasses to override if other names for finished is used.
    }

//************************************************************************
//  FUTURE  method helpers (not to be overridden)
//************************************************************************

    protected void setProgress(int progress) {
        MasterTask.getInstance().displayProgress(progress);
    }   //new alternative to send progress to basicview

    /**
     * Runs the task through the link. Subclasses that override execute go through DeviceController
     * instead.
     */
    public void execute() {
        //the return value from doInBackground is the return value from call
        link.execute(this);
    }

    @Override
    public void run() {
        future.run();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    //very useful in shutdown of multiple task links to a device
    //can spin while tasks end properly (they get terminated anyway when link closes)
    @Override
    public boolean isDone() {
        return future.isDone();
    }
    //END FUTURE helpers*********************************************************
}  //END class DeviceTask
