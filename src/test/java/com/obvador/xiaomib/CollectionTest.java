package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.obvador.xiaomib.pages.LoanManagePage;

/** Shared steps of the collection tests: agent 1 on the loan hub, list rows, dialled numbers. */
public abstract class CollectionTest extends AppTest {
	/** Logs in as agent 1 and opens 放款管理; its items are the sorts 10011…10018 in order. */
	protected GridView openLoanHub() throws Exception {
		launchLoggedIn("13800000001", "123456");
		GridView home = view(R.id.homeGrid);
		waitUntil("menu", () -> home.getAdapter() != null && home.getAdapter().getCount() == 4);
		clickItem(R.id.homeGrid, 0);
		waitForPage(LoanManagePage.class);
		GridView grid = view(R.id.loanGrid);
		waitUntil("loan menu", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 8);
		return grid;
	}

	protected <T extends PageSingle> T openSort(int sort, Class<T> page) throws Exception {
		openLoanHub();
		clickItem(R.id.loanGrid, sort - 10011);
		return waitForPage(page);
	}

	protected void waitForRows(int listId, int count) {
		AdapterView<?> list = view(listId);
		waitUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
	}

	protected String rowText(int listId, int position, int textId) {
		AdapterView<?> list = view(listId);
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(textId)).getText().toString();
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void waitForText(int id, String text) {
		waitUntil(text, () -> text.equals(text(id)));
	}

	/** Taps the button and returns the number it put in the dialer. */
	protected String dial(int buttonId) {
		assertEquals(View.VISIBLE, view(buttonId).getVisibility());
		click(buttonId);
		Intent intent = shadowOf(agent).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		return intent.getData().getSchemeSpecificPart();
	}
}
