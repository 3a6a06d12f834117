/*
 * Programmer that installs every file in Packages/SS/ accepted by the shared cfm filter as one
 * CollectionTask. It picks no variant or language and always returns null.
 */
package cfm.device;

import cfm.MasterTask;
import cfm.device.task.CollectionTask;

import java.io.File;

import util.ErrorCode;

public class StarSenseHcProgrammer extends AbstractProgrammer {
    
    public StarSenseHcProgrammer(PlusDevice device){
        super(device);
    }
    
    @Override
    public String getName(){
        return "StarSense HC";
    }
    
    @Override
    public ErrorCode program(){
        File directory = new File("Packages/SS/");

        File[] collection = directory.listFiles(MasterTask.cfmFileFilter);
        
        CollectionTask collectionTask = new CollectionTask(device, collection);
            
        installCollection(collectionTask);
        return null;
    }

 
}
