package com.elletra.mapservice.client.event;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Used to register listeners and broadcast Events.
 * All the listeners are kept in one static list by this class.
 * 
 */
public class EventManager
{

    /**
     * List of registered listeners
     */
    private static ArrayList listeners = new ArrayList();

    /**
     * flag to turn off/on timer events
     */
    private static boolean timerOff = false;

    /**
     * Adds listener to list of registered listeners
     * 
     * @param theListener to add
     */
    public static synchronized void addListener(EventListener theListener)
    {
        // Duplicates are kept, so a listener added twice receives each matching event twice.
        listeners.add(theListener);
    }

    /**
     * Removes listener from list of registered listeners
     * @param theListener to be removed
     */
    public static synchronized  void removeListener(EventListener theListener)
    {
        // Removes only the first occurrence of a listener that was added more than once.
        listeners.remove(theListener);
    }

    /**
     * Turns the timer off
     */
    public static void timerOff()
    {
        timerOff = true;
    }

    /**
     * Turns the timer on
     */
    public static void timerOn()
    {
        timerOff = false;
    }

    /**
     * Fires event to registered listeners. Timer event is fired only if timerOff is false.
     * @param theEvent to fire
     */
    public static synchronized void fireEvent(Event theEvent)
    {

        // Only timer events are dropped while the timer is off; all other types are still
        // delivered.
        if (theEvent.getType() == Event.TIMER_EVENT && timerOff) {
            return;
        }

        // inform all listeners of the matching type
        //
        Iterator iter = listeners.iterator();
        // Listeners run in the order they were added, while the class lock is held, so a slow one
        // blocks other threads. A listener must not add or remove listeners from fire: the lock is
        // reentrant, and the iterator would throw ConcurrentModificationException.
        while (iter.hasNext()) {

            EventListener aListener = (EventListener)iter.next();
            if (theEvent.getType() == aListener.getListenerType()) {
                aListener.fire(theEvent);
            }
        }
    }
}
