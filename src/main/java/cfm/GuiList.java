package cfm;

import java.util.ArrayList;

/**
 * A list that has each element added to it shown by its updater.
 */
public class GuiList<E> extends ArrayList<E> {

    private final GuiUpdater<E> updater;

    public GuiList(GuiUpdater<E> updater) {
        this.updater = updater;
    }

    @Override
    public boolean add(E element) {
        boolean result = super.add(element);
        updater.scheduleUpdate(element);
        return result;
    }
}
