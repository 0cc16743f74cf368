package com.elletra.mapservice.client.event;

import com.elletra.mapservice.client.tools.ClientException;
import com.elletra.mapservice.common.Logger;

/**
 * Defines an event triggered by client user interaction. Contains a status
 * field that is used to pass information back and forth between processors and
 * managers when client event is received.
 * 
 */
public class Event
{

	
	/**
	 * Raised by Client UI.
	 */
	public static final int UI_EVENT = 1;

	/**
	 * Raised by client TimeEventGenerator
	 */
	public static final int TIMER_EVENT = 2;

	/**
	 * Raised by Print functions
	 */
	public static final int PRINT_EVENT = 3;

	/**
	 * Raised by the Application Shutdown process.
	 * Not accepted by the Event constructor.
	 */
	public static final int HALT_EVENT = 4;

	/**
	 * Raised by the SplashScreen process
	 */
	public static final int SPLASH_EVENT = 5;

	/**
	 * Raised when an AgentMessage is sent to the client.
	 */
	public static final int INBOUND_EVENT = 6;

	/**
	 * Raised when putting an AgentMessage on the outbound queue
	 */
	public static final int OUTBOUND_EVENT = 7;

	/**
	 * Raised when the UI will cause closing first
	 */
	public static final int OUTBOUND_UI_CLOSING_EVENT = 8;

	/**
	 * Raised when the outbound UI closing has happened
	 * and now the inbound UI should clean up.
	 */
	public static final int INBOUND_UI_CLOSING_EVENT = 9;

	/**
	 * Raised when a Script executes an Event
	 */
	public static final int SCRIPT_EVENT = 10;

	/**
	 * Raised by a Menu Interaction UI
	 */
	public static final int MENU_EVENT = 11;

	public static final int SOCKET_EVENT = 12;


	/**
	 * Status value used to STATUS_CONTINUE processing
	 */
	public static final int STATUS_CONTINUE = 1;

	/**
	 * Status value used to STATUS_BREAK processing
	 */
	public static final int STATUS_BREAK = 2;

	/**
	 * Status value used to STATUS_QUIT processing
	 */
	public static final int STATUS_QUIT = 3;

	/**
	 * Event type
	 */
	private int type;

	/**
	 * Event status
	 */
	private int status;

	/**
	 * Originating source of the Event
	 */
	private Object source;


	/**
	 * Ctor for Event. The status is set to STATUS_CONTINUE.
	 * 
	 * @param theSource is object causing event
	 * @param theType is the event type to initiate a new event of
	 * @throws ClientException if the type is not accepted
	 */
	public Event(Object theSource, int theType) throws ClientException		
	{
		// Only the types listed here can be built. HALT_EVENT and any other value fail, so a new
		// type constant must be added to this list before an Event of that type can exist.
		if (theType != UI_EVENT &&
				theType != TIMER_EVENT &&
				theType != SPLASH_EVENT &&
				theType != PRINT_EVENT &&
				theType != OUTBOUND_EVENT &&
				theType != INBOUND_EVENT &&
				theType != OUTBOUND_UI_CLOSING_EVENT &&
				theType != INBOUND_UI_CLOSING_EVENT &&
				theType != SCRIPT_EVENT &&
				theType != MENU_EVENT &&
				theType != SOCKET_EVENT)
		{
			// The bad type is logged before the throw, so it reaches the log even when the caller
			// swallows the exception.
			Logger.log("not a event type:" + theType);
			throw new ClientException("Illegal EventType in Event ctor:" + theType);
		}

		this.type = theType;
		this.status = STATUS_CONTINUE;
		this.source = theSource;
	}

	/**
	 * 
	 * @param theSource is object causing event
	 * @param theType is the event type
	 * @param theStatus is the status of the system
	 * @throws ClientException
	 */
	public Event(Object theSource, int theType, int theStatus)
	throws ClientException
	{
		// The type check runs first, so an illegal type throws before any status is set. theStatus
		// itself is not checked against the STATUS_ constants.
		this(theSource, theType);
		this.status = theStatus;
	}


	/**
	 * Useful in debug statements
	 * 
	 * @param event gets the event string name
	 * @return a String representation of the event 
	 */
	public static String eventString(int event) {

		// Maps a type number to its constant name. Any value without an entry here, including
		// HALT_EVENT, yields "unknown event type", never null.
		String eventString = null;

		if (event == UI_EVENT) {
			eventString = "UI_EVENT";
		}
		else if (event == TIMER_EVENT) {
			eventString = "TIMER_EVENT";
		}
		else if (event == PRINT_EVENT) {
			eventString = "PRINT_EVENT";
		}
		else if (event == SPLASH_EVENT) {
			eventString =  "SPLASH_EVENT";
		}
		else if (event == INBOUND_EVENT) {
			eventString = "INBOUND_EVENT";
		}
		else if (event == OUTBOUND_EVENT) {
			eventString = "OUTBOUND_EVENT";
		}
		else if (event == INBOUND_UI_CLOSING_EVENT) {
			eventString = "INBOUND_UI_CLOSING_EVENT";
		}
		else if (event == OUTBOUND_UI_CLOSING_EVENT) {
			eventString = "OUTBOUND_UI_CLOSING_EVENT";
		}
		else if (event == SCRIPT_EVENT) {
			eventString = "SCRIPT_EVENT";
		}
		else if (event == MENU_EVENT) {
			eventString = "MENU_EVENT";
		}
		else {
			eventString = "unknown event type";
		}
		return eventString;
	}
	/**
	 * @return Object of the Event source
	 */
	public Object getSource()
	{
		return source;
	}

	/**
	 * @return int of the event type
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * @return int of the event status
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * @return String of the event name
	 */
	public String toString()
	{
		String eventString = "";
		// Same names as eventString, but an unmatched type gives "UNDEFINED_EVENT" instead of
		// "unknown event type".
		switch (type) {
		case Event.UI_EVENT: // user selected menu option or button
			eventString = "UI_EVENT";
			break;		
		case Event.TIMER_EVENT:
			eventString = "TIMER_EVENT";
			break;
		case Event.PRINT_EVENT:
			eventString = "PRINT_EVENT";
			break;
		case Event.SPLASH_EVENT:
			eventString = "SPLASH_EVENT";
			break;
		case Event.INBOUND_EVENT:
			eventString = "INBOUND_EVENT";
			break;
		case Event.OUTBOUND_EVENT:
			eventString = "OUTBOUND_EVENT";
			break;
		case Event.OUTBOUND_UI_CLOSING_EVENT:
			eventString = "OUTBOUND_UI_CLOSING_EVENT";
			break;
		case Event.INBOUND_UI_CLOSING_EVENT:
			eventString = "INBOUND_UI_CLOSING_EVENT";
			break;
		case Event.SCRIPT_EVENT:
			eventString = "SCRIPT_EVENT";
			break;
		case Event.MENU_EVENT:
			eventString = "MENU_EVENT";
			break;
		default:
			eventString = "UNDEFINED_EVENT";
		}

		return eventString;
	}


	/**
	 * 
	 * @param type is the name of the Event
	 * @return int of the Event type
	 */
	public static int fromString(String type)
	throws ClientException
	{
		// Matching ignores case and uses short names, not the constant names: "printer" gives
		// PRINT_EVENT and "ui" gives UI_EVENT.
		if (type != null) {
			if (type.equalsIgnoreCase("UI"))
				return UI_EVENT;
			else if (type.equalsIgnoreCase("TIMER"))
				return TIMER_EVENT;
			else if (type.equalsIgnoreCase("PRINTER"))
				return PRINT_EVENT;
			else if (type.equalsIgnoreCase("SPLASH"))
				return SPLASH_EVENT;
			else if (type.equalsIgnoreCase("INBOUND"))
				return INBOUND_EVENT;
			else if (type.equalsIgnoreCase("OUTBOUND"))
				return OUTBOUND_EVENT;
			else if (type.equalsIgnoreCase("INBOUND_UI_CLOSING"))
				return INBOUND_UI_CLOSING_EVENT;
			else if (type.equalsIgnoreCase("OUTBOUND_UI_CLOSING"))
				return OUTBOUND_UI_CLOSING_EVENT;
			else if (type.equalsIgnoreCase("SCRIPT"))
				return SCRIPT_EVENT;
			else if (type.equalsIgnoreCase("MENU"))
				return MENU_EVENT;
		}

		// Reached on null or on any unmatched name. This includes names in the form toString
		// returns, such as "UI_EVENT", so toString output cannot be fed back in here.
		Logger.log("not an event:" + type);
		throw new ClientException("Illegal event type :" + type);
	}

}
