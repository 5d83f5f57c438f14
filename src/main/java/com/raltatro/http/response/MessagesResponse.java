/*
 * The list under the messages key, or null when that key is absent.
 */
package com.raltatro.http.response;

import java.util.List;

public class MessagesResponse extends Response {

	private List<Message> messages;

	public List<Message> getMessages() {
		return messages;
	}
}
