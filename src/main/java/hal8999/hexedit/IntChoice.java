/*
 * Holds a choice among int values with optional labels, either fixed to the listed entries or
 * free-form. The constructors fill the parallel arrays value, labels and enabled. index points at
 * the chosen entry, current holds its value, and defaultIndex is the fallback. select changes the
 * choice, and the isInvalid checks parse text through Log and test it against the same rules.
 */
package hal8999.hexedit;

public final class IntChoice {
   /**
    * True lets select take any value; false limits it to labelled, enabled entries.
    */
   private boolean freeform;
   int[] value;
   public String[] labels;
   boolean[] enabled;
   /**
    * The fallback entry for fixed mode; it is -1 in the free-form labels constructor, whose select
    * path returns before reading it.
    */
   private int defaultIndex;
   int index;
   public int current;
   /**
    * Counts every entry in the value-list constructor, but only entries with non-null labels in
    * the label constructors.
    */
   public int length;

   public IntChoice() {
      this.freeform = true;
      this.labels = new String[4];
      this.value = new int[4];
      this.length = 4;

      for(int i = 0; i < 4; ++i) {
         this.value[i] = i;
      }

   }

   /**
    * Each label is prefix, then the value padded to the digit count of the largest value, then
    * suffix. The entry equal to |n| becomes the default, and current keeps n's sign, e.g. n=-10
    * matching 10 gives current -10.
    */
   public IntChoice(final int[] value, final String prefix, final String suffix, final int n) {
      this.freeform = false;
      this.value = new int[value.length];
      this.labels = new String[value.length];
      this.enabled = new boolean[value.length];
      final int abs = Math.abs(n);
      this.defaultIndex = 0;
      this.index = 0;
      // Entry 0 stays the default unless a later match replaces it; an empty array throws here.
      this.current = value[this.index];
      this.length = this.labels.length;
      int max = 0;

      // max starts at 0, so a list of only negative values is padded to the width of 0.
      for(int i = 0; i < this.labels.length; ++i) {
         if (value[i] > max) {
            max = value[i];
         }
      }

      final int digits = Log.digits(max);

      for(int j = 0; j < this.labels.length; ++j) {
         this.value[j] = value[j];
         this.labels[j] = (new StringBuffer()).append(prefix).append(Log.formatNumber(this.value[j], digits)).append(suffix).toString();
         this.enabled[j] = true;
         // A later equal value replaces an earlier match, so the last one wins.
         if (value[j] == abs) {
            this.current = n;
            this.defaultIndex = j;
            this.index = j;
         }
      }

   }

   public IntChoice(final String[] labels, final int n) {
      this(labels, 0, n);
   }

   /**
    * Values run on from pvalue, e.g. pvalue 1 gives 1, 2, 3. Null labels stay disabled and
    * uncounted. If no labelled entry equals n, entry 0 is chosen even when its label is null.
    */
   public IntChoice(final String[] plabels, final int pvalue, final int n) {
      this.freeform = false;
      this.value = new int[plabels.length];
      this.labels = new String[plabels.length];
      this.enabled = new boolean[plabels.length];
      this.defaultIndex = 0;
      this.index = 0;
      this.length = 0;

      for (int index = 0; index < this.labels.length; ++index)
      {
	 this.value[index] = index + pvalue;
         this.labels[index] = plabels[index];
         if (plabels[index] != null)
         {
            this.enabled[index] = true;
            ++this.length;
            if (this.value[index] == n)
            {       
               this.index = index;
	       this.defaultIndex = index;
            }
         }
      }

      this.current = this.value[this.index];
   }

   /**
    * A free-form choice with named presets: values come from value, or from the position when
    * value is null, and n is taken as current without a check.
    */
   public IntChoice(final String[] labels, final int[] value, final int n) {
      this.freeform = true;
      this.defaultIndex = -1;
      this.labels = new String[labels.length];
      this.value = new int[labels.length];
      this.enabled = new boolean[labels.length];
      this.length = 0;

      for(int i = 0; i < this.labels.length; ++i) {
         this.labels[i] = labels[i];
         this.value[i] = value == null ? i : value[i];
         if (labels[i] != null) {
            this.enabled[i] = true;
            ++this.length;
         }
      }

      this.current = n;
   }

   /**
    * Free-form mode stores n as given. Fixed mode takes the first labelled, enabled entry equal to
    * n, and otherwise resets to defaultIndex.
    */
   public final int select(final int n) { 
      // check if choice is in free-form mode
      if(this.freeform) 
      {
         // set current choice to selected item
         this.current = n; 
         // return current choice
         return this.current; 
      }

      IntChoice choice;
      int wanted;
      choice = this;
      wanted = n;
      if (this.freeform) 
      {
	// return current choice
	return choice.current;
      }

      int i = 0;
      while(true) 
      {
            // With no match found, this restores the default rather than keeping the old choice.
            if(i >= choice.labels.length) {
               choice.current = choice.value[choice.defaultIndex];
               choice.index = choice.defaultIndex;
               return choice.current;
            }

            if (choice.labels[i] != null && choice.enabled[i] && choice.value[i] == wanted) {
               break;
            }

          ++i;
      }

      choice.index = i;
      choice.current = wanted;
      return n;
   }

   public final boolean isFixed() {
      return !this.freeform;
   }

   /**
    * Parses with Log.parseIndex; a NumberFormatException counts as invalid.
    */
   public final boolean isInvalidValue(final String string) {
          try {
         return this.isInvalid(Log.parseIndex(string));
         } catch (NumberFormatException ignored) {
            return true;
         }
   }

   public final boolean isInvalidText(final String string) {
       try {
            return this.isInvalid(Log.getInt(string));
         } catch (NumberFormatException ignored) {
            return true;
         }
   }

   /**
    * In fixed mode, n is valid only if the first labelled entry equal to it is enabled. In
    * free-form mode, negatives are invalid and unlisted values are valid, while a match is invalid
    * only if labelled and disabled.
    */
   private boolean isInvalid(final int n) {
         if (!this.freeform) {
            for (int i = 0; i < this.labels.length; ++i) {
               if (this.labels[i] != null && this.value[i] == n) {
                  return !this.enabled[i];
               }
            }
            return true;
         }
         if (n < 0) {
            return true;
         }

         for (int j = 0; j < this.labels.length; ++j) {
            if (this.value[j] == n) {
               return this.labels[j] != null && !this.enabled[j];
            }
         }

         return false;
   }
}
