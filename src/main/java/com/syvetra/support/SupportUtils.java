/*
 * Gathers diagnostic material for support and zips it into the app's external files directory. The
 * list* methods return the shared preferences, log, data, pcop, policy and custom files, and two
 * writers dump system and customer reports into temp .dat files. compressFiles does all the
 * zipping; the two zip creators only choose its output name. The class also resolves the support
 * email for a country, falling back to a setting, and switches persistent logging here and on the
 * wear side.
 */
package com.syvetra.support;

import com.syvetra.aether.AetherUtils;
import com.syvetra.pandaav.PreferenceKeys;
import com.syvetra.pandaavapi.utils.Crypto;
import com.syvetra.pandaavapi.utils.Log;
import com.syvetra.pandaavapi.utils.SDUtils;
import com.syvetra.pandaavapi.utils.SettingsManager;
import com.syvetra.pcop.PcopUtils;
import com.syvetra.utils.App;
import com.syvetra.utils.CommonUtils;
import com.syvetra.utils.CustomerInfo;
import com.syvetra.utils.FileCompressor;
import com.syvetra.utils.SystemInfo;
import com.syvetra.wear.WearHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class SupportUtils{

	private static final String TAG = "SupportUtils";
	public static final String WEAR_CONTACT_ZIP_NAME = "wear_contactinfo.zip";
	public static final String LOG_DIR_NAME = "log";

	/**
	 * Create a zip file with all zips in compressedFiles param
	 * @param compressedFiles
	 * @return
	 */
	public static File createContactInfoZip(ArrayList <File> compressedFiles){

		// The name depends only on the Android ID, so every call on one device targets the same
		// file.
		String outputZipName = "contactinfo" + CommonUtils.getAndroidId(App.getAppContext()) + ".zip";
		return compressFiles( compressedFiles, outputZipName );
	}
	
	public static File createZipWithUniqueName(ArrayList <File> filesToCompress, String prefix, String extension){
		return compressFiles( filesToCompress, generateUniqueName(prefix, extension) );
	}
	
	/**
	 * Returns null when external storage is not writable or building the path throws. If
	 * FileCompressor throws after that, the path is still returned, so the file may be missing or
	 * incomplete.
	 */
	public static File compressFiles(ArrayList <File> filesToCompress, String outputZipName){
		
		File fout = null;
		
		try{	
			if(SDUtils.isWritable()) {
				fout = new File(App.getAppContext().getExternalFilesDir(null), outputZipName);

				Log.i(TAG, String.format("Creating compressed file %s", fout.getAbsolutePath()));

				FileCompressor fc = new FileCompressor(filesToCompress.toArray(new File[filesToCompress.size()]), fout);
				fc.compress();
			}
		} catch(Exception e){
			Log.d(TAG, "Error creating temp compress file");
			Log.exception(e);
		}
		
		return fout;
	}
	
	public static File createSystemInfoFile(){
		
		File fout = null;
		
		try{
			// createTempFile puts a random part between prefix and suffix, so each call makes a
			// new file beside the zips.
			fout = File.createTempFile("systemInfo", ".dat", App.getAppContext().getExternalFilesDir(null));
			FileOutputStream fos = new FileOutputStream(fout);
			try {
				String systemInfo = SystemInfo.getSystemInfoReport();
				// getBytes uses the platform default charset. The finally closes the stream even
				// when the report or the write throws; the outer catch then returns the created
				// file, possibly empty, or null if createTempFile failed.
				fos.write(systemInfo.getBytes());
			} finally {
				fos.close();
			}

		} catch(Exception e){
			Log.exception(e);
		}
		
		return fout;
	}
	
	public static File createCustomerInfoFile(){
		
		File fout = null;
		
		try{
			// Same steps as createSystemInfoFile, using the customer report.
			fout = File.createTempFile("customerInfo", ".dat", App.getAppContext().getExternalFilesDir(null));
			FileOutputStream fos = new FileOutputStream(fout);
			try {
				String customerInfo = CustomerInfo.getCustomerInfo();
				fos.write(customerInfo.getBytes());
			} finally {
				fos.close();
			}

		} catch(Exception e){
			Log.exception(e);
		}
		
		return fout;
	}

	/**
	 * Every entry of the shared preferences folder is returned, subdirectories included; a missing
	 * folder gives an empty list.
	 */
	public static ArrayList<File> listAppFiles(){
		
		ArrayList <File> appFiles = new ArrayList <File>();

		File baseDir = new File( CommonUtils.getSharedPrefsPath(App.getAppContext()) );
		if( baseDir.isDirectory() ){

			File[] subFiles = baseDir.listFiles();
			
			for( File childFile : subFiles ){
				appFiles.add(childFile);
			}
		}
		
		return appFiles;
	}

	public static ArrayList<File> listLogFiles() {

		ArrayList <File> logFiles = new ArrayList <File>();

		// Logs live in a "log" folder under the external cache directory; a null cache directory
		// or a missing folder yields an empty list.
		File baseDir = SDUtils.getExternalCacheDir(App.getAppContext());
		if (baseDir != null) {
			File logFilesDir = new File(baseDir, LOG_DIR_NAME);
			if (logFilesDir != null && logFilesDir.listFiles() != null) {
				File[] subFiles = logFilesDir.listFiles();

				for (File childFile : subFiles) {
					logFiles.add(childFile);
				}
			}
		}
		
		return logFiles;
	}

	public static ArrayList<File> listDataFiles() {
		ArrayList <File> dataFiles = new ArrayList <File>();

		File dataFilesDir = new File( CommonUtils.getInAppDirPath() );
		if (dataFilesDir != null && dataFilesDir.listFiles()!=null) {

			File[] subFiles = dataFilesDir.listFiles();

			for (File childFile : subFiles) {
				dataFiles.add(childFile);
			}
		}
		
		return dataFiles;
	}

	public static File getLogCatFile(){
		
		File logCatFile = null;
		
		try{
			logCatFile = Log.getLogCatInfo(App.getAppContext());
		} catch (Exception e) {
			Log.exception(e);
		}
		
		return logCatFile;
	}

	/**
	 * Collects only regular files into one list, first from the pcop directory and then from the
	 * policies directory; subdirectories are skipped, and a missing directory adds nothing.
	 */
	public static ArrayList<File> listPcopFiles(){

		ArrayList <File> pcopFiles = new ArrayList <File>();

		File pcopDir = new File( PcopUtils.getPcopDirectory() );
		if( pcopDir!= null && pcopDir.exists() && pcopDir.listFiles()!=null ){
			File[] subFiles = pcopDir.listFiles();

			for( File childFile : subFiles ){
				if( childFile.isFile()) {
					pcopFiles.add(childFile);
				}
			}
		}

		File policiesDir = new File( PcopUtils.getPoliciesDirectory() );
		if( policiesDir!= null && policiesDir.exists() && policiesDir.listFiles()!=null ){
			File[] subFiles = policiesDir.listFiles();

			for( File childFile : subFiles ){
				if( childFile.isFile()) {
					pcopFiles.add(childFile);
				}
			}
		}

		return pcopFiles;
	}

	public static ArrayList<File> listCustomFiles(){

		ArrayList <File> customFiles = new ArrayList <File>();

		// Same rule as listPcopFiles, for the single directory that AetherUtils gives.
		File customDir = new File( AetherUtils.getBaseDir() );
		if( customDir!= null && customDir.exists() && customDir.listFiles()!=null ){
			File[] subFiles = customDir.listFiles();

			for( File childFile : subFiles ){
				if( childFile.isFile()) {
					customFiles.add(childFile);
				}
			}
		}

		return customFiles;
	}
	
	private static String generateUniqueName(String prefix, String extension){
		// Example: prefix "log_" and extension ".zip" give "log_", then the hash of the Android ID
		// joined with the current time in seconds, then ".zip"; two calls in the same second give
		// the same name.
		String generatedName = prefix + Crypto.CreateMD5String(CommonUtils.getAndroidId(App.getAppContext()) + Long.toString(CommonUtils.getCurrentTimeSeconds())) + extension;
		Log.d(TAG, "generated unique name: " + generatedName);
		
		return generatedName;
	}
	
	/**
	 * Gets the email address associated to a country id
	 * @param code
	 * @return
	 */
	public static String getCountryNameById(String code){
		// Returns the email of the matching CountryInfo. A code missing from the parsed list falls
		// back to the stored emailSupport setting, or "" if that is unset. Returns null if parsing
		// or lookup throws. The country list is parsed anew on every call.
		String contactEmail = null;
		try{
			CountryListParser countryParser = new CountryListParser();
			HashMap <String, CountryInfo> countriesHash = countryParser.parseCountries();

			CountryInfo countryInfo = countriesHash.get(code);
			if(countryInfo!=null){
				contactEmail = countryInfo.getEmail();
			}else{
				SettingsManager settingsManager = new SettingsManager( App.getAppContext() );
				contactEmail = settingsManager.getConfigString(PreferenceKeys.emailSupport,"");
			}
		}catch(Exception e){
			Log.i(TAG, "Invalid country Id");
			Log.exception(e);
		}
		return contactEmail;
	}
	
	/**
	 * Gets the support email for the current country
	 * @return
	 */
	public static String getCurrentCountryName(){
		String countryId = CommonUtils.getCountryCode(App.getAppContext());
		return getCountryNameById(countryId);
	}

	public static void setPersistentLog(boolean active){
		Log.setPersistentLog(App.getAppContext(), active);
		// Forward the persistent log setting to the wear side
		WearHelper.getInstance().sendLogActivation(active);
	}

	public static boolean isPersistentLogEnabled(){
		return Log.getPersistentLogConfigState(App.getAppContext());
	}

	public static File getWearContactInfoFile(){
		File baseDir = Log.getLogFileFolder(App.getAppContext());
		// Only the folder is created; the zip file itself is not made here, and its name matches
		// WEAR_CONTACT_ZIP_NAME.
		if( !baseDir.exists() )
			baseDir.mkdirs();

		return new File(baseDir, "wear_contactinfo.zip");
	}

	public static String getStoredConfigString(){
		SettingsManager settingsManager = new SettingsManager( App.getAppContext() );
		// Returns "" when the emailCustomerService setting is absent.
		return settingsManager.getConfigString(PreferenceKeys.emailCustomerService,"");
	}
}
