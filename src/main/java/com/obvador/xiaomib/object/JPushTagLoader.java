/*
 * Fetches a user's push tags once on a worker thread and hands them to a registered listener.
 * startTagLoading starts a JPushTask only when none is held. pauseTagLoading flags that task to
 * stop and drops it, so a later start creates a new task. The task sleeps, posts the encoded user
 * id, decodes the reply, and calls the listener with the tags, or with an empty string if the
 * reply could not be read.
 */
package com.obvador.xiaomib.object;

import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.utils.RegHelper;

import org.json.JSONObject;

public class JPushTagLoader extends Thread {
	JPushTask tagTask = null;
	
	
	public void setJPushTagListener(OnJPushTagListener listener)
	{
		this.mListener = listener;
	}
	
	public void startTagLoading(UserData user)
	{
		if (tagTask == null)
		{
			tagTask = new JPushTask(user);
			tagTask.start();
		}
	}
	
	public void pauseTagLoading()
	{
		if (tagTask != null)
		{
			tagTask.exit();
			tagTask = null;
		}
	}
	
	class JPushTask extends Thread
	{
		boolean taskExit = false;
		long lastTime = 0;
		UserData user = null;
		
		public JPushTask(UserData user)
		{
			this.user = user;
		}
		
		public void run()
		{
			boolean load = false;
			int sleepTime = 100;
			// Only a failure in the sleep or the post reaches the outer catch and causes a retry.
			// The wait then grows by 100 ms per attempt up to 2000 ms (100, 200, ... 2000). The
			// exit flag is checked only here, between attempts.
			while (!load && !taskExit)
			{
				
				try
				{
					Thread.sleep(sleepTime);
					
					JSONObject object = new JSONObject();
					JSONObject jsonParam = new JSONObject();
					try {
						object.put("userid",user.getUserid());
						object.put("from",1);
						jsonParam.put("safejson",GatewayUtils.jsonEncryption(object.toString()));
					}catch (Exception e){
						e.printStackTrace();
					}

					String returnStr = HttpSubtask.executePost(Constants.API_JPUSH_STAG_CODE,jsonParam);

					String push_tags = "";
					try
					{
						JSONObject json = new JSONObject(returnStr);
						String safejson  = json.getString("safejson");

						safejson = GatewayUtils.jsonDecrypt(safejson);

						json = new JSONObject(safejson);

						int status = json.getInt("error_code");
						if (status==0 && RegHelper.getJSONObjectText(json, "data"))
						{
							JSONObject dataJson = json.getJSONObject("data");
							push_tags = dataJson.getString("push_tags");
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					load = true;

					if (mListener!=null)
					{
						mListener.onTagListener(push_tags);
					}
				}
				catch (Exception e)
				{
					sleepTime += 100;
					sleepTime = Math.min(sleepTime, 2000);
					e.printStackTrace();
				}
			}
		}
		
		public void exit()
		{
			taskExit = true;
		}
	}
	
	public interface OnJPushTagListener{
		public void onTagListener(String push_tags);
	}
	
	OnJPushTagListener mListener = null;
}
