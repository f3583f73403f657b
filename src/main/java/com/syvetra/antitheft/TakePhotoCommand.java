/*
 * Carries the data of a take-photo command through the CommandRequest interface. The generic
 * message slot holds the task id, the recipients slot holds photo file paths, and the trigger
 * stays USER_ACTIVITY until setType(TriggerMode) changes it. The constructor marks the object as
 * COMMAND_TAKE_PHOTO through the setType overload that takes a command type.
 */
package com.syvetra.antitheft;

import android.location.Location;

import java.util.ArrayList;

public class TakePhotoCommand extends AntitheftInfo implements CommandRequest {
    ArrayList<String> filePaths = null;
    Location location = null;
    /**
     * Id of the task associated with this command
     */
    String taskId = null;

    /**
     * Trigger type that has caused the activation of this alarm
     */
    CommandRequest.TriggerMode type = TriggerMode.USER_ACTIVITY;

    public TakePhotoCommand() {
        setType(AntiTheftCommand.CommandType.COMMAND_TAKE_PHOTO);
    }

    @Override
    public void setLocation(Location loc) {
        location =loc;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /**
     * The message slot is used for the task id; getMessage returns the last value set, or null if
     * none was set.
     */
    @Override
    public void setMessage(String msg) {
        taskId = msg;
    }

    @Override
    public String getMessage() {
        return taskId;
    }

    @Override
    public CommandRequest.TriggerMode getTrigger() {
        return type;
    }

    @Override
    public void setType(CommandRequest.TriggerMode trigger ) {
        type = trigger;
    }

    @Override
    public void setRecipients(ArrayList<String> paths) {
        filePaths = paths;
    }

    @Override
    public ArrayList<String> getRecipients() {
        return filePaths;
    }

}
