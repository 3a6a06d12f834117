/*
 * Portal keyed by an Integer aux bus address, always reporting type HC_PTE.
 */
package cfm.portal;

public class AuxBusPortal extends AbstractPortal<Integer> {

  AuxBusPortal(Integer address, String name) {
    super(address, name);
  }

  @Override
  public PortalType getType() {
    return PortalType.HC_PTE;
  }
}
