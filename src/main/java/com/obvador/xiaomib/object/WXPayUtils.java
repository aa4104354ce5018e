/*
 * Wraps the payment SDK. newInstance keeps one shared instance, and pay copies the server-supplied
 * order fields into a PayReq and sends it through an IWXAPI created for the given app id.
 */
package com.obvador.xiaomib.object;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayUtils {
    private static WXPayUtils instance = null;

    private WXPayUtils(Context mContext){
       this.context = mContext;
    }

    /**
     * Only the first call's context is stored; later calls return the same instance and ignore
     * their argument.
     */
    public static WXPayUtils newInstance(Context mContext){
        if (instance == null){
            instance = new WXPayUtils(mContext);
        }
        return instance;
    }

    private Context context = null;

    public void pay(String appid, String partnerid, String prepayid, String packageValue, String noncestr, String timestamp, String sign){

        IWXAPI api = WXAPIFactory.createWXAPI(context, appid);

        PayReq req = new PayReq();
        req.appId = appid;
        req.partnerId = partnerid;
        req.prepayId = prepayid;
        req.packageValue = packageValue;
        req.nonceStr = noncestr;
        req.timeStamp = timestamp;
        req.sign = sign;
        api.sendReq(req);

    }
}
