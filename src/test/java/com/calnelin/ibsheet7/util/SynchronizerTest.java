package com.calnelin.ibsheet7.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Limiting concurrent downloads with Synchronizer, the way a JSP would wrap its work.
 */
public class SynchronizerTest {

	@Test
	public void limitsTheWorkToThePermitsOfTheFirstInit() throws Exception {
		Synchronizer.init(1);
		Synchronizer.init(5); // later calls keep the first limit

		assertTrue(Synchronizer.use(false));
		assertFalse("no permit left", Synchronizer.use(false));
		assertFalse("gives up after the wait", Synchronizer.use(true, 0));

		new Thread() {
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				Synchronizer.release(); // the first download ends
			}
		}.start();
		// Passes only if the wait outlasts the helper thread's 200 ms sleep; the release there
		// hands over the single permit.
		assertTrue("waits for the permit", Synchronizer.use(true, 5));
		// Returns the permit this wait took.
		Synchronizer.release();
	}
}
