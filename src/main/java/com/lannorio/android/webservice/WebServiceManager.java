/*
 * Builds REST calls against SettingsHelper.getRestAPIURL() and runs them synchronously with Apache
 * HttpClient, returning the raw HttpResponse, or null when building or sending the request throws.
 * Each public method picks a private sender by how it authenticates. The callWS variants add a
 * Bearer header from the static oauthToken, while callWSNoToken and the two login methods send a
 * Basic credential from WebServiceUtils. POST and PUT parameters go in a UTF-8 form-encoded body,
 * and GET parameters go into the URL; each call blocks its thread until the response or a failure.
 */
package com.lannorio.android.webservice;

import android.util.Log;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.utilities.HttpClientHelper;
import com.lannorio.android.utilities.SettingsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WebServiceManager {

	/**
	 * Read at call time by callWS and callWSWithAuth, so it must hold the token before any
	 * token-based call; no method in this class assigns it.
	 */
	public static String oauthToken;
	
	/**
	 * Form-encodes params into the request body and adds the Bearer header, then sends through the
	 * shared client from HttpClientHelper rather than a new DefaultHttpClient; any exception
	 * yields null.
	 */
	private static HttpResponse callWS(List<NameValuePair> params,
			 						   HttpEntityEnclosingRequestBase httpRequest) {

		HttpResponse response = null;

		try {

			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "utf8");
			httpRequest.setEntity(httpEntity);

			httpRequest.setHeader("Authorization", "Bearer " + oauthToken);

			HttpClient httpclient = HttpClientHelper.getHttpClient();
			response = httpclient.execute(httpRequest);

		} catch (Exception e) {

		}

		return response;
	}

	/**
	 * Body-less Bearer sender: it creates a fresh DefaultHttpClient per call and, while oauthToken
	 * is null, sends nothing and returns null, so GET methods built on it return null before a
	 * token is set.
	 */
	private static HttpResponse callWS(HttpRequestBase httpRequest) {

		HttpResponse response = null;

		try {

			DefaultHttpClient httpclient = new DefaultHttpClient();
			if (oauthToken != null) {

				httpRequest.setHeader("Authorization", "Bearer " + oauthToken);

				response = httpclient.execute(httpRequest);

			}
		} catch (Exception e) {
			
			// Logs e.getMessage() with the stack trace; the message can be null for some exceptions.
			Log.e("Exception", String.valueOf(e.getMessage()), e);

		}

		return response;
	}
	
	private static HttpResponse callWSWithoutAuth(HttpRequestBase httpRequest) {

		HttpResponse response = null;

		try {

			DefaultHttpClient httpclient = new DefaultHttpClient();

			response = httpclient.execute(httpRequest);

		} catch (Exception e) {
			
			Log.e("Exception", String.valueOf(e.getMessage()), e);

		}

		return response;
	}
	
	private static HttpResponse callWSWithAuth(HttpRequestBase httpRequest) {

		HttpResponse response = null;

		try {

			DefaultHttpClient httpclient = new DefaultHttpClient();

			httpRequest.setHeader("Authorization", "Bearer " + oauthToken);

			// setHeader replaces the Bearer header set just above because both use the name
			// Authorization, so only the Basic value is sent.
			httpRequest.setHeader("Authorization", "Basic "
					+ WebServiceUtils.getBase64EncodedBasicCredential());

			response = httpclient.execute(httpRequest);

		} catch (Exception e) {

			Log.e("Exception", String.valueOf(e.getMessage()), e);

		}

		return response;
	}

	private static HttpResponse callWSNoToken(List<NameValuePair> params,
			HttpEntityEnclosingRequestBase httpRequest) {

		HttpResponse response = null;

		try {

			// A null list becomes empty, so the request still goes out with an empty form body.
			if (params == null)
				params = new ArrayList<NameValuePair>();

			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "utf8");

			httpRequest.setEntity(httpEntity);

			// Basic Authentication
			httpRequest.setHeader("Authorization", "Basic "
					+ WebServiceUtils.getBase64EncodedBasicCredential());

			DefaultHttpClient httpclient = new DefaultHttpClient();

			response = httpclient.execute(httpRequest);

		} catch (Exception e) {

			// Failures are only printed; the caller receives a null response.
			e.printStackTrace();

		}

		return response;
	}
	
	/**
	 * Posts the password grant to /login/direct with the Basic credential; the request is built
	 * inline rather than through callWSNoToken, so this method adds the siteCode, cultureCode and
	 * timeZone fields itself.
	 */
	public static HttpResponse authenticate(String username, String password) {

		HttpResponse response = null;

		String wsUrl = SettingsHelper.getRestAPIURL() + "/login/direct";

		HttpPost httpRequest = new HttpPost(wsUrl);
		
		try {

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("grant_type", "password"));
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("siteCode", SettingsHelper.getSiteCode()));
			params.add(new BasicNameValuePair("cultureCode", OasisApplication.localeString));
			// Sent as the float's string form; for example, an offset of 10 hours becomes "10.0"
			// and UTC-3:30 becomes "-3.5".
			params.add(new BasicNameValuePair("timeZone", String.valueOf(getCurrentTimeZoneOffset())));
			
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "utf8");

			httpRequest.setEntity(httpEntity);

			// Basic Authentication
			httpRequest.setHeader("Authorization", "Basic "
					+ WebServiceUtils.getBase64EncodedBasicCredential());

			DefaultHttpClient httpclient = new DefaultHttpClient();

			response = httpclient.execute(httpRequest);

		} catch (Exception e) {

			e.printStackTrace();

		}

		return response;

	}
	
	/**
	 * Follows the same flow as authenticate but against /login/thirdparty, with loginTypeId fixed
	 * at 1 and the third-party accessToken in place of username and password.
	 */
	public static HttpResponse authenticateWithFacebook(String accessToken) {

		HttpResponse response = null;

		String wsUrl = SettingsHelper.getRestAPIURL() + "/login/thirdparty";

		HttpPost httpRequest = new HttpPost(wsUrl);
		
		try {

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("loginTypeId", "1"));
			params.add(new BasicNameValuePair("accessToken", accessToken));
			params.add(new BasicNameValuePair("siteCode", SettingsHelper.getSiteCode()));
			params.add(new BasicNameValuePair("cultureCode", OasisApplication.localeString));
			params.add(new BasicNameValuePair("timeZone", String.valueOf(getCurrentTimeZoneOffset())));
			
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "utf8");

			httpRequest.setEntity(httpEntity);

			// Basic Authentication
			httpRequest.setHeader("Authorization", "Basic "
					+ WebServiceUtils.getBase64EncodedBasicCredential());

			DefaultHttpClient httpclient = new DefaultHttpClient();

			response = httpclient.execute(httpRequest);

		} catch (Exception e) {

			e.printStackTrace();

		}

		return response;

	}

	public static HttpResponse forgotPassword(String emailAddress) {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("emailAddress", emailAddress));

		String wsUrl = SettingsHelper.getRestAPIURL() + "/member/email-forgot-password";
		HttpPost httpRequest = new HttpPost(wsUrl);

		return callWSNoToken(params, httpRequest);

	}

	public static HttpResponse forgotUsername(String emailAddress) {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("emailAddress", emailAddress));
		// Unlike forgotPassword, this request also carries siteCode.
		params.add(new BasicNameValuePair("siteCode", SettingsHelper.getSiteCode()));

		String wsUrl = SettingsHelper.getRestAPIURL() + "/member/email-forgot-username";
		HttpPost httpRequest = new HttpPost(wsUrl);

		return callWSNoToken(params, httpRequest);

	}

	public static HttpResponse resetPassword(String newPass) {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("newPass", newPass));
		// The same value fills both fields, so the confirmation always matches.
		params.add(new BasicNameValuePair("newPassConfirm", newPass));

		String wsUrl = SettingsHelper.getRestAPIURL() + "/member/forced-password-reset";
		HttpPut httpRequest = new HttpPut(wsUrl);

		// PUT through the Bearer body sender, so oauthToken must be set first.
		return callWS(params, httpRequest);

	}

	public static HttpResponse activateAccount() {

		String wsUrl = SettingsHelper.getRestAPIURL() + "/member/activate";
		HttpPut httpRequest = new HttpPut(wsUrl);

		// Body-less PUT; returns null without sending anything when oauthToken is null.
		return callWS(httpRequest);
	}

	public static HttpResponse join2Validate(Integer seeking, String dob) {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("seekingOption", seeking.toString()));
		params.add(new BasicNameValuePair("dateOfBirth", dob));
		// timeZone is the fixed text "10" here, not the device offset that join and the login
		// methods send.
		params.add(new BasicNameValuePair("timeZone", "10"));
		params.add(new BasicNameValuePair("siteCode", SettingsHelper.getSiteCode()));

		String wsUrl = SettingsHelper.getRestAPIURL() + "/member/validate";
		HttpPost httpRequest = new HttpPost(wsUrl);

		return callWSNoToken(params, httpRequest);
	}

	public static HttpResponse contactUs(String name, String emailAddress,
			String userName, String subject, String messageBody,
			String siteName, String cultureCode, String deviceOS,
			String appVersion, String timeZone) {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("emailAddress", emailAddress));
		params.add(new BasicNameValuePair("username", userName));
		params.add(new BasicNameValuePair("subject", subject));
		params.add(new BasicNameValuePair("body", messageBody));
		params.add(new BasicNameValuePair("siteName", siteName));
		params.add(new BasicNameValuePair("cultureCode", cultureCode));
		params.add(new BasicNameValuePair("deviceOS", deviceOS));
		params.add(new BasicNameValuePair("appVersion", appVersion));
		params.add(new BasicNameValuePair("timeZone", timeZone));
		

		String wsUrl = SettingsHelper.getRestAPIURL() + "/contactus";
		HttpPost httpRequest = new HttpPost(wsUrl);

		return callWSNoToken(params, httpRequest);
	}

	/**
	 * memberId is placed into the path as given, and the GET returns null until oauthToken is set.
	 */
	public static HttpResponse getMember(String memberId) {

		String wsUrl = SettingsHelper.getRestAPIURL() + "/member/" + memberId;

		HttpGet httpRequest = new HttpGet(wsUrl);

		return callWS(httpRequest);
	}
	
	public static HttpResponse getMemberByUsername(String username) {

		// The username is URL-encoded before it goes into the path.
		String wsUrl;
		try {
			// URLEncoder turns characters such as spaces and slashes into form escapes, so "a b/c"
			// becomes "a+b%2Fc"; UTF-8 is always supported, so the catch is not expected to run.
			wsUrl = SettingsHelper.getRestAPIURL() + "/member/byusername/" + URLEncoder.encode(username, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		HttpGet httpRequest = new HttpGet(wsUrl);

		return callWS(httpRequest);
	}

	public static HttpResponse join1Validate(String username, String emailAddress,
			String password, Integer seeking, String dob) {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("emailAddress", emailAddress));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("siteCode", SettingsHelper.getSiteCode()));
		params.add(new BasicNameValuePair("seekingOption", seeking.toString()));
		params.add(new BasicNameValuePair("dateOfBirth", dob));
		params.add(new BasicNameValuePair("timeZone", "10"));

		// Posts to the same /member/validate endpoint as join2Validate, but also sends the account
		// fields.
		String wsUrl = SettingsHelper.getRestAPIURL() + "/member/validate";
		HttpPost httpRequest = new HttpPost(wsUrl);

		return callWSNoToken(params, httpRequest);
	}
	
	/**
	 * Joins the usernames with commas, so ["ann", "bob"] becomes "ann,bob", and an empty list
	 * gives an empty path segment.
	 */
	public static HttpResponse getBasicMemberInfo(List<String> myNewHotList){
		
		// comma-separated list of usernames
		StringBuilder sb = new StringBuilder();
		for(String un : myNewHotList){
			sb.append(un);
			if(myNewHotList.indexOf(un)<myNewHotList.size() - 1)sb.append(",");
		}
		
		try {
			
			// The whole joined string is encoded, so "ann,bob" is sent as "ann%2Cbob".
			String s = URLEncoder.encode(sb.toString(), "UTF-8");
						
			return callWS(new HttpGet(SettingsHelper.getRestAPIURL() + "/member/byusername/" + s));
			
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		
		// Reached only when UTF-8 encoding fails.
		return null;
		
	}
	
	public static HttpResponse join(String username, String emailAddress,
			String password, int iseeking, String dob, Boolean skipVerification) {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cultureCode", OasisApplication.localeString));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("emailAddress", emailAddress));
		params.add(new BasicNameValuePair("seekingOption", String.valueOf(iseeking)));

		// String.valueOf on the Boolean gives "true", "false", or "null" when null is passed.
		params.add(new BasicNameValuePair("skipVerification", String.valueOf(skipVerification)));

		params.add(new BasicNameValuePair("dateOfBirth", dob));

		//current tz
		params.add(new BasicNameValuePair("timeZone", String.valueOf(getCurrentTimeZoneOffset())));
		
		params.add(new BasicNameValuePair("siteCode", SettingsHelper.getSiteCode()));
		
		// countryCode comes from OasisApplication.country as it stands at call time.
		params.add(new BasicNameValuePair("countryCode", OasisApplication.country));

		String wsUrl = SettingsHelper.getRestAPIURL() + "/member";
		HttpPost httpRequest = new HttpPost(wsUrl);

		// Account creation posts to /member with the Basic credential rather than a token.
		return callWSNoToken(params, httpRequest);
	}
	
	public static HttpResponse getProfile(String memberId) {
		
		String wsUrl = SettingsHelper.getRestAPIURL() + "/member/" + memberId + "/profile";

		HttpGet httpRequest = new HttpGet(wsUrl);

		return callWS(httpRequest);		
	}
	
	
	/**
	 * Bearer GET; returns null until oauthToken is set.
	 */
	public static HttpResponse getActivities(){
		
		return callWS(new HttpGet(SettingsHelper.getRestAPIURL() + "/activity"));
		
	}
	
	public static HttpResponse getMatches(){
		
		return callWS(new HttpGet(SettingsHelper.getRestAPIURL() + "/matches"));
		
	}
	
	public static HttpResponse getCountry(){
		
		// Goes through callWSWithAuth, so the request carries the Basic credential rather than the
		// Bearer token.
		return callWSWithAuth(new HttpGet(SettingsHelper.getRestAPIURL() + "/ipdata"));
		
	}
		
	public static HttpResponse checkLocation(int countryId) {

		String wsUrl = SettingsHelper.getRestAPIURL() + "/location-check";

		// countryId is appended as a query parameter; for example, 13 gives
		// "/location-check?countryId=13".
		wsUrl += "?countryId=" + countryId;

		HttpGet httpRequest = new HttpGet(wsUrl);

		return callWS(httpRequest);
		
	}
	
	public static HttpResponse getRegions(int countryId){
		
		String wsUrl = SettingsHelper.getRestAPIURL() + "/location-regions?countryId=" + countryId;
		return callWS(new HttpGet(wsUrl));
	
	}
	
	public static HttpResponse locationSearch(int countryId, String postCode){
		
		String search = postCode;
		try {
			// Encoding runs only for non-null input, so "SW1A 1AA" becomes "SW1A+1AA"; if encoding
			// throws, the raw postCode is used.
			if (postCode != null) search = URLEncoder.encode(postCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String wsUrl = SettingsHelper.getRestAPIURL() + "/location-search?countryId=" + countryId + "&search=" + search;
		return callWS(new HttpGet(wsUrl));
	}
	
	public static HttpResponse sendGPS(double latitude, double longitude){
		
		
		String wsUrl = SettingsHelper.getRestAPIURL() + "/roaming";
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("latitude", Double.toString(latitude)));
		params.add(new BasicNameValuePair("longitude", Double.toString(longitude)));
		HttpPost httpPost = new HttpPost(wsUrl);
		// Double.toString keeps full precision, so -33.8688 is sent as "-33.8688"; the POST uses
		// the Bearer body sender.
		return callWS(params, httpPost);
		
	}
	
	
	public static float getCurrentTimeZoneOffset(){
		
		TimeZone timezone = TimeZone.getDefault();
		// raw GMT offset in hours, without daylight savings
		float tz = (float) (timezone.getRawOffset() / 3600000.0f);
		
		return tz;
		
	}
}
