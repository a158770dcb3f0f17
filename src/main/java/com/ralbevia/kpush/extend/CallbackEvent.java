/*
 * Callback with a single method that receives a map of string keys to string values.
 */
package com.ralbevia.kpush.extend;

import java.util.HashMap;

public interface CallbackEvent {
	void callbackMethod(HashMap<String, String> output);
}
