/*
 * Process-wide cache of contacts and message dialogs that keeps shared preferences as the source
 * of truth. Each getter re-reads the stored JSON and deserializes it with Gson. Each setter copies
 * the list into its field and writes the list's JSON back. Edits follow a read, change, write
 * order: get the list, mutate it, then pass it to the matching setter. init must run before
 * getInstance, which returns null until then.
 */
package com.raltatro.util;

import com.raltatro.http.request.Profile;
import com.raltatro.http.response.Message;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactsDataStorage {

    private final Gson jsonMarshaller;

    private List<Profile> contacts;
    private List<Message> dialogsOfUser;

    private static ContactsDataStorage instance;

    private ContactsDataStorage() {
        contacts = new ArrayList<>();
        dialogsOfUser = new ArrayList<>();
        jsonMarshaller = new GsonBuilder().create();
    }

    /**
     * Each call builds a new instance with empty in-memory lists; the stored JSON is not touched.
     */
    public static void init() {
        instance = new ContactsDataStorage();
    }

    public static ContactsDataStorage getInstance() {
        return instance;
    }

    /**
     * Appends the incoming dialogs to the stored list and removes duplicate ids before saving.
     * Because the deduplication keeps the last message per id, an incoming message replaces a
     * stored one that has the same id.
     */
    public void addDialogs(List<Message> dialogs) {
        List<Message> list = new ArrayList<>();
        try {
            list = getDialogs();
            list.addAll(dialogs);
            removeDuplicateMessages(list);
            setDialogs(list);
        } catch (NullPointerException e) {
            setDialogs(dialogs);
        }
    }

    /**
     * Dedupes in place through a HashMap keyed by message id, so a later message overwrites an
     * earlier one. For ids [5, 7, 5] the list becomes two entries, and the second id-5 message
     * survives. The rebuilt order follows HashMap iteration, not the original order.
     */
    public void removeDuplicateMessages(List<Message> messages) {
        Map<Integer, Message> messagesWithoutDuplicates = new HashMap<>();
        for (Message message : messages) {
            messagesWithoutDuplicates.put(message.getMessageId(), message);
        }
        messages.clear();
        for (Map.Entry<Integer, Message> messageEntry : messagesWithoutDuplicates.entrySet()) {
            messages.add(messageEntry.getValue());
        }
    }

    /**
     * Checks every stored message against every given one, giving about n times m comparisons, and
     * drops each stored message whose id matches. The shortened list is then persisted.
     */
    public void removeMessagesFromDataStorage(List<Message> messages) {
        List<Message> currentChat = getDialogs();
        for (Message message : messages) {
            Iterator<Message> iterator = currentChat.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getMessageId() == message.getMessageId()) {
                    iterator.remove();
                }
            }
        }
        setDialogs(currentChat);
    }

    /**
     * The old JSON is read first, so if serialization throws, the previous string is written back
     * unchanged. A null list throws NullPointerException at addAll.
     */
    public void setDialogs(List<Message> dialogs) {
        String messageJson = Preferences.getMessagesFromStorage();
        dialogsOfUser = new ArrayList<>();
        dialogsOfUser.addAll(dialogs);
        try {
            final Type type = new TypeToken<Collection<Message>>() {
            }.getType();
            messageJson = jsonMarshaller.toJson(dialogsOfUser, type);
        } catch (Exception e) {
            L.w(e);
        }
        Preferences.setMessagesToStorage(messageJson);
    }

    /**
     * An empty stored string makes Gson return null, and this falls through to a new empty list. A
     * parse failure keeps whatever list the field held before. The field itself is returned, so
     * changes to it are not saved until setDialogs runs.
     */
    public List<Message> getDialogs() {
        String messagesJson = Preferences.getMessagesFromStorage();
        if (messagesJson != null) {
            try {
                dialogsOfUser = jsonMarshaller.fromJson(messagesJson, new TypeToken<Collection<Message>>() {
                }.getType());
            } catch (Exception e) {
                L.w(e);
            }
        }
        if (dialogsOfUser == null) {
            dialogsOfUser = new ArrayList<>();
        }
        return dialogsOfUser;
    }

    /**
     * An empty string is stored, which getContacts later reads as an empty list.
     */
    public void resetContacts() {
        contacts = new ArrayList<>();
        Preferences.setContactsToStorage("");
    }

    public void resetDialogs() {
        dialogsOfUser = new ArrayList<>();
        Preferences.setMessagesToStorage("");
    }

    /**
     * Same write pattern as setDialogs: on a serialization failure the previously stored contacts
     * JSON is kept.
     */
    public void setContacts(List<Profile> contacts) {
        String json = Preferences.getContactsFromStorage();
        this.contacts = new ArrayList<>();
        this.contacts.addAll(contacts);
        try {
            final Type type = new TypeToken<Collection<Profile>>() {
            }.getType();
            json = jsonMarshaller.toJson(this.contacts, type);
        } catch (Exception e) {
            L.w(e);
        }
        Preferences.setContactsToStorage(json);
    }

    /**
     * Same read pattern as getDialogs, including the empty-list fallback and a parse failure
     * leaving the old field in place.
     */
    public List<Profile> getContacts() {
        String json = Preferences.getContactsFromStorage();
        if (json != null) {
            try {
                contacts = jsonMarshaller.fromJson(json, new TypeToken<Collection<Profile>>() {
                }.getType());
            } catch (Exception e) {
                L.w(e);
            }
        }
        if (contacts == null) {
            contacts = new ArrayList<>();
        }
        return contacts;
    }

    /**
     * First drops every message sent to or from the profile and saves the list, then drops the
     * contact with that id and saves it. equals is called on the stored ids, so a message or
     * contact with a null id throws.
     */
    public void removeMessagesByProfileID(String profileID) {
        List<Message> list = getDialogs();
        Iterator<Message> iterator = list.iterator();
        while (iterator.hasNext()) {
            Message message = iterator.next();
            if (message.getReceiverPI().equals(profileID) || message.getSenderPI().equals(profileID)) {
                iterator.remove();
            }
        }
        setDialogs(list);
        List<Profile> listOfContacts = getContacts();
        Iterator<Profile> profileIterator = listOfContacts.iterator();
        while (profileIterator.hasNext()) {
            Profile contact = profileIterator.next();
            if (contact.getProfileID().equals(profileID)) {
                profileIterator.remove();
            }
        }
        setContacts(listOfContacts);
    }

    public void setLastMessageId(int messageId) {
        Preferences.setLastMessageIdToStorage(messageId);
    }

    public int getLastMessageId() {
        return Preferences.getLastMessageIdFromStorage();
    }

    /**
     * Zero is also the default the getter returns when nothing is stored.
     */
    public void resetLastMessageId() {
        Preferences.setLastMessageIdToStorage(0);
    }
}
