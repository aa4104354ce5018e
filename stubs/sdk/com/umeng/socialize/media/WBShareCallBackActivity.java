// Stand-in for the Umeng share SDK: Sina Weibo's callback activity, a plain Activity.
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
