/*
 * Holds a required port object with a display name, which falls back to "no name" when null, and
 * prints as getType() followed by that name.
 */
package cfm.portal;

public abstract class AbstractPortal<P> implements Portal<P> {

    protected final P port;
    private final String name;
    public boolean connected;
    public  Link.Type type;                   // the link type of this portal

    public AbstractPortal(P p, String n) {
        // Rejecting null here means port, being final, is never null, so getPortal() never returns
        // null.
        if (p == null) {
            throw new NullPointerException("invalid argument in abstract portal");
        }
        port = p;
        if (n == null) {
            name = "no name";
        } else {
            name = n;
        }
    }

    @Override
    public P getPortal() {
        return port;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getType() + " called " + getName();
    }

}
