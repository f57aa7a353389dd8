/*
 * Signals a command between components through a counter in a private SharedPreferences file:
 * Sender raises the counter, and each Receiver registered on the same file sees the change and
 * hands the new value to its CommandListener. Both sides find the file and key through string
 * resources, so they meet on one file and key. A Receiver only hears writes made while it is
 * registered.
 */
package com.belnebex.wpchanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Notify command to receiver by using SharedPreferences broadcasting.
 */
public class CommandNotify {
    private static final boolean DEBUG = false;
    private static final String TAG = "command-notify";

    /**
     * Sender and Receiver both open the file by this resource name, so writes from one side reach
     * listeners of the other.
     */
    private static SharedPreferences getCommandNotificationPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.res_prefs_command_notification_name),
                Context.MODE_PRIVATE);
    }

    public static class Sender {
        private Sender() {}

        @SuppressLint("CommitPrefEdits")
        public static void notifyCommand(Context context) {
            SharedPreferences pref = getCommandNotificationPreferences(context);
            String prefKey = context.getString(R.string.res_pref_key_command_seq);
            // The stored value plus one, so each write differs from the one stored, also after a
            // process restart: preference listeners fire only when a value actually changes.
            pref.edit().putInt(prefKey, pref.getInt(prefKey, 0) + 1).commit();
        }
    }

    public static class Receiver {
        private CommandListener mCommandListener;
        private final String mPrefKey;
        /**
         * Held in a field because SharedPreferences keeps registered listeners only weakly; an
         * inline anonymous listener could be collected and stop firing.
         */
        private final SharedPreferences.OnSharedPreferenceChangeListener mPrefChangedListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                        onCommandNotificationPrefsChanged(preferences, key);
                    }
                };

        public Receiver(Context context) {
            mPrefKey = context.getString(R.string.res_pref_key_command_seq);
        }

        public void registerReceiver(Context context, CommandListener commandListener) {
            mCommandListener = commandListener;
            SharedPreferences pref = getCommandNotificationPreferences(context);
            pref.registerOnSharedPreferenceChangeListener(mPrefChangedListener);
        }

        public void unregisterReceiver(Context context) {
            SharedPreferences pref = getCommandNotificationPreferences(context);
            pref.unregisterOnSharedPreferenceChangeListener(mPrefChangedListener);
        }

        private void onCommandNotificationPrefsChanged(SharedPreferences pref, String key) {
            // Other keys in the same file are ignored; TextUtils.equals also tolerates a null key.
            if (!TextUtils.equals(mPrefKey, key)) {
                return;
            }

            // -1 is returned if the key is absent, for example after it was removed.
            int seq = pref.getInt(key, -1);
            if (mCommandListener != null) {
                mCommandListener.onCommandReceived(seq);
            }
        }
    }

    public interface CommandListener {
        void onCommandReceived(int seq);
    }
}
