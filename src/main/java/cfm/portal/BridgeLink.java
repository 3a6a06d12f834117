/*
 * Finds which accessory answers at each of four fixed aux bus addresses and builds a matching
 * Device for it. It works over an inner link, that link's message queue and a Bridge that controls
 * the physical connection. seekDevice dispatches by address to a camera, motor-control or
 * hand-control probe, and each probe asks the running application, through AuxBusCommander, for
 * its version or model. When a motor or hand control gives no answer, seekDeviceBootLoader retries
 * at 115200 baud with PlusMessage boot-loader requests, then switches back to aux parsing and
 * 19200 baud. Opening and closing only start and stop the bridge; the direct send methods are not
 * supported here.
 */
package cfm.portal;

import cfm.MasterTask;
import cfm.constant.AuxConstants;
import cfm.device.AdvancedVX;
import cfm.device.AuxNexStarPlusHC;
import cfm.device.AuxStarSenseHC;
import cfm.device.Device;
import cfm.device.Evolution;
import cfm.device.SkyProdigyCamera;
import cfm.device.SsaCamera;
import cfm.device.task.MessageQueue;
import cfm.message.AuxBusMessage;
import cfm.message.Message;
import cfm.message.PlusMessage;

import util.ErrorCode;
import util.Unsigned;

import version.PlusVersion;

public class BridgeLink extends AbstractLink {

    private final Bridge bridge;
    /**
     * Handed to each Device created here; the constructor sets it to the same object as link.
     */
    private final Link owner;
    private final Link link;
    private final MessageQueue queue;

    //used to communicate with the Aux port
    private final AuxBusCommander auxCommander;

    /**
     * A null bridge is rejected at once. Link and queue are not checked here and go straight into
     * the AuxBusCommander.
     */
    public BridgeLink(Bridge bridge, Link link, MessageQueue queue) {
        if (bridge == null) {
            throw new NullPointerException("bridge can not be null");
        }
        this.bridge = bridge;
        this.owner = link;
        this.link = link;
        this.queue = queue;
        auxCommander = new AuxBusCommander(link, bridge, queue);
        this.display = MasterTask.getInstance().getDisplay();
    }

    @Override
    public void buildPortalList() {
        // Cleared first, so repeated calls give the same four portals rather than duplicates.
        // seekDevice probes only these four addresses; any other address finds nothing.
        portalList.clear();
        portalList.add(new AuxBusPortal(Integer.valueOf(13), "NexStar+ HC"));
        portalList.add(new AuxBusPortal(Integer.valueOf(14), "StarSense+ HC"));
        portalList.add(new AuxBusPortal(Integer.valueOf(16), "Motor Controller"));
        portalList.add(new AuxBusPortal(Integer.valueOf(0xB4), "SSA camera"));
    }

    @Override
    public Type getType() {
        return bridge.getType();
    }

    @Override
    public byte getBootUpdateCode() {
        return -125;
    }

    /**
     * Prints the text and also records it as seekError, which a later call overwrites.
     */
    private void setSeekError(String s) {
        display.println(s);
        seekError = new ErrorCode(s);
    }

    /**
     * seekError is reset on each call. If the bridge is disconnected, it returns null with
     * seekError left null, unlike the other failure paths. A probe that fails without recording
     * its own error gets the generic no-device message, so a specific error from a probe is kept.
     */
    @Override
    public Device seekDevice(Portal<?> portal) {
        Device result = null;
        seekError = null;
        if (!bridge.isConnected()) {
            display.println("WARNING: seekDevice called when bridge is not Connected.  Returning without checking.");
            return null;
        }
        link.setMessage(new AuxBusMessage());
        queue.clear();

        int auxAddress = (Integer) portal.getPortal();
        try {
            display.println("seeking Aux Device on port: " + auxAddress);
            if (auxAddress == 0xB4) {
                result = seekSsaCamera(portal);
            } else if (auxAddress == 16) {
                result = seekMotorControl(portal);
            } else if (auxAddress == 13 || auxAddress == 14) {
                result = seekHandControl(portal);
            }
        } catch (InterruptedException ex) {
            setSeekError("interrupted while Seeking Aux Device. Interupt thread.");
            // The interrupt flag is set again because seekDevice itself cannot throw
            // InterruptedException.
            Thread.currentThread().interrupt();
            return null;
        }
        if (result == null && seekError == null) {
            setSeekError("No device found on port: " + auxAddress);
        }
        if (result != null) {
	    String s = "Found Device: " + result + " version: " + result.getAppVersion();
	    display.println(s);
        }
        return result;
    }

    /**
     * The version alone picks the class. A version not greater than CAMERA_MINIMUM_VERSION,
     * including one equal to it, gives a SkyProdigyCamera; anything newer gives an SsaCamera. No
     * boot-loader fallback is tried for this address.
     */
    private Device seekSsaCamera(Portal<?> portal) throws InterruptedException {
        int auxAddress = (Integer) portal.getPortal();
        PlusVersion version = auxCommander.getVersion(auxAddress);
        if (version == null) {
            setSeekError("No response to AuxBus Version on port address: " + auxAddress);
            return null;
        }
	Device result;
	if (!version.greaterThan(AuxConstants.CAMERA_MINIMUM_VERSION)) {
	    result = new SkyProdigyCamera(owner, portal, auxCommander);
        } else {
            result = new SsaCamera(owner, portal);
        }
        result.setAppVersion(version);
        return result;
    }

    /**
     * When the application answers, address 13 maps to AuxNexStarPlusHC and 14 to AuxStarSenseHC.
     * With no valid version it falls back to the boot loader, and a device found there gets app
     * version 0.
     */
    private Device seekHandControl(Portal<?> portal) throws InterruptedException {
        int auxAddress = (Integer) portal.getPortal();
        PlusVersion version = auxCommander.getVersion(auxAddress);
        if (version == null) {
            display.println("Invalid response from HC App on port address: " + auxAddress);
            Device result = seekDeviceBootLoader(portal);
            if (result == null) {
                setSeekError("No response or bad response(s) from app and boot loader. Giving up");
                return null;
            }
            display.println("found HC boot loader.  setting app version to 0.0.0000.");
            result.setAppVersion(new PlusVersion(0));
            // Cleared so seekDevice reports the boot-loader device as found without an error.
            seekError = null;
            return result;
        }
	Device result;
	if (auxAddress == 13) {
	    result = new AuxNexStarPlusHC(owner, portal, auxCommander);
        } else {
            result = new AuxStarSenseHC(owner, portal, auxCommander);
        }
        result.setAppVersion(version);
        return result;
    }

    /**
     * Asks for the model first, then the version. Model 20 gives AdvancedVX, 22 gives Evolution,
     * and any other model is an error. A known model whose version query fails is still returned
     * with app version 0, and seekError stays set, so the caller sees both a device and an error.
     */
    private Device seekMotorControl(Portal<?> portal) throws InterruptedException {
        Device result = null;
        int auxAddress = (Integer) portal.getPortal();
        Integer model = auxCommander.getModel(auxAddress);
        if (model == null) {
            display.println("No response from MC app (Model command) on port address: " + auxAddress);
            result = seekDeviceBootLoader(portal);
            if (result == null) {
                setSeekError("No response or bad response to App Version and Boot loader queries. Giving up");
                return null;
            }
            display.println("found MC boot loader.  setting app version to 0.0.0000.");
            result.setAppVersion(new PlusVersion(0));
            seekError = null;
            return result;
        }

	if (model == 20) {
	    result = new AdvancedVX(owner, portal, auxCommander);
        }
	if (model == 22) {
	    result = new Evolution(owner, portal, auxCommander);
	}

	if (result == null) {
	    setSeekError("unknown model: " + model);
	    return null;
	}

        PlusVersion version = auxCommander.getVersion(auxAddress);
        if (version == null) {
            setSeekError("Recieved model, but no version, setting app version to zero");
            version = new PlusVersion(0);
        }

        result.setAppVersion(version);
        return result;
    }

    /**
     * Sends the sync byte at 115200, then the version request, which is retried once. A reply must
     * be type 1 with exactly four parameters, read little-endian, unlike the big-endian read in
     * getVersion. A version below 2.0.0 is taken as AdvancedVX without further queries. Newer
     * loaders are asked for a 32-byte BootInfo block, and byte 12 or 13 of it chooses the class.
     */
    private Device seekDeviceBootLoader(Portal<?> portal) throws InterruptedException {
        Device result = null;
        display.println("prepare to query boot loader at 115k");
        bridge.setBaudRate(115200);
        try {
            link.setMessage(new PlusMessage());
            byte[] syncData = {6};
            PlusMessage request = new PlusMessage(syncData);
            link.sendMessage(request);
            Thread.sleep(210);
            byte[] data = {0x02, 0x02};
            request = new PlusMessage(data);
            queue.clear();
            link.sendMessage(request);
            Message reply = queue.poll(250);

            // A missing reply or one of the wrong type is resent once. After the resend only a
            // missing reply stops here; a wrong type is rejected just below.
            if (reply == null || reply.type != 1) {
                display.println("No repsonse to request version.  trying again.");
                link.sendMessage(request);
                reply = queue.poll(250);
                if (reply == null) {
                    display.println("Still no response from boot loader.");
                    return null;
                }
            }

            if (reply.type != 1) {
                return null;
            }
            if (reply.getParameters().length != 4) {
                return null;
            }
            PlusVersion v = new PlusVersion(Unsigned.toIntLE(reply.getParameters(), 0, 4));
            display.println("Found Plus boot loader.  Version: " + v);
            if (v.lessThan(new PlusVersion(2, 0, 0))) {
                result = new AdvancedVX(owner, portal, auxCommander);
                result.setBootVersion(v);
                display.println("Version # implies device is an AVX board");
                return result;
            }
            display.println("sending request for BootInfo");
            data = new byte[]{0x02, 0x09};
            request = new PlusMessage(data);
            queue.clear();
            link.sendMessage(request);
            reply = queue.poll(250);
            if (reply == null) {
                return null;
            }
            if (reply.type != 1) {
                return null;
            }
            if (reply.getParameters().length != 32) {
                return null;
            }
            // TODO test to make sure model belongs to board with given destination
            int auxAddress = (Integer) portal.getPortal();
            // At the motor-control address, byte 13 of BootInfo selects the class: 0x13 or 0x14
            // give AdvancedVX, 0x16 gives Evolution, and anything else returns null.
            if (auxAddress == 16) {
                byte model = reply.getParameters()[13];
                if (model != 0x13 && model != 0x14) {
                    if (model == 0x16) {
                        result = new Evolution(owner, portal, auxCommander);
                        result.setBootVersion(v);
                        return result;
                    }
                    display.println("unsupported motor control model : " + model + ".  Possibly another device stuck in boot mode.");
                    return null;
                }
                result = new AdvancedVX(owner, portal, auxCommander);
                result.setBootVersion(v);
                return result;
            } else if (auxAddress == 13 || auxAddress == 14) {
                // For hand controls, byte 12 must match the address: 0x11 only at 13 and 0x13 only
                // at 14. Any other pairing returns null.
                byte platform = reply.getParameters()[12];
                if (auxAddress == 13 && platform == (byte) 0x11) {
		    result = new AuxNexStarPlusHC(owner, portal, auxCommander);
                    result.setBootVersion(v);
                    return result;
                } else if (auxAddress == 14 && platform == (byte) 0x13) {
		    result = new AuxStarSenseHC(owner, portal, auxCommander);
                    result.setBootVersion(v);
                    return result;
                }
                display.println("unsupported hand control platform (possibly another devices stuck in boot mode)");
                return null;
            }
            display.println("unsupported auxAddress in seekDeviceBootLoader() : " + auxAddress);
            return null;
        } finally {
            if (result != null) {
                //short pause after setting boot options, before further traffic
                result.setBootLoaderOptions();
                display.println("sleeping after setting boot options.");
                Thread.sleep(100);
            }
            // Puts the link back to aux-frame parsing and the bridge to 19200 baud for the aux
            // traffic that follows.
            link.setMessage(new AuxBusMessage());
            bridge.setBaudRate(19200);
        }
    }

    @Override
    public ErrorCode acquireLink(Portal<?> newPortal) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ErrorCode releaseLink() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Traffic goes through the inner link via AuxBusCommander; sending on this link directly
     * throws UnsupportedOperationException.
     */
    @Override
    public int sendData(byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int sendMessage(Message message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long[] getMonitorList() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int getMonitorIndex() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void terminate() {
        close();
    }

    /**
     * The portal is ignored. Success depends only on the bridge starting, and isConnected is set
     * only then.
     */
    @Override
    public boolean open(Portal<?> portal) {
        if (!bridge.safeStart()) {
            return false;
        }

        isConnected = true;
        return true;
    }

    @Override
    public void close() {
        bridge.stop();
        isConnected = false;
    }
}
