/**
 * Holds text as an array of 16-bit units ending in a 0 entry, with lengths taken by Util.strlen.
 * setFrom makes every fresh array exactly one entry longer than the text, so append and insertChar
 * first call ensureCapacity, which grows the array to a multiple of 16 and copies it up to the
 * terminator. Equality compares contents. parseInt and the numeric constructors, which go through
 * LocaleManager.writeDecimal, convert between numbers and decimal text.
 */
public final class ShortString {
   public short[] chars;

   /**
    * Returns a copy. An index at or past the end gives an empty string, and a negative or too
    * large length takes the rest, so on "abcdef" substring(4, 5) gives "ef".
    */
   public final ShortString substring(int index, int length) {
      int strLen = Util.strlen(this.chars);
      if (index >= strLen) {
         return new ShortString();
      }
      int available = strLen - index;
      if (length < 0 || length > available) {
         length = available;
      }
      return new ShortString(this, index, length);
   }

   public ShortString() {
      this.setFrom(new short[]{0}, 0, 0);
   }

   public ShortString(short[] source) {
      this.setFrom(source, 0, Util.strlen(source));
   }

   public ShortString(ShortString other) {
      this.setFrom(other.chars, 0, Util.strlen(other.chars));
   }

   public ShortString(ShortString other, int start, int length) {
      this.setFrom(other.chars, start, length);
   }

   public ShortString(short value) {
      short[] digits = new short[16];
      int start = LocaleManager.writeDecimal(digits, value);
      this.setFrom(digits, start, 16 - start);
   }

   public ShortString(int value) {
      short[] digits = new short[16];
      int start = LocaleManager.writeDecimal(digits, value);
      this.setFrom(digits, start, 16 - start);
   }

   public ShortString(byte value) {
      short[] digits = new short[16];
      int start = LocaleManager.writeDecimal(digits, value);
      this.setFrom(digits, start, 16 - start);
   }

   /**
    * current is read only after ensureCapacity, because that call may replace chars; copying
    * strlen(suffix)+1 entries brings the terminator along.
    */
   public final ShortString append(short[] suffix) {
      this.ensureCapacity(Util.strlen(this.chars) + Util.strlen(suffix));
      short[] current = this.chars;
      TextUtil.copy(current, suffix, Util.strlen(current), 0, Util.strlen(suffix) + 1);
      return this;
   }

   public final ShortString set(ShortString other) {
      this.setFrom(other.chars, 0, Util.strlen(other.chars));
      return this;
   }

   /**
    * Unlike append, leaves this string unchanged.
    */
   public final ShortString concat(short[] suffix) {
      ShortString result = new ShortString(this.chars);
      result.append(suffix);
      return result;
   }

   public final int indexOf(short c, int start) {
      int length = Util.strlen(this.chars);
      for (; start < length; ++start) {
         if (this.chars[start] == c) {
            return start;
         }
      }
      return -1;
   }

   /**
    * Shifts the tail left by count, the terminator included, and stops once it has copied the 0.
    * Deleting 1 entry at index 2 turns "en_us" into "enus".
    */
   public final void deleteRange(int start, int count) {
      do {
         this.chars[start] = this.chars[start + count];
      } while (this.chars[start++] != 0x0000);
   }

   /**
    * An index past the end is ignored, and one equal to the length appends. The shift starts at
    * length+1 so the terminator moves too, which is why room for length+1 is ensured.
    */
   public final void insertChar(int index, short value) {
      int length = Util.strlen(this.chars);
      if (index > length) {
         return;
      }
      this.ensureCapacity(length + 1);
      for (int j = length + 1; j > index; --j) {
         this.chars[j] = this.chars[j - 1];
      }
      this.chars[index] = value;
   }

   public final boolean equals(Object other) {
      return other instanceof ShortString ? this.contentEquals((ShortString)other) : false;
   }

   public final boolean contentEquals(ShortString other) {
      int length = Util.strlen(this.chars);
      if(Util.strlen(other.chars) != length) {
         return false;
      }

      for(int index = 0; index < length; ++index) {
         if(this.chars[index] != other.chars[index]) {
            return false;
         }
      }

      return true;
   }

   /**
    * multiplier starts at 10 to the power of the length and drops one place per character, so each
    * character is read once. For "-42" it goes 1000, then 100 on '-', 10 adding 40, 1 adding 2,
    * and the result is negated to -42. Any character other than '-' adds its offset from '0' times
    * its place.
    */
   public final int parseInt() {
      int length = Util.strlen(this.chars);
      int multiplier = 1;
      int pos = 0;
      int result = 0;
      int negative = 0;
      if(length == 0) {
         return 0;
      }

      for(int index = 0; index < length; index++) {
         multiplier *= 10;
      }

      do {
         short ch = this.chars[pos++];
         multiplier /= 10;
         if(ch == 45) {
            negative = 1;
         } else {
            result += multiplier * (ch - 48);
         }
      } while(multiplier != 1);

      if(negative != 0) {
         result = -result;
      }

      return result;
   }

   public final void setFrom(short[] source, int start, int length) {
      this.chars = null;
      this.chars = new short[length + 1];
      TextUtil.copy(this.chars, source, 0, start, length);
      this.chars[this.chars.length - 1] = 0;
   }

   private void ensureCapacity(int length) {
      if(length + 1 > this.chars.length) {
         short[] old = this.chars;
         // The new size is the next multiple of 16 above length+1: 16 for a length of 14, and 32
         // for a length of 15.
         this.chars = new short[(length + 1 >> 4) + 1 << 4];
         short[] grown = this.chars;
         int index = 0;

         while(true) {
            short ch = old[index];
            grown[index] = ch;
            if(ch == 0) {
               return;
            }

            index++;
         }
      }

   }
}
