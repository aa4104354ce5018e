// Stand-in for the Umeng share SDK: share platforms; toString() is the lower-case name.
package com.umeng.socialize.bean;

import java.util.Locale;

public enum SHARE_MEDIA {
	SINA, QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, TENCENT;

	@Override
	public String toString() {
		return name().toLowerCase(Locale.US);
	}
}
