/*
 * Plain chat message holding ids and text. The two-argument constructor sets the receiver and
 * text, while the message and sender ids start at 0 until their setters run. Receiver and text
 * have no setters, so the no-argument form leaves them at 0 and null.
 */
package com.raltatro.gui.components.chat;

public class Message {

    private int messageID;
    private int senderProfileID;
    private int recevierProfileID;
    private String text;

    public Message() {

    }

    public Message(int recevierProfileID, String text) {
        this.recevierProfileID = recevierProfileID;
        this.text = text;
    }

    public int getRecevierProfileID() {
        return recevierProfileID;
    }

    public int getMessageID() {
        return messageID;
    }
    
    public void setMessageID(int messageID) {
        this.messageID = messageID;
    }

    public int getSenderProfileID() {
        return senderProfileID;
    }
    
    public void setSenderProfileID(int senderProfileID) {
        this.senderProfileID = senderProfileID;
    }

    public String getText() {
        return text;
    }
}
