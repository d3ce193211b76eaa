/*
 * Builds the view tree for a Swing text component: the text UI calls create once per element, and
 * the view class follows the element name, which uses the standard AbstractDocument and
 * StyleConstants element names.
 */
package hal8999.hexedit;

import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Maps element names to views; any unnamed or unknown element falls back to WhitespaceLabelView.
 */
final class DocumentViewFactory implements ViewFactory {
   @Override
   public final View create(final Element element) {
         final String name;
         if ((name = element.getName()) != null)
         {
            if (name.equals("content")) {
		// Content runs and every fallback case share this view class.
		return new WhitespaceLabelView(element);
	    } else
	    if (name.equals("paragraph")) {
		// Paragraphs get a view whose flow span is Integer.MAX_VALUE, so their text never wraps.
		return new SingleLineParagraphView(element);
	    } else
	    if (name.equals("section")) {
		// Sections, the root of a styled document, get EofView.
		return new EofView(element);
	    } else
	    if (name.equals("component")) {
		return new ComponentView(element);
	    } else
	    if (name.equals("icon")) {
		return new IconView(element);
	    }
         }
	 return new WhitespaceLabelView(element);
   }
}
