package com.lorvelia.sdk.core;

import com.lorvelia.sdk.SdkInvoker;

/**
 * A handler that SdkInvoker runs by name with the call's ArgsList (null for the calls without
 * arguments). run hands a value back through SetReturn, and Invoke returns it as text.
 */
public abstract class ArgsRunable {

    /**
     * One return slot per calling thread: the same handler may run on several threads at once
     * (every Invoke and InvokeArgs starts its own), and each Invoke sees only what its own run set.
     */
    private final ThreadLocal<String> returnValue = new ThreadLocal<String>();

    public abstract void run(ArgsList argv);

    public void SetReturn(String value) {
        returnValue.set(value);
    }

    /**
     * Booleans and numbers are returned as their text, e.g. "true", "42", "1.5".
     */
    public void SetReturn(boolean value) {
        returnValue.set(String.valueOf(value));
    }

    public void SetReturn(int value) {
        returnValue.set(String.valueOf(value));
    }

    public void SetReturn(long value) {
        returnValue.set(String.valueOf(value));
    }

    public void SetReturn(float value) {
        returnValue.set(String.valueOf(value));
    }

    /**
     * Runs the handler on the calling thread and returns the last value it set, or "" when it set
     * none. An exception from run is logged and gives "", as in InvokeTask.
     */
    public String Invoke(ArgsList argv) {
        returnValue.set("");
        try {
            run(argv);
            return returnValue.get();
        } catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        } finally {
            returnValue.remove();
        }
        return "";
    }
}
