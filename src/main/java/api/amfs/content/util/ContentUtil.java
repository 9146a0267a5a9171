/*
 * Reads one field's text out of a web content article stored as XML. getWebContentVal parses the
 * whole string, counts the same-named dynamic-element children of the root up to the requested
 * occurrence, and then calls getContent up to twice: first with the display language, then with
 * the article's default-locale. Any parse or lookup failure is logged and answered with an empty
 * string.
 */
package api.amfs.content.util;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ContentUtil {
	private static Log log = LogFactoryUtil.getLog(ContentUtil.class);
	
	/**
	 * The value of the field name in a web content article's XML: the index-th (1-based)
	 * root/dynamic-element of that name, its dynamic-content in the ThemeDisplay's language,
	 * else in the article's default language; "" where there is none.
	 */
	public static String getWebContentVal(String content, int index, String name, ThemeDisplay themeDisplay) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(content))).getDocumentElement();
			int found = 0;
			
			for(Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				// Only direct children of the root are counted, and found grows only on a name
				// match. So index 2 skips the first element with that name, and an index of 0 or
				// below never matches.
				if(node instanceof Element && "dynamic-element".equals(node.getNodeName())
						&& name.equals(((Element)node).getAttribute("name")) && ++found == index) {
					String value = getContent((Element)node, themeDisplay.getLanguageId());
					
					// Null means the element has no dynamic-content in the display language, so
					// the default-locale one is tried.
					return value != null ? value : getContent((Element)node, root.getAttribute("default-locale"));
				}
			}
		} catch(Exception e) {
			log.error("Error while reading web content field " + name + ": " + e.getMessage());
		}
		
		return "";
	}
	
	/**
	 * Returns the text of the first dynamic-content child whose language-id equals languageId, or
	 * null. languageId must not be null, since equals is called on it.
	 */
	private static String getContent(Element dynamicElement, String languageId) {
		for(Node node = dynamicElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if(node instanceof Element && "dynamic-content".equals(node.getNodeName())
					&& languageId.equals(((Element)node).getAttribute("language-id"))) {
				return node.getTextContent();
			}
		}
		
		return null;
	}
}
