package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.obvador.xiaomib.pages.ImageCroper;
import com.obvador.xiaomib.pages.LoanManagePage;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/** The loan tests' way in: HomePage's style 1001 entry, then the hub's sub-menus (10011 … 10018 in order). */
abstract class LoanCase extends AppTest {
	protected LoanManagePage openHub(String phone, String password) throws Exception {
		launchLoggedIn(phone, password);
		GridView home = view(R.id.homeGrid);
		waitUntil("menu", () -> home.getAdapter() != null && home.getAdapter().getCount() > 0);
		clickItem(R.id.homeGrid, 0);
		LoanManagePage hub = waitForPage(LoanManagePage.class);
		GridView grid = view(R.id.loanGrid);
		waitUntil("sub-menus", () -> grid.getAdapter() != null);
		return hub;
	}

	protected <T extends PageSingle> T openMenu(int sort, Class<T> page) {
		clickItem(R.id.loanGrid, sort - 10011);
		return waitForPage(page);
	}

	/** Waits until the list on top shows this many rows (footers not counted). */
	protected AdapterView<?> rows(int id, int count) {
		AdapterView<?> list = view(id);
		waitUntil(count + " rows", () -> list.getAdapter() != null && rowCount(list) == count);
		return list;
	}

	static int rowCount(AdapterView<?> list) {
		return list instanceof android.widget.ListView ? list.getAdapter().getCount() - ((android.widget.ListView) list).getFooterViewsCount()
				: list.getAdapter().getCount();
	}

	/** Waits for a row whose text starts so (other domains' loans share the lists); returns its position. */
	protected int row(int listId, int textId, String start) {
		int[] found = { -1 };
		waitUntil("row " + start, () -> {
			AdapterView<?> list = view(listId);
			for (int i = 0; list.getAdapter() != null && i < rowCount(list) && found[0] < 0; i++)
				if (rowText(listId, i, textId).startsWith(start))
					found[0] = i;
			return found[0] >= 0;
		});
		return found[0];
	}

	protected String rowText(int listId, int position, int textId) {
		AdapterView<?> list = view(listId);
		return text(list.getAdapter().getView(position, null, list), textId);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	static String text(android.view.View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Whether a visible layer shows this text in the view with this id (e.g. a dialog that is still to come). */
	protected boolean shows(int id, String text) {
		try {
			return text.equals(text(id));
		} catch (AssertionError e) {
			return false;
		}
	}

	protected JSONObject loan(int id) {
		return backend.store.find("loans", "id", id);
	}

	/** The camera is the device: it writes its picture where the page asked and answers OK; then the crop is confirmed. */
	protected void takePicture() throws Exception {
		Intent camera = shadowOf(app()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(agent).receiveResult(camera, Activity.RESULT_OK, null);
		waitForPage(ImageCroper.class);
		click(R.id.cropSure);
		pass(500);
	}

	/** The dial intent the last tap started. */
	protected String dialed() {
		Intent dial = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		return dial.getData().toString();
	}
}
