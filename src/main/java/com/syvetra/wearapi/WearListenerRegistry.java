/*
 * Keeps, for each WearAction, a list of weakly referenced WearMessageListener objects so that
 * subscribing does not keep a listener alive. addListener appends to or creates the list for each
 * requested action. removeListener scans every list for the listener and for cleared references,
 * then drops lists left empty. getListeners hands out a copy of one list. The map is concurrent
 * but the inner ArrayLists are not, which is why all three methods are synchronized on the
 * registry.
 */
package com.syvetra.wearapi;

import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.wearapi.dataModel.WearMessageListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WearListenerRegistry {
    public static String LOG_TAG = "WearMsgListenerList";

    /**
     * Maps an action name to the listeners subscribed to it. Weak references let a listener be
     * garbage-collected without unsubscribing, which leaves a cleared entry behind until
     * removeListener purges it.
     */
    private ConcurrentHashMap<String, ArrayList<WeakReference<WearMessageListener>>> listenersByType = null;

    public WearListenerRegistry() {
        listenersByType = new ConcurrentHashMap<>();
    }

    /**
     * Returns true only when a non-null listener and a non-empty type list are given. No duplicate
     * check is made: subscribing the same listener to REQUEST_SCAN twice stores two references,
     * and a single removeListener call later drops both.
     */
    public synchronized boolean addListener(WearMessageListener listener, List<WearConstants.WearAction> messageTypes) {
        Log.d(LOG_TAG, "addListener: this:" + this);
        boolean bRet = false;

        if (messageTypes == null || messageTypes.isEmpty()){
            Log.w(LOG_TAG, "addListener: The list of messages to subscribe is null or empty");
        }else if (listener == null){
            Log.w(LOG_TAG, "addListener: Provided listener is null");
        }else{

            for (WearConstants.WearAction messageType: messageTypes){
                // The containsKey-then-get pair stays consistent only because this method holds
                // the registry lock, which removeListener also takes before deleting entries.
                if (listenersByType.containsKey(messageType.toString())){
                    Log.d(LOG_TAG, "addListener: There already are listener for message: "+messageType.toString()+" Add the new one: "+listener.toString());
                    listenersByType.get(messageType.toString()).add(new WeakReference<>(listener));
                }else{
                    Log.d(LOG_TAG, "addListener: No listener for this message type " + messageType.toString() + ". Creating list and add it: "+listener.toString());
                    ArrayList<WeakReference<WearMessageListener>> arrayList = new ArrayList<>();
                    arrayList.add(new WeakReference<WearMessageListener>(listener));
                    listenersByType.put(messageType.toString(), arrayList);
                }
            }
            bRet = true;
        }
        return bRet;
    }

    /**
     * Returns true for any non-null listener, even one never registered, so the result does not
     * report whether anything was removed. Each list is scanned to the end, removing every
     * identity match and every cleared reference found on the way.
     */
    public synchronized boolean removeListener(WearMessageListener listener) {
        Log.d(LOG_TAG, "removeListener: init. this:" + this);
        boolean bRet = false;

        if (listener == null){
            Log.w(LOG_TAG, "removeListener: Provided listener is null");
        }else{
            if (listenersByType != null && !listenersByType.isEmpty()) {
                Iterator<Map.Entry<String, ArrayList<WeakReference<WearMessageListener>>>> entries = listenersByType.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, ArrayList<WeakReference<WearMessageListener>>> entry = entries.next();
                    String strMessageType = entry.getKey();
                    ArrayList<WeakReference<WearMessageListener>> listenersForType = entry.getValue();
                    if (listenersForType != null) {
                        // Removing through the iterator rather than the list avoids
                        // ConcurrentModificationException while scanning.
                        Iterator<WeakReference<WearMessageListener>> lstIterator = listenersForType.iterator();
                        while (lstIterator.hasNext()) {
                            // Dead references are purged along with the listener being removed
                            boolean deadRef = false;
                            WeakReference<WearMessageListener> wrObject = lstIterator.next();
                            WearMessageListener wearMessageListener = wrObject.get();
                            if (wearMessageListener == null) {
                                Log.w(LOG_TAG, "removeListener: listener dead reference found!. Remove it");
                                deadRef = true;
                            }else{
                                // Matching is by identity, so an equal but distinct listener
                                // object is not removed.
                                if (wearMessageListener == listener) {
                                    Log.d(LOG_TAG, "removeListener: listener found! Unsubscribed it " + wearMessageListener);
                                    deadRef = true;
                                }
                            }
                            if (deadRef){
                                lstIterator.remove();
                            }
                        }
                    }
                    if (listenersForType.isEmpty()) {
                        Log.d(LOG_TAG, "removeListener: last listener for this message removed. Deleting the table entry");
                        // Dropping the empty list means a later addListener for that action
                        // creates a fresh list.
                        entries.remove();
                    }
                }
                Log.d(LOG_TAG, "removeListener: end");
            }else{
                Log.d(LOG_TAG, "removeListener: No listeners registered");
            }
            bRet = true;
        }
        return bRet;
    }

    /**
     * Returns null, never an empty list, when nothing is registered for the type. Otherwise it
     * returns a copy of the registry's list. That list can still hold cleared references, so
     * callers must check get() for null.
     */
    public synchronized ArrayList<WeakReference<WearMessageListener>> getListeners(WearConstants.WearAction messageType) {
        Log.d(LOG_TAG, "getListeners: init. this:" + this);
        ArrayList<WeakReference<WearMessageListener>> arrayList = null;

        if (messageType == null){
            Log.w(LOG_TAG, "getListeners: provided type is null");
        }else{
            if (listenersByType != null && !listenersByType.isEmpty()) {
                if (listenersByType.containsKey(messageType.toString())) {
                    arrayList = listenersByType.get(messageType.toString());
                    if (arrayList == null || arrayList.isEmpty()) {
                        Log.d(LOG_TAG, "getListeners: List of listeners null or empty for the messageType: "+messageType.toString());
                        arrayList = null;
                    }else {
                        Log.d(LOG_TAG, "getListeners: There are listener " + arrayList.size() + " for message: " + messageType.toString());
                        // This is a shallow copy: callers can iterate it after the lock is
                        // released while add and remove keep changing the stored list, but the
                        // references inside are shared.
                        arrayList = new ArrayList<>(arrayList);
                    }
                }else{
                    Log.d(LOG_TAG, "getListeners: No listeners for message: " + messageType.toString());
                }
            }else{
                Log.d(LOG_TAG, "getListeners: No listeners registered");
            }
        }
        return arrayList;
    }
}
