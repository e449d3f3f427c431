/*
 * Wraps Firebase Crashlytics for Unity. Collection is switched off at entry; the metadata flag and
 * a background reachability check then decide whether it may be switched on. Registered handlers
 * forward logs, exceptions, the user ID and custom keys. Three flags hold the state: enableCrash
 * comes from metadata or setCrashlyticsEnable, networkAvailable is set only by the reachability
 * callback, and enableCollection marks settings still to be pushed to Crashlytics. GetCrashEnable
 * requires the first two, and every forwarding method returns early without it. Exceptions from
 * Unity arrive as a message plus an encoded stack, which is rebuilt into StackTraceElements.
 */
package com.lorvelia.sdk.system;

import android.app.Activity;

import com.lorvelia.sdk.SdkInvoker;
import com.lorvelia.sdk.core.ArgsList;
import com.lorvelia.sdk.core.ArgsRunable;
import com.lorvelia.sdk.core.NetWorkUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsSystem implements ISystem {

    private FirebaseCrashlytics crashlytics = null;

    /**
     * Starts false, and the only assignment afterwards sets it to true, in the reachability
     * callback; no shown path clears it again.
     */
    private boolean networkAvailable = false;
    private boolean enableCrash = false;
    /**
     * True while the current enable state and stored identifier still need applying. SetCollection
     * clears it, and the Log and LogException handlers apply pending settings first.
     */
    private boolean enableCollection = false;

    /**
     * Both conditions are needed. With the metadata flag on but the network check still
     * unanswered, this returns false and all forwarding is dropped.
     */
    public boolean GetCrashEnable() {
        return networkAvailable && enableCrash;
    }

    /**
     * Kept even while forwarding is off, so SetCollection can apply it once collection turns on;
     * an empty value means no user ID is sent.
     */
    private String identifier = "";
    /**
     * Fetches the instance if needed, applies the current GetCrashEnable result and any stored
     * identifier, and clears the pending flag. It returns false only when an exception was caught,
     * which makes the calling handlers drop their work.
     */
    private boolean SetCollection() {
        try {
            if( crashlytics == null ) {
                crashlytics = FirebaseCrashlytics.getInstance();
            }
            
            if( crashlytics != null ) {
                crashlytics.setCrashlyticsCollectionEnabled(GetCrashEnable());
                if(!"".equals(identifier)) {
                    crashlytics.setUserId(identifier);
                }
                
                enableCollection = false;
            }
            return true;
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return false;
    }

    @Override
    public void OnEntry(Activity activity) {
        try {
            // Collection is turned off at once, so nothing is gathered until the metadata flag and
            // the network check have both agreed.
            crashlytics = FirebaseCrashlytics.getInstance();
            if(crashlytics != null) {
                crashlytics.setCrashlyticsCollectionEnabled(false);
            }
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }

        // The pending flag is reset, so nothing is applied until the network check reports
        // success.
        enableCrash = SdkInvoker.GetMetaBoolean("firebase_crashlytics_collection_enabled");
        enableCollection = false;
        
        try {
            // The Comparable serves as the result callback of the reachability check
            NetWorkUtils.isNetWorkAvailableOfGet("https://www.google.com", new Comparable<Boolean>() {
                @Override
                public int compareTo(Boolean isAvailable) {
                    SdkInvoker.LogError("https://www.google.com: isNetWorkAvailable " + isAvailable);
                    // A false result changes nothing and collection stays off. A true result marks
                    // the network usable and applies the settings at once; collection only turns
                    // on if enableCrash is also set.
                    if(isAvailable) {
                        networkAvailable = true;
                        enableCollection = true;
                        SetCollection();
                    }
                    return 0;
                }
            });
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }

        SdkInvoker.RegisterMethod("Log", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                try {
                    // Drops the call while forwarding is off, and first applies any pending
                    // settings; if that throws, the message is dropped as well. Only msg is
                    // forwarded.
                    if (!GetCrashEnable()) return;
                    if (enableCollection) {
                        if (!SetCollection()) {
                            return;
                        }
                    }

                    int priority = args.getInt("priority");
                    String tag = args.getString("tag");
                    String msg = args.getString("msg");
                    Log(msg);
                } catch (Exception e) {
                    SdkInvoker.LogError(e.toString());
                }
            }
        });

        SdkInvoker.RegisterMethod("LogException", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                try {
                    if (!GetCrashEnable()) return;
                    if (enableCollection) {
                        if (!SetCollection()) {
                            return;
                        }
                    }

                    String msg = args.getString("msg");
                    String stack = args.getString("stack");
                    // An exception without a stack string is not reported at all.
                    if (stack == null || stack.length() == 0) {
                        return;
                    }

                    // The Throwable carries the caller's message. Its Java stack is replaced by
                    // the decoded one and is kept only when decoding returns null.
                    Throwable throwable = new Throwable(msg);
                    StackTraceElement[] throwStack = StringToStack(stack);
                    if (throwStack != null) {
                        throwable.setStackTrace(throwStack);
                    }

                    LogException(throwable);
                } catch (Exception e) {
                    SdkInvoker.LogError(e.toString());
                }
            }
        });

        SdkInvoker.RegisterMethod("setUserIdentifier", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String user_id = args.getString("user_id");
                setUserIdentifier(user_id);
            }
        });
        
        SdkInvoker.RegisterMethod("setString", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String key = args.getString("key");
                String value = args.getString("value");
                setString(key, value);
            }
        });
        SdkInvoker.RegisterMethod("setBool", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String key = args.getString("key");
                boolean value = args.getBoolean("value");
                setBool(key, value);
            }
        });
        SdkInvoker.RegisterMethod("setDouble", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String key = args.getString("key");
                double value = args.getDouble("value");
                setDouble(key, value);
            }
        });
        SdkInvoker.RegisterMethod("setFloat", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String key = args.getString("key");
                float value = args.getFloat("value");
                setFloat(key, value);
            }
        });
        SdkInvoker.RegisterMethod("setInt", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String key = args.getString("key");
                int value = args.getInt("value");
                setInt(key, value);
            }
        });
        SdkInvoker.RegisterMethod("setLong", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                String key = args.getString("key");
                long value = args.getLong("value");
                setLong(key, value);
            }
        });
        
        SdkInvoker.RegisterMethod("setCrashlyticsEnable", new ArgsRunable() {
            @Override
            public void run(ArgsList args) {
                boolean enable = args.getBoolean("enable");
                // Stores the new flag and pushes the combined state, so enabling it before the
                // network check succeeds still leaves collection off.
                enableCrash = enable;
                setCrashlyticsCollection(GetCrashEnable());
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        
    }

    @Override
    public void OnLeave() {
        SdkInvoker.UnregisterMethod("Log");
        SdkInvoker.UnregisterMethod("LogException");
        SdkInvoker.UnregisterMethod("setUserIdentifier");
        SdkInvoker.UnregisterMethod("setString");
        SdkInvoker.UnregisterMethod("setBool");
        SdkInvoker.UnregisterMethod("setDouble");
        SdkInvoker.UnregisterMethod("setFloat");
        SdkInvoker.UnregisterMethod("setInt");
        SdkInvoker.UnregisterMethod("setLong");
        SdkInvoker.UnregisterMethod("setCrashlyticsEnable");
    }

    /**
     * Parses an ArgsList text whose size entry gives the frame count and whose keys "0", "1", ...
     * hold one encoded frame each; size 2 reads keys 0 and 1. It returns null for size 0 or on any
     * exception, which leaves the Throwable's own stack in place.
     */
    private StackTraceElement[] StringToStack(String stack) {
        try {
            ArgsList args = new ArgsList();
            args.ParseFrom(stack);
            int size = args.getInt("size");
            if(size == 0) {
                return null;
            }

            StackTraceElement[] result = new  StackTraceElement[size];
            for(int index = 0; index < size; ++ index) {
                String value = args.getString("" + index);
                result[index] = StringToStackTraceElement(value);
            }

            return result;
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
        return null;
    }

    // Expects "class&&method&&file&&line"; anything else yields an empty element
    public StackTraceElement StringToStackTraceElement(String value) {
        try {
            if (value == null || value.length() == 0) {
                return new StackTraceElement("", "", "", 0);
            }

            String[] parts = value.split("&&");
            if (parts.length != 4) {
                return new StackTraceElement("", "", "", 0);
            }
            return new StackTraceElement(parts[0], parts[1], parts[2], Integer.parseInt(parts[3]));
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }

        return new StackTraceElement("", "", "", 0);
    }

    /**
     * Returns at once while forwarding is off. Otherwise each message is logged on its own new
     * thread, so the caller is not blocked, but the order of several messages is not fixed.
     */
    public void Log(final String msg) {
        if(!GetCrashEnable()) {
            return;
        }

        if(crashlytics != null) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        crashlytics.log(msg);
                    } catch (Exception e) {
                        SdkInvoker.LogError(e.toString());
                    }
                }
            }).start();
        }
    }

    /**
     * Follows the same pattern as Log: one new thread per exception, with errors from recording
     * logged on that thread.
     */
    public void LogException(Throwable throwable) {
        if(!GetCrashEnable()) {
            return;
        }

        if(crashlytics != null) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        crashlytics.recordException(throwable);
                    } catch (Exception e) {
                        SdkInvoker.LogError(e.toString());
                    }
                }
            }).start();
        }
    }

    /**
     * The identifier is stored before the check, so SetCollection can apply it later even when
     * forwarding is off now.
     */
    public void setUserIdentifier(String identifier) {
        this.identifier = identifier;

        if(!GetCrashEnable()) {
            return;
        }

        if(crashlytics != null) {
            try {
                crashlytics.setUserId(identifier);
            } catch (Exception e) {
                SdkInvoker.LogError(e.toString());
            }
        }
    }

    /**
     * The set methods differ only in value type, and each picks the matching setCustomKey
     * overload. Each is ignored while forwarding is off, and its value is not kept for later.
     */
    public void setString(String key, String value) {
        if(!GetCrashEnable()) {
            return;
        }

        if(crashlytics != null) {
            try {
                crashlytics.setCustomKey(key, value);
            } catch (Exception e) {
                SdkInvoker.LogError(e.toString());
            }
        }
    }
    public void setBool(String key, boolean value) {
        if(!GetCrashEnable()) {
            return;
        }

        if(crashlytics != null) {
            try {
                crashlytics.setCustomKey(key, value);
            } catch (Exception e) {
                SdkInvoker.LogError(e.toString());
            }
        }
    }
    public void setDouble(String key, double value) {
        if(!GetCrashEnable()) {
            return;
        }

        if(crashlytics != null) {
            try {
                crashlytics.setCustomKey(key, value);
            } catch (Exception e) {
                SdkInvoker.LogError(e.toString());
            }
        }
    }
    public void setFloat(String key, float value) {
        if(!GetCrashEnable()) {
            return;
        }

        if(crashlytics != null) {
            try {
                crashlytics.setCustomKey(key, value);
            } catch (Exception e) {
                SdkInvoker.LogError(e.toString());
            }
        }
    }
    public void setInt(String key, int value) {
        if(!GetCrashEnable()) {
            return;
        }

        if(crashlytics != null) {
            try {
                crashlytics.setCustomKey(key, value);
            } catch (Exception e) {
                SdkInvoker.LogError(e.toString());
            }
        }
    }
    public void setLong(String key, long value) {
        if(!GetCrashEnable()) {
            return;
        }

        if(crashlytics != null) {
            try {
                crashlytics.setCustomKey(key, value);
            } catch (Exception e) {
                SdkInvoker.LogError(e.toString());
            }
        }
    }

    /**
     * Unlike SetCollection, this does not fetch the instance, apply the identifier or clear the
     * pending flag. It does nothing if OnEntry never obtained an instance.
     */
    private void setCrashlyticsCollection(boolean enable) {
        if(crashlytics == null) {
            return;
        }
        
        try {
            SdkInvoker.LogDebug("setCrashlyticsCollection" + enable + "\tenableCrash\t" + enableCrash + "\tnetworkAvailable\t" + networkAvailable);
            crashlytics.setCrashlyticsCollectionEnabled(enable);
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
    }
}
