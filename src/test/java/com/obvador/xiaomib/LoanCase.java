package com.obvador.xiaomib;

import android.widget.AdapterView;

import com.obvador.xiaomib.pages.LoanManagePage;

import org.json.JSONObject;

/** The loan tests' way in: HomePage's style 1001 entry, then the hub's sub-menus (10011 … 10018 in order). */
abstract class LoanCase extends AppTest {
	protected LoanManagePage openHub(String phone, String password) throws Exception {
		return openHub(phone, password, 0, LoanManagePage.class, R.id.loanGrid);
	}

	protected <T extends PageSingle> T openMenu(int sort, Class<T> page) {
		clickItem(R.id.loanGrid, sort - 10011);
		return waitForPage(page);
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
}
