// Stand-in for the Easemob chat SDK's EMChangeEventData: the base of the app's
// EMMessageChangeEventData; the app reads nothing from it.
package com.easemob;

public class EMChangeEventData<T> {
}
