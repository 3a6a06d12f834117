/*
 * Updates a device by loading a list of package files, one after another, on a background thread.
 * doInBackground acquires the device and starts its boot loader. For each file it then starts the
 * device's own package-loading task and polls it until it finishes, retrying a failed package
 * before moving on. The loop index i is shared: getIndex reports it, and finish uses it to tell a
 * full run from an early exit. finish runs after doInBackground; it picks the success, error or
 * cancel message, resets the device and gives back the link.
 */
package cfm.device.task;

import cfm.BasicView;
import cfm.DeviceController;
import cfm.MasterTask;
import cfm.device.Device;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

import util.ErrorCode;

public class CollectionTask extends DeviceTask<ErrorCode, Integer> {

    final File[] collection;
    protected final Device device;
    private final int length;
    private int i;
    private final BasicView basicView = MasterTask.getBasicView();

    public CollectionTask(Device device, File[] collection) {
        // A null list is treated as empty: the loop never runs and the task reports the update as
        // completed.
        if (collection == null) {
            collection = new File[0];
        }
        this.collection = collection;
        this.device = device;
        this.display = device.getDisplay();
        this.length = collection.length;
        link = device.getLink();
    }

    @Override
    public ErrorCode doInBackground() {

        error = new ErrorCode();
        try {
            device.acquire();
        } catch (IOException ex) {
            String s = "unable to acquire link for device: " + device;
            display.println(s);
            return new ErrorCode(s);
        }
        device.startBoot();
        device.setBootLoaderOptions();                                //set the bootloader options.

        basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon("toolsIcon.icon"));
        device.setStatus(Device.Status.ACTIVE);
        // Counts consecutive failures of the current package; a successful load sets it back to 0.
        int retry = 0;

        // i is a field rather than a local, so getIndex reads whatever value it holds. The Swing
        // runnable runs later, so it takes the value of this pass from index.
        for (i = 0; i < length; i++) {
            display.println("LOADING PACAKGE: " + (i + 1) + " of " + length + " :" + collection[i] + (retry == 0 ? "" : "(retry " + retry + ")"));
            final int index = i;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    basicView.taskTextLabel.setText(MasterTask.getBasicViewBundle().getString("LOADING_PACKAGES") + " (" + (index + 1) + "/" + length + ")  " + collection[index]);
                }
            });

            DeviceTask task = device.loadPackage(collection[i]);

            // Checks every 100 ms; interruption or cancellation of this task cancels the child
            // task, releases the link and marks the device in error.
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    String s = "Collection Load Package operation interrupted";
                    display.println(s);
                    System.out.println(s);
                    task.cancel(true);
                    link.releaseLink();
                    device.setStatus(Device.Status.ERROR);
                    return new ErrorCode("Collection Task Interrupted");
                }
                if (isCancelled()) {
                    task.cancel(true);            //should be canceled already
                    String s = "Collection loading cancelled by user";
                    display.println(s);
                    System.out.println(s);
                    link.releaseLink();
                    device.setStatus(Device.Status.ERROR);
                    return new ErrorCode("Collection loading cancelled by user");
                }
            } while (!task.isFinished());

            if (task.error != null) {
                error.add(task.error);
                // The check comes before the increment, so a package is tried at most five times:
                // failures with retry 0 to 3 schedule another try, and the fifth failure halts the
                // collection.
                if (retry >= 4) {
                    error.add("Collection Halted because a program operation failed.");
                    device.setStatus(Device.Status.ERROR);
                    return error;
                } else {
                    display.println("Pkg Load failure.  retry:" + retry + "  " + task.error);
                    retry++;
                    error.add("retry attempt " + retry + ".");
                    // Undoes the loop's i++ so the same file is loaded again on the next pass.
                    i--;
                }
            } else {
                retry = 0;
            }
        }
        device.setStatus(Device.Status.UPDATE_COMPLETED);
        // Errors recorded for failed tries are dropped once every package has loaded, because null
        // is what marks success.
        return null;
    }

    //***********  public methods called by other classes  ********
    // =============================================
    public int getIndex() {
        // Zero-based index of the package in progress; it stays the same while a package is
        // retried and equals the length once all packages have loaded.
        return i;
    }

    public int getLength() {
        return length;
    }

    @Override
    public void execute() {
        DeviceController.execute(this);
    }

    @Override
    protected final void finish() {
        try {
            if (isCancelled()) {                 //add clean up methods as required
                cancelFailure();
            } else {                                //check the finish condition - wrong or successful finish
                // i only reaches length when the loop ran to the end; an early return after an
                // error, an interrupt or a failed acquire leaves it smaller, except when the list
                // is empty.
                if (i < length) {
                    exceptionFailure();
                } else {                            //Printlns to finish the task execution
                    success();
                }
            }
            // Runs for all three outcomes; a RuntimeException here or in the status methods is
            // only printed, and the finally block still releases the link and re-enables the
            // update and seek actions.
            device.reset(device.getUpdateCode());                                        //this method is GUI aware
            link.close();
        } catch (RuntimeException ex) {
            display.println("RunTime exception thrown in CollectionTask.finsih(): " + ex);
        } finally {                                          //using finally to ensure this happens at the end
            link.releaseLink();
            basicView.enableUpdateAction(true);
            basicView.enableSeekDevicesAction(true);
        }
    }

    protected void success() {
        basicView.taskTextLabel.setText(MasterTask.getBasicViewBundle().getString("DEVICE_UPDATED"));
        basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon("deviceSuccessIcon.icon"));
        device.setStatus(Device.Status.UPDATE_COMPLETED);
    }

    protected void exceptionFailure() {
        display.println("Update failed due to programming error or exception");
        basicView.taskTextLabel.setText(MasterTask.getBasicViewBundle().getString("UPDATE_CANCELLED"));
        basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon("errorIcon.icon"));

    }

    protected void cancelFailure() {
        display.println("Collection update Cancelled");
        basicView.taskTextLabel.setText(MasterTask.getBasicViewBundle().getString("UPDATE_CANCELLED"));
        basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon("errorIcon.icon"));
    }
}
