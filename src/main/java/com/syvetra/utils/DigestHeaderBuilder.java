package com.syvetra.utils;

import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SettingsManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Creates the digest headers for authenticated requests
 */
public class DigestHeaderBuilder {
	private final static String TAG = "DigestHeaders";

	/**
	 * The JSON text is signed as UTF-8 bytes under the application/json type. Returns null when
	 * auth info is missing or anything throws, including a malformed serverDate.
	 */
	public static List<NameValuePair> buildHeadersFromText(
			String method,
			String jsonBody,
			String endpointUri,
			String serverDate,
			String clientToken,
			String sessionKey,
			String serverDateOffsetKey)
	{
		List<NameValuePair> cntHeaders = null;

		try
		{
			byte[] binaryBody = null;

			if(jsonBody != null)
			{
				binaryBody = jsonBody.getBytes(Charset.forName("UTF-8"));
			}

			cntHeaders = buildHeadersInternal(method,
					binaryBody,
					endpointUri,
					serverDate,
					clientToken,
					sessionKey,
					serverDateOffsetKey,
					true);
		}
		catch(Exception e)
		{
			Log.exception(e);
		}

		return cntHeaders;
	}

	/**
	 * Builds a list of headers
	 * @param method HTTP verb
	 * @param binaryBody Binary request body
	 * @param endpointUri URI endpoint request
	 * @param serverDate Date received from the server
	 * @param clientToken The user token
	 * @param sessionKey The key user for HmacSha1 encryption
	 * @return A list with the request headers
	 */
	public static List<NameValuePair> buildHeaders(
            String method,
            byte[] binaryBody,
            String endpointUri,
            String serverDate,
            String clientToken,
            String sessionKey,
            String serverDateOffsetKey)
	{
		// Signs under the octet-stream type. A serverDate that Integer.decode rejects throws out
		// of this method.
		return buildHeadersInternal(method, binaryBody, endpointUri, serverDate, clientToken, sessionKey, serverDateOffsetKey, false);
	}

	private static List<NameValuePair> buildHeadersInternal(
			String method,
			byte[] binaryBody,
			String endpointUri,
			String serverDate,
			String clientToken,
			String sessionKey,
			String serverDateOffsetKey,
			boolean isJson)
	{
		String sBodyMD5 = null;
		List<NameValuePair> cntHeaders = null;

		// Without both the token and the session key, no headers are built and null is returned.
		if(clientToken != null && sessionKey != null)
		{
			// string to sign
			// Request method (HTTP verb)
			// Base64(MD5(body)): HTTP body of the request
			// Content-Type
			// date: Current time in Unix format
			// endpoint
			String stringToSign = method + "\n";
			// A missing body still adds an empty line, so the signed text always has the same
			// number of lines.
			if (binaryBody != null) {
				sBodyMD5 = Crypto.CreateMD5Base64(binaryBody);
				stringToSign += sBodyMD5 + "\n";
			} else {
				stringToSign += "\n";
			}

			if(isJson) {
				stringToSign += "application/json\n";
			} else{
				// The Content-Type text must match the header added below character for character,
				// because the server compares it with the signed string.
				stringToSign += "application/octect-stream\n";
			}

			String useDate = "0";
			// A server date is used as is and its offset to the device clock is stored.
			// Without a server date, the device date plus the stored offset is used instead
			if(serverDate != null)
			{
				Log.i(TAG, "Using new server date " + serverDate);

				Date nowAux = new Date();
				long now = nowAux.getTime()/1000;
				// serverDate is Unix seconds. Values outside int range throw. Example: server 1000
				// and device 990 store an offset of 10. A later call without a server date at
				// device time 1500 then signs 1510.
				long serverTime = Integer.decode(serverDate);

				long offset = serverTime - now;

				Log.i(TAG, "serverDate " + serverDate + " now " + now);
				Log.i(TAG, "Storing offset " + offset);

				SettingsManager settings = new SettingsManager(App.getAppContext());
				settings.setConfigLong(serverDateOffsetKey, offset);

				useDate = serverDate;
			}
			else
			{
				Log.i(TAG, "Using device date");
				// Apply the offset stored from the last server date
				SettingsManager settings = new SettingsManager(App.getAppContext());

				long offset = settings.getConfigLong(serverDateOffsetKey, 0);
				Date nowAux = new Date();
				long now = nowAux.getTime()/1000;
				String newDate;

				Log.i(TAG, "now " + now + " offset " + offset);
				newDate = String.valueOf(now + offset);
				Log.i(TAG, "Final date " + newDate);
				useDate = newDate;
			}

			stringToSign += useDate + "\n";

			// Add the URI
			stringToSign += endpointUri;
			Log.i(TAG, "Auth string " + stringToSign);
			//SHA1_BASE64(stringToSign, <the session key>)
			String baseString;

			try
			{
				// The header reads "PWS <token> : <hmac>". The Content-MD5 value is the same
				// digest that was signed.
				baseString = Crypto.CreateHMACSHA1(sessionKey,
						stringToSign);

				String authConst = "PWS";

				String authHeader =
						String.format("%1$s %2$s : %3$s", authConst,
								clientToken, baseString);
				cntHeaders = new ArrayList<>();
				cntHeaders.add(new BasicNameValuePair("Authorization",
						authHeader));
				Log.i(TAG, "Authorization header added");

				if(binaryBody != null) {
					cntHeaders.add(new BasicNameValuePair("Content-MD5",
							sBodyMD5));
				}
				cntHeaders.add(new BasicNameValuePair("x-panda-date", useDate));
				if(isJson)
				{
					cntHeaders.add(new BasicNameValuePair("Content-Type", "application/json"));
				}
				else
				{
					cntHeaders.add(new BasicNameValuePair("Content-Type", "application/octect-stream"));
				}
			}
			catch(Exception e)
			{
				Log.exception(e);
			}
		}
		else
		{
			Log.i(TAG, "Auth info incomplete");
		}

		return cntHeaders;
	}
}
