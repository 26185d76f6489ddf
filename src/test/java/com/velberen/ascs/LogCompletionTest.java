/*
 * Captures System.err to check that LogCompletion writes nothing while an outer entry is open,
 * then writes one line per outermost entry, beginning "2 rpmadapter: ", with each nested entry's
 * timing in parentheses.
 */
package com.velberen.ascs;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogCompletionTest
{
	@Test
	public void nestedEntriesFoldIntoTheOutermostMessage()
	{
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream saved = System.err;
		System.setErr(new PrintStream(err, true));
		try
		{
			LogCompletion logger = new LogCompletion();
			logger.msg("outer");
			logger.msg("inner");
			logger.send();
			// Only the inner entry has been closed by the first send, so nothing may have reached
			// stderr yet.
			assertTrue(err.size() == 0);
			logger.send();
			logger.msg("a");
			logger.msg("b");
			// flush closes both open entries, a and b, at once and yields the second line without
			// any send.
			logger.flush();
		}
		finally
		{
			System.setErr(saved);
		}
		String[] lines = err.toString().split(System.lineSeparator());
		assertTrue(lines.length == 2);
		assertTrue(lines[0], lines[0].matches("2 rpmadapter: outer: completed in 0mn 0s \\d+ms \\(inner: completed in 0mn 0s \\d+ms\\)"));
		assertTrue(lines[1], lines[1].matches("2 rpmadapter: a: completed in 0mn 0s \\d+ms \\(b: completed in 0mn 0s \\d+ms\\)"));
	}
}
