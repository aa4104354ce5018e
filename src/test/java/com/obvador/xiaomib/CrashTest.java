/*
 * Checks crash reporting across two starts. An uncaught exception in a worker thread must leave a
 * timestamp-named text report in the crash directory, and the next onCreate must send it to the
 * backend's bugs store and rename the file with an upload suffix.
 */
package com.obvador.xiaomib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvador.xiaomib.object.Constants;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class CrashTest extends AppTest {
	@Test
	public void crashIsSavedThenUploadedAndRenamedAtNextStart() throws Exception {
		launch();
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom in worker");
		});
		crashing.start();
		// Joining makes sure the thread has died and its uncaught exception has been handled
		// before the directory is listed.
		crashing.join();
		File dir = new File(Constants.CRASH_DIR);
		File[] saved = dir.listFiles((d, name) -> name.matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.txt"));
		assertTrue(saved.length > 0);
		assertTrue(new String(Files.readAllBytes(saved[0].toPath()), "UTF-8").contains("boom in worker"));
		String date = saved[0].getName().replace(".txt", "");

		app().onCreate(); // the next start
		File uploaded = new File(dir, date + "upload.txt");
		waitUntil("renamed", uploaded::exists);
		JSONObject bug = backend.store.find("bugs", "date", date);
		assertEquals(1, bug.getInt("fromtype"));
		assertEquals(App.getVersionName(), bug.getString("version"));
		assertTrue(bug.getString("exception").contains("boom in worker"));
	}
}
