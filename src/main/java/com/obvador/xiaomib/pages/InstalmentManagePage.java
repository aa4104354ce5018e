/*
 * Shows the instalment_manage_page layout and adds nothing beyond the base page.
 */
package com.obvador.xiaomib.pages;

import com.obvador.xiaomib.PageSingle;
import com.obvador.xiaomib.R;

public class InstalmentManagePage extends PageSingle {

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.instalment_manage_page);
	}
}
