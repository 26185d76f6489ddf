/*
 * Points the adapter's trace log at a temporary file through the configfile property. It then logs
 * in and out, opens one more session directly and reads the file. The checks are that the password
 * and the real session id never appear and that the language does.
 */
package com.velberen.abxadapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alphablox.util.PropertyMap;
import com.velberen.ascs.AscsConnection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import standin.AnalyticServerStandIn;

public class TraceTest
{
	@Test
	public void traceShowsSessionIdAsSESSIONIDAndMasksThePassword() throws Exception
	{
		AnalyticServerStandIn server = new AnalyticServerStandIn(0, new File("stubs/models"), new String[] { "alice:secret" }, 4);
		server.start();
		Path config = Files.createTempFile("config", ".xml");
		Path log = Files.createTempFile("trace", ".log");
		config.toFile().deleteOnExit();
		log.toFile().deleteOnExit();
		// The config holds only the log file name.
		Files.write(config, ("<config><logFileName>" + log + "</logFileName></config>").getBytes("UTF-8"));
		PropertyMap properties = new PropertyMap();
		properties.put("server", "localhost");
		properties.put("port", String.valueOf(server.getPort()));
		properties.put("configfile", config.toString());
		AnalyticServerAdapter adapter = new AnalyticServerAdapter("Test", properties);
		AnalyticServerConnection conn = AnalyticServerAdapterTest.connect(adapter, "secret");
		String sessionId = conn.getSharedAscsConnection().getSessionId();
		adapter.disconnect(conn);
		// The session language is the locale given.
		new AscsConnection("localhost", String.valueOf(server.getPort()), "alice", "secret", "de-DE", "Test", "1").close();
		server.close();

		String trace = new String(Files.readAllBytes(log), "UTF-8");
		assertTrue(trace, trace.contains("<Password>******</Password>"));
		assertTrue(trace, trace.contains("<m:SessionID>SESSIONID</m:SessionID>"));
		assertTrue(trace, trace.contains("m:language=\"de-DE\""));
		// The password and the session id are checked twice: once as masked text, and once as
		// absent raw values.
		assertFalse(trace, trace.contains("secret"));
		assertFalse(trace, trace.contains(sessionId));
	}
}
