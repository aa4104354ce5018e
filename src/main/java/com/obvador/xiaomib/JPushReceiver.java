/*
 * Opens PageAgent with the tapped notification's extras; NEW_TASK is needed to start an activity
 * from a receiver context, and SINGLE_TOP reuses an agent already on top instead of stacking
 * another.
 */
package com.obvador.xiaomib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/***
 * 推送通知被点开：把通知的附加数据交给PageAgent
 *
 */
public class JPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent agent = new Intent(context, PageAgent.class);
		agent.putExtras(intent.getExtras());
		agent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(agent);
	}
}
