/*
 * Runs one Action once on an AsyncTask worker thread, passing null as its parameter and returning
 * no result.
 */
package com.sydario.serviceplease.service;

import android.os.AsyncTask;

import com.sydario.serviceplease.Action;

public class OneShotTask extends AsyncTask<Void, Void, Void> {

    private final Action _callback;
    
    public OneShotTask(Action callback){
        _callback = callback;
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        _callback.call(null);
        return null;
    }
}
