package com.elletra.mapservice.client.event;

/**
 * Receives events of one type from the EventManager.
 * 
 */
public interface EventListener {

	/**
	 * Fires event to EventListener implementation
	 * @param theEvent to fire
	 */
	public void fire(Event theEvent);

	/**
	 * Gets listener type
	 * @return int of type of listener
	 */
	public int getListenerType();
}
