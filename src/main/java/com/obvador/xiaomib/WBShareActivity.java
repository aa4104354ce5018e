/*
 * Uses the share SDK's Weibo callback activity unchanged, adding nothing.
 */
package com.obvador.xiaomib;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
