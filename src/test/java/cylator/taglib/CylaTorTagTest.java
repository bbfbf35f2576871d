/*
 * Tests CylaTorTag through Spring's mock servlet and JSP objects, checking its HTML output against
 * several user agents and Blowfish keys. The render helpers run the tag's start and end calls and
 * return what it wrote. The tests share one servlet context, so a key stored under
 * cylator.encryptkey in one render is seen by the later renders in the same test.
 */
package cylator.taglib;

import static org.junit.Assert.*;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

import BlowfishJ.BlowfishEasy;

public class CylaTorTagTest
{
	/**
	 * JUnit builds a new instance for each test method, so this context and its key attribute last
	 * only across the renders of one test.
	 */
	private final MockServletContext context = new MockServletContext();

	/** Drives the tag as the container does: page context, setters already called, start and end. */
	private String render(CylaTorTag tag, String userAgent) throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest(context);
		// With a null agent no header is sent, which is how the toolbar test covers a missing
		// agent.
		if (userAgent != null)
			request.addHeader("User-Agent", userAgent);
		MockHttpServletResponse response = new MockHttpServletResponse();
		tag.setPageContext(new MockPageContext(context, request, response));
		assertEquals(Tag.SKIP_BODY, tag.doStartTag());
		assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
		// Whatever the tag wrote through the page context's writer ends up in this mock response
		// body.
		return response.getContentAsString();
	}

	private String render(String userAgent) throws Exception
	{
		return render(new CylaTorTag(), userAgent);
	}

	@Test
	public void toolbarButtonsOnlyForInternetExplorerOnWindows() throws Exception
	{
		// The agent is all lowercase, which shows that the check for Internet Explorer and Windows
		// ignores case.
		assertTrue(render("mozilla/4.0 (compatible; msie 6.0; windows nt 5.1)").contains("onClick=\"as_OnScan();\""));
		for (String agent : new String[] { null, "Mozilla/4.0 (compatible; MSIE 5.2; Mac_PowerPC)", "Mozilla/5.0 (Windows NT 10.0) Firefox/120.0" })
		{
			String html = render(agent);
			// Agents that get no buttons still get the spacer image in their place.
			assertTrue(html.contains("images/space.gif"));
			assertFalse(agent, html.contains("class=\"btn\""));
		}
	}

	private String pathKey(String html)
	{
		// 14 is the length of the marker as_PathKey = " itself, so start points at the first
		// character of the encrypted value.
		int start = html.indexOf("as_PathKey = \"") + 14;
		return html.substring(start, html.indexOf('"', start));
	}

	@Test
	public void oneKeyForAllPages() throws Exception
	{
		CylaTorTag plain = new CylaTorTag();
		plain.setImagepath("/scans/");
		String first = render(plain, null);
		// A render with no key on the tag and none in the context leaves a generated key in the
		// context.
		String made = (String) context.getAttribute("cylator.encryptkey");
		assertNotNull(made);
		assertEquals(new BlowfishEasy(made).encryptString("/scans/"), pathKey(first));

		CylaTorTag keyed = new CylaTorTag();
		keyed.setImagepath("/scans/");
		keyed.setEncryptkey("page key");
		assertEquals(new BlowfishEasy("page key").encryptString("/scans/"), pathKey(render(keyed, null)));
		// A key set on the tag replaces the key stored in the context.
		assertEquals("page key", context.getAttribute("cylator.encryptkey"));

		// The first handler, reused with no key on its tag, takes the context's key and leaves it there.
		assertEquals(pathKey(render(keyed, null)), pathKey(render(plain, null)));
		assertEquals("page key", context.getAttribute("cylator.encryptkey"));
	}

	@Test
	public void imagePathOnlyEncrypted() throws Exception
	{
		CylaTorTag tag = new CylaTorTag();
		tag.setImagepath("/var/scans/");
		tag.setEncryptkey("k");
		String html = render(tag, null);
		assertFalse(html.contains("/var/scans/"));
		// The encryption is deterministic, so the same key and path always give this exact string.
		assertEquals(new BlowfishEasy("k").encryptString("/var/scans/"), pathKey(html));
	}

	@Test
	public void failedWriteBecomesJspExceptionWithItsMessage()
	{
		CylaTorTag tag = new CylaTorTag();
		// This overrides getOut so that every write fails.
		tag.setPageContext(new MockPageContext(context) {
			public JspWriter getOut() {
				return new MockJspWriter(new MockHttpServletResponse()) {
					public void write(String s) throws IOException {
						throw new IOException("disk full");
					}
				};
			}
		});
		try {
			tag.doStartTag();
			fail();
		} catch (JspException e) {
			assertEquals("disk full", e.getMessage());
			// The tag copies the message of the IOException but does not keep it as the cause.
			assertNull(e.getCause());
		}
	}
}
