package cfm.device;

import cfm.device.task.CollectionTask;
import cfm.device.task.CorePlusTask;
import cfm.device.task.DeviceTask;
import cfm.device.task.MessageQueue;
import cfm.device.task.ProgramPlusTask;
import cfm.device.task.ReadPlusTask;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.portal.Link;
import cfm.portal.Portal;
import cfm.viewer.NullViewer;
import cfm.viewer.TextViewer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import util.ErrorCode;

import version.PlusVersion;

/**
 * Represents a device which implements the NexStar Plus protocol.
 * <p>
 * Supports a single task at a time.
 */
public abstract class PlusDevice extends AbstractDevice{


    static final int INPUT_BUFFER_SIZE = 4096;

    final TextViewer linkDisplay;
    
    /**
     * This is the one current task. read and loadPackage set it. read, loadPackage and
     * startCollectionTask refuse to start while it is unfinished. readCore and exportCore neither
     * check nor set it.
     */
    DeviceTask task;
    
    long lastLinkDataTime = 0;
    Boolean messageWaiting = false;
    
    /**
     * Volatile so other threads see the value written by setBootLoaderOptions.
     */
    public volatile boolean supportsSerialization = false;
    

    public PlusDevice( Link lnk, Portal<?> portal) {
        super(lnk, portal);
        
        linkDisplay = new NullViewer();
        link.setMessage(new PlusMessage());
        // The boot version starts at 0. Until a real one is set, reset takes the pre-2.0.0 path
        // and setBootLoaderOptions skips serialization.
        setBootVersion(new PlusVersion(0));
    }

    
    /**
     * An unfinished task is cancelled without interrupting it, and the link is then released. A
     * cancelled task's get returns at once, with a CancellationException. A link release error is
     * only printed.
     */
    @Override
    public void release(){

        if(task != null && !task.isDone()){
            task.cancel(false);
            try{
                task.get();
            }catch(InterruptedException ex){
                Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
            }catch(ExecutionException ex){
                Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
            }catch(CancellationException ex){
                // the task was cancelled above
            }
        }
        
        ErrorCode error = link.releaseLink();
        
        if(error != null){
            display.println("Error Closing Link Portal" + error);
        }
    }
    
    /**
     * Creates and Executes a PlusTask capable of writing a package to a Plus 
     * device.  The method will return the concrete DeviceTask instance, and 
     * will assign it to the PlusDevice's DeviceTask field.
     * @param packageFile the package to be written to the device
     * @return the DeviceTask which accepted the packageFile, or null if a task
     * is already in progress
     */
    @Override
    public DeviceTask loadPackage( File packageFile){
        // When a task is running, nothing is queued and null is returned.
        if( task != null  && !task.isDone() ){
            display.println("task already in progress. load package ignored");
            return null;
        }else{
            task = new ProgramPlusTask(this, packageFile);
            task.execute();
        }
        return task;
    }
    
    
        
    /**
     * Executes a CollectionTask instance.  A CollectionTask will install all 
     * packages specified during its creation.  It is typically used to update
     * a device.
     * <p>
     * If this method is invoked when the Device already has a DeviceTask 
     * assigned to it, and not finished, then the CollectionTask is not executed.
     * <p>
     * If the CollectionTask instance contains no packages it will not be executed.
     * 
     */
    @Override
    public Boolean startCollectionTask(CollectionTask collectionTask){

        // The collection task is executed but not stored in the task field.
        if(canAcceptCollectionTask(collectionTask.getLength())){
            collectionTask.execute();
            return true;
        }else{
            return false;
        }
    }
    
    
    private boolean canAcceptCollectionTask(int length){
        if(length == 0){
            display.println("collection is empty.  Collection Task aborted");
            return false;
        }else if(task != null && !task.isDone()){
            display.println("task already in progress. load collection ignored");
            return false;
        }else{
            return true;
        }
    }

    /**
     * Instantiates a new ReadPlusTask instance, assigns it to the PlusDevice's
     * DeviceTask field, executes it, and will block the calling thread until the
     * ReadPlusTask has returned.
     * 
     * @param startAddress  the read destination address on the device
     * @param length        the length of the read
     * @return              the data which was read
     * @see cfm.device.task.ReadPlusTask
     */
    @Override
    public byte[] read(int startAddress, int length){
        // Returns null when another task is running, or on interruption, failure or timeout.
        byte[] retValue = null;

        if( task != null && !task.isDone() ){
            display.println("task already in progress. read operation returns null");
        }else{
            task = new ReadPlusTask(this, startAddress, length);
            task.execute();
            try{
                // The timeout is length/10 + 3000 ms, so the 32-byte app info read allows 3003 ms.
                retValue = (byte[]) task.get(length/10 + 3000, TimeUnit.MILLISECONDS);   //3 seconds plus the time to download the data at 10 bytes/millisecond
            }catch(InterruptedException ex){
                Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
            }catch(ExecutionException ex){
                display.println("PlusDevice.read() terminated by exception. StartAddress: " + startAddress + " length: " + length);
                Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
            }catch(TimeoutException ex){                
                display.println("A read Operation timed out.  Device: " + this + " StartAddress: " + startAddress + " length: " + length);
                Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
            }
            // On a null result this waits in 30 ms steps until the task reports isFinished, so
            // read never returns while its task still runs. Interrupts here are only logged, and
            // the loop keeps waiting.
            if(retValue== null){
                while(!task.isFinished()){
                    try{
                        Thread.sleep(30);
                    }catch(InterruptedException ex){
                        Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
                
        }    
        return retValue; 
    }
    
        
    /**
     * @return the values in App Info on the device, as a byte array.
     * Expect an array of 32 bytes.
     * <p>
     * Reads from address 0x8000 on the device.
     */
    @Override
    public byte[]  readAppInfo(){
        // 0x8000 is 32768.
        return read(0x8000,32);
    }

    /**
     * Returns 0 for Internal (YES_OPTION), 1 for External (NO_OPTION), and CLOSED_OPTION when the
     * dialog is closed. Callers map anything else to null.
     */
    int requestMapFromUser(){

        String[] options = {"Internal", "External"};
        return JOptionPane.showOptionDialog(null, 
                "Select internal or External Memory", 
                "Memory selection",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);
    }
    
    /**
     * Holds the range of memory addresses for a CoreTask.
     */
    class CoreMap{
        
        int startAddress;
        int length;
        
        CoreMap( int s, int l){
            startAddress = s;
            length = l;
        }
    }
    
    
    /**
     * Returns a CoreMap object which contains the start address and the length 
     * parameters for use with the CoreTask instance.
     */
    abstract CoreMap getCoreMap();
    

    /** 
     * Starts a CorePlusTask which collects byte data from the memory range
     * given by getCoreMap().
     * 
     * @return          the started DeviceTask, or null if the user aborted
     * @see cfm.device.task.CorePlusTask
     */
    @Override
    public DeviceTask exportCore(){
        // getCoreMap may prompt the user, and a null map aborts.
        CoreMap map = getCoreMap();
        if(map == null){
            display.println("User aborted Core dump operaiton");
            return null;
        }
        
        // Does not wait for the task and does not touch the task field.
        DeviceTask coreTask = new CorePlusTask(this, map.startAddress, map.length);
        coreTask.execute();
        return coreTask;
    }

    
    
    @Override
    public byte[]  readCore(int startAddress, int length){
        byte[] retValue = null;
        
        DeviceTask coreTask = new CorePlusTask(this, startAddress, length);
        coreTask.execute();
        try{
            // Allows 1 ms per byte plus 10 s, so a 0x040000-byte map gets 262144 + 10000 = 272144
            // ms.
            retValue = (byte[]) coreTask.get(length + 10000, TimeUnit.MILLISECONDS);   //10 seconds plus the time to download the data at 1 byte/millisecond
        }catch(InterruptedException ex){
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
        }catch(ExecutionException ex){
            display.println("PlusDevice.readCore() terminated by exception. StartAddress: " + startAddress + " length: " + length);
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
        }catch(TimeoutException ex){
            display.println("A CorePlusTask  timed out.  Device: " + this + " StartAddress: " + startAddress + " length: " + length + "\n" +"Cancelling background CoreTask" );
            // Cancels without interrupting, and the result stays null.
            coreTask.cancel(false);
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
        }
        return retValue;
    }

    
    @Override
    public void setProgrammer(Programmer programmer){
        this.programmer = programmer;
    }

    
    @Override
    public void reset(byte value){
        // Boot versions below 0x02000000 act only on NexStarPlusHC. They ignore value and restart
        // with boot status 0.
        if(getBootVersion().asInt() < 0x02000000){  //before version 2.0.0
            if(this instanceof NexStarPlusHC){
                 executeCode(0,(byte) 0);
            }
        }else{
            byte[]  writeBlockMessage;
            Message request;
            boolean requiresDisconnection;
            // The link is opened and booted only if it is closed, and it is closed again
            // afterwards.
            if(link.isConnected()){
                requiresDisconnection = false;
            }else{
                requiresDisconnection = true;
                try{
                    acquire();
                    startBoot();
                }catch(IOException ex){
                    Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
                    display.println("could not open Link to device to send reset");
                    return;
                }
            }    
            // A two-byte request: 9, then the caller's value.
            writeBlockMessage = new byte[2];
            writeBlockMessage[0] = 9;
            writeBlockMessage[1] = value;
            request = new PlusMessage(writeBlockMessage);
            link.sendMessage(request);
                

            try{
                // Parsing stays off for the 200 ms wait. It is turned back on even after an
                // interrupt, and after release when this call opened the link.
                link.enableMessageParsing(false);
                
                //Wait until the device performed its reset
                Thread.sleep(200);
            }catch(InterruptedException ex ){
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }finally{
                if(requiresDisconnection){
                    release();
                }
                link.enableMessageParsing(true);
            }
                
            //then give the device an optimistic timeframe to incorporate
            try{
                // A further 400 ms, so reset takes about 600 ms in all.
                Thread.sleep(400);
            }catch(InterruptedException ex ){
                Thread.currentThread().interrupt();
            }    
        }
    }
    
    /**
     * 
     * @param address the address of the code to execute
     * @param bootStatus the value to use when the device restarts
     * @return false if the link could not be acquired or the wait was interrupted
     */
    private boolean executeCode(int address, byte bootStatus){
        
        boolean requiresDisconnection;
        if(link.isConnected()){
            requiresDisconnection = false;
        }else{
            requiresDisconnection = true;
            try{
                acquire();
            }catch(IOException ex){
                display.println("call to executeCode failed.  Unable to acquire link." );
                return false;
            }
        }    
        display.println("telling bootloader to execute remote code.");
        // Ten bytes are allocated but only the first seven are sent: 2, 7, four little-endian
        // address bytes, then bootStatus.
        byte[] message = new byte[10];
        ByteBuffer mb= ByteBuffer.wrap(message);

        
        mb.order(ByteOrder.LITTLE_ENDIAN);
        mb.put((byte) 2);
        mb.put((byte) 7);
        mb.putInt(address);
        mb.put(bootStatus);
        
        Message request =  new PlusMessage(message,  0,7);
        
        link.sendMessage(request);
        
        try{
            // Waits 200 ms before releasing a link this call opened. An interrupt returns false
            // but still releases the link.
            Thread.sleep(200);
        }catch(InterruptedException ex){        
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }finally{
            if(requiresDisconnection){
                release();
            }
        }
        return true;
    }


    @Override
    public void setBootLoaderOptions() {
 
        MessageQueue replyQueue;
        Message request, response;

        
        // Serialization is only supported by boot versions above 3.0.0
        if(!getBootVersion().greaterThan(new PlusVersion(3,0,0))){
            // Boot versions not greater than 3.0.0 return here without throwing.
            display.println("Device does not support serialization.  Version: " + getBootVersion()); 
            supportsSerialization = false;
            return;
        }
        replyQueue = new MessageQueue(5);
        // The listener is registered before the request is sent and is removed in finally.
        link.addMessageListener(replyQueue);
        try{
            
            display.print("Turning Serialization... ");
            byte[] message = new byte[8];
            // Three of the eight bytes are sent: 2, 0x0A, 0x01.
            message[0] = 2;
            message[1] = (byte) 0x0A;
            message[2] = (byte) 0x01;
            request = new PlusMessage(message, 0,3);
            
            
            link.sendMessage(request);
            
            response = replyQueue.poll(500);
            
            // A reply of type 6 confirms. There is one retry, and each try waits up to 500 ms.
            if(response != null && response.type == 6){
                supportsSerialization = true;
                display.println("ON.");           
            }else{
                link.sendMessage(request);            
                response = replyQueue.poll(500);
                if(response != null && response.type == 6){
                    supportsSerialization = true;
                    display.println("ON.");
                }else{
                    supportsSerialization = false;
                    display.println("OFF.");
                }
            }
            

        }catch(InterruptedException ex ){
            display.println("We were interrupted during waiting for Serialization response.");            
            Thread.currentThread().interrupt();
        }finally{
            link.removeMessageListener(replyQueue);
        }
        
        // Throws when both tries fail or the wait was interrupted.
        if(!supportsSerialization){
            throw new IllegalStateException("Serialization failed to start");
        }
    }
}
