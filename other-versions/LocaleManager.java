/*
 * Picks and caches the program's locale code and provides small static helpers used elsewhere.
 * getLocale tries the Force-Locale application property, then the platform's microedition.locale
 * property, passing each through detectLocale and Util.resolveLocale, and stores the result in
 * locale so later calls skip the work. findIndex searches a sorted key table that carries its own
 * count, fallback key and cached position. copyRange walks two Widget chains recursively.
 * writeDecimal and writeChars encode numbers and strings into arrays, and writeDecimal backs
 * ShortString's numeric constructors.
 */
import javax.microedition.lcdui.Image;

public final class LocaleManager {
   public static boolean enabled = true;
   public static int[] scratchInts = new int[8];
   public static short[] localeCodes = new short[]{(short)4, (short)5, (short)6, (short)8, (short)9, (short)13, (short)15, (short)1};
   public static byte[] charTable = new byte[]{(byte)36, (byte)-1, (byte)27, (byte)15, (byte)37, (byte)22, (byte)-1, (byte)49, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)27, (byte)49, (byte)6, (byte)-1, (byte)37, (byte)-1, (byte)-1, (byte)-1, (byte)37, (byte)-1, (byte)-1, (byte)-1, (byte)2, (byte)-1, (byte)-1, (byte)22, (byte)0, (byte)-1, (byte)-1, (byte)-1, (byte)22, (byte)-1, (byte)-1, (byte)39, (byte)-1, (byte)49, (byte)-1, (byte)37, (byte)49, (byte)14, (byte)-1, (byte)-1, (byte)70, (byte)-1, (byte)-1, (byte)14, (byte)6, (byte)20, (byte)27, (byte)-1, (byte)-1, (byte)-1, (byte)43, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)37, (byte)43, (byte)37, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)69, (byte)49, (byte)-1, (byte)56, (byte)-1, (byte)-1};
   public static Bejeweled game;
   public static Bejeweled previousGame;
   public static Widget mainLayer;
   public static Widget buffer;
   public static Widget tempLayer;
   /**
    * Zero means getLocale has not run yet; any other value is returned unchanged by later calls.
    */
   public static short locale = 0;
   public static Object lock = new Object();
   public static boolean initFlag = true;
   public static Image image;
   public static StringTable resourceTable;

   /**
    * Maps a locale name to a code, with 1 meaning unresolved; names shorter than two characters
    * give 1 at once. The name is lower-cased and the first occurrence of each separator is
    * removed, so "en_US" becomes "enus" and gives 8197. Three full names are tried first, then
    * only the first two characters, so "fr-CA" is cut to "fr" and gives 8.
    */
   private static short detectLocale(ShortString name) {
      if(Util.strlen(name.chars) < 2) {
         return (short)1;
      } else {
         ShortString lower = TextUtil.fromString(Util.toJavaString(name).toLowerCase());
         byte[] separators = new byte[]{(byte)32, (byte)95, (byte)45};

         for(int index = 0; index < 3; ++index) {
            int found = lower.indexOf((short)separators[index], 0);
            if(found != -1) {
               lower.deleteRange(found, 1);
            }
         }

         if(lower.contentEquals(TextUtil.fromString("menu"))) {
            return (short)2;
         } else if(lower.contentEquals(TextUtil.fromString("engb"))) {
            return (short)4101;
         } else if(lower.contentEquals(TextUtil.fromString("enus"))) {
            return (short)8197;
         } else {
            lower.set(lower.substring(0, 2));
            if(lower.contentEquals(TextUtil.fromString("de"))) {
               return (short)4;
            } else if(lower.contentEquals(TextUtil.fromString("en"))) {
               return (short)5;
            } else if(lower.contentEquals(TextUtil.fromString("es"))) {
               return (short)6;
            } else if(lower.contentEquals(TextUtil.fromString("fr"))) {
               return (short)8;
            } else if(lower.contentEquals(TextUtil.fromString("it"))) {
               return (short)9;
            } else if(lower.contentEquals(TextUtil.fromString("pl"))) {
               return (short)13;
            } else if(lower.contentEquals(TextUtil.fromString("ro"))) {
               return (short)15;
            } else if(lower.contentEquals(TextUtil.fromString("ae"))) {
               return (short)8197;
            } else if(lower.contentEquals(TextUtil.fromString("cf"))) {
               return (short)8;
            } else if(lower.contentEquals(TextUtil.fromString("xl"))) {
               return (short)6;
            } else {
               return (short)1;
            }
         }
      }
   }

   // table[0] is the entry count, table[5] a fallback key, table[6] the cached index, keys start at table[7]
   public static int findIndex(int key, short[] table) {
      if(table[6] != -1) {
         short cached = table[6];
         short following;
         if(cached < table[0] - 1) {
            following = (short)(cached + 1);
         } else {
            following = 0;
         }

         short candidate = following;
         if(table[7 + cached] <= key && (following == 0 || table[7 + following] > key)) {
            return cached;
         }

         short afterCandidate;
         if(candidate < table[0] - 1) {
            afterCandidate = (short)(candidate + 1);
         } else {
            afterCandidate = 0;
         }

         if(table[7 + candidate] <= key && (afterCandidate == 0 || table[7 + afterCandidate] > key)) {
            table[6] = candidate;
            return candidate;
         }
      }

      // With keys 4, 5, 6, 8 and key 7: middle 2 holds 6, which is below 7, so low becomes 2 and
      // middle 3. The 8 there is above 7, so high and middle drop to 2, the loop ends with low
      // equal to high, and 2 is returned. An exact hit returns at once.
      int middle = table[0] >> 1;
      int high = table[0] - 1;
      int low = 0;

      while(high != low) {
         short value = table[7 + middle];
         if(value < key) {
            low = middle;
            int step = high - middle >> 1;
            if(step <= 0) {
               step = 1;
            }

            middle += step;
            continue;
         }

         if(value <= key) {
            table[6] = (short)middle;
            return middle;
         }

         high = middle - 1;
         middle = high - (high - low >> 1);
      }

      // A key below the first entry clears the cache and retries once with the fallback key. A
      // fallback of 0 means none, and skipping a fallback equal to key keeps the retry from
      // recursing forever.
      if(low == 0 && table[7] > key) {
         table[6] = -1;
         if(table[5] != 0 && table[5] != key) {
            return findIndex(table[5], table);
         }

         return -1;
      }

      table[6] = (short)low;
      return low;
   }

   /**
    * Advances two getNext pointers until they meet. A negative steps moves only first for that
    * many calls, a positive one moves only second, and from zero both move on each call. Nodes
    * passed on the first chain get applyState with 0 as they are reached. Nodes passed on the
    * second chain get it with 1 only while the recursion unwinds, so in reverse order and after
    * every 0 call.
    */
   public static void copyRange(Widget first, Widget second, int steps) {
      if(first == second) {
         return;
      }

      int remaining = steps;
      Widget marked = null;
      if(steps <= 0) {
         first.applyState(first, -128, 0);
         first = first.getNext();
         remaining = steps + 1;
      }

      if(steps >= 0) {
         marked = second;
         second = second.getNext();
         remaining--;
      }

      copyRange(first, second, remaining);
      if(marked != null) {
         marked.applyState(marked, -128, 1);
      }
   }

   public static short getLocale() {
      if(locale != 0) {
         return locale;
      }

      // The forced property is read first, and a result of 2 returns at once, skipping the
      // platform lookup and resolveLocale.
      ShortString forced = new ShortString(Util.getAppProperty(TextUtil.fromString("Force-Locale")));
      locale = detectLocale(forced);
      if(locale == 2) {
         locale = (short)2;
         return locale;
      }

      if(locale == 1) {
         String platformLocale = "NULL";
         try {
            platformLocale = System.getProperty("microedition.locale");
         } catch (Exception e) {
         }

         if(platformLocale == null) {
            platformLocale = "NULL";
         }

         locale = detectLocale(TextUtil.fromString(platformLocale));
      }

      locale = Util.resolveLocale(locale);
      // An "auto-" prefix is tried only after both the forced value and the platform locale fail,
      // so with "auto-de" the platform locale wins whenever it resolves. The whole prefixed value
      // maps to 1 because "autode" cut to "au" matches nothing.
      if(locale == 1 && forced.substring(0, 5).contentEquals(TextUtil.fromString("auto-"))) {
         locale = Util.resolveLocale(detectLocale(forced.substring(5, -1)));
      }

      if(locale == 1) {
         locale = (short)2;
      }

      return locale;
   }

   public static short[] copyHeader(short[] source) {
      short[] header = new short[]{source[0], source[1], source[2], source[3]};
      return header;
   }

   /**
    * Creates the Widget in slot 2 of buffer on first use and returns that same one afterwards;
    * buffer must already be set.
    */
   public static Widget getBuffer() {
      if((Widget)buffer.slots[2] == null) {
         Widget holder = buffer;
         Widget created = new Widget(58);
         holder.slots[2] = created;
      }

      return (Widget)buffer.slots[2];
   }

   // writes the digits so that they end before index 15 and returns the index of the first one
   public static int writeDecimal(short[] out, int value) {
      int negative = 0;
      if(value < 0) {
         negative = 1;
         value = -value;
      }

      // out needs at least 16 entries, and out[15] gets the terminator. For -42 the digits 4 and 2
      // land at 13 and 14 and the minus sign at 12, and 12 is returned; the do-while still writes
      // one digit for 0.
      int pos = 15;
      out[15] = 0;

      do {
         pos--;
         out[pos] = (short)(48 + value % 10);
         value /= 10;
      } while(value != 0);

      if(negative != 0) {
         pos--;
         out[pos] = 45;
      }

      return pos;
   }

   /**
    * Stores each char as two bytes, high byte first, and returns offset plus twice the text
    * length, just past the last byte written.
    */
   public static int writeChars(String text, byte[] out, int offset) {
      int length = text.length();

      for(int index = 0; index < length; index++) {
         char ch = text.charAt(index);
         out[offset] = (byte)(ch >>> 8);
         int low = offset + 1;
         offset = low + 1;
         out[low] = (byte)(ch & 0xff);
      }

      return offset;
   }
}
