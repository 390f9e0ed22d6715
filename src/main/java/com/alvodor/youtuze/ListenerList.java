/*
 * Keeps listeners in the order they were added; fireEvent hands each one to a FireHandler that
 * makes the call, looping over a copy so a listener added during an event does not disturb the
 * loop.
 */
package com.alvodor.youtuze;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {
    public interface FireHandler<L> {
        void fireEvent(L listener);
    }

    private List<L> listenerList = new ArrayList<L>();

    public void add(L listener) {
        listenerList.add(listener);
    }

    public void fireEvent(FireHandler<L> fireHandler) {

        List<L> copy = new ArrayList<L>(listenerList);
        for (L l : copy) {
            fireHandler.fireEvent(l);
        }
    }
}
