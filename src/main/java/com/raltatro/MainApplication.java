/*
 * Runs once per process, before any activity, so the static helper and both stores are ready for
 * every screen; AppUtil gets its context before either store's init is called.
 */
package com.raltatro;

import android.app.Application;

import com.raltatro.gui.components.chat.StorageChat;
import com.raltatro.util.AppUtil;
import com.raltatro.util.ContactsDataStorage;

/**
 * Gives AppUtil the application context and opens the stores of contacts and watched chats before
 * any screen starts.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtil.setContext(this);
        ContactsDataStorage.init();
        StorageChat.init();
    }
}
