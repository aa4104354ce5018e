/*
 * Central list of server endpoint URLs and the crash-log folder path, all held as static fields.
 * Every API_ and URL_ address is built by string concatenation from DOMAIN_STRING during class
 * initialisation, so each one is fixed once the class loads. Other code, such as CrashReporter and
 * JPushTagLoader, posts to these addresses. The static block runs after the field initialisers and
 * prepares the crash folder on external storage as a side effect of first touching this class.
 */
package com.obvador.xiaomib.object;

import android.os.Environment;

import com.obvador.xiaomib.App;

import java.io.File;

public class Constants {
    	
	/**
	 * Base for every URL below. The system property "xiaomib.domain" replaces the default only if
	 * it is set before Constants is first loaded, because the derived fields copy the value at
	 * that moment. Example: with a base value B, API_LOGIN becomes B followed by
	 * "/bapi.php?c=Bproxy&a=login".
	 */
	public static final String DOMAIN_STRING = System.getProperty("xiaomib.domain", "https://api.lendagent.example");
	//公告、协议等网页所在的主机
	public static final String WEB_HOST = "admin.loanapp.example";
	/**
	 * Endpoints on the bapi.php script under the same base; each constant differs from its
	 * neighbours only in the query string.
	 */
	public static final String API_LOGIN = DOMAIN_STRING + "/bapi.php?c=Bproxy&a=login";
	public static final String API_HOME = DOMAIN_STRING + "/bapi.php?c=Bproxy&a=proxyPurview";
	public static final String API_QRCODE = DOMAIN_STRING + "/bapi.php?c=Qrcode&a=getQrcode";
	public static final String API_SETTING = DOMAIN_STRING + "/bapi.php?c=My&a=setting";
	public static final String API_RECEIVABLES_LIST = DOMAIN_STRING + "/bapi.php?c=Zhuikuan&a=shoukuanList";
	public static final String API_REPAYMENT_SUBMIT = DOMAIN_STRING + "/bapi.php?c=Zhuikuan&a=repaymentSubmit";
	public static final String API_OFFLINE_LIST = DOMAIN_STRING + "/bapi.php?c=Zhuikuan&a=offlineList";
	public static final String API_OFFLINE_DETAILS = DOMAIN_STRING + "/bapi.php?c=Zhuikuan&a=offlineView";
	public static final String API_OFFLINE_REPAYMENT = DOMAIN_STRING + "/bapi.php?c=Zhuikuan&a=offlineRepayment";
	public static final String API_PEND_CHASE = DOMAIN_STRING + "/bapi.php?c=Zhuikuan&a=yuqiList";
	public static final String API_CHASE_DETAILS = DOMAIN_STRING + "/bapi.php?c=Zhuikuan&a=yuqiView";
	public static final String API_CHASE_DETAILS_REPORT = DOMAIN_STRING + "/bapi.php?c=Zhuikuan&a=yuqiReport";

	public static final String API_OWEN_CENTER = DOMAIN_STRING+"/bapi.php?c=My&a=index";
	//修改个人资料
	public static final String API_MODIFY_DATA =  DOMAIN_STRING + "/bapi.php?c=My&a=MyCenterModify";

	//修改头像
	public static final String API_SEND_CHANGEAVATAR_IMAGE = DOMAIN_STRING + "/api.php?c=Member&a=changeAvatar";

	/**
	 * Unlike the avatar URL above, which goes to api.php, this one goes to bapi.php; both share
	 * the same base.
	 */
	public static final String API_CHANGE_PORTRAIT = DOMAIN_STRING + "/bapi.php?c=My&a=changePortrait";

	//更换手机号
	public static final String API_MODIFY_PHONE_CODE = DOMAIN_STRING + "/bapi.php?c=My&a=phoneOne";
	//提交更换的手机号
	public static final String API_MODIFY_PHONE_SUBMIT = DOMAIN_STRING + "/bapi.php?c=My&a=phoneModify";

	//修改登录密码
	public static final String API_MODIFY_PASSWORD = DOMAIN_STRING + "/bapi.php?c=My&a=changePassword";

	//意见反馈
	public static final String API_FEED_BACK = DOMAIN_STRING + "/bapi.php?c=My&a=feedBack";

	//获取支付设置
	public static final String URL_PAYSETTING = DOMAIN_STRING + "/api.php?c=Alipay&a=getPaysetting";
	//校园兼职用户进入还款界面的URL
	public static final String URL_REPAYMENT_ENTER = DOMAIN_STRING + "/bapi.php?c=PartTimeJob&a=jobOrder";

	//校园兼职查询订单是否已支付
	public static final String URL_WX_ORDER_QUERY = DOMAIN_STRING + "/api.php?c=Weixinpay&a=orderQuery";

	public static final String API_SELECT_PAYMODE =  DOMAIN_STRING + "/api.php?c=Repayment&a=selectPaytype";

	public static final String API_CHILD =  DOMAIN_STRING + "/bapi.php?c=Bproxy&a=childPurview";

	public static final String API_UMENG_SHARED_CODE =  DOMAIN_STRING + "/bapi.php?c=Bproxy&a=share";

	/**
	 * JPushTagLoader posts an encoded safejson body here and expects the reply to carry a safejson
	 * field as well.
	 */
	public static final String API_JPUSH_STAG_CODE =  DOMAIN_STRING + "/api.php?c=User&a=setPushTags";
	public static final String API_APK_UPDATE =  DOMAIN_STRING + "/api.php?c=Bugorupdate&a=versionUpdate";
	/**
	 * CrashReporter posts each pending crash file here and renames the file once the reply's
	 * error_code is 0.
	 */
	public static final String API_ERROR_REPORTER_CODE =  DOMAIN_STRING + "/api.php?c=Bugorupdate&a=bugAdd";

	/**
	 * 学生直招接口
	 */
	//兼职类型接口
	public static final String API_JOB_TYPE =  DOMAIN_STRING + "/bapi.php?c=PartTimeJob&a=partJobType";
	//发布兼职接口
	public static final String API_JOB_ISSUE = DOMAIN_STRING + "/bapi.php?c=PartTimeJob&a=addJob";
	//兼职列表接口
	public static final String API_JOB_LIST = DOMAIN_STRING + "/bapi.php?c=PartTimeJob&a=jobInfo";
	//取消已经发布兼职接口
	public static final String API_JOB_CANCEL = DOMAIN_STRING + "/bapi.php?c=PartTimeJob&a=cancelJob";
	//兼职详情接口
	public static final String API_JOB_DETAILS = DOMAIN_STRING + "/bapi.php?c=PartTimeJob&a=jobDetails";
	//已报名列表接口
	public static final String API_EMPLOY_LIST = DOMAIN_STRING + "/bapi.php?c=PartTimeJob&a=signUpInfo";
	//录取和拒绝接口
	public static final String API_EMPLOY_CANCEL = DOMAIN_STRING + "/bapi.php?c=PartTimeJob&a=Employment";

	/**
	 * 代理端借款相关
	 */
	public static final String API_PIKUAN_LIST =  DOMAIN_STRING + "/bapi.php?c=Pikuan&a=pikuanList";
	public static final String API_PIKUAN_DETAILS =  DOMAIN_STRING + "/bapi.php?c=Pikuan&a=pikuanView";
	public static final String API_PEND_ADVANCE=  DOMAIN_STRING + "/bapi.php?c=Pikuan&a=notauditList";
	public static final String API_PEND_ADVANCE_DETAILS =  DOMAIN_STRING + "/bapi.php?c=Pikuan&a=notauditView";
	public static final String API_ADVANCE_PRODUCT_LIST =  DOMAIN_STRING + "/bapi.php?c=Pikuan&a=auditProduct";
	public static final String API_AUDIT_ACTION =  DOMAIN_STRING + "/bapi.php?c=Pikuan&a=auditAction";

	/**
	 * 代理端抢单相关
	 */
	public static final String API_QUICK_RUSH = DOMAIN_STRING + "/bapi.php?c=Loanhandle&a=quickgrab";
	public static final String API_PEND_RUSH = DOMAIN_STRING + "/bapi.php?c=Loanhandle&a=graborderlists";

	//获取代理绑定状态，身份信息
	public static final String API_ID_PHOTO_GET = DOMAIN_STRING + "/bapi.php?c=Loanhandle&a=idcard";
	//提交代理身份信息
	public static final String API_ID_PHOTO_SUBMIT = DOMAIN_STRING + "/bapi.php?c=Loanhandle&a=idcardsubmit";
	public static final String API_GROUP_PHOTO_DEFAULT = DOMAIN_STRING +"/bapi.php?c=Loanhandle&a=groupphoto";
	public static final String API_PEND_INTERVIEW = DOMAIN_STRING + "/bapi.php?c=Loanhandle&a=facelists";
	public static final String API_PEND_INTERVIEW_DETAILS = DOMAIN_STRING + "/bapi.php?c=Loanhandle&a=facedetail";
	//确认面审通过
	public static final String API_INTERVIEW_PASS = DOMAIN_STRING + "/bapi.php?c=Loanhandle&a=facepass";
	//确认面审不通过
	public static final String API_INTERVIEW_REJECT = DOMAIN_STRING + "/bapi.php?c=Loanhandle&a=facerefuse";
	//面审记录
	public static final String API_INTERVIEW_RECORD = DOMAIN_STRING + "/bapi.php?c=Face&a=index";
	//面审合影
	public static final String API_INTERVIEW_GROUP_PHOTO = DOMAIN_STRING + "/bapi.php?c=Face&a=FaceTrialDetails";

	//获取二维码，组织信息
	public static final String API_MY_GROUP = DOMAIN_STRING + "/bapi.php?c=Organization&a=userlist";
	//修改组织信息
	public static final String API_MODIFY_ORGANIZATION = DOMAIN_STRING + "/bapi.php?c=Organization&a=updateOrganization";
	//组织列表
	public static final String API_GROUP_LIST = DOMAIN_STRING + "/bapi.php?c=Organization&a=OrganizationList";
	//移动组织
	public static final String API_REMOVE_GROUP = DOMAIN_STRING + "/bapi.php?c=Organization&a=removeOrganization";
	//审核入群
	public static final String API_NEW_MEMBER = DOMAIN_STRING + "/bapi.php?c=Organization&a=handleList";
	//同意或拒绝入组
	public static final String API_AGREE_REFUSE = DOMAIN_STRING + "/bapi.php?c=Organization&a=handleApply";

	//推送列表
	public static final String API_MESSAGE_LIST = DOMAIN_STRING + "/bapi.php?c=Message&a=msgList";
	//推送首页
	public static final String API_MESSAGE_INDEX = DOMAIN_STRING + "/bapi.php?c=Message&a=msgIndex";
	//更改消息状态
	public static final String API_MESSAGE_STATUS = DOMAIN_STRING + "/bapi.php?c=Message&a=changeStatus";

	/**
	 * Not final because it is assigned inside the static block; it stays null if that block throws
	 * before the assignment.
	 */
	public static String CRASH_DIR ;

	static {
		try {
			// Path is the external storage root plus a folder whose name ends with the app
			// version. For example, version 1.2 gives .../crash1.2/, so a new version writes to a
			// fresh folder, and the trailing slash lets callers append a file name directly.
			CRASH_DIR = Environment.getExternalStorageDirectory() + "/xiaomi/xiaomiq/crash"+ App.getVersionName() +"/";
			File file = new File(CRASH_DIR);
			// mkdirs also creates any missing parent folders; an existing folder is left as is.
			if (!file.exists()){
				file.mkdirs();
			}
		} catch (Exception e) {
			// Any failure here, such as App.getVersionName throwing, is printed and swallowed, so
			// class loading still succeeds and the URL constants stay usable.
			e.printStackTrace();
		}
	}

}
