/*
 * Parses XML held as bytes with one forward cursor and reports what it finds to caller-supplied
 * EXmlTag callbacks. The public parse skips leading processing instructions, comments, doctype and
 * text, then hands the first element to the recursive private parse. That method reads attributes
 * through readAttribute and child tokens through readContent until the matching closing tag. Both
 * readers advance _dataPos and collect decoded text in the shared _nextTokenValue buffer through
 * getChar, and getNextTokenValue empties that buffer before the next token is read. Each byte
 * becomes one char, with no multibyte decoding.
 */
package ch.ergon.lib.simplexml;

public class EXmlParser {

   private final static boolean DEBUG = false;
   private final static boolean TIME = false;
   private final static boolean STATS = false;

   /**
    * Bytes up to SPC count as whitespace; byte is signed, so bytes 0x80 and above also fall at or
    * below SPC in these tests.
    */
   private static final byte SPC = 32;
   private static final byte TAB = (byte)'\t';
   private static final byte CR = (byte)'\r';
   private static final byte LF = (byte)'\n';

   private static final int UNDEFINED = -1;

   /**
    * Token kinds are stored in _nextToken; both parse methods skip the text of any kind other than
    * TAG, TAGEND, ATTRIBUTE and CONTENT.
    */
   private static final int TAG = 1;         // <abc
   private static final int TAGEND = 2;      // />, > or </abc>
   private static final int ATTRIBUTE = 4;
   private static final int CONTENT = 5;
   private static final int PI = 100;
   private static final int COMMENT = 101;
   private static final int DOCTYPE = 102;

   /**
    * _nextToken is the kind of the last token read, and _nextTokenValue is its decoded text, which
    * grows until getNextTokenValue empties it.
    */
   private int  _nextToken;
        private StringBuffer _nextTokenValue = new StringBuffer();
   private String  _attributeName;
      /**
       * Set when readAttribute meets '/', marking a self-closing element; parse reads it before a
       * nested call can overwrite it.
       */
      private boolean  _tagEndSingle = false;

   /**
    * The read cursor lives in fields, so one instance can run only one parse at a time.
    */
   private byte[]  _data;
   private int      _dataPos;

   /**
    * Returns the position just past the root element's closing tag, or pos unchanged if no element
    * is found or a checked throwable is caught; running off the array end surfaces as a rethrown
    * runtime exception.
    */
   public int parse(byte[] data, int pos, EXmlTag root) {
      long startTime = 0;

      _data = data;
      _dataPos = pos;

      try { // to avoid wrong pos if we have an error

         // Each pass empties the previous token's text first, so leading text, comments, PIs and
         // doctype are read and dropped.
         do {
            getNextTokenValue();
            readContent();
         } while ((_nextToken == PI) || (_nextToken == CONTENT) || (_nextToken == COMMENT) || (_nextToken == DOCTYPE));

         if (_nextToken == TAG) {
            String tagName = getNextTokenValue();
            parse(root.addSubTag(tagName), tagName);
            pos = _dataPos;
         }

      } catch (Throwable t) {
         System.err.println("### Error parsing data at pos " + _dataPos);
         System.err.println("### " + t.getMessage());
         System.err.println();

         // Shows up to 80 bytes on each side of the failing position, with the arrow at that
         // position.
         System.err.println(getPiece(_data, _dataPos - 80, _dataPos) +
         "<--- " + getPiece(_data, _dataPos, _dataPos + 80));

         // Unchecked throwables propagate after the report; anything else is printed and pos is
         // returned.
         if (t instanceof RuntimeException)
            throw (RuntimeException)t;

         if (t instanceof Error)
            throw (Error)t;

         t.printStackTrace();
      }

      return pos;
   }

   public int parse(char[] data, int pos, EXmlTag root) {
      // Each char is cut to its low 8 bits, so 'é' (0xE9) survives but chars above 255 lose their
      // high byte.
      byte[] b = new byte[data.length - pos];

      for (int i = 0;i < b.length;i++) {
            b[i] = (byte)(data[i+pos]&0xff);
      }
      // The returned position counts from pos, not from the start of data.
      return parse(b, 0, root);
   }

   private void parse(EXmlTag root, String tagName) {
      // A null handler from addSubTag still consumes the subtree, but into a tag that ignores
      // everything.
      if (root == null) {
         root = new EXmlDefaultTag();
      }

      readAttribute();
      while (_nextToken != TAGEND) {
         if (_nextToken != ATTRIBUTE) throw new RuntimeException("expected ATTRIBUTE not found");
          root.addAttribute(_attributeName, getNextTokenValue());

         readAttribute();
      }
      // Callback order per element is attributes, finishAttributes, then content and subtags in
      // document order, then finishTag.
      root.finishAttributes();

            // A self-closing element has no content and no closing tag to match.
            if (!_tagEndSingle) {
         readContent();
         while (_nextToken != TAGEND) {
            if (_nextToken == TAG) {
                  String t = getNextTokenValue();
               parse(root.addSubTag(t), t);
            } else if (_nextToken == CONTENT) {
                  root.addContent(getNextTokenValue());
                  } else {
                  getNextTokenValue(); // the text of a comment or PI is dropped
                  }
                  readContent();
         }
         // readContent left the closing tag's name in the buffer.
         String tmp = getNextTokenValue();
         if (!tmp.equals(tagName)) {
            throw new RuntimeException("wrong closing tag: '"+tmp+"' opening tag: '"+tagName+"'");
         }
            }
      root.finishTag();
   }

   private void readAttribute() {
      // '/' is taken as the start of "/>", so two bytes are skipped.
      if (_data[_dataPos] == '/') {
         _nextToken = TAGEND;
         _tagEndSingle=true;
         _dataPos++;
         _dataPos++;

      } else if (_data[_dataPos] == '>') {
         _nextToken = TAGEND;
         _tagEndSingle = false;
         _dataPos++;
      } else {
         _nextToken = ATTRIBUTE;
         // The name is everything up to '=', decoded through getChar.
         while (_data[_dataPos] != '=') {
          getChar();
         }
         _attributeName = getNextTokenValue();

         // Skips '='.
         _dataPos++;
         // opening quote; the value runs up to the same quote char
         byte nextChar = _data[_dataPos++];

         while (_data[_dataPos] != nextChar) {
          getChar();
         }
                // Skips the closing quote and the whitespace after it, leaving the cursor on the
                // next attribute, '/' or '>'.
                _dataPos++;
                while (_data[_dataPos] <= SPC) _dataPos++;
      }
   }

   private void readContent() {
      if (_data[_dataPos] != '<') {
         _nextToken = CONTENT;
         // Text ends at the next '<', which is left for the following call.
         while (_data[_dataPos] != '<') {
            getChar();
         }
      } else { // '<'
         _dataPos++;
         if (_data[_dataPos] == '/') {
            _nextToken = TAGEND;
                _dataPos++;
            // The closing tag's name ends at whitespace or '>', and anything after it up to '>' is
            // skipped.
            while ((_data[_dataPos] > SPC) && (_data[_dataPos] != '>')) {

               getChar();
            }
            while (_data[_dataPos] != '>') {
               _dataPos++;
            }
                _dataPos++; // '>'
         } else if (_data[_dataPos] == '?') {
            _nextToken = PI;
                _dataPos++; // '?'
                // A PI ends at the first "?>"; its text is collected but callers drop it.
                while ((_data[_dataPos] != '?') || (_data[_dataPos+1] != '>')) {
               getChar();
                }
                _dataPos += 2; // '?>'
         } else if (_data[_dataPos] == '!') {
                _dataPos++;
                if ((_data[_dataPos] == '-') && (_data[_dataPos+1] == '-')) {
               _nextToken = COMMENT;
                _dataPos += 2; // '--'
                // A comment ends at the first "-->".
                while ((_data[_dataPos] != '-') || (_data[_dataPos+1] != '-') || (_data[_dataPos+2] != '>')) {
               getChar();
              }
                _dataPos += 3; // '-->'
            } else if (_data[_dataPos] == '[') {
               // <![CDATA[...]]> is content, taken as it stands
               _nextToken = CONTENT;
               // CDATA bytes are copied raw, so '&' inside is not decoded.
               _dataPos += 7; // '[CDATA['
               while ((_data[_dataPos] != ']') || (_data[_dataPos+1] != ']') || (_data[_dataPos+2] != '>')) {
                  _nextTokenValue.append((char)(_data[_dataPos++]&0xff));
               }
               _dataPos += 3; // ']]>'
            } else {
               // <!DOCTYPE, and the not yet implemented <!ELEMENT and <!ENTITY, are skipped up to '>'
               _nextToken = DOCTYPE;
               while (_data[_dataPos] != '>') {
                  getChar();
               }
               _dataPos++;
            }
         } else {
            // The name ends at whitespace, '/' or '>'; the whitespace skip then leaves the cursor
            // where readAttribute expects it.
            _nextToken = TAG;
            // read tag name

            while ((_data[_dataPos] > SPC) && (_data[_dataPos] != '/') && (_data[_dataPos] != '>')) {
               getChar();
            }

                while (_data[_dataPos] <= SPC) _dataPos++; // to get at tag-end
         }
      }
   }

   /**
    * Consumes one byte, or a whole entity reference, and appends the single char it stands for;
    * "&#x41;" gives 4*16+1 = 65, which is 'A', and "&#10;" gives 10.
    */
   private void getChar() {
      byte nextChar = _data[_dataPos++];
      if (nextChar == '&') {
         if (_data[_dataPos] == '#') {
            int i = 0;
            if (_data[_dataPos+1] == 'x') {
               _dataPos += 2;
               while (_data[_dataPos] != ';') {
                  // Hex digits are told apart by range: up to '9' is a digit, up to 'F' is
                  // uppercase, and the rest is taken as lowercase.
                  if (_data[_dataPos] <= '9') {
                     i = (i * 16) + (_data[_dataPos] - '0');
                  } else   if (_data[_dataPos] <= 'F') {
                     i = (i * 16) + (_data[_dataPos] - 'A') + 10;
                  } else {
                     i = (i * 16) + (_data[_dataPos] - 'a') + 10;
                  }
                  _dataPos++;
               }
            } else {
               _dataPos++;
               while (_data[_dataPos] != ';') {
                  i = (i * 10) + (_data[_dataPos++] - '0');
               }
            }
            _dataPos++;            // ';'
            // The cast keeps only the low 16 bits of the accumulated value.
            char newChar = (char) i;
                _nextTokenValue.append(newChar);
         } else if ((_data[_dataPos] == 'a') && (_data[_dataPos+1] == 'm') && (_data[_dataPos+2] == 'p') && (_data[_dataPos+3] == ';')) {
            _dataPos+=4;
            _nextTokenValue.append('&');
         } else if ((_data[_dataPos] == 'a') && (_data[_dataPos+1] == 'p') && (_data[_dataPos+2] == 'o') && (_data[_dataPos+3] == 's') && (_data[_dataPos+4] == ';')) {
            _dataPos+=5;
            _nextTokenValue.append("'");
         } else if ((_data[_dataPos] == 'q') && (_data[_dataPos+1] == 'u') && (_data[_dataPos+2] == 'o') && (_data[_dataPos+3] == 't') && (_data[_dataPos+4] == ';')) {
            _dataPos+=5;
            _nextTokenValue.append('"');
         } else if ((_data[_dataPos] == 'l') && (_data[_dataPos+1] == 't') && (_data[_dataPos+2] == ';')) {
            _dataPos+=3;
            _nextTokenValue.append('<');
         } else if ((_data[_dataPos] == 'g') && (_data[_dataPos+1] == 't') && (_data[_dataPos+2] == ';')) {
            _dataPos+=3;
            _nextTokenValue.append('>');
         } else {
            // Only amp, apos, quot, lt, gt and numeric references are accepted after '&'.
            throw new RuntimeException("illegal use of & at "+_dataPos);
         }
      }  else {
         _nextTokenValue.append((char)(nextChar&0xff));
      }

   }

   /**
    * Returns the collected text and clears the buffer, so the next token starts empty.
    */
   private String getNextTokenValue() {
         String tmp = _nextTokenValue.toString();
         _nextTokenValue.setLength(0);

         return tmp;
   }

   /**
    * Bounds are clamped to the buffer, so a failure at position 30 shows bytes 0 to 30 before the
    * marker; bytes are decoded with the platform default charset.
    */
   private static String getPiece(byte buf[], int start, int end) {
      start = Math.min(Math.max(0, start), buf.length);
      end = Math.min(Math.max(0, end), buf.length);
      byte[] b = new byte[end - start];
      System.arraycopy(buf, start, b, 0, end - start);
      return new String(b);
   }
}
