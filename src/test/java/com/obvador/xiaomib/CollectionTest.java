package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import com.obvador.xiaomib.pages.LoanManagePage;

/** Shared steps of the collection tests: agent 1 on the loan hub, dialled numbers. */
public abstract class CollectionTest extends AppTest {
	/** Logs in as agent 1 (all four modules) and opens 放款管理; its items are the sorts 10011…10018 in order. */
	protected void openLoanHub() throws Exception {
		openHub("13800000001", "123456", 0, LoanManagePage.class, R.id.loanGrid);
		assertEquals(4, homeModules());
		GridView grid = view(R.id.loanGrid);
		waitUntil("loan menu", () -> grid.getAdapter().getCount() == 8);
	}

	protected <T extends PageSingle> T openSort(int sort, Class<T> page) throws Exception {
		openLoanHub();
		clickItem(R.id.loanGrid, sort - 10011);
		return waitForPage(page);
	}

	protected void waitForText(int id, String text) {
		waitUntil(text, () -> text.equals(text(id)));
	}

	/** Taps the button and returns the number it put in the dialer. */
	protected String dial(int buttonId) {
		assertEquals(View.VISIBLE, view(buttonId).getVisibility());
		click(buttonId);
		return Uri.parse(dialed()).getSchemeSpecificPart();
	}
}
