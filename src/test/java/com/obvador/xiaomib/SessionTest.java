/*
 * Checks sessions against the local backend. A login sent as GatewayUtils-encrypted safejson must
 * come back as encrypted safejson that the app can decrypt. Once the backend forgets all tokens,
 * opening the user centre must send the user to the login page with the token cleared and the
 * phone number still filled in.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.obvador.xiaomib.object.Constants;
import com.obvador.xiaomib.object.GatewayUtils;
import com.obvador.xiaomib.object.HttpSubtask;
import com.obvador.xiaomib.pages.LoginPage;

import org.json.JSONObject;
import org.junit.Test;

public class SessionTest extends AppTest {
	@Test
	public void cipherRoundTripBetweenAppAndBackend() throws Exception {
		JSONObject params = new JSONObject().put("username", "13800000002").put("password", "abc12345")
				.put("devicetoken", "设备一").put("phonetype", 2);
		String body = HttpSubtask.executePost(Constants.API_LOGIN,
				new JSONObject().put("safejson", GatewayUtils.jsonEncryption(params.toString())));
		JSONObject answer = new JSONObject(GatewayUtils.jsonDecrypt(new JSONObject(body).getString("safejson")));
		assertEquals(0, answer.getInt("error_code"));
		assertEquals("登录成功", answer.getString("message"));
		assertEquals("李娜", answer.getJSONObject("data").getString("username"));
		// Reading the stored device token back shows that the backend decrypted the non-ASCII
		// parameter intact, not only that the reply could be decrypted.
		assertEquals("设备一", backend.store.find("agents", "id", 2).getString("devicetoken"));
	}

	@Test
	public void expiredTokenSendsUserToLogin() throws Exception {
		launchLoggedIn("13800000001", "123456");
		backend.expireTokens();
		click(R.id.userCenter);
		waitForPage(LoginPage.class);
		assertNull(app().getUserToken());
		assertEquals("13800000001", ((EditText) view(R.id.loginId)).getText().toString());
	}
}
