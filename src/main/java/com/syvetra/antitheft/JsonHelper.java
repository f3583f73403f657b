/*
 * Converts between the anti-theft client's data objects and JSON text. The build methods fill a
 * fresh JSONObject and return its string, or null if a put throws JSONException. The parse methods
 * read server responses and return null or -1 when the text cannot be read. parseTasks checks the
 * ResultCode, then sends each task by its Command.Type string to a private parser that creates the
 * matching AntiTheftCommand subclass and copies its Parameters. buildExecutionResult later turns
 * an executed command back into a status message, sharing writeLocation, writeProductInfo and
 * writeDeviceInfo with the device-info and task-report builders. The class holds only constants,
 * so all instances behave the same.
 */
package com.syvetra.antitheft;

import android.location.Location;

import com.syvetra.pandaavapi.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    
    /**
     * JSON key spellings; each value is matched exactly when reading and written verbatim when
     * building, so changing one changes the message format.
     */
    private static final String CULTURE_KEY = "Culture";
    private static final String ORIGIN_KEY = "Origin";
    private static final String URL_KEY = "Url";
    private static final String DATE_KEY = "Date";
    private static final String LOW_BATTERY_EVENT_KEY = "LowBatteryEvent";
    private static final String TOKEN_INPUT_TYPE_KEY = "TokenInputType";
    private static final String TIME_KEY = "Time";
    private static final String LATITUDE_KEY = "Latitude";
    private static final String LONGITUDE_KEY = "Longitude";
    private static final String ALTITUDE_KEY = "Altitude";
    private static final String SPEED_KEY = "Speed";
    private static final String BEARING_KEY = "Bearing";
    private static final String ACCURACY_KEY = "Accuracy";
    private static final String BATTERY_KEY = "Battery";
    private static final String FABRIC_NAME_KEY = "FabricName";
    private static final String PRODUCT_INFO_KEY = "ProductInfo";
    private static final String CUSTOM_ID_KEY = "CustomId";
    private static final String PRODUCT_ID_KEY = "ProductId";
    private static final String APP_VERSION_KEY = "AppVersion";

    /**
     * Values of Command.Type that parseTasks recognises; the comparison is case-sensitive, so
     * "wipe" would not match WIPE_COMMAND.
     */
    private static final String WIPE_COMMAND = "Wipe";
    private static final String LOCK_COMMAND = "Lock";
    private static final String LOCATE_COMMAND = "Locate";
    private static final String INFO_COMMAND = "Info";
    private static final String UPLOAD_COMMAND = "AntiTheftUpload";
    private static final String ALARM_COMMAND = "Alarm";

    private static final String PRIVATE_HASH_KEY = "PrivateHash";
    private static final String LOG_TAG = "JSONHelper";
    private static final String EMAILS_KEY = "Emails";
    private static final String PHONE_NUMBER_KEY = "PhoneNumber";
    private static final String TIMEOUT_SECONDS_KEY = "TimeoutSeconds";
    private static final String SOUND_KEY = "Sound";
    private static final String PHOTO_MODE_KEY = "PhotoMode";
    private static final String IMMEDIATE_MODE = "immediate";
    private static final String USER_ACTIVITY_MODE = "userActivity";

    private static final String DEVICE_ID_KEY = "DeviceId";
    private static final String REGISTRATION_ID_KEY = "RegistrationId";
    private static final String ACCOUNT_ID_KEY = "MyDevicesAccountId";
    private static final String RESULT_CODE_KEY = "ResultCode";
    private static final String TASKS_KEY = "Tasks";
    private static final String COMMAND_KEY = "Command";
    private static final String TYPE_KEY = "Type";
    private static final String CREATION_TIME_KEY = "CreationTime";
    private static final String TASK_ID_KEY = "TaskId";
    private static final String PARAMETERS_KEY = "Parameters";
    private static final String PASSWORD_KEY = "Password";
    private static final String STATUS_KEY = "Status";
    private static final String RESULTS_KEY = "Results";
    private static final String RESULT_KEY = "Result";
    private static final String PLATFORM_KEY = "Platform";
    private static final String CODE_KEY = "Code";
    private static final String MESSAGE_KEY = "Message";
    private static final String SERVER_TIME_KEY = "ServerTime";
    private static final String TOKEN_KEY = "Token";
    private static final String SECRET_KEY = "Secret";
    private static final String AUTHORIZATION_ID_KEY = "AuthorizationId";
    /**
     * Lower-case variants used only by parseResultString, whose response uses different key casing
     * from the other parsers.
     */
    private static final String RESULT_CODE_LOWER_KEY = "resultCode";
    private static final String RESULT_LOWER_KEY = "result";
    private static final String LOCATION_KEY = "Location";
    private static final String EMAIL_KEY = "Email";


    /**
     * Produces {"RegistrationId":…, "MyDevicesAccountId":…, "Platform":"1"} with Platform as the
     * string "1", not a number; a null id makes org.json drop that key instead of writing null.
     */
    public String buildRegistrationJson(String _deviceId, String _registrationId, String _antitheftId) {
        String retVal = null;
        boolean result = false;
        JSONObject registerMessage = new JSONObject();

       try {
            registerMessage.put(REGISTRATION_ID_KEY, _registrationId);
            registerMessage.put(ACCOUNT_ID_KEY, _antitheftId );
            registerMessage.put(PLATFORM_KEY, "1");

            // Set only after every put succeeds, so a JSONException returns null rather than a
            // partly filled object; the other builders use the same flag pattern.
            result = true;
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }
        if (result){
            retVal  = registerMessage.toString();
        }
        return retVal;
    }

    public String buildTokenJson(String _deviceId, String _token, AntitheftServer.LoginType _loginType) {
        String retVal = null;
        boolean result = false;
        JSONObject registerMessage = new JSONObject();

        try {
            registerMessage.put(TOKEN_KEY, _token);
            // Sends the enum ordinal, so reordering the LoginType constants changes the number
            // sent; a null login type throws NullPointerException, which is not caught.
            registerMessage.put(TOKEN_INPUT_TYPE_KEY, _loginType.ordinal());
            result = true;
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }
        if (result){
            retVal  = registerMessage.toString();
        }
        return retVal;
    }


    /**
     * Device status message: Battery comes from getSensitivity, FabricName from getMessage, then
     * ProductInfo, an optional LowBatteryEvent flag and, when enabled, the location.
     */
    public String buildDeviceInfoJson(String _antitheftID, ExtendedSettings _currentData) {
        String retVal = null;
        boolean result = false;
        JSONObject infoMessage = new JSONObject();

        try {
            infoMessage.put(ACCOUNT_ID_KEY, _antitheftID);
            infoMessage.put(BATTERY_KEY, _currentData.getSensitivity());
            infoMessage.put(FABRIC_NAME_KEY, _currentData.getMessage());
            // writeProductInfo catches its own exceptions, so a failure there leaves ProductInfo
            // out without making this method return null.
            writeProductInfo(infoMessage, _currentData);
            if (_currentData.isLocked()) {
                // Only written when isLocked is true; otherwise the key is absent rather than
                // false.
                infoMessage.put(LOW_BATTERY_EVENT_KEY, true);
            }
            if (_currentData.isEnabled()) {
                // The location is nested under Location with Result set to Ok, the same shape
                // buildTaskReport and writeDeviceInfo produce; no location means no Location key.
                Location l = _currentData.getLocation();
                if (l != null) {
                    JSONObject jsonLoc = new JSONObject();
                    jsonLoc.put(RESULT_KEY, ResultCode.Ok.getCode());
                    writeLocation(jsonLoc, l);
                    infoMessage.put(LOCATION_KEY, jsonLoc);
                }
            }
            result = true;
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }
        if (result){
            retVal  = infoMessage.toString();
        }
        return retVal;
    }


    /**
     * Returns null when the text is not valid JSON, when ResultCode is missing or not Ok, or when
     * any task lacks a required field. Otherwise it returns a list that may be empty. For example,
     * {"ResultCode":<Ok>,"Tasks":[]} gives an empty list.
     */
    public ArrayList<AntiTheftCommand> parseTasks(String _jsonAsString) {
        ArrayList<AntiTheftCommand> retVal = null;
        boolean result = false;

        try {
            JSONObject jsonObject = new JSONObject(_jsonAsString);
            int code = jsonObject.getInt(RESULT_CODE_KEY);

            // Only if success
            if (code == ServerResultCode.Ok.getCode()) {
                retVal = new ArrayList<AntiTheftCommand>();
                // getJSONArray throws when Tasks is missing; like any JSONException in this
                // method, that discards the whole result.
                JSONArray  tasks = jsonObject.getJSONArray(TASKS_KEY);
                if (tasks != null) {
                    for (int counter = 0; counter < tasks.length(); counter++) {
                        AntiTheftCommand actualCommand = null;
                        JSONObject task = tasks.getJSONObject(counter);
                        if (task != null) {
                            JSONObject taskCommand = task.getJSONObject(COMMAND_KEY);
                            String commandType = taskCommand.getString(TYPE_KEY);
                            // Exact, case-sensitive match against the command constants;
                            // UPLOAD_COMMAND is handled as a photo command.
                            if (commandType.compareTo(LOCATE_COMMAND) == 0) {
                                actualCommand = parseLocateCommand(taskCommand);
                            } else if (commandType.compareTo(LOCK_COMMAND) == 0) {
                                actualCommand = parseLockCommand(taskCommand);
                            } else if (commandType.compareTo(WIPE_COMMAND) == 0) {
                                actualCommand = parseWipeCommand(taskCommand);
                            } else if (commandType.compareTo(INFO_COMMAND) == 0) {
                                actualCommand = parseInfoCommand(taskCommand);
                            } else if (commandType.compareTo(UPLOAD_COMMAND) == 0) {
                                actualCommand = parsePhotoCommand(taskCommand);
                            } else if (commandType.compareTo(ALARM_COMMAND) == 0) {
                                actualCommand = parseAlarmCommand(taskCommand);
                            } else {
                                // Unrecognised types are only logged; the task is dropped and
                                // parsing continues with the next one.
                                Log.i(LOG_TAG,"Unknown command "+commandType);
                            }
                            // A sub-parser returns null when its own parameters fail to parse,
                            // which drops just this task.
                            if (actualCommand != null) {
                                // CreationTime goes to setTarget and TaskId to setId. Both are
                                // required: a missing one throws and discards the entire list,
                                // including tasks already parsed.
                                actualCommand.setTarget(task.getString(CREATION_TIME_KEY));
                                actualCommand.setId(task.getString(TASK_ID_KEY));
                                retVal.add(actualCommand);
                            }
                        }
                    }
                }
            }
            else {
                // Any code other than Ok is logged and yields null, the same as a parse failure,
                // so callers cannot tell the two apart.
                logErrorCode(code);
                retVal = null;
            }
            result = true;
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }
        if (!result){
            retVal  = null;
        }
        return retVal;
    }

    private void logErrorCode(int _code) {
        Log.i(LOG_TAG,"Error code "+_code);
    }

    /**
     * Parameters is optional and may be JSON null; when present, PrivateHash is stored through
     * setAddress. A Parameters value that is not an object makes this return null.
     */
    private AntiTheftCommand parseLocateCommand(JSONObject jsonCommand) {
        AntiTheftCommand retVal = null;
        boolean result = false;
        retVal = new LocateDeviceCommand();
        try {
            if (jsonCommand.has(PARAMETERS_KEY)) {
                if (!jsonCommand.isNull(PARAMETERS_KEY)) {
                    JSONObject parameters = jsonCommand.getJSONObject(PARAMETERS_KEY);
                    if (parameters.has(PRIVATE_HASH_KEY)) {
                        ((LocateDeviceCommand) retVal).setAddress(parameters.getString(PRIVATE_HASH_KEY));
                    }
                }
            }
            result = true;
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }
        if (!result) {
            retVal = null;
        }
        return retVal;
    }

    /**
     * Builds a TakePhotoCommand: PrivateHash goes to setMessage and PhotoMode selects the trigger
     * mode. Both fields, and Parameters itself, are optional.
     */
    private AntiTheftCommand parsePhotoCommand(JSONObject jsonCommand) {
        AntiTheftCommand retVal = null;
        boolean result = false;
        retVal = new TakePhotoCommand();

        Log.i(LOG_TAG, "command: " + jsonCommand);
        try {
            if (jsonCommand.has(PARAMETERS_KEY)){
                if (!jsonCommand.isNull(PARAMETERS_KEY)){
                    JSONObject parameters = jsonCommand.getJSONObject(PARAMETERS_KEY);
                    if (parameters.has(PRIVATE_HASH_KEY)) {
                        ((TakePhotoCommand) retVal).setMessage(parameters.getString(PRIVATE_HASH_KEY));
                    }
                    if (parameters.has(PHOTO_MODE_KEY)) {

                        String photoMode = parameters.getString(PHOTO_MODE_KEY);
                        if (photoMode != null) {

                            CommandRequest.TriggerMode mode = null;

                            // PhotoMode must equal a TriggerMode's getValue string exactly; any
                            // other text skips setType and leaves the command's existing type.
                            if (photoMode.equals(CommandRequest.TriggerMode.IMMEDIATE.getValue())) {
                                mode = CommandRequest.TriggerMode.IMMEDIATE;
                            } else if (photoMode.equals(CommandRequest.TriggerMode.USER_ACTIVITY.getValue())) {
                                mode = CommandRequest.TriggerMode.USER_ACTIVITY;
                            }

                            if (mode != null) {
                                ((TakePhotoCommand) retVal).setType(mode);
                            }
                        }

                    }
                }
            }

            result = true;
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }
        if (!result){
            retVal  = null;
        }
        return retVal;
    }

    /**
     * Wipe carries no parameters, so the JSON is not read and the result is never null.
     */
    private AntiTheftCommand parseWipeCommand(JSONObject jsonCommand) {
        AntiTheftCommand retVal = null;
        retVal = new WipeDeviceCommand();
        return retVal;
    }

    /**
     * Always non-null; the new command starts unconfirmed.
     */
    private AntiTheftCommand parseInfoCommand(JSONObject jsonCommand) {
        AntiTheftCommand retVal = null;
        retVal = new InfoCommand();
        ((InfoCommand)retVal).setConfirmed(false);
        return retVal;
    }

    /**
     * Parameters and Password are required: if either is missing, getJSONObject or getString
     * throws, the method returns null, and the task is dropped. Password goes to setSubject,
     * Message to setBody, PhoneNumber to setRecipient, TimeoutSeconds to setTimestamp and Sound to
     * setSent.
     */
    private AntiTheftCommand parseLockCommand(JSONObject jsonCommand) {
        AntiTheftCommand retVal = null;
        boolean result = false;
        retVal = new LockDeviceCommand();
        try {
            JSONObject parameters = jsonCommand.getJSONObject(PARAMETERS_KEY);
            ((LockDeviceCommand) retVal).setSubject(parameters.getString(PASSWORD_KEY));
            if (parameters.has(MESSAGE_KEY)) {
                ((LockDeviceCommand) retVal).setBody(parameters.getString(MESSAGE_KEY));
            }
            if (parameters.has(PHONE_NUMBER_KEY)) {
                ((LockDeviceCommand) retVal).setRecipient(parameters.getString(PHONE_NUMBER_KEY));
            }
            // A non-numeric TimeoutSeconds throws here and the whole command is dropped, not just
            // this field.
            if (parameters.has(TIMEOUT_SECONDS_KEY)) {
                ((LockDeviceCommand) retVal).setTimestamp(parameters.getLong(TIMEOUT_SECONDS_KEY));
            }
            if (parameters.has(SOUND_KEY)) {
                ((LockDeviceCommand) retVal).setSent(parameters.getBoolean(SOUND_KEY));
            }


            result = true;
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }
        if (!result){
            retVal  = null;
        }
        return retVal;
    }

    /**
     * Parameters is required, but every field in it is optional. Message goes to setMessage, the
     * PhoneNumber text to setSound, TimeoutSeconds to setDurationMillis as read without unit
     * conversion, and Sound to setActive.
     */
    private AntiTheftCommand parseAlarmCommand(JSONObject jsonCommand) {
        AntiTheftCommand retVal = null;
        boolean result = false;
        retVal = new AlarmCommand();
        try {

            JSONObject parameters = jsonCommand.getJSONObject(PARAMETERS_KEY);
            if (parameters.has(MESSAGE_KEY)) {
                ((AlarmCommand) retVal).setMessage(parameters.getString(MESSAGE_KEY));

            }
            if (parameters.has(PHONE_NUMBER_KEY)) {
                ((AlarmCommand) retVal).setSound(parameters.getString(PHONE_NUMBER_KEY));
            }
            if (parameters.has(TIMEOUT_SECONDS_KEY)) {
                ((AlarmCommand) retVal).setDurationMillis(parameters.getLong(TIMEOUT_SECONDS_KEY));
            }
            if (parameters.has(SOUND_KEY)) {
                ((AlarmCommand) retVal).setActive(parameters.getBoolean(SOUND_KEY));
            }
            result = true;
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }
        if (!result){
            retVal  = null;
        }
        return retVal;
    }


    /**
     * Returns ResultCode as an int, or -1 when the text is not JSON or lacks a numeric ResultCode;
     * for example, {"ResultCode":5} gives 5.
     */
    public int parseResultCode(String _jsonAsString) {
        int result = -1;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(_jsonAsString);
            result = jsonObject.getInt(RESULT_CODE_KEY);
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }
        return result;
    }

    /**
     * Returns null only when the JSON cannot be read or a needed key is missing. type always holds
     * the ResultCode. Secret, MyDevicesAccountId and AuthorizationId are copied into path, taskId
     * and date only when the code is Ok, and a missing one then makes the whole result null.
     */
    public PhotoAlertTask parseLoginResponse(String _jsonAsString) {
        PhotoAlertTask resultObj = new PhotoAlertTask();
        boolean result = false;
        try {
            JSONObject jsonObject = new JSONObject(_jsonAsString);
            resultObj.type = jsonObject.getInt(RESULT_CODE_KEY);

            // Only if success
            if (resultObj.type == ServerResultCode.Ok.getCode()) {
                resultObj.path = jsonObject.getString(SECRET_KEY);
                resultObj.taskId = jsonObject.getString(ACCOUNT_ID_KEY);
                resultObj.date = jsonObject.getString(AUTHORIZATION_ID_KEY);
            }
            result = true;
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }
        if (!result){
            resultObj  = null;
        }
        return resultObj;
    }

    /**
     * Uses the lower-case keys and treats 200 as success: {"resultCode":200,"result":"abc"} gives
     * "abc", and {"resultCode":403} gives null. LoginManager takes the returned string as the
     * login token.
     */
    public String parseResultString(String _jsonAsString) {
        String strResult = null;
        JSONObject jsonObject;
        boolean result = false;
        try {
            jsonObject = new JSONObject(_jsonAsString);
            int code = jsonObject.getInt(RESULT_CODE_LOWER_KEY);

            // Only if success
            if (code == 200) {
                strResult = jsonObject.getString(RESULT_LOWER_KEY);
            }
            result = true;
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }

        if (!result){
            strResult = null;
        }
        return strResult;
    }

    /**
     * Returns ServerTime only when Code is exactly "ExpiredTimestampException". Any other code,
     * unreadable JSON or a null input gives null, and a missing Code or ServerTime throws and also
     * gives null.
     */
    public String parseServerTime(String _jsonAsString) {
        String newDate = null;
        if (_jsonAsString != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(_jsonAsString);
                String code = jsonObject.getString(CODE_KEY);
                if ((code != null) && (code.compareTo("ExpiredTimestampException") == 0)) {
                    newDate = jsonObject.getString(SERVER_TIME_KEY);
                    Log.i(LOG_TAG,"Server time "+newDate);
                } else {
                    Log.i(LOG_TAG,"Error code "+code);
                }
            } catch (JSONException jsonException) {
                Log.exception(jsonException);
            }
            Log.i(LOG_TAG,"New date "+newDate);
        }
        return newDate;
    }

    /**
     * Produces {"Status":<Received code>}; the command argument does not affect the output, and
     * buildReceivedStatusAck builds the same text.
     */
    public String buildReceivedStatus(AntiTheftCommand _command) {
        String retVal = null;
        boolean result = false;
        JSONObject statusObject = new JSONObject();

        try {
            statusObject.put(STATUS_KEY, CommandStatus.Received.getCode());
            result = true;
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }
        if (result){
            retVal  = statusObject.toString();
        }
        return retVal;
    }

    public String buildReceivedStatusAck(AntiTheftCommand _command) {
        String retVal = null;
        boolean result = false;
        JSONObject statusObject = new JSONObject();

        try {
            statusObject.put(STATUS_KEY, CommandStatus.Received.getCode());
            result = true;
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }
        if (result){
            retVal  = statusObject.toString();
        }
        return retVal;
    }

    /**
     * Produces {"Results":{"Result":<response code>, …}, "Status":<Executed code>}, so the
     * command's getResponse must not return null. Inside Results, location commands add location
     * fields and info commands add device info.
     */
    public String buildExecutionResult(AntiTheftCommand _command) {
        String retVal = null;
        boolean result = false;
        JSONObject statusObject = new JSONObject();
        JSONObject resultObject = null;

        try {
            resultObject = new JSONObject();
            resultObject.put(RESULT_KEY, _command.getResponse().getCode());
            // The casts require that a COMMAND_GET_LOCATION command implements LocationCommand and
            // a COMMAND_GET_INFO command is an ExtendedSettings; otherwise a ClassCastException
            // escapes, since only JSONException is caught.
            switch (_command.getType()) {
                case COMMAND_GET_LOCATION : {
                    Location location = ((LocationCommand)_command).getLocation();
                    writeLocation(resultObject, location);
                } break;
                case COMMAND_GET_INFO : {
                    ExtendedSettings currentData = (ExtendedSettings)_command;
                    writeDeviceInfo(resultObject, currentData);
                } break;
                default:
                    break;
            }
            statusObject.put(RESULTS_KEY, resultObject);
            statusObject.put(STATUS_KEY, CommandStatus.Executed.getCode());
            result = true;
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }
        if (result){
            retVal  = statusObject.toString();
        }
        return retVal;
    }

    /**
     * Writes Time, Latitude and Longitude always, and Altitude, Speed, Bearing and Accuracy only
     * when the Location reports having them. org.json rejects NaN or infinite doubles with
     * JSONException, which callers turn into a null result.
     */
    private void writeLocation(JSONObject resultObject, Location location) throws JSONException{
        if (location != null) {
            resultObject.put(TIME_KEY, location.getTime());
            resultObject.put(LATITUDE_KEY, location.getLatitude());
            resultObject.put(LONGITUDE_KEY, location.getLongitude());

            if (location.hasAltitude()) {
                resultObject.put(ALTITUDE_KEY, location.getAltitude());
            }

            if (location.hasSpeed()) {
                resultObject.put(SPEED_KEY, location.getSpeed());
            }

            if (location.hasBearing()) {
                resultObject.put(BEARING_KEY, location.getBearing());
            }

            if (location.hasAccuracy()) {
                resultObject.put(ACCURACY_KEY, location.getAccuracy());
            }
        }
        else {
            resultObject.put(TIME_KEY, System.currentTimeMillis()); // We use it to indicate time of result
        }
    }

    /**
     * Nests the ids under ProductInfo: getAndroidId as ProductId, getDeviceId as CustomId and
     * getSimSerial as AppVersion, skipping null ones. If all three are null, an empty ProductInfo
     * object is still written. Every exception is caught here, so callers never fail because of
     * it.
     */
    private void writeProductInfo(JSONObject jsonObject, ExtendedSettings device) {
        try {
            JSONObject info = new JSONObject();
            if (info != null) {
                if (device.getAndroidId() != null) info.put(PRODUCT_ID_KEY, device.getAndroidId());
                if (device.getDeviceId() != null) info.put(CUSTOM_ID_KEY, device.getDeviceId());
                if (device.getSimSerial() != null) info.put(APP_VERSION_KEY, device.getSimSerial());
                jsonObject.put(PRODUCT_INFO_KEY,info);
            }
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    /**
     * Writes the same fields as buildDeviceInfoJson except the account id and LowBatteryEvent. The
     * location is added whenever one exists, with no isEnabled check. Used for COMMAND_GET_INFO
     * results.
     */
    private void writeDeviceInfo(JSONObject jsonObject, ExtendedSettings device)  throws JSONException{
        jsonObject.put(BATTERY_KEY, device.getSensitivity());
        jsonObject.put(FABRIC_NAME_KEY, device.getMessage());
        writeProductInfo(jsonObject, device);
        Location l = device.getLocation();
        if (l != null) {
            JSONObject jsonLoc = new JSONObject();
            jsonLoc.put(RESULT_KEY, ResultCode.Ok.getCode());
            writeLocation(jsonLoc, l);
            jsonObject.put(LOCATION_KEY, jsonLoc);
        }
    }

    /**
     * Flat report of a task: DeviceId, TaskId, Email, Culture, Url, Date and Origin (the type
     * number), plus an optional nested Location with Result Ok. org.json drops a null string
     * argument rather than writing it as null.
     */
    public String buildTaskReport(String deviceId, String taskId,  String email, String culture,
                                  String url, String date, int type, Location location) {
        String retVal = null;
        boolean result = false;
        JSONObject messageObject = new JSONObject();

        try {
            messageObject.put(DEVICE_ID_KEY, deviceId);
            messageObject.put(TASK_ID_KEY, taskId);
            messageObject.put(EMAIL_KEY, email);
            messageObject.put(CULTURE_KEY, culture);
            messageObject.put(URL_KEY, url);
            messageObject.put(DATE_KEY, date);
            messageObject.put(ORIGIN_KEY, type);
            if (location != null) {
                JSONObject jsonLoc = new JSONObject();
                jsonLoc.put(RESULT_KEY, ResultCode.Ok.getCode());
                writeLocation(jsonLoc, location);
                messageObject.put(LOCATION_KEY, jsonLoc);
            }
            result = true;
        } catch (JSONException jsonException) {
            Log.exception(jsonException);
        }
        if (result){
            retVal  = messageObject.toString();
        }
        return retVal;
    }
}
