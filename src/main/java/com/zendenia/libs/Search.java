package com.zendenia.libs;

/**
 * The camera SDK's LAN search. Found cameras are reported as JSON text through
 * SearchCallBack(String) on the object given to SetSearchDeviceCallBack.
 */
public class Search {

    static {
        System.loadLibrary("PPCS_API");
        System.loadLibrary("BCNetSDK");
    }

    private static class SearchHolder {
        static Search instance = new Search();
    }

    public static Search getInstance() {
        return SearchHolder.instance;
    }

    public static native int InitSearchEnv();

    public static native void CleanupSearchEnv();

    public static native int SearchDevice();

    public static native int SetSearchDeviceCallBack(Object pObj);
}
