// Stand-in for the Easemob chat SDK's EMMessage: the app only carries it in
// EMMessageChangeEventData and reads nothing from it.
package com.easemob.chat;

public class EMMessage {
}
