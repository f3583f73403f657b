package com.syvetra.aether;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvetra.aether.tasks.TaskFeatures;
import com.syvetra.aether.tasks.TaskReference;
import com.syvetra.pandaavapi.utils.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Sends the queued task references as a JSON array and parses the reply into feature task lists.
 */
public class TaskMessage implements Request {

    public static final String TAG="MessageTasks";

    Request.RequestType messageType = RequestType.Tasks;

    @Override
    public RequestType getType() {
        return messageType;
    }

    @Override
    public String getVerb() {
        return CommsManager.getInstance().getVerb(CommsManager.CommsMethod.Task);
    }

    @Override
    public String getUrl(boolean includeHost) {

        // Only site and device ids are filled in by buildUrl; no fillPlaceholders step runs for
        // this method.
        return CommsManager.getInstance().buildUrl(CommsManager.CommsMethod.Task, includeHost);
    }

    @Override
    public String getBody() {

        Gson gson = new Gson();

        // An empty task list serializes as "[]".
        return gson.toJson(tasks);
    }

    @Override
    public ArrayList<NameValuePair> getHeaders() {

        return null;
    }

    @Override
    public ArrayList<String> getQueryParams() {
        return null;
    }

    @Override
    public boolean parseBody(String body) {

        if (body != null) {

            responseJson = body;

            try {

                Gson gson = new Gson();
                // The TypeToken keeps the generic element type, so elements become FeatureTasks
                // rather than Gson's default maps.
                Type type = new TypeToken<ArrayList<TaskFeatures.FeatureTasks>>() {
                }.getType(); //This is important for parsing

                ArrayList<TaskFeatures.FeatureTasks> tasks = gson.fromJson(responseJson, type);

                taskList = new TaskFeatures();
                taskList.tasks = tasks;

            } catch (Exception ex) {
                Log.e(TAG, "setMessageResponse: Error converting from json to object. " + ex.toString());
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean validateHeaders(Map<String, String> headers) {

        return true;
    }

    @Override
    public ActionsPayload getResult() {
        return taskList != null ? taskList.getActions() : null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    private TaskFeatures taskList = new TaskFeatures();

    public TaskFeatures getTaskList() {

        return taskList;
    }

    public void addTask(TaskReference task)
    {
        Log.i(TAG,"added 1 task");
        // Appends to the list last passed to setTasks, because that list is stored by reference.
        tasks.add(task);

    }

    public void setTasks(ArrayList<TaskReference> tasks) {

        // A null list throws here before anything is stored.
        Log.i(TAG,"added " + tasks.size() + " tasks");
        this.tasks=tasks;
    }

    private ArrayList<TaskReference> tasks=new ArrayList<>();

    private String responseJson=null;
}
