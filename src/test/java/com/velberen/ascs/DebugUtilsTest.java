/*
 * Exercises the static masking and logging of DebugUtils: substitute must rewrite each registered
 * literal wherever it occurs and replace the text inside each registered tag, and a config file
 * naming a log file must make println write to that file.
 */
package com.velberen.ascs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DebugUtilsTest
{
	@Test(timeout = 5000)
	public void substituteReplacesIdsAndTagTexts()
	{
		DebugUtils.addSubstitution("ID", "SESSIONID");
		DebugUtils.addTagSubstitution("Password", "******");
		// The bare ID outside any tag is replaced too, and both Password elements are masked to
		// the same text whatever their own length.
		assertEquals("<a>SESSIONID</a><Password>******</Password> SESSIONID <Password>******</Password>",
					 DebugUtils.substitute("<a>ID</a><Password>pw</Password> ID <Password>x</Password>"));
	}

	@Test
	public void configFileNamesTheLogFile() throws Exception
	{
		File config = File.createTempFile("config", ".xml");
		File log = File.createTempFile("trace", ".log");
		config.deleteOnExit();
		log.deleteOnExit();
		Files.write(config.toPath(), ("<config><logFileName>" + log + "</logFileName></config>").getBytes("UTF-8"));
		DebugUtils.setConfigFileName(config.getPath());
		DebugUtils.println("hello");
		String line = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		// The log must hold exactly one line: two three-letter words, more text and a four-digit
		// year, then a tab, the message and the platform line separator.
		assertTrue(line, line.matches("\\w{3} \\w{3} [^\t]+ \\d{4}\thello" + System.lineSeparator()));
	}
}
