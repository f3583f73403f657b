/*
 * Reads the command line and the real uid of one pid from /proc when constructed and keeps them
 * for the getters. Read failures are logged, leaving cmdline null and uid -1, so callers check
 * these values rather than catch exceptions.
 */
package com.syvetra.processmanager;

import com.syvetra.pandaavapi.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;

public class ProcessStatus {

	private static final String TAG = "RunningProcess";
	
	int pid=-1;
	String cmdline=null;
	int uid=-1;

	public ProcessStatus(int pid) {
		
		this.pid = pid;
		
		this.cmdline = readCmdline(pid);
		this.uid = readUid(pid);
		
		
	}

	private String readCmdline(int pid) {

		String result = null;

		try {
			// cmdline separates arguments with NUL characters; trim removes trailing NULs and
			// blanks, but NULs between arguments stay in the name.
			result = FileUtils.readFileToString(
					new File(String.format("/proc/%d/cmdline", pid))).trim();
		} catch (Exception ex) {
			Log.exception(ex);
		}

		return result;
	}

	private int readUid(int pid) {

		int result = -1;

		BufferedReader procStatusReader = null;
		try {
			procStatusReader = new BufferedReader(new FileReader(String.format("/proc/%d/status",
					pid)));
			String line;

			while ((line = procStatusReader.readLine()) != null) {

				if (line.startsWith("Uid:")) {

					StringTokenizer st = new StringTokenizer(line, "\t");
					// A tab-separated Uid line holds the label followed by the real, effective,
					// saved and filesystem uids, giving five tokens.
					int lastToken = st.countTokens();

					//line must look like:
					//Uid:	10113	10113	10113	10113
					if (lastToken == 5) {

						st.nextToken();
						// The second token is the real uid: "Uid:\t10113\t10113\t10113\t10113"
						// yields 10113.
						String pidToken = st.nextToken();

						try {
							result = Integer.valueOf(pidToken);
						} catch (Exception ex) {
							Log.exception(ex);
						}

						break;
					} else {
						// A malformed Uid line is only logged; the loop keeps reading, so result
						// stays -1 unless a later line fits.
						Log.i(TAG,
								"invalid number of tokens in scanId "
										+ lastToken);
					}
				}
			}
			
		}
		catch (Exception e) 
		{
			Log.exception(e);
		}
		finally
		{
			// Closing in finally releases the file handle even when reading or parsing fails.
			if (procStatusReader != null) {
				try{
					procStatusReader.close();
				}
				catch(IOException e){
					Log.exception(e);				
				}
			}
		}

		return result;
	}

	public int getPid() 
	{	 		
		return pid;				
	}

	
	public String getCmdline() {
		return cmdline;
	}

	public int getUid() {
		return uid;
	}


}
