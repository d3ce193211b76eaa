/*
 * A paragraph view that never wraps: its flow span is Integer.MAX_VALUE, so each row is laid out
 * as one line, and its minimum cross size is raised so it can't be squeezed.
 */
package hal8999.hexedit;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;

final class SingleLineParagraphView extends ParagraphView {
   SingleLineParagraphView(final Element element) {
      super(element);
      return;
   }

   @Override
   protected SizeRequirements calculateMinorAxisRequirements(final int i, final SizeRequirements sizeRequirements) {
         final SizeRequirements requirements = super.calculateMinorAxisRequirements(i, sizeRequirements);
         // The minor axis of this vertical box is horizontal, so the minimum width becomes the
         // preferred width.
         requirements.minimum = requirements.preferred;
         return requirements;
   }

   @Override
   public int getFlowSpan(final int n) {
      return Integer.MAX_VALUE;
   }
}
