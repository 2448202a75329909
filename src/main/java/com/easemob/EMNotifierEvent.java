/*
 * Pairs an event kind from the Event enum with an untyped payload object. The kind defaults to
 * EventNewMessage and the payload to null until the setters are called.
 */
package com.easemob;

public class EMNotifierEvent{
	public enum Event{
		EventNewMessage,
		EventNewCMDMessage,
		EventReadAck,
		EventDeliveryAck,
		EventOfflineMessage,
		EventConversationListChanged,
		EventMessageChanged,
		EventLogout;
	}
	private Event event=Event.EventNewMessage;
	private Object eventData=null;
	
	public Object getData(){
		return eventData;
	}
	public Event getEvent(){
		return event;
	}
	public void setEvent(Event event){
		this.event=event;
	}
	public void setEventData(Object eventData){
		this.eventData=eventData;
	}
}
