/*
 * Uploads saved crash logs on a background thread. run lists the files in the given folder, skips
 * any whose name already ends in "upload.txt", and passes each remaining file to sendError.
 * sendError wraps the file text with the version and fixed metadata, posts it, and on an
 * error_code of 0 renames the file with an "upload.txt" suffix, which stops a later run from
 * sending it again.
 */
package com.obvador.xiaomib.object;

import android.util.Log;

import com.obvador.xiaomib.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CrashReporter extends Thread {
	final String filedir;
	final String version;

	public CrashReporter(String dir, String version) {
		this.filedir = dir;
		this.version = version;
	}

	@Override
	public void run() {
		try {
			List<String> tasklist = new ArrayList<String>();
			File rootdir = new File(filedir);
			File[] files = rootdir.listFiles();
			for (File file : files) {
				if( !file.getName().endsWith("upload.txt")) {
					tasklist.add(file.getAbsolutePath());
				}
			}
			// If one upload throws, the catch below ends the loop; the unsent files stay and are
			// tried again on the next run.
			for (String file : tasklist) {
				sendError(file);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void sendError(String path) throws Exception {

		File file = new File(path);
		String date = file.getName().replace(".txt", "");
		String errorString = StringUtils.stringFromFile(path);

		JSONObject jsonObject = new JSONObject();

		jsonObject.put("fromtype", 1);
		jsonObject.put("date", date);
		jsonObject.put("phonetype", "android");
		jsonObject.put("version", version);
		jsonObject.put("exception", errorString);

		JSONObject jsonParam = new JSONObject();
		try{
			jsonParam.put("safejson",jsonObject.toString());
		}catch (Exception e){
			e.printStackTrace();
		}

		String re = HttpSubtask.executePost(Constants.API_ERROR_REPORTER_CODE, jsonParam);
		Log.i("---","debug");

		JSONObject json = new JSONObject(re);
		int status = json.getInt("error_code");
		if (status == 0) // report success
		{
			File uploadfile = new File(path);
			String fileparent = uploadfile.getParent();
			String newPath = fileparent + "/" + date+"upload.txt";
			uploadfile.renameTo(new File(newPath));
		}
	}
}
