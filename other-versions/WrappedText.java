/**
 * Displays a ShortString in a font, either as one line or wrapped to the widget's width.
 * layoutLines breaks the text using character flags and font widths, storing line starts and
 * per-line pixel widths, and when wrapping it resizes the widget's height to fit. setText, setFont
 * and load rerun the layout, adding a whole-text measure when wrap is off, and checkLayout reruns
 * it after a width change. drawLines draws each visible line aligned within the width, telling the
 * font through ctx.noClip which lines lie fully inside the clip.
 */
public final class WrappedText extends Widget {
   public ShortString text;
   /**
    * Has one more entry than lineCount, the last being the text length, so line i spans
    * lineStarts[i] up to lineStarts[i+1].
    */
   public short[] lineStarts;
   public short lineCount;
   /**
    * Holds each line's width in pixels, which drawLines passes to Util.alignOffset.
    */
   public short[] lineAligns;
   /**
    * Line drawn at the widget's own top y.
    */
   public short scrollLine;
   public boolean wrap;
   /**
    * Width used by the last wrapping layout; checkLayout compares it with width to lay the text
    * out again after a resize.
    */
   public short cachedWidth;
   public Widget font;
   public byte align = 0;

   public WrappedText() {
      super(14);
      this.text = new ShortString();
      this.lineCount = 1;
   }

   public final void refresh() {
      if(this.noClip != 0 && this.wrap) {
         this.invalidate();
      }

      super.refresh();
   }

   public final void checkLayout() {
      if(this.wrap && this.cachedWidth != this.width) {
         this.layoutLines();
      }

   }

   public final void setText(ShortString text) {
      this.text = text;
      this.layoutLines();
      if(!this.wrap) {
         this.measureLines(true);
      }

      short line;
      if(0 >= this.lineCount && this.lineCount > 0) {
         line = (short)(this.lineCount - 1);
      } else {
         line = 0;
      }

      this.scrollLine = line;
      this.invalidate();
   }

   /**
    * Needs a nonzero width and a font, otherwise nothing changes. Without wrap it only sets
    * lineCount to 1, leaving lineStarts as they were. With wrap it scans the text once,
    * remembering the last break point, the width up to it and a fallback point, and ends the line
    * there when the next character would overflow.
    */
   private void layoutLines() {
      short width = this.width;
      Widget font = this.font;
      if(width != 0 && font != null) {
         if(!this.wrap) {
            this.lineCount = 1;
            return;
         }

         // slots[0] of this holder collects (line start, line width) pairs
         Widget pairs = new Widget(128, 128, 21);
         ShortString text = this.text;
         Widget measureFont = this.font;
         short pos = 0;
         short breakPos = -1;
         int fallbackWidth = 0;
         short fallbackPos = -1;
         int lineWidth = 0;
         int breakWidth = 0;
         short line = 1;
         Util.ensurePairs(pairs, 2);
         TextUtil.setPairFirst(pairs, 0, 0);
         short ch;
         int nextFlags = TextUtil.charFlags(ch = text.chars[0]);

         while(ch != 0) {
            short current = ch;
            int flags = nextFlags;
            short next = text.chars[pos + 1];
            ch = next;
            nextFlags = TextUtil.charFlags(next);
            int canBreak = 0;
            // Flag 8 allows a break after this character, and flag 4 allows one only when the next
            // character has flag 2. Flag 0x20 marks a fallback used when there is no break point,
            // and flag 0x10 forces a new line.
            if((flags & 8) != 0) {
               canBreak = 1;
            } else if((flags & 4) != 0) {
               canBreak = (nextFlags & 2) != 0 ? 1 : 0;
            }

            if(canBreak != 0) {
               breakPos = pos;
               breakWidth = lineWidth;
            }

            if((flags & 0x20) != 0) {
               fallbackPos = pos;
               fallbackWidth = lineWidth;
            }

            int newLine = 0;
            if((flags & 0x10) != 0) {
               newLine = 1;
            } else {
               int addNext;
               if(canBreak == 0) {
                  addNext = (nextFlags & 2) != 0 ? 0 : 1;
               } else {
                  addNext = 1;
               }

               // The next character's width is counted too, unless the current one cannot break
               // and the next has flag 2. A line that is exactly full still breaks unless the next
               // character has flag 8.
               int needed = lineWidth + measureFont.charWidth(current, lineWidth == 0, addNext == 0);
               if(addNext != 0) {
                  needed += measureFont.charWidth(next, false, true);
               }

               // A character first on its line with no break point stays there, however wide: a
               // break before it would leave the line empty and scan it again.
               if(lineWidth == 0 && breakPos == -1 && fallbackPos == -1) {
                  newLine = 0;
               } else if(needed > width) {
                  newLine = 1;
               } else if(needed == width) {
                  newLine = (nextFlags & 8) == 0 ? 1 : 0;
               }
            }

            if(newLine == 0) {
               lineWidth += measureFont.charWidth(current, lineWidth == 0, false);
            } else {
               // breakWidth was taken before the break character was measured, so a break
               // character without flag 8 has its width added here.
               if(breakPos != -1) {
                  short breakChar = text.chars[breakPos];
                  if((TextUtil.charFlags(breakChar) & 8) == 0) {
                     breakWidth += measureFont.charWidth(breakChar, false, true);
                  }
               }

               short lastChar = 0;
               if(breakPos == -1 && fallbackPos != -1) {
                  breakPos = fallbackPos;
                  breakWidth = fallbackWidth;
               }

               // With neither a break point nor a fallback point, the line ends at the previous
               // character and the current one starts the next line.
               if(breakPos == -1) {
                  breakPos = (short)(pos - 1);
                  breakWidth = lineWidth;
                  lastChar = text.chars[breakPos];
               } else if(breakPos > 0) {
                  lastChar = text.chars[breakPos - 1];
               }

               fallbackPos = -1;
               fallbackWidth = 0;
               // Swaps the last character's plain width for its width with the third argument
               // true.
               int plainWidth = measureFont.charWidth(lastChar, breakWidth == 0, false);
               breakWidth += measureFont.charWidth(lastChar, breakWidth == 0, true) - plainWidth;
               Util.ensurePairs(pairs, line + 1);
               TextUtil.setPairSecond(pairs, line - 1, breakWidth);
               TextUtil.setPairFirst(pairs, line, breakPos + 1);
               line++;
               // pos++ below then resumes at breakPos+1, the new line's start: a break at 5 starts
               // the next line at 6, and characters after 5 are measured again.
               pos = breakPos;
               nextFlags = TextUtil.charFlags(ch = text.chars[breakPos + 1]);
               breakPos = -1;
               lineWidth = 0;
            }

            pos++;
         }

         // After the loop pos equals the text length, because the loop stops when the entry at pos
         // is the terminator.
         if(pos > 0) {
            short lastChar = text.chars[pos - 1];
            int before = lineWidth;
            int endWidth = measureFont.charWidth(lastChar, lineWidth == 0, true);
            lineWidth = before + (endWidth - measureFont.charWidth(lastChar, lineWidth == 0, false));
         }

         // Closes the last line with its width and records the text length as the final start,
         // giving line+1 starts for line lines.
         Util.ensurePairs(pairs, line + 1);
         TextUtil.setPairSecond(pairs, line - 1, lineWidth);
         TextUtil.setPairFirst(pairs, line, pos);
         short count = line;
         short[] starts = new short[line + 1];

         for(int index = 0; index <= count; index++) {
            starts[index] = (short)((int[])pairs.slots[0])[index * 2 + 0];
         }

         short[] widths = new short[count];

         for(int index = 0; index < count; index++) {
            widths[index] = (short)((int[])pairs.slots[0])[index * 2 + 1];
         }

         this.lineStarts = starts;
         this.lineAligns = widths;
         this.cachedWidth = width;
         this.lineCount = count;
         short lineHeight = (short)font.fontHeight();
         short spacing = (short)font.lineSpacing();
         // Height is lineCount times the font height plus spacing, less one spacing, so 3 lines of
         // height 10 with spacing 2 give 34.
         this.setSize(width, (short)((lineHeight + spacing) * this.lineCount - spacing));
      }
   }

   /**
    * Stores the whole text's width as entry 0 of a new lineAligns sized to lineCount. setText,
    * setFont and load call it only when wrap is off, where layoutLines keeps lineCount at 1.
    */
   public final void measureLines(boolean last) {
      Widget font = this.font;
      ShortString text = this.text;
      if(text != null && font != null && (!this.wrap || this.lineStarts != null)) {
         short[] widths = new short[this.lineCount];
         widths[0] = (short)font.stringWidth(text, 0, Util.strlen(text.chars), last);
         this.lineAligns = widths;
      }
   }

   public final void setFont(Widget font) {
      if(this.font != font) {
         this.font = font;
         this.layoutLines();
         if(!this.wrap) {
            this.measureLines(true);
         }

         this.invalidate();
      }
   }

   /**
    * Reads must follow the stored order: base fields, text, font, align, one skipped value, then
    * wrap. Layout runs last because it depends on wrap.
    */
   public final void load(Widget reader) {
      super.load(reader);
      this.text = null;
      this.text = (ShortString)reader.readObject((byte)1, false, false);
      this.font = (Widget)reader.readObject((byte)5, false, false);
      this.align = reader.readByte();
      reader.skipValue();
      this.wrap = reader.readBoolean();
      this.layoutLines();
      if(!this.wrap) {
         this.measureLines(true);
      }

   }

   /**
    * Nothing is drawn for empty text or without a font. Wrapped text with more than one line is
    * drawn line by line, and anything else is drawn in one call at its aligned x.
    */
   public final void drawLines(Widget ctx) {
      ShortString text = this.text;
      Widget font = this.font;
      int empty;
      if(text.chars[0] == 0) {
         empty = 1;
      } else {
         empty = 0;
      }

      if(empty == 0 && font != null) {
         if(this.wrap && this.lineCount > 1) {
            short[] starts = this.lineStarts;
            short count = this.lineCount;
            short x = this.x;
            short y = this.y;
            short width = this.width;
            short height = this.height;
            short firstLine = this.scrollLine;
            byte align = this.align;
            short[] widths = this.lineAligns;
            if(font == null) {
               return;
            }

            int fontHeight = font.fontHeight();
            int firstStep = fontHeight;
            int lineStep = fontHeight + font.lineSpacing();
            short screenX = (short)(x + ctx.originX);
            short originY = ctx.originY;
            short screenY = (short)(y + originY);
            // on the drawing context, y, width, clipWidth and x hold the clip rectangle
            int insideX;
            if(screenX >= ctx.y && (short)(screenX + width - 1) <= (short)(ctx.y + ctx.clipWidth - 1)) {
               insideX = 1;
            } else {
               insideX = 0;
            }

            short clipTop = ctx.width;
            short clipBottom = (short)(ctx.width + ctx.x - 1);
            short bottom = (short)(screenY + height - 1);
            // hidden counts the widget's rows above the clip top, and whole lines are skipped once
            // more than one font height is hidden. With font height 10 and spacing 2, 30 hidden
            // rows give firstLine + 1 + 20/12 = firstLine + 2, the line covering rows 24 to 33.
            int hidden = clipTop - screenY;
            int line = firstLine;
            int top = screenY;
            if(hidden > 0) {
               top = screenY + hidden;
               if(hidden > fontHeight) {
                  line = firstLine + 1 + (hidden - fontHeight) / lineStep;
                  firstStep = lineStep;
               }
            }

            if(line > count - 1) {
               return;
            }

            short visibleBottom = bottom;
            if(bottom > clipBottom) {
               visibleBottom = clipBottom;
            }

            int skipped = (line - firstLine) * lineStep;
            short drawY = (short)(screenY - ctx.originY + skipped);
            int topLimit = top - originY;
            int bottomLimit = visibleBottom - originY;
            int index = line;
            int lineTop = y + skipped;
            int lineBottom = lineTop + firstStep;

            // A line gets noClip 1 only when it lies fully inside the clip in both directions.
            // Lines are drawn until the text ends or the next line starts below the visible
            // bottom.
            do {
               int inside;
               if(insideX != 0 && lineTop >= topLimit && lineBottom - 1 <= bottomLimit) {
                  inside = 1;
               } else {
                  inside = 0;
               }

               ctx.noClip = (short)inside;
               int length = starts[index + 1] - starts[index];
               font.drawString(ctx, text, (short)(x + Util.alignOffset(align, width, widths[index])), drawY, starts[index], length);
               drawY += lineStep;
               index++;
               lineTop = lineBottom;
               lineBottom += lineStep;
            } while(index < count && lineTop <= bottomLimit);

            ctx.noClip = 0;
            return;
         }

         short x = this.x;
         short y = this.y;
         short width = this.width;
         short height = this.height;
         byte align = this.align;
         int length = Util.strlen(this.text.chars);
         short textWidth = this.lineAligns[0];
         if(text.chars[0] == 0) {
            return;
         }

         short screenX = (short)(x + ctx.originX);
         short screenY = (short)(y + ctx.originY);
         short clipX = ctx.y;
         short clipY = ctx.width;
         short clipWidth = ctx.clipWidth;
         short clipHeight = ctx.x;
         // Text fully inside the clip sets noClip, and text partly inside is drawn with clipping.
         // Text with no overlap at all returns before drawing.
         if(screenX >= clipX && screenY >= clipY && (short)(screenX + width - 1) <= (short)(clipX + clipWidth - 1)
               && (short)(screenY + height - 1) <= (short)(clipY + clipHeight - 1)) {
            ctx.noClip = 1;
         } else if(!Util.intersects(clipX, clipY, clipWidth, clipHeight, screenX, screenY, width, height)) {
            return;
         }

         font.drawString(ctx, text, (short)(x + Util.alignOffset(align, width, textWidth)), y, 0, length);
         ctx.noClip = 0;
      }
   }
}
