/*
 * Singleton list of chat id strings, mirrored as JSON in Preferences. init() must run before
 * getInstance() returns a non-null instance. getStore replaces the in-memory list with the parsed
 * preference value on every call. add reloads the list before writing it back, while remove and
 * clear act on the current in-memory list.
 */
package com.raltatro.gui.components.chat;

import com.raltatro.util.L;
import com.raltatro.util.Preferences;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;

public class StorageChat {
    private static StorageChat instance;
    private final Gson jsonMarshaller = new GsonBuilder().create();
    /**
     * Static, so every instance shares it, and each successful parse in getStore replaces it.
     */
    private static ArrayList<String> storage;

    private StorageChat() {
        storage = new ArrayList<String>();
    }

    public static void init() {
        instance = new StorageChat();
    }

    public static StorageChat getInstance() {
        return instance;
    }

    public ArrayList<String> getStore() {
        String json = Preferences.getChatIdFromStorage();
        if (json != null) {
            try {
                storage = jsonMarshaller.fromJson(json, new TypeToken<Collection<String>>(){}.getType());
            } catch (Exception e) {
                L.w(e);
            }
        }

        if (storage == null) {
            storage = new ArrayList<String>();
        }

        return storage;
    }
    
    public void clear() {
        storage.clear();
        Preferences.setChatIdToStorage("");
    }

    public void add(String newId) {
        if (!storage.contains(newId)) {
            storage.add(newId);
        }
        String json = Preferences.getChatIdFromStorage();

        // Reloading discards the earlier in-memory add when the stored list lacks newId, so the
        // second check adds it again without a duplicate. Example: with ["a"] in memory and ["b"]
        // stored, add("c") persists ["b","c"].
        storage = getStore();
        if (!storage.contains(newId)) {
            storage.add(newId);
        }

        try {
            json = jsonMarshaller.toJson(storage, new TypeToken<Collection<String>>(){}.getType());
        } catch (Exception e) {
            L.w(e);
        }
        // If serialization fails, the previously read preference value is written back unchanged.
        Preferences.setChatIdToStorage(json);
    }

    public void remove(String newId) {
        storage.remove(newId);

        String json = "";
        try {
            json = jsonMarshaller.toJson(storage, new TypeToken<Collection<String>>(){}.getType());
        } catch (Exception e) {
            L.w(e);
        }
        Preferences.setChatIdToStorage(json);
    }
}
