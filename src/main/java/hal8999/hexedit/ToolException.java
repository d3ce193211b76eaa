/*
 * A checked exception whose message Util.message builds from a cause, texts or a file. Most
 * constructors pass a leading 0 to it, and the single-String form uses the text as it is. A cause
 * only shapes the message and is never passed as the Exception's cause.
 */
package hal8999.hexedit;

import java.io.File;

public final class ToolException extends Exception {

   public ToolException(final Exception exception, final File file) {
      super(Util.message(exception, file));
   }

   public ToolException(final String s, final String s2, final File file) {
      super(Util.message(0, s, s2, file));
   }

   public ToolException(final String s, final Exception ex) {
      super(Util.message(0, s, ex));
   }

   public ToolException(final String s, final Exception ex, final String s2) {
      super(Util.message(0, s, ex, s2));
   }

   public ToolException(final String s, final Exception ex, final File file) {
      super(Util.message(0, s, ex, file));
   }

   public ToolException(final String s, final String s2) {
      super(Util.message(0, s, s2));
   }

   public ToolException(final String s, final String s2, final String s3) {
      super(Util.message(0, s, s2, s3));
   }

   public ToolException(final String s, final String s2, final String s3, final File file) {
      super(Util.message(s, s2, s3, file));
   }

   public ToolException(final String s) {
      super(s);
   }
}
