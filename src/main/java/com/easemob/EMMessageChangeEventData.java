/*
 * Carries the message that changed and whether its state or its id changed; both fields stay null
 * until set.
 */
package com.easemob;

import com.easemob.chat.EMMessage;

public class EMMessageChangeEventData extends EMChangeEventData<Object>{
	public enum EMChangeSource{
		MessageState,
		MessageId
	}
	public EMChangeSource source=null;
	public EMMessage changedMsg=null;
	
}
