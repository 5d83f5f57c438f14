/*
 * There are no setters, so the id, sender and receiver come only from the JSON. MessagesActivity
 * compares these ids with the stored last message id.
 */
package com.raltatro.http.response;

import com.google.gson.annotations.SerializedName;

/**
 * One chat message. Ids grow with every message the server stores.
 */
public class Message {

	/**
	 * Read from the MI key; 0 for a message built with Message(String).
	 */
	@SerializedName("MI")
	private int messageId;
	private String senderPI;
	private String receiverPI;
	private String text;

	public Message() {
	}

	/** A message I have just sent, shown before the server gives it an id. */
	public Message(String text) {
		this.text = text;
	}

	public int getMessageId() {
		return messageId;
	}

	public String getSenderPI() {
		return senderPI;
	}

	public String getReceiverPI() {
		return receiverPI;
	}

	public String getText() {
		return text;
	}
}
