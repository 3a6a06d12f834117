/*
 * Marker type with no methods that bounds the insert type an AbstractTool holds.
 */
package widget;

public interface Insert {}
