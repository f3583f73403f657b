/*
 * Handles one AetherAction per intent on the IntentService worker thread, so its work runs off the
 * main thread and intents are processed one at a time. onHandleIntent turns the EXTRA_ACTION
 * ordinal back into an AetherAction and runs the matching send or check. For NEW_NOTIFICATION it
 * parses the pushed content into MessageHandler objects, which handleEvent runs one by one. When
 * the intent carries AetherScheduleData and the action reported success, the schedule is updated.
 * It then releases the wake lock through whichever component started the intent, so every sender
 * and the release code must agree.
 */
package com.syvetra.aether;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.syvetra.aether.a.CheckActionsHandler;
import com.syvetra.aether.a.CheckConfigHandler;
import com.syvetra.aether.a.CheckScheduledTasksHandler;
import com.syvetra.aether.a.SendDataHandler;
import com.syvetra.aether.a.StatusSendHandler;
import com.syvetra.aether.tasks.TaskJobStatus;
import com.syvetra.aether.tasks.TaskStatus;
import com.syvetra.corporatecommons.AccountManagerFactory;
import com.syvetra.corporatecommons.IntegratorProvider;
import com.syvetra.corporatecommons.ItemManagerFactory;
import com.syvetra.corporatecommons.ProtectionManager;
import com.syvetra.corporatecommons.ScheduledTaskManagerFactory;
import com.syvetra.corporatecommons.StatusProvider;
import com.syvetra.corporatecommons.SyncHandler;
import com.syvetra.corporatecommons.UpdateHandler;
import com.syvetra.firebase.FirebaseInstanceIDService;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.upgrade.UpgradeReceiver;
import com.syvetra.utils.App;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.utils.WakeLockManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * AetherIntentService se encarga de recibir ordenes de varios receivers de tipo broadcast.
 * Cada intent es para un único acción a realizar.
 */
public class AetherIntentService extends IntentService {

    /**
     * Carries the AetherAction ordinal; a missing extra reads as 0, which is UNKNOWN.
     */
    public static final String EXTRA_ACTION = "com.syvetra.aether.action";
    /**
     * Holds the JSON text of a pushed notification; it is read only for NEW_NOTIFICATION and
     * parsed by AetherActionsManager.parseActions.
     */
    public static final String EXTRA_ACTION_CONTENT = "com.syvetra.aether.actioncontent";
    // Maneja información para un cambio de schedule
    public static final String EXTRA_NEW_SCHEDULE_DATA = "com.syvetra.aether.newscheduledata";
    // Indica el tipo de evento
    public static final String EXTRA_EVENT_TYPE = "com.syvetra.aether.eventtype";
    //Fecha y hora de la última ejecución programada
    public static final String EXTRA_EVENT_ORIGINAL_DATETIME = "com.syvetra.aether.eventoriginaldatetime";
    //Fecha y hora de la planificación de la prueba
    public static final String EXTRA_EVENT_EXECUTION_DATETIME = "com.syvetra.aether.eventexecutiondatetime";
    // Estado del evento
    public static final String EXTRA_EVENT_STATE = "com.syvetra.aether.eventstate";
    // Task Id para un evento
    public static final String EXTRA_EVENT_TASK_ID = "com.syvetra.aether.eventtaskid";
    private static final String TAG = "AetherIntentService";

    public AetherIntentService() {
        // The name passed to super names the IntentService worker thread.
        super("AetherIntentService");
    }


    /**
     * Método auxiliar para crear un intent que despierta el IntentService
     */
    public static Intent createIntent(Context context) {
        // The explicit component plus setPackage keeps the intent inside this app.
        Intent resultIntent = new Intent(context, AetherIntentService.class);
        resultIntent.setPackage(App.getAppContext().getPackageName());
        return resultIntent;
    }

    /**
     * Senders pass ordinal() and onHandleIntent indexes values() with it, so inserting or
     * reordering constants shifts every action; new constants belong at the end.
     */
    public enum AetherAction {
        UNKNOWN,
        NEW_NOTIFICATION, // Indica que se ha recibo un mensaje GCM desde el servidor Aether
        SEND_DEVICE_MSG, // Indica que hay que enviar mensaje device al servidor Aether
        SEND_CONFIG_MSG, // Indica que hay que comprobar la configuración
        SEND_REPORT_MSG, // Indica que hay que enviar mensaje report al servidor Aether
        SEND_SOFTWARE_INVENTORY_MSG, // Indica que hay que enviar inventario software al servidor Aether
        NEW_GCM_REGID, // Indica que hay un nuevo registration id (bind)
        SEND_STATUS_MSG, // Indica que hay que enviar mensaje status al servidor Aether
        SEND_TASK_STATUS_MSG, // Indica que hay que enviar mensaje task_status al servidor Aether
        SEND_HARDWARE_INVENTORY_MSG, // Indica que hay que enviar inventario hardware al servidor Aether
        SEND_UPGRADE_DEVICE_MSG, // Indica que hay que enviar mensaje device al servidor Aether por haberse hecho un upgrade
        SEND_CHECK_TASKS_MSG, // Indica que hay que enviar mensaje checktasks al servidor Aether
        SEND_CHECK_ACTIONS_MSG, // Indica que hay que enviar mensaje checkactions al servidor Aether
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {


            // Without the extra the index is 0, so the action is UNKNOWN: it is only logged, and
            // none of the release branches below matches it.
            int intActionType = intent.getIntExtra(EXTRA_ACTION,
                    0); // UNKWNOWN value

            AetherAction actionType = AetherAction.values()[intActionType];

            // This flag decides only whether the schedule below is updated. NEW_GCM_REGID,
            // NEW_NOTIFICATION, both device messages and task status never set it, so their
            // schedule data is never applied.
            boolean bResult = false;

            // Read before the try, so the schedule step still has it after an exception in the
            // action code.
            AetherScheduleData aetherScheduleData = intent.getParcelableExtra(EXTRA_NEW_SCHEDULE_DATA);

            try {
                if(actionType == AetherAction.NEW_GCM_REGID)
                {
                    Log.i(TAG,"Received new GCM regid intent");
                    // The rebind happens only for an active integrator; before that, integration
                    // performs the first bind itself.
                    if (ProductInfoUtils.isIntegratorActive()) {
                        // It only make sense to re-bind the device if the device was integrated before
                        SettingsManager settingsManager = new SettingsManager(App.getAppContext());
                        BindMessage bindMessage = new BindMessage();
                        bindMessage.setRecipient(FirebaseInstanceIDService.
                                getRegistrationIdForId(
                                        settingsManager.getConfigString(PreferenceKeys.aetherGcmSenderId, null)));

                        int value = ServiceBroker.
                                getInstance(
                                        App.getAppContext()).send(bindMessage);
                        // The HTTP code is only logged, and a failed rebind is not retried here.
                        Log.i(TAG,"Device rebind returns " + value);
                    }
                    else
                    {
                        Log.i(TAG,"Not integrated yet, no need to re-bind");
                    }
                }
                else if(actionType == AetherAction.NEW_NOTIFICATION)
                {
                    Log.i(TAG,"Received New Notification intent");
                    String strActionContent = intent.getStringExtra(EXTRA_ACTION_CONTENT);

                    // Each parsed entry is a MessageHandler whose getState picks the case in
                    // handleEvent.
                    ArrayList<MessageHandler> actionEvents = AetherActionsManager.parseActions(strActionContent);
                    Log.i(TAG,"actionEvents " + actionEvents);

                    if(!actionEvents.isEmpty())
                    {
                        for(MessageHandler m:actionEvents)
                        {
                            // The return value of handleEvent is ignored.
                            handleEvent(m);
                        }
                    }

                }
                else if(actionType == AetherAction.SEND_DEVICE_MSG ||
                        actionType == AetherAction.SEND_UPGRADE_DEVICE_MSG)
                {
                    Log.i(TAG,"Received send device msg intent");

                    DeviceRegistration deviceRegistration = new DeviceRegistration();

                    // SEND_UPGRADE_DEVICE_MSG differs from SEND_DEVICE_MSG only by this register
                    // reason and by which wake lock is released at the end.
                    if(actionType == AetherAction.SEND_UPGRADE_DEVICE_MSG) {
                        // Indica que es por un acutlización
                        deviceRegistration.setRegisterReason(DeviceRegistration.RegisterReason.eRegisterReason_Upgrade);

                    }
                    int value =
                            ServiceBroker.getInstance(
                                    App.getAppContext()).send(deviceRegistration);
                    // Only a 200 response updates the stored server id; any other code leaves the
                    // previous one.
                    if (value == HttpURLConnection.HTTP_OK) {

                            DeviceRegistration.RegistrationResponse deviceResponse =
                                deviceRegistration.getResponse();

                        AetherUtils.setServerId(deviceResponse.getDeviceId());
                    }

                }
                else if(actionType == AetherAction.SEND_CONFIG_MSG)
                {
                    Log.i(TAG,"Received send config msg intent");

                    // A pushed CheckConfig uses the message's force flag, but this scheduled
                    // config check never forces the update.
                    UpdateHandler.UpdateResult updateResult = IntegratorProvider.getIntegrator().update(false);

                    if (updateResult == UpdateHandler.UpdateResult.ERROR) {
                        // No se puede integrar
                    } else {
                        // Only OK triggers a protection check, but any non-ERROR result counts as
                        // success for the schedule.
                        if (updateResult == UpdateHandler.UpdateResult.OK) {
                            ProtectionManager protectionManager =
                                    AccountManagerFactory.getProtectionManager();
                            // Cuando se haya integrado, el estado de protección debe ser actualizado
                            protectionManager.checkProtection(false,
                                    false);
                        }
                        bResult = true;
                    }
                }
                else if(actionType == AetherAction.SEND_REPORT_MSG)
                {
                    Log.i(TAG,"Received send report msg intent");
                    // The boolean returned by sendReport is the success flag for the schedule.
                    if (ItemManagerFactory.getItemsManager().sendReport()) {
                        bResult = true;
                    }
                }
                else if(actionType == AetherAction.SEND_SOFTWARE_INVENTORY_MSG)
                {
                    Log.i(TAG,"Received send hardware inventory msg intent");
                    // An inactive manager counts as failure, so the schedule is not advanced.
                    // isActive short-circuits, so nothing is sent in that case.
                    if(SoftwareInventoryManager.getInstance().isActive() &&
                            SoftwareInventoryManager.getInstance().sendSoftwareInventory() !=
                                    StatusProvider.Status.ERROR)
                    {
                        bResult = true;
                    }
                }
                else if(actionType == AetherAction.SEND_HARDWARE_INVENTORY_MSG)
                {
                    Log.i(TAG,"Received send hardware inventory msg intent");
                    // This uses the same gate as the software inventory, with the ERROR result of
                    // sync as the failure.
                    if(HardwareInventoryManager.getInstance().isActive() &&
                            HardwareInventoryManager.getInstance().sync() !=
                                    SyncHandler.SyncResult.ERROR)
                    {
                        bResult = true;
                    }
                }
                else if(actionType == AetherAction.SEND_STATUS_MSG)
                {
                    Log.i(TAG,"Received send status msg intent");
                    StatusManager statusManager = new StatusManager();
                    // Any result other than ERROR counts as success for the schedule.
                    if (statusManager.checkProtection(false,
                            false) !=
                            ProtectionManager.Result.ERROR) {
                        bResult = true;
                    }
                }
                else if (actionType == AetherAction.SEND_TASK_STATUS_MSG) {
                    Log.i(TAG,"Received send task status msg intent");
                    // Task status never advances a schedule, whatever the send result.
                    bResult = false;
                    TaskStatusManager taskStatusManager = TaskStatusManager.getInstance(App.getAppContext());

                    TaskJobStatus taskJobStatus = new TaskJobStatus();

                    taskJobStatus.executionDate = intent.getStringExtra(EXTRA_EVENT_EXECUTION_DATETIME);
                    taskJobStatus.taskId = intent.getStringExtra(EXTRA_EVENT_TASK_ID);
                    taskJobStatus.scheduledDate = intent.getStringExtra(EXTRA_EVENT_ORIGINAL_DATETIME);
                    // A missing state defaults to -1, which no TaskStatus ordinal equals, so no
                    // security report is sent for it.
                    taskJobStatus.jobStatus = intent.getIntExtra(EXTRA_EVENT_STATE, -1);

                    // Only a false isRegistered after setCallback is logged as a send error; it
                    // does not stop the security report below.
                    taskStatusManager.setCallback(taskJobStatus);
                    if (!taskStatusManager.isRegistered()) {
                        Log.i(TAG,"error sending task status");
                    }


                    //TASK_STATUS_SUCCEEDED or TASK_STATUS_FAILED
                    if ((taskJobStatus.jobStatus == TaskStatus.Succeeded.ordinal()) ||
                            (taskJobStatus.jobStatus == TaskStatus.Failed.ordinal())) {

                        // A security event report goes out only for the terminal Succeeded and
                        // Failed states.
                        SecurityEventManager.getInstance(App.getAppContext()).sendReport();
                    }
                }
                else if(actionType == AetherAction.SEND_CHECK_TASKS_MSG)
                {
                    Log.i(TAG,"Received check tasks msg intent");

                    // The unqualified ScheduledTaskManager is the com.syvetra.aether class; the
                    // corporatecommons one is named in full only for its Result type.
                    ScheduledTaskManager stm = new ScheduledTaskManager();
                    if(stm.runTask(false) !=
                                    com.syvetra.corporatecommons.ScheduledTaskManager.Result.ERROR)
                    {
                        bResult = true;
                    }
                }
                else if(actionType == AetherAction.SEND_CHECK_ACTIONS_MSG)
                {
                    Log.i(TAG,"Received check actions msg intent");
                    // A true result counts as success for the schedule.
                    if(UserActionsManager.getInstance().checkUserActions(false))
                    {
                        bResult = true;
                    }

                }
                else
                {
                    Log.i(TAG,"Unknown intent " + actionType);

                }


            }
            catch (Exception ex)
            {
                // Any exception is logged and swallowed, so the schedule step and the wake-lock
                // release below still run.
                Log.exception(ex);
            }

            // Si es un interalo el que se actualiza
            if(aetherScheduleData != null)
            {
                if(bResult)
                {
                    // setSchedule receives the sender's values unchanged; this service does not
                    // compute a new last-sent time.
                    Log.i(TAG,"Need update schedule " + aetherScheduleData.name +
                            " interval " + aetherScheduleData.interval +
                            " lastsent " + aetherScheduleData.lastSent);

                    ScheduleManager scheduleManager =
                            ScheduleManager.getInstance(App.getAppContext());
                    scheduleManager.setSchedule(aetherScheduleData.name, aetherScheduleData.interval, aetherScheduleData.lastSent);

                }
            }

            // NEW_GCM_REGID is started after WakeLockManager.acquireWakeLock in
            // AetherBroadcastEventReceiver, so these two actions release through that manager.
            if ((actionType == AetherAction.NEW_NOTIFICATION) ||
                    (actionType == AetherAction.NEW_GCM_REGID)){
                WakeLockManager wakeLockManager =
                        WakeLockManager.getInstance(App.getAppContext());
                wakeLockManager.releaseWakeLock();
            }
            else if((actionType == AetherAction.SEND_DEVICE_MSG) ||
                    (actionType == AetherAction.SEND_CONFIG_MSG) ||
                    (actionType == AetherAction.SEND_SOFTWARE_INVENTORY_MSG) ||
                    (actionType == AetherAction.SEND_HARDWARE_INVENTORY_MSG) ||
                    (actionType == AetherAction.SEND_CHECK_TASKS_MSG) ||
                    (actionType == AetherAction.SEND_CHECK_ACTIONS_MSG) ||
                    (actionType == AetherAction.SEND_STATUS_MSG) ||
                    (actionType == AetherAction.SEND_REPORT_MSG))
            {
                // completeWakefulIntent releases the wake lock tied to this intent by the receiver
                // that started it, which here is AetherScheduler.
                AetherScheduler.completeWakefulIntent(intent);

            }

            else if (actionType == AetherAction.SEND_UPGRADE_DEVICE_MSG)
            {
                // This is the wake lock released for the case where device msg was sent
                // durint the aether upgrade manager
                UpgradeReceiver.completeWakefulIntent(intent);
            } else if (actionType == AetherAction.SEND_TASK_STATUS_MSG)
            {
                // This is the wake lock released for the case where the status
                // of a scheduled task was sent
                AetherScheduledTaskManagerReceiver.completeWakefulIntent(intent);
            }
            Log.i(TAG,"wakelock released");

        }
    }



    /**
     * Procesa un evento con un mensaje de Aether
     * @param event Objeto Java parseado desde la Json
     */
    private boolean handleEvent(MessageHandler event)
    {
        boolean bReregisterShceduledTask = false;

        switch (event.getState())
        {
            case CheckConfig:
                CheckConfigHandler configHandler = (CheckConfigHandler) event;

                // The pushed message's force flag is passed to the update. As in SEND_CONFIG_MSG,
                // only an OK result triggers a protection check.
                UpdateHandler.UpdateResult updateResult = IntegratorProvider.getIntegrator().update(configHandler.isForce());

                if (updateResult == UpdateHandler.UpdateResult.ERROR) {
                    // No se puede integrar
                } else {
                    if (updateResult == UpdateHandler.UpdateResult.OK) {
                        ProtectionManager protectionManager =
                                AccountManagerFactory.getProtectionManager();
                        // Cuando se haya integrado, el estado de protección debe ser actualizado
                        protectionManager.checkProtection(false,
                                false);
                    }
                }
                break;
            case CheckScheduledTasks:
                CheckScheduledTasksHandler scheduledTasksHandler = (CheckScheduledTasksHandler) event;
                // Pushed task checks use the instance from ScheduledTaskManagerFactory, while
                // SEND_CHECK_TASKS_MSG builds its own ScheduledTaskManager.
                ScheduledTaskManagerFactory.getInstance().runTask(scheduledTasksHandler.isForce());
                break;
            case StatusSend:
                StatusSendHandler statusHandler = (StatusSendHandler) event;
                ProtectionManager protectionManager =
                        AccountManagerFactory.getProtectionManager();
                // The message's force flag is passed as the second argument.
                protectionManager.checkProtection(false,
                        statusHandler.isForce());
                break;
            case SendData:
                SendDataHandler sendDataHandler = (SendDataHandler) event;
                ArrayList<AetherFeature> features = sendDataHandler.getFeatures();
                // A null or empty feature list does nothing, and features other than the two
                // inventories have no case and are skipped.
                if((features != null) && (!features.isEmpty()))
                {
                    for(AetherFeature feature:features)
                    {
                        switch (feature)
                        {
                            case SoftwareInventory:
                            {
                                // Each inventory is sent only while its manager is active.
                                if(SoftwareInventoryManager.getInstance().isActive())
                                {
                                    SoftwareInventoryManager.getInstance().sendSoftwareInventory();
                                }

                            }
                                break;
                            case HardwareInventory:
                            {
                                if(HardwareInventoryManager.getInstance().isActive())
                                {
                                    HardwareInventoryManager.getInstance().sync();
                                }
                            }
                                break;
                        }
                    }
                }
                break;
            case CheckActions:
                CheckActionsHandler checkActionsHandler = (CheckActionsHandler) event;
                // After this call, control falls into the empty default, which does nothing.
                UserActionsManager.getInstance().checkUserActions(checkActionsHandler.isForce());
            default:
        }
        return(bReregisterShceduledTask);
    }
}
