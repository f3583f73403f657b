/*
 * Opens the device's email chooser with a preset subject, body and recipient, and attaches the
 * support archive that SupportManager packs when that archive is non-empty. Callers fill the three
 * fields through the setters, then call sendEmail with a Context.
 */
package com.syvetra.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syvetra.pandaavapi.utils.Log;

import java.io.File;

public class SupportEmailManager {

    private static final String TAG = "SupportEmailManager";
    /**
     * All three fields start as empty strings and are sent unchanged; sendEmail rejects only a
     * null recipient, so an empty one still opens the composer.
     */
    private String subject= "";
    private String body = "";
    private String email= "";

    /**
     * Returns true once an app has been started for the intent, which does not mean a mail was
     * sent; returns false for a null recipient or when starting the activity throws, for example
     * when no app handles message/rfc822.
     */
    public boolean sendEmail(Context context){
        boolean res = true;

        if(email != null) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            sendIntent.setType("message/rfc822");

            SupportManager supportManager = new SupportManager();

            File outputFile = supportManager.packFiles(false);
            if (outputFile != null && outputFile.length() > 0) {
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
            }
            try {
                // NEW_TASK lets a non-Activity Context, such as the application context, start the
                // activity.
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(sendIntent);
            } catch (Exception ex) {
                Log.d(TAG, "Error: Not exist email intent");
                res = false;
            }
        }else{
            res = false;
        }
        return res;
    }



    /*
    * Getters & Setters
    * */

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
