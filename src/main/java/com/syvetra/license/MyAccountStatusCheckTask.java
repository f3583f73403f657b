/*
 * Runs a MyAccount data update off the main thread and reports success or failure to a listener,
 * together with the email given at construction. The constructor acquires a wake lock, and execute
 * must be called with a MyAccountCheckListener as its first argument. checkMyAccount keeps that
 * listener and calls MyAccountWs.doUpdateData. notifyListener, reached from onPostExecute, calls
 * the listener and releases the lock in a finally block.
 */
package com.syvetra.license;

import android.content.Context;
import android.os.AsyncTask;

import com.syvetra.myaccount.MyAccountWs;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.WakeLockManager;

import java.util.Arrays;

public class MyAccountStatusCheckTask extends AsyncTask {

  private static final String TAG = "AsyncMyAccountStatusCheckTask";

  private MyAccountCheckListener listener = null;
  private String                 accountEmail = null;
  private Context                context = null;


  //region AsyncTask
  @Override
  protected Object doInBackground(Object[] args) {
    // A plain varargs call builds an Object[], so its items are copied into a MyAccountCheckListener[].
    return checkMyAccount(Arrays.copyOf(args, args.length, MyAccountCheckListener[].class));
  }

  @Override
  protected void onPostExecute(Object result)
  {
    notifyListener((MyAccountCheckListener.MyAccountCheckResult)result);
  }

  @Override
  protected void onProgressUpdate(Object[] values)
  {
    // onProgressText is empty, so progress updates have no effect.
    onProgressText((String[])values);
  }
  //endregion
  public MyAccountStatusCheckTask(Context context, String accountEmail) {
    // Released only in notifyListener, so the task must be executed and reach onPostExecute to
    // balance this acquire.
    WakeLockManager wakelockmgr = WakeLockManager.getInstance(context);

    wakelockmgr.acquireWakeLock();

    this.accountEmail = accountEmail;
    this.context = context;
  }
  //region Events
  @Override
  protected void onPreExecute() {
  }

  protected void notifyListener(MyAccountCheckListener.MyAccountCheckResult result) {
    try {
      if (listener != null) {
        Log.d(TAG, "onPostExecute: MyAccount checked. Notifying status: " + result.toString());
        // The constructor's email goes back with the result. The listener and email fields are
        // cleared only if this call returns normally.
        listener.onMyAccountChecked(result, this.accountEmail);
        listener = null;
        this.accountEmail = null;
      } else {
        Log.e(TAG, "onPostExecute: Reference to listener is null!!");
      }
    } catch (Exception ex) {
      Log.e(TAG, "onPostExecute: Exception raised!!");
      Log.exception (ex);
    } finally {
      WakeLockManager wakelockmgr = WakeLockManager.getInstance(this.context);
      wakelockmgr.releaseWakeLock();
      this.context = null;
    }
  }

  protected void onProgressText(String... values) {
  }

  //endregion
  //region Connection methods
  protected MyAccountCheckListener.MyAccountCheckResult checkMyAccount(MyAccountCheckListener... listener) {
    // The result stays OK unless the update returns false or any step throws, including a missing
    // listener argument. Both failures give MYACCOUNT_CHECKING_ERROR.
    MyAccountCheckListener.MyAccountCheckResult result = MyAccountCheckListener.MyAccountCheckResult.MYACCOUNT_CHECKING_OK;

    try {
      Log.d(TAG, "doInBackground: Async task to check myaccount status");
      this.listener = listener[0];

      if (MyAccountWs.doUpdateData(this.context, true, false) == false) {
        result = MyAccountCheckListener.MyAccountCheckResult.MYACCOUNT_CHECKING_ERROR;
      }

    } catch (Exception ex) {
      Log.e(TAG, "doInBackground: Exception raised!!");
      Log.exception (ex);
      result = MyAccountCheckListener.MyAccountCheckResult.MYACCOUNT_CHECKING_ERROR;
    }

    return result;
  }

  //endregion

}
