package cfm.device;

import cfm.BasicView;
import cfm.MasterTask;
import cfm.device.task.CollectionTask;
import cfm.viewer.MultiViewer;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A partial implementation of Programmer.  The goal of this class is to share
 * the installCollection() method and to be a container class for data common
 * to all Programmers.
 */
public abstract class AbstractProgrammer implements Programmer {
   
   /**
    * This supplies the localized text shown in taskTextLabel.
    */
   private final ResourceBundle basicViewBundle;
   final BasicView basicView;
   final Device device;
   MultiViewer display;
   
   
   /**
    * Constructs an AbstractProgrammer with a reference to part of the
    * user interface and its Device.
    */
   public AbstractProgrammer(Device device) {
      this.device = device;
      basicView = MasterTask.getBasicView();
      basicViewBundle = MasterTask.getBasicViewBundle();
      display = MasterTask.getInstance().getDisplay();
   }
   
   
   /**
    * submits the collection task to the device and updates the user
    * interface to show that packages are loading.
    */
   void installCollection(CollectionTask collectionTask) {
      
      // A busy link aborts before any UI change, so the labels keep their previous text.
      if (device.getLink().isConnected()) {
         display.println("installPackages() aborts because device's " +
            "link is already busy.  " + getClass().getSimpleName());
         return;
      }
      
      if (collectionTask.getLength() < 1) {
         display.println("collection directory is empty- no packages to "+
            "install.  " + getClass().getSimpleName());
         basicView.taskTextLabel.setText(
            basicViewBundle.getString("NO_PACKAGES_TO_INSTALL"));
         return;
      }

      // sometimes it takes a moment for the connection to be established
      // so try a few times
      long timeOut = System.currentTimeMillis() + 5000;
      // The do-while makes at least one attempt. With 250 ms between tries over 5000 ms, that is
      // about 20 attempts.
      Boolean taskStarted = false;
      do {
         taskStarted = device.startCollectionTask(collectionTask);
         if (taskStarted) break;
         try {
            Thread.sleep(250);
         } catch (InterruptedException ex) {
            // On interrupt this returns without updating the labels or disabling any actions.
            display.println("Master Task interrupted waiting for collection " +
               "to start");
            Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, 
               null, ex);
            return;
         }
      } while (System.currentTimeMillis() < timeOut);
      
      if (!taskStarted) {
         display.println("couldn't start collection operation");
         basicView.taskTextLabel.setText(
            basicViewBundle.getString("UNABLE_TO_LOAD_PACKAGES"));
         return;
      }
      
      // These actions are disabled only after the task has really started. Nothing here re-enables
      // them.
      basicView.enableUpdateAction(false);
      basicView.enableSeekDevicesAction(false);
      
      basicView.taskTextLabel.setText(
         basicViewBundle.getString("LOADING_PACKAGES"));
      
      basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon(
         "toolsIcon.icon"));
   }
}
