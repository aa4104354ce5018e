// Stand-in for the WeChat SDK: WeChat's answer (0 done, -2 cancelled, other values failed).
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
}
