package com.obvador.xiaomib;

import android.os.Bundle;

/***
 * 跳转处理结果的回调函数
 *
 */

public interface PageInterface {
	/**
	 * @param requestCode 请求码
	 * @param resultCode 结果码
	 * @param data       传回的数据Bundle
	 */

	void onPagementResult(int requestCode, int resultCode, Bundle data);

}
