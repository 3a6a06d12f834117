/*
 * Device that builds an SsaCameraProgrammer at construction and offers none of the device
 * operations. Each override here throws UnsupportedOperationException instead of returning a
 * value. This covers release, package loading, reads, App Info, core reads and export, reset,
 * programmer replacement, collection tasks and the update code, so callers must not invoke them on
 * this device.
 */
package cfm.device;

import cfm.device.task.CollectionTask;
import cfm.device.task.DeviceTask;
import cfm.portal.Link;
import cfm.portal.Portal;

import java.io.File;

public class SsaCamera extends AbstractDevice {

    
    public SsaCamera( Link lnk,  Portal<?> portal  ) {
        super(lnk, portal);
        programmer = new SsaCameraProgrammer(this);
    }
    
    
    @Override
    public void release( ){
        throw new UnsupportedOperationException("Not supported");
    }
    
    @Override
    public DeviceTask loadPackage( File packageFile ){
        throw new UnsupportedOperationException("Not supported");
    }


    @Override
    public byte[] read( int startAddress, int length ){
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public byte[]  readAppInfo(){
        throw new UnsupportedOperationException("Not supported");
    }
    @Override
    public byte[]  readCore(int startAddress, int length){
        throw new UnsupportedOperationException("Not supported");
    }
    @Override
    public void reset(byte value){
        throw new UnsupportedOperationException("Not supported");
    }
    /**
     * Throwing keeps the programmer set in the constructor; replacing it is refused.
     */
    @Override
    public void setProgrammer(Programmer programmer){
        throw new UnsupportedOperationException("Not supported");
    }
            
    /**
     * Throws rather than returning false, so a caller gets an exception, not a refusal value.
     */
    @Override
    public Boolean startCollectionTask(CollectionTask collectionTask){
        throw new UnsupportedOperationException("Not supported");
    }
    
    @Override
    public DeviceTask exportCore(){
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public byte getUpdateCode(){
        throw new UnsupportedOperationException("Not supported");
    }

}
