package cfm;

/**
 * Shows a new element of a list on the screen.
 */
public interface GuiUpdater<E> {

    <T> void scheduleUpdate(T element);
}
