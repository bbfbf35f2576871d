/*
 * Renders a JSP custom tag as one block of HTML: a style rule, a script block of page variables,
 * and a table holding a toolbar and an embedded browser control object. The page sets attributes
 * through the setters before doStartTag runs. doStartTag resolves an encryption key shared through
 * the servlet context, encrypts the image path with it, builds the markup as one string and writes
 * it to the page output. Toolbar buttons are written only when the request's User-Agent contains
 * both MSIE and WINDOWS; the rest of the markup is written for every request.
 */
package cylator.taglib;

import BlowfishJ.BlowfishEasy;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag handler whose fields are filled from tag attributes by the setters; each field starts with a
 * default that is used when its attribute is left off.
 */
public class CylaTorTag extends TagSupport 
{ 
    /**
     * Prefix joined with no separator to every script, image and archive URL and to imgup.jsp, so
     * "res/" gives "res/lib.js" while "res" gives "reslib.js".
     */
    private String inc = ""; 
    /**
     * Never written to the page itself; only its encrypted form reaches the browser, as
     * as_PathKey.
     */
    private String imagepath = ""; 
    private String license = ""; 
    private String onsave = "alert"; 
	private String onsaveaction = "The image has been saved."; 
	private String imagename = ""; 
	/**
	 * Width and height are strings put straight into the table's WIDTH and HEIGHT attributes, so
	 * "100%" works as well as "600".
	 */
	private String width = "600"; 
	private String height = "400"; 
	/**
	 * Null means no key was given on the tag, which makes doStartTag fall back to the context-wide
	 * key.
	 */
	private String encryptkey = null; 
	
	/**
	 * Writes the whole widget in one call and returns SKIP_BODY, so any body between the tags is
	 * not evaluated.
	 */
	public int doStartTag() throws JspException 
	{ 
		ServletContext context = pageContext.getServletContext();
		// The container may reuse this handler without calling setEncryptkey again, so the key
		// found below is kept in a local copy and the field keeps only the key set on the tag.
		String encryptkey = this.encryptkey;
		
		// Key order: a key set on the tag wins and replaces the context-wide one; otherwise the
		// key already stored in the servlet context is reused, so all pages share one key.
		// Pages may render at once, so the key is read, made and stored under the context's lock.
		synchronized (context)
		{
			if (encryptkey == null) 
			{
				encryptkey = (String) context.getAttribute("cylator.encryptkey");
				if (encryptkey == null) 
				{
					// 130 random bits written in base 32 give a string of at most 26 characters
					// (130 / 5 = 26), fewer when leading digits are zero.
					encryptkey = new BigInteger(130, new SecureRandom()).toString(32);
					context.setAttribute("cylator.encryptkey", encryptkey);
				}
			}
			else 
			{
				context.setAttribute("cylator.encryptkey", encryptkey);
			}
		}
		
		// Only show the toolbar buttons in MS Internet Explorer on Windows
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		
		// getHeader gives null when the header is absent, and the null check keeps such requests
		// off the button path.
		String userAgent = request.getHeader("User-Agent");
		// Both tests upper-case the agent string, so the match ignores case; an agent with MSIE
		// but without WINDOWS gets no buttons.
		boolean isIE = userAgent != null && ((userAgent.toUpperCase().indexOf("MSIE") != -1) && (userAgent.toUpperCase().indexOf("WINDOWS") != -1 ));

		// encrypt the image path
		BlowfishEasy bfe = new BlowfishEasy(encryptkey);		
		// Uses the local key, which is either the tag's own key or the shared one from the
		// context.
		String pathkey = bfe.encryptString(imagepath);

		try {
			// The markup is only built in memory here, so if anything throws before the single
			// write at the end, nothing reaches the output.
			String html = "\n<!-- cylaTor.JSP v:1,0,0,1 (VENDOR.EXAMPLE) -->\n";
			
			html += "<style type=\"text/css\">\n";
			html += "  .btn {width:23;height:22;margin:0;padding:0;border-width:1px;border-color:buttonface;border-style:solid;}\n";
			html += "</style>\n";
			
			html += "<script language=\"JavaScript\">\n";
			// These variables are declared before the lib.js script tag below, so they already
			// exist when that script runs.
			html += "  var as_PathKey = \"" + pathkey + "\";\n";
			html += "  var onSave = \"" + onsave + "\";\n";
			html += "  var onSaveAction = \"" + onsaveaction + "\";\n";
			// With inc set to "res/", the upload path becomes res/imgup.jsp.
			html += "  var as_upscript = \"" + inc + "imgup.jsp\";\n";
			html += "  var as_imagename = \"" + imagename + "\";\n";
			html += "  var inc = \"" + inc + "\";\n";
			html += "</script>\n";
			
			// The end tag is written as two joined literals; the output is the same closing SCRIPT
			// tag.
			html += "<SCRIPT LANGUAGE=\"JavaScript\" src=\"" + inc + "lib.js\"></SCR" + "IPT>\n";
			// This block is bound to the OnPostComplete event of the element with ID
			// activescanctrl declared further down.
			html += "<SCRIPT LANGUAGE=\"JavaScript\" FOR=\"activescanctrl\" EVENT=\"OnPostComplete\">\n";
			html += "<!--\nactivescanctrl_OnPostComplete();\n//-->\n</SCRIPT>\n";
			
			html += "<TABLE border=1 cellPadding=0 cellSpacing=0 borderColor=\"gray\" ";
			html += "WIDTH=\"" + width + "\" HEIGHT=\"" + height + "\" borderColorDark=\"#a0a0a0\" borderColorLight=\"#e0e0e0\">\n";
			html += "  <tr valign=\"middle\" width=\"100%\">\n";
			html += "  \t<td bgcolor=\"buttonface\" ondragstart=\"event.returnValue=false;\"\n";
			html += "\t\t\tonselectstart=\"event.returnValue=false;\">&nbsp;\n";
			html += "\t\t<span name=\"tbar\" onmouseover=\"as_m_over();\" \n";
			html += "\t\t\tonmousedown=\"as_m_down();\"\n";
			html += "\t\t\tonmouseup=\"as_m_up();\"\n";
			html += "\t\t\tonMouseout=\"as_m_out();\"\n";
			html += "\t\t\tondragstart=\"event.returnValue=false;\"\n";
			html += "\t\t\tonselectstart=\"event.returnValue=false;\">\n";
			html += "\t\t<img src=\"" + inc + "images/space.gif\" border=0>\n";
			
			// The toolbar row and its opening span are written for every agent; only the buttons
			// inside depend on isIE, so other browsers get an empty toolbar strip.
			if (isIE)
			{
				html += "\t\t<img alt=\"Select Scanner\" class=\"btn\" \n";
				html += "\t\t\tsrc=\"" + inc + "images/scanner.gif\"\n";
				html += "\t\t\tonclick=\"as_selsource();\">\n";
				html += "\t\t<img alt=\"Start Scan\" class=\"btn\" \n";
				html += "\t\t\tsrc=\"" + inc + "images/scan.gif\"\n";
				html += "\t\t\tonClick=\"as_OnScan();\">\t\t\n";
				html += "\t\t<img src=\"" + inc + "images/space.gif\" border=0>\n";
			
				html += "\t\t<img alt=\"Zoom outs\" class=\"btn\" \n";
				html += "\t\t\tsrc=\"" + inc + "images/minus.gif\" \n";
				// Zoom buttons start a timer on mouse down and stop it on mouse up or when the
				// pointer leaves, passing the codes zo and zi.
				html += "\t\t\tonMouseDown=\"as_setztimer(1, 'zo');\" \n";
				html += "\t\t\tonMouseUp=\"as_setztimer(0, 'zo');\"\t\t\t\n";
				html += "\t\t\tonMouseout=\"as_setztimer(0, '');\">\n";
				// This button sits inside an HTML comment, so browsers do not show it.
				html += "\t<!--\t<img alt=\"Zoom 100 Percent\" class=\"btn\" \n";
				html += "\t\t\tsrc=\"" + inc + "images/dot.gif\" \n";
				html += "\t\t\tonClick=\"as_zoomfull();\">\t\n";
				html += "\t\t-->\n";
				html += "\t\t<img alt=\"Zoom In\" class=\"btn\"\n";
				html += "\t\t\tsrc=\"" + inc + "images/plus.gif\"\n";
				html += "\t\t\tonMouseDown=\"as_setztimer(1, 'zi');\"\n";
				html += "\t\t\tonMouseUp=\"as_setztimer(0, 'zi');\"\t\t\t\n";
				html += "\t\t\tonMouseout=\"as_setztimer(0, '');\">\n";
				html += "\t\t\t\n";
				html += "\t\t<img alt=\"Zoom Full\" class=\"btn\" \n";
				html += "\t\t\tsrc=\"" + inc + "images/move.gif\"\n";
				html += "\t\t\tonClick=\"as_zoomfull();\" >\n";
				html += "\t\t<font face=\"arial\" size=3>\n";
				html += "\t\t<sup>\n";
				html += "\t\t<b>\n";
				html += "\t\t<span id=\"zoomtext\">\n";
				html += "\t\t&nbsp;100%&nbsp; \n";
				html += "\t\t</span>\n";
				html += "\t\t</b>\n";
				html += "\t\t</sup>\n";
				html += "\t\t</font>\n";
				html += "\t\t<img src=\"" + inc + "images/space.gif\" border=0>\n";
			
				html += "\t\t<img alt=\"Select\" class=\"btn\" \n";
				html += "\t\t\tsrc=\"" + inc + "images/select.gif\" \n";
				// Select and Drag set MouseBehavior to 2 and 1; 1 is also the value the control
				// starts with from its PARAM below.
				html += "\t\t\tonClick=\"activescanctrl.MouseBehavior=2;\">\n";
				html += "\t\t<img alt=\"Drag\" class=\"btn\" \n";
				html += "\t\t\tsrc=\"" + inc + "images/drag.gif\" \n";
				html += "\t\t\tonClick=\"activescanctrl.MouseBehavior=1;\">\n";
				html += "\t\t<img alt=\"Crop Image\" class=\"btn\"\n";
				html += "\t\t\tsrc=\"" + inc + "images/crop.gif\" \n";
				html += "\t\t\tonClick=\"activescanctrl.Crop();\">\n";
				html += "\t\t<img alt=\"Scale Image\" class=\"btn\"\n";
				html += "\t\t\tsrc=\"" + inc + "images/resize2res.gif\"\n";
				html += "\t\t\tonClick=\"as_resize();\">\n";
				html += "\t\t<img src=\"" + inc + "images/space.gif\" border=0>\n";
			
				html += "\t\t<img alt=\"Save This Image On The Server\" class=\"btn\"\n";
				html += "\t\t\tsrc=\"" + inc + "images/save.gif\"\n";
				html += "\t\t\tonClick=\"as_postbutton();\">\n";
				html += "\t\t<img src=\"" + inc + "images/space.gif\" border=0>\n";
			
				html += "\t\t<img alt=\"Help\" class=\"btn\"\n";
				html += "\t\t\tsrc=\"" + inc + "images/help.gif\"\n";
				html += "\t\t\tonClick=\"as_help();\">\n";
			}
			
			// Closes the span and cell opened before the isIE block, so the markup is balanced
			// whether or not the buttons were added.
			html += "</span>\n"; 
			html += "\t</td>\n"; 
			html += "  </tr>\n"; 
			html += "  <TR>\n";
			html += "    <TD width=\"100%\" height=\"100%\">\n";
			// Text inside OBJECT is shown only when the browser cannot create the control, so
			// other browsers see the error message instead.
			html += "\t    <OBJECT ID=\"activescanctrl\" WIDTH=\"100%\" HEIGHT=\"100%\"\n";
			html += "\t\t  CLASSID=\"clsid:753721B0-8338-4434-BF6D-189521EA4C74\"\n";
			html += "\t\t  CODEBASE=\"" + inc + "actvscan.cab#Version=1,0,0,1\">\n";
			html += "\t\t\t  <PARAM NAME=\"MouseBehavior\" VALUE=\"1\">\n";
			html += "\t\t\t  <PARAM NAME=\"License\" VALUE=\" " + license + " 56D9Jy9x IFUeXNX. \">\n";
			html += "\t\t\t\t\t\t&nbsp;&nbsp;&nbsp;ERROR: <br>\n";
			html += "\t\t\t\t\t\t&nbsp;&nbsp;&nbsp;Browser not supported. <br><br>\n";
			html += "\t\t\t\t\t\t&nbsp;&nbsp;&nbsp;<i>This page requires Microsoft Internet Explorer 4 or greater.</i>\n";
			html += "\t\t\t\t\t\t<br><br>&nbsp;&nbsp;&nbsp;<a href=\"http://www.microsoft.com/\">Click Here</a> to obtain the latest copy.\n";
			html += "\t\t</OBJECT>\n";
			html += "\t</TD>\n";
			html += "  </TR>\n";
			html += "</TABLE>\n";
			
			html += "\n\n<!-- end cylator Version: 1,0,0,1 (VENDOR.EXAMPLE) -->\n\n";
			
			pageContext.getOut().write(html);
		} catch (IOException e) { 
			// Only the message is passed on; the IOException is not attached as the cause.
			throw new JspException(e.getMessage()); 
		} 
		

		return SKIP_BODY; 
    }

	/**
	 * EVAL_PAGE lets the rest of the JSP after the tag be processed.
	 */
	public int doEndTag() { 
			return EVAL_PAGE; 
	}  

	/**
	 * The container calls each setter for an attribute present on the tag; an attribute that is
	 * left off keeps the field's current value.
	 */
	public void setInc(String string) {
		inc = string;
	}

	public void setImagepath(String string) {
		imagepath = string;
	}

	public void setLicense(String string) {
		license = string;
	}

	public void setOnsave(String string) {
		onsave = string;
	}

	public void setOnsaveaction(String string) {
		onsaveaction = string;
	}

	public void setImagename(String string) {
		imagename = string;
	}

	public void setWidth(String string) {
		width = string;
	}

	public void setHeight(String string) {
		height = string;
	}

	/**
	 * A non-null key here also makes doStartTag store it as the shared context key.
	 */
	public void setEncryptkey(String string) {
		encryptkey = string;
	}

}
