/*
 * Stand-in for the OpenInstall attribution service (its SDK is not served by the registry and
 * its service is not reachable here): it initialises nothing and reports an install with no
 * channel and no data, as for an install that no link brought.
 */
package com.fm.openinstall;

import android.content.Context;

public final class OpenInstall {

    private OpenInstall() {
    }

    public static void preInit(Context context) {
    }

    public static void init(Context context) {
    }

    public static void getInstall(InstallCallback callback) {
        callback.onInstall(new InstallData("", ""));
    }

    public interface InstallCallback {
        void onInstall(InstallData data);
    }

    public static final class InstallData {
        public final String channel;
        public final String data;

        public InstallData(String channel, String data) {
            this.channel = channel;
            this.data = data;
        }

        @Override
        public String toString() {
            return "channel=" + channel + ", data=" + data;
        }
    }
}
