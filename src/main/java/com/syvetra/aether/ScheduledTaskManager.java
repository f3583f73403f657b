/*
 * Keeps a local JSON file of scheduled tasks in step with the server and turns each delivered task
 * into an engine scan. runTask reads the file, lists the stored tasks by feature, etag and task
 * id, and sends that list in a TaskMessage through ServiceBroker. On a 200 reply, the task list
 * parsed into that same message is merged into the stored map. The merge adds, updates, cancels or
 * deletes entries, creates or removes the matching scans in EngineScheduler, and then rewrites the
 * whole file. All methods synchronize on the instance, so two checks on the same manager don't
 * read and rewrite the file at once.
 */
package com.syvetra.aether;

import com.google.gson.Gson;
import com.syvetra.aether.tasks.ScheduleInfo.ScheduleType;
import com.syvetra.aether.tasks.TaskFeatures;
import com.syvetra.aether.tasks.TaskFeatures.FeatureTasks;
import com.syvetra.aether.tasks.TaskInfo;
import com.syvetra.aether.tasks.TaskInfo.DeliveryReason;
import com.syvetra.aether.tasks.TaskMap;
import com.syvetra.aether.tasks.TaskReference;
import com.syvetra.corporatecommons.ScheduledTaskManager.Result;
import com.syvetra.engine.EngineScheduler;
import com.syvetra.engine.IAvEngine;
import com.syvetra.engine.ScanTimingConfig;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class ScheduledTaskManager implements com.syvetra.corporatecommons.ScheduledTaskManager {
    private static final String TAG = "AetherScheduledTaskManager";

    private static final String TASKS_FILE_NAME = "scheduledtasks.json";

    @Override
    public synchronized Result runTask(boolean logTaskInfo) {
        Log.i(TAG, "checkScheduledTasks");
        Result result = null;

        TaskMessage msg = new TaskMessage();
        TaskMap tasksMap = null;

        // With logTaskInfo true, the file isn't read and no task list is attached, so tasksMap
        // stays null. Any merge then starts from a new TaskMap, and the saved file holds only
        // tasks from this reply.
        if (!logTaskInfo) {
            tasksMap = loadFromFile();
            if ((tasksMap != null) && (tasksMap.availableTasks != null) && (tasksMap.availableTasks.size() > 0)) {
                ArrayList<TaskReference> tasksInFile = new ArrayList<TaskReference>();
                // Flattens the feature-to-task-id map into references, skipping null or empty
                // feature maps and null entries.
                for (String feature : tasksMap.availableTasks.keySet()) {

                    HashMap<String, TaskInfo> featurePendingTasks = tasksMap.availableTasks.get(feature);
                    if ((featurePendingTasks != null) && (!featurePendingTasks.isEmpty())) {
                        for (String taskid : featurePendingTasks.keySet()) {
                            TaskInfo info = featurePendingTasks.get(taskid);
                            if (info != null) {
                                TaskReference reference = new TaskReference();
                                reference.feature = feature;
                                reference.etag = info.etag;
                                reference.taskId = info.taskId;
                                tasksInFile.add(reference);
                            }
                        }
                    }
                }
                if (tasksInFile.size() > 0) {
                    msg.setTasks(tasksInFile);
                }
            }
        }

        // send calls parseBody on this same message when a 200 reply has a body, which is what
        // lets getTaskList below return the server's tasks.
        int sendResult = ServiceBroker.getInstance(App.getAppContext()).send(msg);
        if (sendResult != 200) {
            Log.e(TAG, "Error at check tasks step");
            result = Result.ERROR;
        } else {
            TaskFeatures taskFeatures = msg.getTaskList();
            // When the reply carries no tasks, nothing is merged or saved and the file is left as
            // it was.
            if ((taskFeatures != null) && (taskFeatures.tasks != null) && (taskFeatures.tasks.size() > 0)) {
                // merge info in tasksMap with that in taskFeatures
                mergeConfigFilesAndSave(tasksMap, taskFeatures);
            }
            Log.i(TAG, "checkScheduledTasks leave");
        }

        return result;
    }

    /**
     * A missing file gives an empty TaskMap rather than null; otherwise Gson parses the file
     * content into a TaskMap.
     */
    private synchronized TaskMap loadFromFile() {
        Log.i(TAG, "loadFromFile -> ENTER");

        TaskMap tasksMap = null;

        String strConfig = readTasksFile();
        if (strConfig != null) {
            Log.i(TAG, "loadFromFile -> File exist, get object from file");
            final Gson g = new Gson();
            tasksMap = g.fromJson(strConfig, TaskMap.class);
        } else {
            tasksMap = new TaskMap();
            Log.i(TAG, "loadFromFile -> File NOT exist, create empty object");
        }

        return tasksMap;
    }

    private synchronized String readTasksFile() {
        String fileContent = null;
        StringBuilder text = null;

        // Returns null only when the path isn't a regular file; if reading fails partway, the
        // lines read so far are still returned.
        if (CommonUtils.isRegularFile(AetherUtils.getDirPath(TASKS_FILE_NAME))) {
            text = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(AetherUtils.getDirPath(TASKS_FILE_NAME)));
                String line;

                try {
                    while ((line = br.readLine()) != null) {
                        // Every line gets a trailing newline, the last one included, so a file
                        // with lines a and b comes back as a, newline, b, newline.
                        text.append(line);
                        text.append('\n');
                    }
                } finally {
                    br.close();
                }
            } catch (Exception e) {
                Log.i(TAG, "Error parsing offers file");
                Log.exception(e);
            }
        }

        if (text != null) {
            fileContent = text.toString();
        }

        return fileContent;
    }

    /**
     * A write failure is only logged, so the in-memory merge and the scans it created stay in
     * place with no saved copy.
     */
    private synchronized void saveToFile(TaskMap tasksMap) {
        Log.i(TAG, "saveToFile -> ENTER");

        final Gson g = new Gson();
        String configStr = g.toJson(tasksMap);

        try {
            FileUtils.writeStringToFile(new File(AetherUtils.getDirPath(TASKS_FILE_NAME)), configStr);
            Log.i(TAG, "saveToFile -> " + configStr);

        } catch (IOException e) {
            Log.exception(e);
        }
    }

    /**
     * Each incoming task's reason is an ordinal into DeliveryReason, and its schedule type is an
     * ordinal into ScheduleType.
     */
    private synchronized void mergeConfigFilesAndSave(TaskMap tasksMap, TaskFeatures taskFeaturesInracoming) {
        Log.i(TAG, "mergeConfigFilesAndSave -> ENTER");

        if ((taskFeaturesInracoming != null) && (taskFeaturesInracoming.tasks != null) && (taskFeaturesInracoming.tasks.size() > 0)) {
            if (tasksMap == null) {
                tasksMap = new TaskMap();
            }
            for (FeatureTasks featureTasks : taskFeaturesInracoming.tasks) {
                // Fetched once per feature and reused for all of its tasks; it is reassigned below
                // when created or dropped, so later tasks of the same feature see the current map.
                HashMap<String, TaskInfo> mapTasksPerFeature = tasksMap.availableTasks.get(featureTasks.feature);
                for (TaskInfo info : featureTasks.tasks) {
                    Log.i(TAG, "reason " + DeliveryReason.values()[info.reason].name() + " taskid " + info.taskId);
                    if (info.reason == DeliveryReason.deliveryReason_Create.ordinal() ||
                            info.reason == DeliveryReason.deliveryReason_Update.ordinal()) {
                        // add or update
                        if (mapTasksPerFeature == null) {
                            mapTasksPerFeature = new HashMap<String, TaskInfo>();
                            tasksMap.availableTasks.put(featureTasks.feature, mapTasksPerFeature);
                        }
                        // Storing by taskId replaces any earlier entry with the same id, which is
                        // how an update overwrites a create.
                        mapTasksPerFeature.put(info.taskId, info);
                        // also schedule the scan
                        ScheduleType type = ScheduleType.values()[info.schedule.scheduleInfo.type];
                        ScanTimingConfig tConfig = new ScanTimingConfig();
                        tConfig.originalStartTime = info.schedule.scheduleInfo.startTime;
                        tConfig.executionTimeout = info.schedule.scheduleInfo.executionTimeout;
                        tConfig.executionWindowExpiration = info.schedule.scheduleInfo.executionWindowExpiration;
                        tConfig.isLocalTime = info.schedule.scheduleInfo.isLocalTime;
                        tConfig.periodicitySeconds = info.schedule.scheduleInfo.every;
                        switch (type) {
                            case scheduleType_Now: {
                                EngineScheduler.getInstance().createScheduledScan(
                                        info.taskId, null, IAvEngine.eScanPeriodicity.NONE, tConfig);
                            }
                            break;
                            case scheduleType_Once: {
                                EngineScheduler.getInstance().createScheduledScan(
                                        info.taskId, AetherUtils.parseDate(info.schedule.scheduleInfo.startTime, info.schedule.scheduleInfo.isLocalTime),
                                        IAvEngine.eScanPeriodicity.NONE, tConfig);
                            }
                            break;
                            case scheduleType_Recurring: {
                                EngineScheduler.getInstance().createScheduledScan(
                                        info.taskId, AetherUtils.parseDate(info.schedule.scheduleInfo.startTime, info.schedule.scheduleInfo.isLocalTime),
                                        IAvEngine.eScanPeriodicity.CUSTOM, tConfig);
                            }
                            break;
                        }
                    } else if (info.reason == DeliveryReason.deliveryReason_Cancel.ordinal()) {
                        // keep the cancelled task in the map and unschedule its scan
                        if (mapTasksPerFeature == null) {
                            // A cancelled task stays in the file, so its reference is still sent
                            // on the next check, while its scan is taken out of the engine.
                            mapTasksPerFeature = new HashMap<String, TaskInfo>();
                            tasksMap.availableTasks.put(featureTasks.feature, mapTasksPerFeature);
                        }
                        mapTasksPerFeature.put(info.taskId, info);
                        EngineScheduler.getInstance().removeScanById(info.taskId);
                    } else if (info.reason == DeliveryReason.deliveryReason_Delete.ordinal()) {
                        // Delete removes the entry, and also the feature key when that entry was
                        // the last one, so no empty feature maps are saved. The scan is removed
                        // even when the map held no entry.
                        if (mapTasksPerFeature != null) {
                            mapTasksPerFeature.remove(info.taskId);
                            if (mapTasksPerFeature.isEmpty()) {
                                tasksMap.availableTasks.remove(featureTasks.feature);
                                // Nulling the local copy makes a later Create or Update for this
                                // feature in the same batch build and register a fresh map,
                                // instead of writing into the detached one.
                                mapTasksPerFeature = null;
                            }
                        }
                        EngineScheduler.getInstance().removeScanById(info.taskId);
                    }
                }
            }

            // Save the whole pending tasks updated to disk
            Log.i(TAG, "mergeConfigFilesAndSave -> Save config data");
            // Saved once, after every incoming task is handled; an exception partway skips the
            // save, though scans created before it remain.
            saveToFile(tasksMap);
        } else {
            Log.i(TAG, "mergeConfigFilesAndSave -> no new task info to save");

        }

        Log.i(TAG, "mergeConfigFilesAndSave -> EXIT");
    }
}
