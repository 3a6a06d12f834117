package cfm.device.task;

import cfm.BasicView;
import cfm.DeviceController;
import cfm.MasterTask;
import cfm.device.Device;
import cfm.message.AuxBusMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import util.ErrorCode;
import util.Unsigned;

import version.PlusVersion;
import version.Version;

/** This SwingWorker task provides functionality to: <br>
 * 1) Upload a file from the ./Packages/SSA directory to the SSA.
 * 2) Attempt to reboot the SSA automatically after file(s) have been uploaded.
 * This task requires exclusive use of the <code>Link</code>.
 */
public class ProgramSsaTask extends DeviceTask {

    final Device device;
    final MessageQueue queue = new MessageQueue();
    final BasicView basicView;
    /* used to know the current state of camera's USB drive.*/
    boolean usbDriveIsOn = false;

    /**
     * The link is taken from the device here; the later calls to acquire, startBoot and
     * releaseLink all act on this same link.
     */
    public ProgramSsaTask(Device device) {
        this.device = device;
        this.link = device.getLink();
        basicView = MasterTask.getBasicView();
    }

    /**
     * Updates the SSA version if a firmware file is found in the SSA directory.
     * @return null on success, otherwise the error.
     */
    @Override
    public ErrorCode doInBackground() {

        /* flag used to determine if a Link needs to be closed. */
        boolean passThroughEngineStarted = false;

        setProgress(0);
        basicView.enableUpdateAction(false);
        basicView.enableSeekDevicesAction(false);
        basicView.taskTextLabel.setText("updating StarSense Accessory Camera");
        basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon("toolsIcon.icon"));
        File ssaDirectory = new File("Packages/SSA");
        // Only the first listed file's name is checked and parsed for the version. Every listed
        // file is copied later, so the set of files must match that one version.
        File[] files = ssaDirectory.listFiles(MasterTask.cfmFileFilter);
        if (files == null || files.length == 0) {
            return failure("SSA firmware directory is empty");
        }
        List<File> ssaFiles = Arrays.asList(files);
        String fileName = ssaFiles.get(0).getName();
        if (!fileName.contains("SSA_APP_")) {
            return failure("Unable to locate firmware file.");
        }
        
        PlusVersion fileVersion = PlusVersion.fromFileName(fileName);
        display.println("found camera firmware file with version: "+fileVersion.toString());
        // Versions are compared as integers. Equal means no upload. This return and the ones above
        // it come before the try block, so the finally below does not run for them.
        if (fileVersion.asInt() == device.getAppVersion().asInt()) {
            // we already have this version, no need to update.
            device.setStatus(Device.Status.UP_TO_DATE);
            return success();
        }


        try {
            //todo is this acquire needed, not already doneby find devices?
            device.acquire();
        }
        catch(IOException ex){
            String message = "unable to acquire link for device: "+device;
            display.println(message);
            return failure(message);
        }
        try{ 
             // The finally block closes the link and removes the queue listener only when this
             // returned true.
             passThroughEngineStarted = device.startBoot();
             if (!passThroughEngineStarted){
                 String message =  "The SSA Camera failed to open its Link. Camera update aborted with change to camera.";
                 return failure(message);
             }

             link.setMessage(new AuxBusMessage());
             // Camera replies arrive in the queue. Each send clears the queue first, so only the
             // reply to that command is read.
             link.addMessageListener(queue);
             // get current version
             setProgress(5);

             Version reportedVersion = getVersion();
             display.println("Camera reported version (before): "+reportedVersion);
             //wait for pending messages from version call
             Thread.sleep(300);
             //turn on camera Flash Drive
             if (!sendCameraUsbOn() && !sendCameraUsbOn()){
                 display.println("WARNING: no confirmating of USB drive actiavtion.");
             }
             // This is set even without confirmation, so the interrupt path still tries to turn
             // the drive off.
             usbDriveIsOn=true;
             setProgress(10);
             // get new version.
             reportedVersion = getVersion();
             display.println("Camera reported version (after): "+reportedVersion);
             // The result is for the log only; no decision depends on it.
             String status = getDriveStatus();
             display.println("Drive status reports: "+status);

             // acquire the flash drive, checking every .25 seconds for up to 15 seconds.
             File ssaRoot = getSsaDrive(15000);
             if (ssaRoot==null){
                   return failure("Couldn't find SSA flash drive");
                }
            
             setProgress(20);

             String result = copySsaFiles(ssaFiles, ssaRoot);
             if (result!=null){
                 // On a read or write error, copySsaFiles has already sent USB off itself, so off
                 // may be sent twice.
                 sendCameraUsbOff();
                 return failure(result);
             }
             setProgress(25);

             ejectUsbDrive(ssaRoot);

             //turn off USB drive
             if (!sendCameraUsbOff()){
                 display.println("Warning: Camera did not respond to requst to turn of USB drive.");
             }

             // note sendCameraBootSwap() errors are not fatal.
             sendCameraBootSwap();
             
             // version check - shows up in output box.
             PlusVersion currentVersion = getVersion();
             display.println("Camera version after wait 5 seconds: "+currentVersion);
             if (currentVersion.asInt()==fileVersion.asInt()){

                 basicView.taskTextLabel.setText("StarSense Accessory camera is updated");
                 basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon("deviceSuccessIcon.icon"));
                 device.setAppVersion(currentVersion);
                 DeviceController.INSTANCE.refreshDeviceDisplay();

                 device.setStatus(Device.Status.UPDATE_COMPLETED);
                 return success();
             }
             JOptionPane.showMessageDialog(basicView, "Unexpected SSA camera version\n"+
                     "expected:  "+ fileVersion.toString()+"\n"+
                     "found: "+currentVersion.toString()+"\n"+
                     "Cycle power on HC and check for expected"+"\n"+
                     "camera version using hand controller.",
                     "WARNING",
                     JOptionPane.WARNING_MESSAGE);
             return failure("new camera version not equal to file name");
         }
         catch(InterruptedException ex){
            String message = "System interrupted while attempting to program camera";
            display.println(message);
            System.out.println(message);

            // A second interrupt during this cleanup is swallowed so the failure can still be
            // returned.
            if (usbDriveIsOn){
                try{
                    sendCameraUsbOff();
                }
                catch(InterruptedException ex2){}
            }
            return failure(message);
        }
        finally{
            if (passThroughEngineStarted){
               link.close();
               link.removeMessageListener(queue);
            }
            // This runs on every path that reached the try, whether or not startBoot succeeded.
            link.releaseLink();
        }
    }

    /**
     * This also serves the already-up-to-date case. Null means no error.
     */
    private ErrorCode success() {
        basicView.taskTextLabel.setText("StarSense Accessory camera is up to date");
        basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon("deviceSuccessIcon.icon"));

        display.println("SUCCESS: Camera Update sucessful (or no file found)");
        setProgress(100);
        return null;
    }

    /**
     * Every failure marks the device ERROR, so callers need only the returned code.
     */
    private ErrorCode failure(String message) {

        display.println(message);
        device.setStatus(Device.Status.ERROR);
        return  new ErrorCode(message);
    }


    /** Returns the Drive Letter  for the camera's flash drive
     */
    private File getSsaDrive(long timeOut) throws InterruptedException {
        File result = null;
        // From here on timeOut is an absolute deadline, not a duration.
        timeOut+=System.currentTimeMillis();
        display.println("display drive names.");
        // If the property is missing, the default starts with "Windows" and takes the Windows
        // branch.
        String osName  = System.getProperty("os.name", "Windows Default");
        display.println("Underlying OS: "+osName);
        long sleepTime;
        do {
            if (osName.startsWith("Windows")){
                //get list of drive file includes network drives with randomed names.
                FileSystemView fsv = FileSystemView.getFileSystemView();
                List<File> files = Arrays.asList(File.listRoots());
                for (File f : files) {
                    String displayName = fsv.getSystemDisplayName (f);
                    String typeDescription = fsv.getSystemTypeDescription (f);
                    display.println ("getSystemDisplayName : " + displayName);

                    // this may not be portable to Linux.
                    display.println ("getSystemTypeDescription : " + typeDescription);
                    

                    // If several roots match, the last one listed is used.
                    if (displayName.startsWith("CELESTRON")){
                        result = f;
                        display.println("SSA found");
                    }
                }
            }
            else if (osName.startsWith("Mac OS X")){

                File volumes = new File("/Volumes");
                List<File> files = Arrays.asList(volumes.listFiles());
                for (File f : files) {
                String name = f.getName();
                display.println("filename: "+name);
                if (name.startsWith("CELESTRON")){
                   result = f;
                   display.println("SSA found");
                }
              }
            }
            else{
                String message = "OS Name: '"+osName+"' is unknown. Camera can not be updated."+"\n"+
                        "Please report this error to Technical Support.";
                JOptionPane.showMessageDialog(basicView,
                    message, "Update Failure", JOptionPane.ERROR_MESSAGE );
                // An unknown OS fails at once, without polling or waiting.
                return null;
            }
            if (result!=null){
                return  result;
            }
            long currentTime = System.currentTimeMillis();
            // The wait is capped at 250 ms so drives are rescanned four times a second until the
            // deadline.
            sleepTime=timeOut-currentTime;
            if (sleepTime>250){
                sleepTime=250;
            }
            if (sleepTime<=0){
                 Object[] options = { "Abort Camera update", "Wait 15 seconds longer"};
                 String message =
                 "The Flash drive for the StarSense Accessory camera was not found.  This can take a long time  on some computers. \n" +
                 "This condition can also be  caused by failing to plug the StarSense Accessory camera into the computer with the USB cable.\n" +
                 "You can do this now if you forgot.\n\n"+
                 "If you press abort, your camera will not be updated.";
                 int choice = JOptionPane.showOptionDialog( basicView, message,
                 "Error",JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE,
                 null,options, options[1]);
                 // Index 1 is "Wait 15 seconds longer". Abort or closing the dialog (-1) leaves
                 // sleepTime at or below zero, which ends the loop and returns null.
                 if (choice==1){
                    currentTime = System.currentTimeMillis();
                    timeOut=currentTime+15000;
                    // A positive value keeps the loop going. The next scan starts right away, with
                    // no sleep first.
                    sleepTime=250;
                 }
            }
            else{
                Thread.sleep(sleepTime); 
            }
        }
        while (sleepTime>0);
        display.println("\n");
        return null;
    }

    /**
     * Copys files to ssaRoot/starsense, skipping the first 16 bytes of each file.
     * @param ssaFiles list of file handles.
     * @param ssaRoot directory where files will be copied
     * @return null on success, otherwise an error message.
     */
    private String copySsaFiles(List<File> ssaFiles, File ssaRoot) throws InterruptedException {
       basicView.taskTextLabel.setText("Sending "+ssaFiles.size()+" File(s) to camera. Please wait...");
       for (File f : ssaFiles) {
            InputStream in = null;
            OutputStream out = null;
            String orig =f.getPath();
            String dest = "";
            try {
                basicView.taskTextLabel.setText("copying file: "+f.getName());
                // dest file will always rename the files to starsense
                dest = ssaRoot.getAbsolutePath() + File.separator + "starsense";
                display.println("copying file: "+f.getName()+": to "+dest);
                in = new FileInputStream(orig);
                out = new FileOutputStream(dest);
                byte[] buf = new byte[1024]; 
                try{
                   // The first 16 bytes of the source are not copied. The length check below
                   // expects exactly 16 fewer bytes.
                   in.skip(16);
                   int len;
                   while ((len = in.read(buf)) > 0) {
                         out.write(buf, 0, len);
                   }
                }
               catch(IOException ex){
                   Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
                   JOptionPane.showMessageDialog(basicView, "Problem copying files to camera."
                           + "  No update performed", "Critical Error", JOptionPane.ERROR_MESSAGE);
                   // This turns the drive off here, and the caller sends USB off again when the
                   // result is not null.
                   sendCameraUsbOff();
                   return "Failed to copy files to camera.  Update aborted.";
               }

            }
            catch (FileNotFoundException ex) {
                display.println("Could not open file ()\n" + ex);
                Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
                // This covers both a missing source file and a destination that cannot be created
                // on the drive.
                return "Could not open file for reading or writing.";
            }
            finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.flush();
                        out.close();
                    }

                }
                catch (IOException ex) {
                    Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(basicView, "problem closing files.  No update preformed!",
                            "Critical Error", JOptionPane.ERROR_MESSAGE);
                    // A return inside finally replaces any message already being returned from the
                    // try or catch above.
                    return "Could not verify files on Camera's Flash drive.";
                }
            }
            // Poll for up to 5 s, every 300 ms, until the drive reports the expected size. For
            // example, a 100,016-byte source must show 100,000 bytes.
            long endTime = System.currentTimeMillis()+5000;
            File originalFile = new File(orig);
            File copiedFile;
            do{
               copiedFile = new File(dest);
               if (copiedFile.length()==originalFile.length() - 16){
                   break;
               }
               Thread.sleep(300);
            }
            while(System.currentTimeMillis() < endTime);

            if (copiedFile.length() != originalFile.length() - 16){
                 String errorString = "File copied to SSA camera failed to verify.  No update performed.";
                 JOptionPane.showMessageDialog(basicView, errorString, "Critical Error",
                         JOptionPane.ERROR_MESSAGE);
                 display.println(errorString);
                 return "Could not verify proper file length.";
           }
           display.println("copied file: "+dest+" length: "+copiedFile.length());
           // Pause between files before the next copy starts.
           Thread.sleep(500);
       }
       
       return null;
    }

    /** sends command to CAM based on raw command byte string. return null on
     * failure. This will fail on ID that do not support CAM.
     * Note: no retry is done.  Intended for use on commands in which we don't
     * expect a return, or generate some confirmation that command was received
     * @return the reply, or null if none.
     */
    private AuxBusMessage sendCameraMessage(byte[] data) throws InterruptedException {
        // 0xB4: camera address on the aux bus
        AuxBusMessage result = sendAuxCommand(data, (byte) 0xB4);
        // When there is no reply, return at once without the pause.
        if (result==null){
            return  null;
        }
        // short pause after each reply.
        Thread.sleep(50);
        return result;
    }

    /**
     * Does nothing; the drive is left mounted.
     * @param ssaRoot
     */
    private void ejectUsbDrive(File ssaRoot) {
    }

    /** sends the camera a Get Version command.
     * @return true if the camera replied.
     */
    private boolean sendCameraVersion() throws InterruptedException {
            // This is the same 0xFE command that getVersion uses. Here only whether a reply came
            // back matters.
            byte[] data = new byte[]{(byte)0xFE};
            reply = sendCameraMessage(data);
            return reply!=null;

    }


    /**
     * Send camera USB on command and returns true if camera responded.
     */
    private boolean sendCameraUsbOn() throws InterruptedException {
        display.println("Attempting to activate SSA flash drive...");
        //this can take some time, timeout after 1/2 second.
        byte[] data={(byte)0xF6, 1};
        reply = sendTimedAuxCommand( data, (byte) 0xB4, 500);
        return reply!=null;
    }

    /**
     * Send camera USB off command we we are done using the camera USB drive.
     * Sends the message twice, hoping we at least get one ACK back
     */
    private boolean sendCameraUsbOff() throws InterruptedException {
        byte[] data={(byte)0xF6, 0};
        reply = sendCameraMessage(data);
        // Each attempt waits up to 250 ms, so this takes at most about 0.5 s plus the pause after
        // a reply.
        if (reply==null){
            reply = sendCameraMessage(data);
        }
        return reply!=null;
    }

     /**
     * Send camera BootSwap command after all files have been uploaded.
     * @return true if the camera stopped answering and the reboot wait
     * has been done.
     */
    private boolean sendCameraBootSwap() throws InterruptedException {
        int rebootTime=3000;
        int retry = 0;
        byte[] data={(byte)0x9e};
        reply=null;
        while (retry<3){
            reply = sendCameraMessage(data);
            // A reply means the camera did not reboot. This returns without retrying or waiting.
            if  (reply != null) {
                display.println("Camera sent a response to BootSwap.  None expected.");
                return false;
            }
            else {
                // if no response to command, check with Get Version.
                // if the camera still answers, it did not reboot; retry.
                if (!sendCameraVersion()){
                    break;
                }
                else {
                    retry++;
                    display.println("Camera did not accept BootSwap command atempt " + retry + " of 3.");
                }
            }
        }
        // The camera answered Get Version three times, so it is still running. Give up without the
        // reboot wait.
        if (retry==3) {
            return false;
        }
        // wait for camera to reboot.
        display.println("Sleeping 4.5 seconds waiting for camera reboot.");
        long startTime=System.currentTimeMillis();
        long endTime = startTime+rebootTime;
        long currentTime;
        do {
            Thread.sleep(50);
            currentTime = System.currentTimeMillis();
            // Progress runs from 25 to 95 over 3000 ms. For example, 1500 ms elapsed gives 25 +
            // 1500*70/3000 = 60.
            long progress = (currentTime-startTime)*70/rebootTime+25;
            setProgress((int)progress);
            System.out.println((int)progress);
        }
        while (currentTime<endTime);
        return true;
    }

    /**
     * Returns string describing USB drive status  for debugging.
     * @return the status description.
     */
    private String getDriveStatus() throws InterruptedException{
      byte[] data={(byte)0xF6};
      reply = sendTimedAuxCommand(data, (byte) 0xB4, 500);
      if  (reply==null){
          return "No Response";
      }
      // The status byte is signed. Only 0 and 1 are recognized.
      byte status = reply.getParameters()[0];
      if  (status==0){
          return "Turned Off";
      }
      else if (status==1){
        return "Active";
      }
      return "unrecognized response: "+status;
    }

    /**
     * Sends an Aux Command.
     * @param command Aux command to be sent.
     * @param destination aux bus address of the receiver
     * @param delay time in ms to wait for a reply
     * A reply may be received.  Reply is null if none.
     * Locks until reply is received or delay ms elapsed.
     */
    private AuxBusMessage sendTimedAuxCommand(byte[] command, byte destination, int delay) throws InterruptedException{
        reply=null;
        AuxBusMessage message = new AuxBusMessage(command, destination);
        link.setMessage(new AuxBusMessage());
        // Clearing before sending keeps stale replies to earlier commands from being taken as this
        // command's reply.
        queue.clear();
        link.sendMessage(message);
        reply = queue.poll(delay);
        return (AuxBusMessage)reply;
    }

    /**
     * Sends an Aux Command.
     * @param command Aux command to be sent.
     * @param destination aux bus address of the receiver
     * A reply may be received.  Reply is null if none.
     * Locks until reply is received or 250 ms elapsed.
     */
    private AuxBusMessage sendAuxCommand(byte[] command, byte destination) throws InterruptedException{
        return sendTimedAuxCommand(command, destination, 250);
    }


    /**
     * Gets the version number from the current SSA camera
     */
    private PlusVersion getVersion() throws InterruptedException{
        int retryCount = 0;
        while (retryCount<5){
            retryCount++;
            byte[] data={(byte)0xFE};
            reply = sendCameraMessage(data);
            if (reply==null){
                display.println("no valid message from version command. retry:"+retryCount+" of 5.");
                continue;
            }
            data = reply.getData();
            // At least 10 bytes are needed, because the version is read big-endian from bytes 5 to
            // 8.
            if (data.length>=10){
                return new PlusVersion(Unsigned.toIntBE(data, 5, 4));
            }
            display.println("Reply to version command was not version. retry:"+retryCount+" of 5.");

        }
        // Version 0 stands for "no valid reply after five tries".
        return new PlusVersion(0);
    }

}
