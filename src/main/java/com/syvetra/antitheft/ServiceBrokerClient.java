/*
 * Synchronous HTTP client for the anti-theft server. It registers with a login token, binds a push
 * id, uploads device info and alert reports, fetches pending tasks, and reports when a task is
 * received and what its result was. Each interface method calls a matching "Retry" method with a
 * null server time. That method builds JSON through JsonHelper, sends it through HttpClientImpl
 * and turns the reply into a boolean or an object. Endpoints and credentials are read from
 * SettingsManager on every call. createCommand stores the secret, device id and account id, and
 * buildHeaders and isActive read them back later. Each URL is built twice: once in full for
 * sending and once without the host for signing.
 */
package com.syvetra.antitheft;

import android.location.Location;

import com.syvetra.http.HttpClientImpl;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.httpclient.HTTPRequestIn;
import com.syvetra.pandaavapi.httpclient.HTTPRequestOut;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.DigestHeaderBuilder;
import com.syvetra.utils.ProductInfoUtils;
import com.syvetra.utils.SystemInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client for the anti-theft service. Every request except the one in createCommand is signed with
 * the stored device id and secret. A 403 whose body yields a server time makes the method call
 * itself again, signed with that time; this happens only on the first attempt.
 */
public class ServiceBrokerClient implements AntitheftServer
{
	private static final String LOG_TAG = "ServiceBroker";

    /**
     * Paths below the API prefix. The %1$s slot takes the Android id, or the device id in the case
     * of the alert path.
     */
    private static final String ACCOUNTS_PATH = "/api/accounts";
    private static final String BIND_PATH_FMT = "/api/devices/%1$s/bind";
	private static final String TASKS_PATH_FMT = "/api/devices/%1$s/tasks";
	/**
	 * Adds the task id as %2$s. For example, ids "abc" and "7" give "/api/devices/abc/tasks/7".
	 */
	private static final String TASK_PATH_FMT = TASKS_PATH_FMT + "/%2$s";
    private static final String DEVICE_PATH_FMT = "/api/devices/%1$s";
    private static final String ATUR_PATH_FMT = "/api/devices/%1$s/atur";

    @Override
    public boolean addSettings(ExtendedSettings settings) {
        // The null server time marks this as the first attempt, so one re-signed retry is still
        // allowed on a 403.
        return putDeviceInfoRetry(settings, null);
    }


    /**
     * Sends the device info for the stored account with PUT; oldServerTime is null on the first
     * attempt. Returns true only on HTTP 200 with a body whose result code is Ok. It returns false
     * when the JSON cannot be built, on any other status, or on a 403 that carries no server time
     * or arrives on the retry.
     */
    public boolean putDeviceInfoRetry(ExtendedSettings settings, String oldServerTime) {
        // Every branch below assigns this again, so the starting true never reaches the return
        // unchanged.
        boolean bResult=true;
        JsonHelper jHelper = new JsonHelper();
        // The body carries the stored account id, while the URL uses the Android id.
        String deviceInfoJSON = jHelper.buildDeviceInfoJson(getAccountId(), settings);
        if (deviceInfoJSON!=null) {
            Log.i(LOG_TAG, "Put info json "+deviceInfoJSON);
            HttpClientImpl httpClient = new HttpClientImpl();
            HTTPRequestIn ri = new HTTPRequestIn();

            // The full URL is used for sending. The same path built without the server address
            // (false) is the one passed to buildHeaders, so the two calls must give the same path.
            ri.URL=deviceUrl(CommonUtils.getAndroidId(App.getAppContext()), true);
            ri.resultContentType = HTTPRequestIn.ContentType.STRING;
            ri.content=deviceInfoJSON.getBytes(Charset.forName("UTF-8"));
            ri.command= HTTPRequestIn.RequestCommand.PUT;
            // oldServerTime is null on the first attempt. On the retry it holds the time parsed
            // from the 403 body.
            ri.headers=buildHeaders("PUT", deviceInfoJSON, deviceUrl(CommonUtils.getAndroidId(App.getAppContext()), false), oldServerTime);
            HTTPRequestOut ro = httpClient.makeRequestSync(ri);
            if (ro!=null) {
                if (ro.HTTPresponse == 200) {
                    // Check response returned
                    if (ro.contentString != null) {
                        // A 200 status alone is not success: the result code in the body must
                        // equal ServerResultCode.Ok.
                        int result = jHelper.parseResultCode(ro.contentString);
                        if (result == ServerResultCode.Ok.getCode()) {
                            Log.i(LOG_TAG, "Put info returns true");
                            bResult = true;
                        } else {
                            Log.i(LOG_TAG, "error result " + result);
                            bResult = false;
                        }
                    } else {
                        Log.i(LOG_TAG, "Null response body");
                        bResult = false;
                    }
                } else if (ro.HTTPresponse == 403) {
                    Log.i(LOG_TAG, "Server error Forbidden, retry");
                    // The retry is signed with the server's time and passes that time on as
                    // oldServerTime. A second 403 then fails the oldServerTime == null test and
                    // returns false, so the recursion is at most one level deep.
                    String serverTime = jHelper.parseServerTime(ro.contentString);
                    if (serverTime != null && oldServerTime == null) {
                        bResult = putDeviceInfoRetry(settings, serverTime);
                    } else {
                        bResult = false;
                        Log.i(LOG_TAG, "No new date found in response");
                    }
                } else {
                    Log.i(LOG_TAG, "Server error response " + ro.HTTPresponse);
                    bResult = false;
                }
            } else {
                bResult=false;
                Log.i(LOG_TAG, "Request response is null");
            }
        } else {
            bResult=false;
        }
        return bResult;
	}

	@Override
	public boolean sendReport(String alertType, String alertPath,
                              int alertCount, Location location, String reportId) {
		// Starts the upload as a first attempt, with no server time.
		return uploadPhotoAlertRetry(alertType, alertPath, alertCount, location, null, reportId);
	}
	
	
	/**
	 * POSTs an alert report to the device's atur path. The report holds the alert type, path,
	 * count and an optional location. Success, failure and the single 403 retry follow the same
	 * rules as putDeviceInfoRetry.
	 */
	public boolean uploadPhotoAlertRetry(String alertType, String alertPath,
                                         int alertCount, Location location, String oldServerTime, String reportId) {
		boolean bResult = true;

		JsonHelper jHelper = new JsonHelper();

        String photoAlertJSON = jHelper.buildTaskReport(
                CommonUtils.getAndroidId(App.getAppContext()), reportId != null ? reportId : CommonUtils.getNullUuid(),
                ProductInfoUtils.getProductIdentifier(), SystemInfo.getLocaleTag(), alertType, alertPath,
				alertCount,  location);
		
		if (photoAlertJSON != null) {
            Log.i(LOG_TAG, "UploadPhotoAlertJSON " + photoAlertJSON);

            HttpClientImpl httpClient = new HttpClientImpl();
            HTTPRequestIn ri = new HTTPRequestIn();

            ri.URL = aturUrl(CommonUtils.getAndroidId(App.getAppContext()), true);
            ri.resultContentType = HTTPRequestIn.ContentType.STRING;
            ri.content = photoAlertJSON.getBytes(Charset.forName("UTF-8"));
            ri.command = HTTPRequestIn.RequestCommand.POST;
            // The method name passed here must match ri.command. It is given to the header builder
            // together with the body and the host-less URL.
            ri.headers = buildHeaders("POST", photoAlertJSON, aturUrl(CommonUtils.getAndroidId(App.getAppContext()), false), oldServerTime);

            HTTPRequestOut ro = httpClient.makeRequestSync(ri);
            if (ro != null) {
                if (ro.HTTPresponse == 200) {
                    // Check response returned
                    if (ro.contentString != null) {
                        int result = jHelper.parseResultCode(ro.contentString);
                        if (result == ServerResultCode.Ok.getCode()) {
                            Log.i(LOG_TAG, "Put photo alert returns true");
                            bResult = true;
                        } else {
                            Log.i(LOG_TAG, "error result " + result);
                            bResult = false;
                        }
                    } else {
                        Log.i(LOG_TAG, "Null response body");
                        bResult = false;
                    }
                } else if (ro.HTTPresponse == 403) {
                    Log.i(LOG_TAG, "Server error Forbidden, retry");
                    String serverTime = jHelper.parseServerTime(ro.contentString);
                    if (serverTime != null && oldServerTime == null) {
                        bResult = uploadPhotoAlertRetry(alertType, alertPath,
                                alertCount, location, serverTime, reportId);
                    } else {
                        bResult = false;
                        Log.i(LOG_TAG, "No new date found in response");
                    }
                } else {
                    Log.i(LOG_TAG, "Server error response " + ro.HTTPresponse);
                    bResult = false;
                }
            } else {
                bResult = false;
                Log.i(LOG_TAG, "Request response is null");
            }
        } else {
            bResult = false;
        }
		
		return bResult;
	}
	
	@Override
	public PhotoAlertTask createCommand(String token, LoginType loginType) {
        PhotoAlertTask result = null;

		JsonHelper jHelper = new JsonHelper();
		String tokenJSON=jHelper.buildTokenJson(CommonUtils.getAndroidId(App.getAppContext()), token, loginType);
		if (tokenJSON!=null)
		{
			HttpClientImpl httpClient = new HttpClientImpl();
			HTTPRequestIn ri = new HTTPRequestIn();
	
			// accountsUrl ignores the id passed here, so the accounts path is the same for every
			// device.
			ri.URL=accountsUrl(CommonUtils.getAndroidId(App.getAppContext()), true);
			ri.resultContentType = HTTPRequestIn.ContentType.STRING;
			ri.command= HTTPRequestIn.RequestCommand.PUT;
			ri.content=tokenJSON.getBytes(Charset.forName("UTF-8"));
			List<NameValuePair> headers = new ArrayList<NameValuePair>();
			headers.add(new BasicNameValuePair("Content-Type", "application/json"));
			ri.headers = headers;
			
			Log.i(LOG_TAG, "Accounts Url: " + ri.URL);
	
			HTTPRequestOut ro = httpClient.makeRequestSync(ri);			
			if (ro!=null) {
				if (ro.HTTPresponse == 200) {
					// Check response returned
					if (ro.contentString != null) {
						result = jHelper.parseLoginResponse(ro.contentString);
						// Credentials are stored only when the code is Ok and all three fields are
						// non-empty. A partial reply leaves the values stored earlier in place.
						if (result.type == ServerResultCode.Ok.getCode() && result.path != null
								&& result.path.length() > 0
								&& result.date != null
								&& result.date.length() > 0 
								&& result.taskId != null
								&& result.taskId.length()>0) {
								// Save data
								saveDeviceSecret(result.path);
								saveDeviceId(result.date);
								saveAccountId(result.taskId);
						}
	
					} else {
						Log.i(LOG_TAG, "Null response body");
					}
				} else {
					Log.i(LOG_TAG, "Server error response " + ro.HTTPresponse);
				}
			} else {
				Log.i(LOG_TAG, "Request response is null");
			}
		}
		return result;
	}
	
	@Override
	public boolean hasCommand(String c2dmID) {
		// Starts the bind as a first attempt, with no server time.
		return bindDeviceRetry(c2dmID, null);
	}
	
	/**
	 * PUTs the push registration id to the device's bind path. The JSON holds the Android id, the
	 * push id and the stored account id. The result rules and the single 403 retry match the other
	 * calls.
	 */
	public boolean bindDeviceRetry(String c2dmID, String oldServerTime) {
		boolean bResult=true;
		JsonHelper jHelper = new JsonHelper();
		String c2dmIDJSON = jHelper.buildRegistrationJson(CommonUtils.getAndroidId(App.getAppContext()), c2dmID, getAccountId());
		// A null c2dmID returns false without sending any request, even though the JSON has
		// already been built.
		if (c2dmIDJSON != null && c2dmID != null) {
            Log.i(LOG_TAG, "bind json: " + c2dmIDJSON);

            HttpClientImpl httpClient = new HttpClientImpl();
            HTTPRequestIn ri = new HTTPRequestIn();

            ri.URL = bindUrl(CommonUtils.getAndroidId(App.getAppContext()), true);
            ri.resultContentType = HTTPRequestIn.ContentType.STRING;
            ri.content = c2dmIDJSON.getBytes(Charset.forName("UTF-8"));
            ri.command = HTTPRequestIn.RequestCommand.PUT;
            ri.headers = buildHeaders("PUT", c2dmIDJSON, bindUrl(CommonUtils.getAndroidId(App.getAppContext()), false), oldServerTime);

            HTTPRequestOut ro = httpClient.makeRequestSync(ri);
            if (ro != null) {
                if (ro.HTTPresponse == 200) {
                    // Check response returned
                    if (ro.contentString != null) {
                        int result = jHelper.parseResultCode(ro.contentString);
                        if (result == ServerResultCode.Ok.getCode()) {
                            bResult = true;
                        } else {
                            Log.i(LOG_TAG, "error result " + result);
                            bResult = false;
                        }
                    } else {
                        Log.i(LOG_TAG, "Null response body");
                        bResult = false;
                    }
                } else if (ro.HTTPresponse == 403) {
                    Log.i(LOG_TAG, "Server error Forbidden, retry");
                    String serverTime = jHelper.parseServerTime(ro.contentString);
                    if (serverTime != null && oldServerTime == null) {
                        bResult = bindDeviceRetry(c2dmID, serverTime);
                    } else {
                        bResult = false;
                        Log.i(LOG_TAG, "No new date found in response");
                    }
                } else {
                    Log.i(LOG_TAG, "Server error response " + ro.HTTPresponse);
                    bResult = false;
                }
            } else {
                bResult = false;
                Log.i(LOG_TAG, "Request response is null");
            }
        } else {
            bResult = false;
        }
		return bResult;
	}
	
	@Override
	public ArrayList<AntiTheftCommand> getCommands() {
		// Fetches tasks as a first attempt, with no server time.
		return fetchPendingCommands(null);
	}
	
	/**
	 * GETs the device's task list and parses it with JsonHelper.parseTasks. It returns null, not
	 * an empty list, when the request fails, the status is not 200, or a 403 cannot be retried.
	 * Callers must therefore check for null.
	 */
	public ArrayList<AntiTheftCommand> fetchPendingCommands(String oldServerTime) {
		ArrayList<AntiTheftCommand> result = null;	
		HttpClientImpl httpClient = new HttpClientImpl();
		// The headers are built before the request with a null body, because a GET sends no
		// content.
		List<NameValuePair> headers = buildHeaders("GET", null, tasksUrl(CommonUtils.getAndroidId(App.getAppContext()), false), oldServerTime);
		
		HTTPRequestIn ri = new HTTPRequestIn();
        ri.URL = tasksUrl(CommonUtils.getAndroidId(App.getAppContext()), true);
        ri.resultContentType = HTTPRequestIn.ContentType.STRING;
		ri.command = HTTPRequestIn.RequestCommand.GET;
		ri.headers = headers;
		HTTPRequestOut ro = httpClient.makeRequestSync(ri);
		if (ro != null) {
			// A 200 with no body fails this test and falls through to the last branch, where it is
			// logged as a server error and null is returned.
			if (ro.HTTPresponse == 200 && ro.contentString != null) {

				// Check response returned
				if (ro.contentString != null) {
					Log.i(LOG_TAG, "pending commands json: " + ro.contentString);
					JsonHelper jHelper = new JsonHelper();
					result = jHelper.parseTasks(ro.contentString);
				} else {
					Log.i(LOG_TAG, "Null response body");
				}
			} else if (ro.HTTPresponse == 403) {
                Log.i(LOG_TAG, "Server error Forbidden, retry");
                JsonHelper jHelper = new JsonHelper();
                String serverTime = jHelper.parseServerTime(ro.contentString);
                // Same single retry as the other calls: the nested call passes a non-null time, so
                // a second 403 ends with null.
                if (serverTime != null && oldServerTime == null) {
                    result = fetchPendingCommands(serverTime);
                } else {
                    Log.i(LOG_TAG, "No new date found in response");
                }
            }else {
				Log.i(LOG_TAG, "Server error response " + ro.HTTPresponse);
			}
		} else {
			Log.i(LOG_TAG, "Request result is null");
		}
		return result;
	}
	
	@Override
	public boolean addCommand(AntiTheftCommand command) {
		// Sends the receipt as a first attempt, with no server time.
		return sendReceiptRetry(command, null);
	}
	
	
	/**
	 * Tells the server a task has arrived. It PUTs the JSON from buildReceivedStatus to the task
	 * URL named by command.getId(). Success needs a 200 with an Ok code, and a 403 gets one
	 * re-signed retry.
	 */
	public boolean sendReceiptRetry(AntiTheftCommand command, String oldServerTime) {
        boolean bResult=true;

        JsonHelper jHelper = new JsonHelper();
        String receiptitemJSON = jHelper.buildReceivedStatus(command);
        if (receiptitemJSON!=null) {

            Log.i(LOG_TAG, "receipt response json: " + receiptitemJSON);
            HttpClientImpl httpClient = new HttpClientImpl();
            HTTPRequestIn ri = new HTTPRequestIn();

            ri.URL = taskUrl(CommonUtils.getAndroidId(App.getAppContext()), command.getId(), true);
            ri.resultContentType = HTTPRequestIn.ContentType.STRING;
            ri.content = receiptitemJSON.getBytes(Charset.forName("UTF-8"));
            ri.command = HTTPRequestIn.RequestCommand.PUT;
            ri.headers = buildHeaders("PUT", receiptitemJSON, taskUrl(CommonUtils.getAndroidId(App.getAppContext()), command.getId(), false), oldServerTime);

            HTTPRequestOut ro = httpClient.makeRequestSync(ri);
            if (ro != null) {
                if (ro.HTTPresponse == 200) {
                    // Check response returned
                    if (ro.contentString != null) {
                        int result = jHelper.parseResultCode(ro.contentString);
                        if (result == ServerResultCode.Ok.getCode()) {
                            bResult = true;
                        } else {
                            Log.i(LOG_TAG, "error result " + result);
                            bResult = false;
                        }
                    } else {
                        Log.i(LOG_TAG, "Null response body");
                        bResult = false;
                    }
                } else if (ro.HTTPresponse == 403) {
                    Log.i(LOG_TAG, "Server error Forbidden, retry");
                    String serverTime = jHelper.parseServerTime(ro.contentString);
                    if (serverTime != null && oldServerTime == null) {
                        bResult = sendReceiptRetry(command, serverTime);
                    } else {
                        bResult = false;
                        Log.i(LOG_TAG, "No new date found in response");
                    }
                } else {
                    Log.i(LOG_TAG, "Server error response " + ro.HTTPresponse);
                    bResult = false;
                }
            } else {
                Log.i(LOG_TAG, "Request response is null");

                bResult = false;
            }
        } else {
            bResult = false;
        }
        return bResult;
    }
	
	@Override
	public boolean removeCommand(AntiTheftCommand command) {
		// Sends the result as a first attempt, with no server time.
		return sendCommandResultRetry(command, null);
	}
	
	/**
	 * Reports a task's outcome to the same task URL as sendReceiptRetry. Only the body differs: it
	 * is built by buildExecutionResult, and a null body means false with no request.
	 */
	public boolean sendCommandResultRetry(AntiTheftCommand command, String oldServerTime) {
        boolean bResult=true;
        JsonHelper jHelper = new JsonHelper();

        String commandResultJSON = jHelper.buildExecutionResult(command);
        if (commandResultJSON != null ) {
            Log.i(LOG_TAG, "command result json: " + commandResultJSON);
            HttpClientImpl httpClient = new HttpClientImpl();
            HTTPRequestIn ri = new HTTPRequestIn();

            ri.URL = taskUrl(CommonUtils.getAndroidId(App.getAppContext()), command.getId(), true);
            ri.resultContentType = HTTPRequestIn.ContentType.STRING;
            ri.content = commandResultJSON.getBytes(Charset.forName("UTF-8"));
            ri.command = HTTPRequestIn.RequestCommand.PUT;
            ri.headers = buildHeaders("PUT", commandResultJSON, taskUrl(CommonUtils.getAndroidId(App.getAppContext()), command.getId(), false), oldServerTime);

            HTTPRequestOut ro = httpClient.makeRequestSync(ri);
            if (ro != null) {
                if (ro.HTTPresponse == 200) {
                    // Check response returned
                    if (ro.contentString != null) {
                        int result = jHelper.parseResultCode(ro.contentString);
                        if (result == ServerResultCode.Ok.getCode()) {
                            bResult = true;
                        } else {
                            Log.i(LOG_TAG, "error result " + result);
                            bResult = false;
                        }
                    } else {
                        Log.i(LOG_TAG, "Null response body");
                        bResult = false;
                    }
                } else if (ro.HTTPresponse == 403) {
                    Log.i(LOG_TAG, "Server error Forbidden, retry");
                    String serverTime = jHelper.parseServerTime(ro.contentString);
                    if (serverTime != null && oldServerTime == null) {
                        bResult = sendCommandResultRetry(command, serverTime);
                    } else {
                        bResult = false;
                        Log.i(LOG_TAG, "No new date found in response");
                    }
                } else {
                    Log.i(LOG_TAG, "Server error response " + ro.HTTPresponse);
                    bResult = false;
                }
            } else {
                Log.i(LOG_TAG, "Request response is null");
                bResult=false;
            }
        } else {
            bResult = false;
        }
        return bResult;
	}
	
	/**
	 * URL helpers. With useParameters true they return the server URL, the API prefix and the
	 * path, which is the address the request is sent to. With false they return only the prefix
	 * and the path, which is what buildHeaders signs. Both settings default to "", so an unset
	 * server URL leaves just the path.
	 */
	private String accountsUrl(String token, boolean useParameters) {
        return useParameters ?
                (getServerUrl() + getApiPrefix() + ACCOUNTS_PATH) :
                (getApiPrefix() + ACCOUNTS_PATH);
	}
   
    private String bindUrl(String token, boolean useParameters) {
        return useParameters ?
                (getServerUrl() + getApiPrefix() + String.format(BIND_PATH_FMT, token)) :
                (getApiPrefix() + String.format(BIND_PATH_FMT, token));
    }

    private String tasksUrl(String token, boolean useParameters) {
        return useParameters ?
                (getServerUrl() + getApiPrefix() + String.format(TASKS_PATH_FMT, token)) :
                (getApiPrefix() + String.format(TASKS_PATH_FMT, token));
	}

	/**
	 * For example, token "abc", acmId "7" and an API prefix "/v1" give
	 * "/v1/api/devices/abc/tasks/7" for signing. The server URL is put in front of that for
	 * sending.
	 */
	private String taskUrl(String token, String acmId,  boolean useParameters) {
        return useParameters ?
                (getServerUrl() + getApiPrefix() + String.format(TASK_PATH_FMT, token, acmId)) :
                (getApiPrefix() + String.format(TASK_PATH_FMT, token, acmId));
    }

    private String deviceUrl(String id, boolean useParameters) {
        return useParameters ?
                (getServerUrl() + getApiPrefix() + String.format(DEVICE_PATH_FMT, id)) :
                (getApiPrefix() + String.format(DEVICE_PATH_FMT, id));
    }

    private String aturUrl(String deviceId, boolean useParameters) {
        return useParameters ?
                (getServerUrl() + getApiPrefix() + String.format(ATUR_PATH_FMT, deviceId)) :
                (getApiPrefix() + String.format(ATUR_PATH_FMT, deviceId));
    }

    /**
     * Passes the method, body, host-less URL and server time to DigestHeaderBuilder, together with
     * the stored device id, the stored secret and the preference key that holds the server time
     * offset. A null serverTime marks a first attempt.
     */
    private List<NameValuePair> buildHeaders(String httpMethod, String body, String destUrl,
                                             String serverTime) {
        return DigestHeaderBuilder.buildHeadersFromText(httpMethod, body,
                destUrl, serverTime, getDeviceId(), getDeviceSecret(),
                PreferenceKeys.antiTheftServerTimeOffset);
    }
	
	/**
	 * Writes the device id that buildHeaders and isActive read back, and returns whatever
	 * setConfigString returns.
	 */
	public static boolean saveDeviceId(String id)
	{
        SettingsManager sm=new SettingsManager(App.getAppContext());
        if (sm!=null) {
            return sm.setConfigString(PreferenceKeys.antiTheftAuthId, id);
        }
        return false;
	}

    /**
     * Writes the secret used when building signed headers. Like the other save helpers, it returns
     * the result of setConfigString.
     */
    public static boolean saveDeviceSecret(String key)
    {
        SettingsManager sm=new SettingsManager(App.getAppContext());
        if (sm!=null) {
            return sm.setConfigString(PreferenceKeys.antiTheftCommKey, key);
        }
        return false;
    }
    
    /**
     * Writes the account id placed in the device-info and bind request bodies.
     */
    public static boolean saveAccountId(String accountId)
    {
        SettingsManager sm=new SettingsManager(App.getAppContext());
        if (sm!=null) {
            return sm.setConfigString(PreferenceKeys.antiTheftMyDevicesAccountId, accountId);
        }
        return false;
    }
    
    /**
     * Reads the stored account id with a null default, and logs the value on every call.
     */
    public static String getAccountId() { 
        String acId=null; 
        SettingsManager sm=new SettingsManager(App.getAppContext());
        if (sm!=null) {
         acId= sm.getConfigString(PreferenceKeys.antiTheftMyDevicesAccountId, null);
        }
        Log.i(LOG_TAG, "MyDevicesAccountId "+acId);

        return acId; }
    

	/**
	 * Reads the stored device id with a null default.
	 */
	public static String getDeviceId()
	{
        SettingsManager sm=new SettingsManager(App.getAppContext());
        if (sm!=null) {
            return sm.getConfigString(PreferenceKeys.antiTheftAuthId, null);
        }
        return null;	}

    /**
     * Reads the stored secret with a null default.
     */
    public static String getDeviceSecret()
    {
        SettingsManager sm=new SettingsManager(App.getAppContext());
        if (sm!=null) {
            return sm.getConfigString(PreferenceKeys.antiTheftCommKey, null);
        }
        return null;    }
	
    @Override
    public boolean isActive() {
        boolean bResult=false;
        String secret=getDeviceSecret();
        String deviceid=getDeviceId();
        if ( secret !=null && secret.length()>0 &&
                deviceid != null && deviceid.length()>0) {
            bResult=true;
        }
        return bResult;
    }


    /**
     * Read from settings on every call, so a changed server URL or API prefix takes effect on the
     * next request.
     */
    private String getServerUrl() {
        SettingsManager sSettings = new SettingsManager(App.getAppContext());
        return sSettings.getConfigString(PreferenceKeys.antiTheftDmpServerUrl,
                "");
    }

    private String getApiPrefix() {
        SettingsManager sSettings = new SettingsManager(App.getAppContext());
        return sSettings.getConfigString(PreferenceKeys.antiTheftDmpServerApiType,
                "");
    }
}
