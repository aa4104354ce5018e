/*
 * Shows the signed-in user's QR code card and lets the user share a link to social platforms or
 * save the card as an image. onBuild wires the views, records the card's layout bounds once it has
 * been laid out, and calls getQRCodeData, whose POST reply goes to onCodeResult. The share icon
 * calls getShareData, whose reply goes to onUMShared; that method fills the share fields and opens
 * the channel dialog. Both replies carry an encrypted "safejson" string that is decrypted before
 * parsing, and error_code 2 clears the stored user token. A login started from onCodeResult
 * returns through onPagementResult, which reloads the code.
 */
package com.obvador.xiaomib.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.xiaomib.App;
import com.obvador.xiaomib.PageIntent;
import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;
import com.obvador.xiaomib.UserData;
import com.obvador.xiaomib.dialog.LoadingDialog;
import com.obvador.xiaomib.dialog.UMShareDialog;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpRequest;
import com.obvador.xiaomib.utils.ImagePool;
import com.obvador.xiaomib.utils.RegHelper;
import com.obvador.xiaomib.widget.CircleImage;
import com.obvador.xiaomib.object.Constants;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * 代理二维码页面
 */
public class QRCodePage extends PageSingle {

    /**
     * Region cropped when the card is saved; its bounds are copied into
     * viewLeft/viewTop/viewWidth/viewHeight by the layout listener in onBuild.
     */
    LinearLayout qrcLayout = null;
    CircleImage userimage = null;
    TextView userName = null;
    ImageView qrCodeImage = null;
    /**
     * Holds the loading animation while the QR request is pending; onCodeResult clears it on every
     * outcome.
     */
    ImageView loadImage = null;
    /**
     * Visible only while getQRCodeData finds no network; tapping it retries the request.
     */
    LinearLayout netLayout = null;
    LinearLayout nullLayout = null;

    @Override
    public void onBuild() {
        super.onBuild();
        setContentView(R.layout.qr_code_page);

        // Both dialogs are created before any listener or request can fire, because getShareData
        // and onUMShared dereference them without null checks.
        loadDialog = new LoadingDialog(this);
        umDialog = new UMShareDialog(this);

        // 返回箭头
        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // 分享图标
        ImageView shareImage = (ImageView) findViewById(R.id.shareImage);
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getShareData();
            }
        });

        qrcLayout = (LinearLayout) findViewById(R.id.qrcLayout);
        userimage = (CircleImage) findViewById(R.id.userimage);
        userName = (TextView) findViewById(R.id.userName);
        qrCodeImage = (ImageView) findViewById(R.id.qrCodeImage);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        netLayout = (LinearLayout) findViewById(R.id.netLayout);
        nullLayout = (LinearLayout) findViewById(R.id.nullLayout);
        // 记录二维码区域的位置和大小，供截图使用
        ViewTreeObserver vto = qrcLayout.getViewTreeObserver();
        // View edges are only known after the first layout pass; before that getLeft/getTop return
        // 0, so the crop bounds cannot be read directly in onBuild.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first means the bounds are captured exactly once; later
                // relayouts do not update them.
                qrcLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int bottom = qrcLayout.getBottom();
                int top = qrcLayout.getTop();
                int left = qrcLayout.getLeft();
                int right = qrcLayout.getRight();
                viewLeft = left;
                // These are qrcLayout's edges relative to its parent, not screen coordinates.
                viewTop = top;
                // Example: left 30 and right 690 give a width of 660 px.
                viewWidth = right - left;
                viewHeight = bottom - top;
            }
        });
        // 网络不可用时点击重试
        netLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getQRCodeData();
            }
        });

        getQRCodeData();
    }

    /**
     * 获取二维码数据
     */
    public void getQRCodeData() {
        // When offline, only the retry panel is shown and no request is sent, so the loading
        // animation is never started.
        netLayout.setVisibility(RegHelper.isNetwork(getActivity()) ? View.GONE : View.VISIBLE);
        if (RegHelper.isNetwork(getActivity())) {
            // The cast assumes ui_loading is an AnimationDrawable; the drawable is attached to the
            // view before start() is called.
            AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ui_loading);
            loadImage.setImageDrawable(drawable);
            loadImage.setVisibility(View.VISIBLE);
            drawable.start();

            JSONObject json = new JSONObject();
            App app = (App) getApplication();
            // If user is null, the NullPointerException from getUserid is caught below and the
            // request still goes out without the fields.
            UserData user = app.getUserToken();
            try {
                json.put("userid", user.getUserid());
                json.put("token", user.getToken());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both callbacks funnel into onCodeResult; the error path passes null so it can choose
            // the load_exception message instead of json_exception.
            HttpRequest.getInstance().executePost(true, Constants.API_QRCODE, json, new HttpRequest.ResultListener() {
                @Override
                public void onRightResult(String response) {
                    onCodeResult(response);
                }

                @Override
                public void onErrorResult(String errorMsg) {
                    onCodeResult(null);
                }
            });
        }
    }

    /**
     * 二维码返回
     */
    public void onCodeResult(String response) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        // The -1 default sends any failure before error_code is read into the else branch, which
        // toasts the message.
        int error_code = -1;
        String message = "", name = "", portrait = "", myqrcode_url = "";
        try {
            // A null response makes this constructor throw, landing in the catch.
            String safejson = new JSONObject(response).getString("safejson");
            safejson = GatewayUtils.jsonDecrypt(safejson);

            JSONObject json = new JSONObject(safejson);
            error_code = json.getInt("error_code");
            message = RegHelper.getJSONString(json, "message");
            // Profile fields are read only on success with a data object; otherwise they stay
            // empty strings.
            if (error_code == 0 && RegHelper.getJSONObjectText(json, "data")) {
                json = json.getJSONObject("data");
                name = RegHelper.getJSONString(json, "name");
                portrait = RegHelper.getJSONString(json, "portrait");
                myqrcode_url = RegHelper.getJSONString(json, "myqrcode_url");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the exception comes after error_code was already set to 0, the success branch
            // below still runs with whatever fields were filled, and this message is not shown.
            message = getResources().getString(response == null ? R.string.load_exception : R.string.json_exception);
        }

        // 数据返回
        if (error_code == 0) {
            ImagePool.getInstance().displayCloudImage(userimage, portrait);
            userName.setText(name);
            ImagePool.getInstance().displayCloudImage(qrCodeImage, myqrcode_url);
        } else {
            // Code 2 clears the token and opens the login page under REQUEST_LOGIN; the server
            // message is toasted in both error cases.
            if (error_code == 2) {
                App app = (App) getApplication();
                app.setUserToken(null);

                PageIntent intent = new PageIntent(this, LoginPage.class);
                startPagementForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    /**
     * Matched in onPagementResult to reload the QR code after a successful login.
     */
    private static final int REQUEST_LOGIN = 1;

    /**
     * 获取分享数据
     */
    private void getShareData() {
        // onUMShared hides this dialog on both the success and the error path.
        loadDialog.show();

        JSONObject obj = new JSONObject();

        App app = (App) getApplication();
        UserData userToken = app.getUserToken();
        try {
            // Only userid is sent here, whereas the QR request also sends the token.
            obj.put("userid", userToken.getUserid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, Constants.API_UMENG_SHARED_CODE, obj, new HttpRequest.ResultListener() {

            @Override
            public void onRightResult(String response) {
                onUMShared(response);
            }

            @Override
            public void onErrorResult(String errorMsg) {
                onUMShared(null);
            }
        });
    }

    // 分享数据
    String icon = "", title = "", description = "", weburl = "";

    /**
     * 友盟分享
     */
    public void onUMShared(String response) {
        // Hidden before parsing so the dialog never stays up, whatever the reply.
        loadDialog.hide();
        // 分析数据
        int error_code = -1;
        String message = "";
        try {
            String safejson = new JSONObject(response).getString("safejson");
            safejson = GatewayUtils.jsonDecrypt(safejson);

            JSONObject json = new JSONObject(safejson);
            error_code = json.getInt("error_code");
            message = RegHelper.getJSONString(json, "message");

            if (error_code == 0 && RegHelper.getJSONObjectText(json, "data")) {
                json = json.getJSONObject("data");
                // These use getString, which throws when a key is absent; error_code is already 0
                // by then, so the dialog still opens, and any field not reached keeps the value
                // from an earlier call.
                icon = json.getString("icon");
                title = json.getString("title");
                description = json.getString("description");
                weburl = json.getString("weburl");
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = getResources().getString(response == null ? R.string.load_exception : R.string.json_exception);
        }

        // 数据返回
        if (error_code == 0) {
            // The share image is built from the icon string returned by the server.
            final UMImage urlImage = new UMImage(getActivity(), icon);

            umDialog.setSaveShow(true);
            umDialog.show();
            // Channel ids 1 to 5 share the same title, text, image and target URL to different
            // platforms, reporting through umShareListener; 6 saves the card locally; any other id
            // does nothing.
            umDialog.setOnChannelIdListener(new UMShareDialog.OnChannelIdListener() {
                @Override
                public void onChannelId(int channelId) {
                    if (channelId == 1) {// 微信
                        new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN).
                            withTitle(title).withText(description).withMedia(urlImage).
                            withTargetUrl(weburl).setCallback(umShareListener).share();

                    } else if (channelId == 2) {// 新浪
                        new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.SINA).
                            withTitle(title).withText(description).withMedia(urlImage).
                            withTargetUrl(weburl).setCallback(umShareListener).share();

                    } else if (channelId == 3) {// QQ空间
                        new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QZONE).
                            withTitle(title).withText(description).withMedia(urlImage).
                            withTargetUrl(weburl).setCallback(umShareListener).share();

                    } else if (channelId == 4) {// 朋友圈
                        new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).
                            withTitle(title).withText(description).withMedia(urlImage).
                            withTargetUrl(weburl).setCallback(umShareListener).share();

                    } else if (channelId == 5) {// QQ
                        new ShareAction(getActivity()).setPlatform(SHARE_MEDIA.QQ).
                            withTitle(title).withText(description).withMedia(urlImage).
                            withTargetUrl(weburl).setCallback(umShareListener).share();

                    } else if (channelId == 6) {// 保存
                        // The crop uses the bounds recorded by the layout listener in onBuild.
                        Bitmap bitmap = takeScreenShotClip(viewLeft, viewTop, viewWidth, viewHeight);
                        String filePath = createFile(bitmap);
                        // createFile returns an empty path on any failure, which picks the failure
                        // toast.
                        doToast(filePath.length() > 0 ? "图片已保存在：" + filePath : "图片保存失败");
                    }
                }
            });

        } else {
            // Unlike onCodeResult, code 2 here only clears the token and does not open the login
            // page.
            if (error_code == 2) {
                App app = (App) getApplication();
                app.setUserToken(null);
            }
            doToast(message);
        }
    }

    // 页面坐标参数
    int viewLeft = 0, viewTop = 0, viewWidth = 0, viewHeight = 0;
    UMShareDialog umDialog = null;
    LoadingDialog loadDialog = null;// 数据加载框

    /**
     * Each callback toasts the platform enum name followed by a success, failure or cancel text.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            doToast(platform + " 分享成功啦");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            doToast(platform + " 分享失败啦");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            doToast(platform + " 分享取消了");
        }
    };

    /**
     * 获取状态栏高度
     */
    public int getStatusHeight() {
        // Stays -1 if the reflective lookup fails, which would shift the crop in
        // takeScreenShotClip up by one pixel.
        int statusHeight = -1;
        try {
            // Reads the platform's internal dimen id for the status bar height by reflection, then
            // resolves it to pixels through the resources.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
            statusHeight = getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }

    /**
     * 根据手机的分辨率从dp的单位转成为px(像素)
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 40 dp at density 2.75 gives
        // 110.5, which becomes 110.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 截取当前屏幕中指定区域的图片
     */
    public Bitmap takeScreenShotClip(int left, int top, int width, int height) {
        // The decor view spans the whole window, status bar included, so the layout-relative top
        // must be offset before cropping.
        View view = getActivity().getWindow().getDecorView();
        // 设置是否可以进行绘图缓存
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap screenBitmap = view.getDrawingCache();
        // Converts the card's parent-relative top into decor-view coordinates by adding 40 dp and
        // the status bar height; example: top 100 at density 3 with a 72 px status bar gives 100 +
        // 120 + 72 = 292. Left is used unchanged.
        top = top + dip2px(40) + getStatusHeight();
        Bitmap bitmap = Bitmap.createBitmap(screenBitmap, left, top, width, height);
        // The drawing cache is released only after the cropped bitmap has been created from it.
        view.destroyDrawingCache();
        return bitmap;
    }

    /**
     * 将图片保存为文件
     */
    private String createFile(Bitmap bitmap) {
        String filepath = "";
        if (bitmap != null) {
            // Saves under a fixed folder below external storage with a fixed file name, so each
            // save overwrites the previous image.
            File file = Environment.getExternalStorageDirectory();
            if (file != null) {
                filepath = file.getAbsolutePath();
                filepath += "/xiaomi/xiaomi/";
                File dir = new File(filepath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                filepath += "二维码.jpg";
            }

            // If the storage directory was null, filepath is still empty, opening the stream
            // fails, and the catch returns "".
            File outFile = new File(filepath);
            try {
                FileOutputStream out = new FileOutputStream(outFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    // The bitmap is recycled right after compressing, so callers must not use it
                    // after createFile returns.
                    bitmap.recycle();
                    out.flush();
                } finally {
                    // The finally block closes the stream even when compress or flush throws.
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                filepath = "";
            }
        }
        return filepath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the share SDK so it can finish callbacks for activities it
        // launched during a share.
        UMShareAPI.get(getApplicationContext()).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 请求结果返回
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param pageData    页面数据
     */
    @Override
    public void onPagementResult(int requestCode, int resultCode, Bundle pageData) {
        // The code is reloaded only when the login page returns RESULT_OK with a bundle whose
        // "login" flag is true.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            if (pageData != null && pageData.getBoolean("login")) {
                getQRCodeData();
            }
        }
    }
}
