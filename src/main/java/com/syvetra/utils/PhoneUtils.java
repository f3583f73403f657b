package com.syvetra.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;

import com.syvetra.phonecallcontrol.models.CallLogItemModel;
import com.syvetra.pandaavapi.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class PhoneUtils {

    // --- Constants ----
    private static final String TAG = "PhoneUtils";

    /**
     * getCallLogs
     *
     * Get a list of the phone call logs.
     *
     * @param c Context
     * @return List of calls logs.
     */
    public static List<CallLogItemModel> getCallLogs(Context c) {
        Log.i(TAG, "getCallLogs -> ENTER");

        List<CallLogItemModel> calls = new ArrayList<>();

        if ((ActivityCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.READ_CALL_LOG) ==
                PackageManager.PERMISSION_GRANTED)) {

            ContentResolver cr = c.getContentResolver();
            Cursor cur = cr.query( CallLog.Calls.CONTENT_URI,
                                   null,
                                   null,
                                   null,
                                   CallLog.Calls.DATE + " DESC");

            if (cur != null) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    CallLogItemModel call = null;

                    String phoneNumber = cur.getString(cur.getColumnIndex(CallLog.Calls.NUMBER));
                    String name = cur.getString(cur.getColumnIndex(CallLog.Calls.CACHED_NAME));

                    if ( ( ( name != null) && (!name.isEmpty() ) ) ||
                            ( ( phoneNumber != null ) && ( !phoneNumber.isEmpty() ) ) )
                    {
                        // Valid name or number. Get missing information of the call entity.
                        call = new CallLogItemModel();
                        call.setNickname(phoneNumber);
                        call.setName(name);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Set the image URI just in Marshmallow or newer versions
                            call.setImageUri(cur.getString(cur.getColumnIndex((CallLog.Calls.CACHED_PHOTO_URI))));
                        }

                        call.setDate(cur.getLong(cur.getColumnIndex(CallLog.Calls.DATE)));
                        call.setType(cur.getInt(cur.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE)));

                        calls.add(call);

                        Log.i(TAG, "LogsCallAdapter -> Add new item: " + call);
                    } else {
                        // Neither name nor number available
                        Log.d(TAG, "LogsCallAdapter -> Invalid item. Name: " + name + " Number: " + phoneNumber);
                    }

                    cur.moveToNext();
                }
                cur.close();
            }
        } else {
            Log.e(TAG, "Call to getCallLogs() without  READ_CALL_LOG permission ");
        }

        Log.i(TAG, "getCallLogs -> EXIT");

        return calls;
    } // end of getCallLogs

    /**
     * hasTelephonyFeature
     *
     * Gets whether the device has a mobile phone or not
     *
     * @return Whether the device has a mobile phone or not
     */
    public static boolean hasTelephonyFeature() {
        boolean bHasMobilePhone = false;
        PackageManager pm = PackageUtils.getPackageManager();
        if (pm != null) {
            bHasMobilePhone = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }
        Log.i(TAG, "hasTelephonyFeature " + bHasMobilePhone);
        return bHasMobilePhone;
    }

} // end of PhoneUtils
