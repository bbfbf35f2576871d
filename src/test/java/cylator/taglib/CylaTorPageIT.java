/*
 * Fetches the root page over HTTP as Internet Explorer 6 on Windows and reads the whole body. It
 * then checks that the scanner script variables, applet size, help image and cab codebase are
 * present, that the plain image path is absent, and that the page ends with the closing html tag.
 */
package cylator.taglib;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

/** Reads the example page from the Jetty that the build starts before the integration tests. */
public class CylaTorPageIT
{
	@Test
	public void examplePageShowsTheScannerBlock() throws Exception
	{
		// The port comes from the jetty.http.port system property and falls back to 8080 when the
		// build does not set it.
		URL url = new URL("http://localhost:" + System.getProperty("jetty.http.port", "8080") + "/");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// This agent is Internet Explorer on Windows, the only kind the tag tests show getting the
		// toolbar buttons.
		connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");
		assertEquals(200, connection.getResponseCode());
		String html;
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// The delimiter matches only at the start of input, so next() returns the whole stream
			// as one token. An empty body makes next() throw.
			html = scanner.useDelimiter("\\A").next();
		}
		for (String part : new String[] {
				"var onSave = \"alert\";", "var onSaveAction = \"The image has been saved.\";",
				"var as_upscript = \"inc/imgup.jsp\";", "var as_imagename = \"scan.jpg\";", "src=\"inc/lib.js\"",
				"WIDTH=\"600\" HEIGHT=\"400\"", "src=\"inc/images/help.gif\"", "CODEBASE=\"inc/actvscan.cab#Version=1,0,0,1\"" })
			assertTrue(part, html.contains(part));
		// The image path may appear only in its encrypted form.
		assertFalse(html.contains("/var/scans/"));
		assertTrue(html.trim().endsWith("</html>"));
	}
}
