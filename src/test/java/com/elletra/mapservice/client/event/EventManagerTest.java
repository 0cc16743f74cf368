/*
 * Registers a timer listener and a socket listener with the static EventManager. Each listener
 * appends the type of every event it receives to a shared list, and the test checks that both
 * kinds arrive.
 */
package com.elletra.mapservice.client.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elletra.mapservice.client.StandIns;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class EventManagerTest {
    static EventListener listener(int type, List<Integer> fired) {
        return new EventListener() {
            public void fire(Event e) { fired.add(e.getType()); }
            public int getListenerType() { return type; }
        };
    }

    @Test
    void timerEventsAtTheNewIntervalAndSocketEventsReachTheirListeners() throws Exception {
        // Copy-on-write list, because timer events may be added from another thread while the test
        // reads the list.
        List<Integer> fired = new CopyOnWriteArrayList<>();
        EventListener timer = listener(Event.TIMER_EVENT, fired), socket = listener(Event.SOCKET_EVENT, fired);
        EventManager.addListener(timer);
        EventManager.addListener(socket);
        // Starting at one hour means a timer event can arrive within the 30-second wait only if
        // setInterval takes effect.
        TimerEventGenerator generator = new TimerEventGenerator(3600000);
        try {
            generator.setInterval(50);      // from an hour to 50 ms
            StandIns.waitFor(() -> fired.contains(Event.TIMER_EVENT));
            EventManager.fireEvent(new Event("socket", Event.SOCKET_EVENT));
            assertTrue(fired.contains(Event.SOCKET_EVENT));
        } finally {
            // Listeners stay registered statically, so they are removed in finally.
            generator.cancel();
            EventManager.removeListener(timer);
            EventManager.removeListener(socket);
        }
    }
}
