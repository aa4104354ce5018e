// Stand-in for the JPush client SDK: push is not rebuilt; keeps the last tags set.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

	/** 最近一次设置的标签（测试可读） */
	public static volatile Set<String> tags = Collections.emptySet();

	/** 可在任意线程调用；回调在调用线程，结果码 0 */
	public static void setTags(Context context, Set<String> newTags, TagAliasCallback callback) {
		Set<String> copy = Collections.unmodifiableSet(new LinkedHashSet<String>(newTags));
		tags = copy;
		callback.gotResult(0, null, copy);
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
