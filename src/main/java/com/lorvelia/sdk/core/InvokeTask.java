/*
 * Runs an ArgsRunable with its ArgsList on an AsyncTask background thread; exceptions from the
 * runnable are logged and nothing is returned to the caller.
 */
package com.lorvelia.sdk.core;

import android.os.AsyncTask;

import com.lorvelia.sdk.SdkInvoker;

public class InvokeTask extends AsyncTask<Void, Void, Void> {

    private ArgsList argsList = null;

    private ArgsRunable argsRunable = null;

    public InvokeTask(ArgsRunable argsRunable, ArgsList argsList){
        SetTask(argsRunable,argsList);
    }

    private void SetTask(ArgsRunable argsRunable, ArgsList argsList) {
        this.argsRunable = argsRunable;
        this.argsList = argsList;
    }

    @Override
    protected Void doInBackground(Void... args) {

        // A null runnable makes the task do nothing.
        if(argsRunable != null)
        {
            try
            {
                argsRunable.run(argsList);
            }
            catch (Exception e) {
                SdkInvoker.LogError(e.toString());
            }
        }

        return null;
    }

    /**
     * Only calls the base method; any exception from it is logged instead of being thrown on the
     * main thread.
     */
    @Override
    protected void onPostExecute(Void results) {
        try
        {
            super.onPostExecute(results);
        }
        catch (Exception e) {
            SdkInvoker.LogError(e.toString());
        }
    }

}
