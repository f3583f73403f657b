/*
 * Content observer that reacts to change notifications by handing the phone number last given to
 * setPhoneNumber to handleCallLogChange. Because deliverSelfNotifications returns true, it also
 * receives changes flagged as self changes.
 */
package com.syvetra.phonecallcontrol;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

public class CallLogObserver extends ContentObserver {


    private static final String TAG = "CallLogContentObserver";

    private Context context;

    private String phoneNumber;

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public CallLogObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public boolean deliverSelfNotifications() {
        //whether this observer should be notified for changes made to its own URI
        return true;
    }

    /**
     * phoneNumber is null until setPhoneNumber is called, and that null is passed on.
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Log.v(TAG, "has call log changed:" + selfChange);
        handleCallLogChange(phoneNumber);
    }

    private void handleCallLogChange(String phoneNumber){

    }
}
