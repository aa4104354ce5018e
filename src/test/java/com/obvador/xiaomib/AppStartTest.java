/*
 * Robolectric test that starts the app from its launcher intent and checks the start sequence.
 * Right after launch the splash is the last child of the page container, above every page's decor
 * view. Once LoginPage is on top and another 1.5 s of main-looper time has run, the splash is
 * detached, and the stack holds HomePage with LoginPage above it. The login page shows an empty
 * id, a visible password field and a labeled button. Finally the window is drawn into a bitmap and
 * saved as target/start.png.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvador.xiaomib.pages.HomePage;
import com.obvador.xiaomib.pages.LoginPage;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The launcher starts PageAgent: splash, HomePage, and LoginPage on top for a new user. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTest {
	@Test
	public void launcherShowsSplashThenLoginOverHome() throws Exception {
		launch();
		// The last child of the container is drawn on top, so it is taken as the splash.
		View splash = agent.container.getChildAt(agent.container.getChildCount() - 1);
		for (PageSingle page : pages())
			assertTrue("splash on top of the pages", splash != page.decorView);

		LoginPage login = waitForPage(LoginPage.class);
		// Advances the main looper clock so the splash's timed removal runs.
		pass(1500);
		assertNull("splash gone", splash.getParent());
		assertEquals(2, pages().size());
		assertTrue(pages().get(0) instanceof HomePage);
		assertTrue(((PageSingle) login).decorView.isShown());
		assertEquals("", ((EditText) view(R.id.loginId)).getText().toString());
		assertTrue(((EditText) view(R.id.loginPwd)).isShown());
		assertFalse(((Button) view(R.id.loginBttn)).getText().toString().isEmpty());

		View decor = agent.getWindow().getDecorView();
		// An ARGB_8888 bitmap the size of the decor view receives the whole window drawing.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Creates the directory so the file write does not fail when target is missing.
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
