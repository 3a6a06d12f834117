package cfm.portal;

/**
 * Used to bridge a connection device and an appropriate Link.
 */
public interface Bridge  {

  boolean isConnected();

  boolean safeStart();

  boolean start() throws InterruptedException;

  void stop();

  /**
   * BridgeLink and AuxBusCommander switch this between 19200 and 115200 around boot loader
   * traffic.
   */
  boolean setBaudRate(int baudRate) throws InterruptedException;

  Link.Type getType();

}
