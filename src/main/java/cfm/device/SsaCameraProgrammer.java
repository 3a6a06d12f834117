package cfm.device;

import cfm.DeviceController;
import cfm.device.task.ProgramSsaTask;

import util.ErrorCode;

/**
 * Updates the StarSense accessory camera through its USB drive. The task runs on the device
 * controller's executor, in turn with the other devices' update tasks.
 */
public class SsaCameraProgrammer implements Programmer {

    private final Device device;

    SsaCameraProgrammer(Device device) {
        this.device = device;
    }

    @Override
    public ErrorCode program() {
        DeviceController.execute(new ProgramSsaTask(device));
        return null;
    }

    @Override
    public String getName() {
        return "StarSense Camera";
    }
}
