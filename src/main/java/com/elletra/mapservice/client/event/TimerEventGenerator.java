package com.elletra.mapservice.client.event;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.common.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Generates repetitive timer events that are broadcast to registered listeners
 * at a fixed interval, starting after one interval.
 * 
 */
public class TimerEventGenerator extends TimerTask implements Runnable {

	/**
	 * Flag to signal timer to stop generating events
	 * @see TimerEventGenerator#pause
	 */
	private boolean paused = false;

	/**
	 * setInterval replaces this field, so cancel always stops whichever timer is current.
	 */
	private Timer timer = null;

	public TimerEventGenerator(long theInterval) {
		timer = new Timer();
		// The first event comes one interval after construction. At a fixed rate, late runs fire
		// back to back to catch up.
		timer.scheduleAtFixedRate(this, theInterval, theInterval);
	}

	/**
	 * Stops the whole Timer thread, not just this task, and reports true every time.
	 */
	public boolean cancel() {
		timer.cancel();
		return true;
	}

	/**
	 * Pause will have the effect of
	 * keeping the timer alive but simply not
	 * firing a event period.
	 */
	public void pause() {
		paused = true;
	}

	/**
	 *  Resumes firing Timer Events
	 */
	public void resume() {
		paused = false;
	}

	/**
	 * Changes the frequency of timer events
	 * 
	 * @param interval to use for rescheduling creation
	 */
	public void setInterval(int interval) {
		// a task is scheduled once: the new timer runs a fresh task that fires for this one
		timer.cancel();
		// The interval is in milliseconds, the same unit as the constructor.
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				TimerEventGenerator.this.run();
			}
		}, interval, interval);
	}

	/**
	 * Run method creates an event and sends it over to listeners
	 * eventManager.fireEvent
	 */
	public void run() {

		// name the threads for debugging purposes
		//
		Thread.currentThread().setName("TimerEventGenerator");

		// while paused the timer keeps running but no event is fired
		//
		if (!paused) {
			try {
				// A new Event is built on every tick, with this generator as its source.
				EventManager.fireEvent(new Event(this, Event.TIMER_EVENT));
			} catch (ClientException e) {
				Logger.log("ClientException not fire TimerEvent", e);
			}
		}
	}
}
