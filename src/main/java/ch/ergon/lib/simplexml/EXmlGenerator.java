package ch.ergon.lib.simplexml;

/**
 * collection of static utility methods for generating xml.
 */
public class EXmlGenerator {
   private final static boolean debug = false;

   /**
    * takes a String and quotes all non ASCII chars and special
    * xml chars ( &amp; &apos; &quot; &gt; &lt; ) with &...;
    * used to generate OUTPUT data only !
    *
    * @param   str   string to quote all non ASCII chars and special xml chars
    *
    * @return  quoted String
    */
   public static String quoteXMLChars(String str) {
      StringBuffer s = new StringBuffer();

      char c[] = str.toCharArray();
        for (int i = 0;i < c.length;i++) {
         if (c[i] > 127) {
            s.append("&#x");
            char h = c[i];
            int t = 0;
            while ((h >>> t) > 15) {
               t += 4;
            }
            while (t >= 0) {
               int nibble = (h >>> t) & 15;
               if (nibble < 10) {
                  s.append((char)(48+nibble));
               } else {
                  s.append((char) (65 + nibble - 10));
               }
               t-= 4;
            }
            s.append(';');
         } else if (c[i] == '&') {
            s.append("&amp;");
         } else if (c[i] == '\'') {
            s.append("&apos;");
         } else if (c[i] == '"') {
            s.append("&quot;");
         } else if (c[i] == '<') {
            s.append("&lt;");
         } else if (c[i] == '>') {
            s.append("&gt;");
         } else s.append(c[i]);

      }
      return s.toString();
   }

   /**
    * takes a String and quotes all non ASCII chars, special
    * chars < 0x0020 and ( &amp; &apos; &quot; &gt; &lt; ) with &...;
    * used to generate OUTPUT data only !
    *
    * @param   str   string to quote all non ASCII chars and special xml chars
    *
    * @return  quoted String
    */
   public static String quoteSpecialChars(String str) {
      StringBuffer s = new StringBuffer();

      char c[] = str.toCharArray();
      for (int i = 0;i < c.length;i++) {
         if (c[i] < 0x0020) {
            s.append("&#");
            int a = c[i] / 10;
            int b = c[i] % 10;
            if (a > 0) s.append((char)('0' + a));
            s.append((char)('0' + b));
            s.append(';');
         } else if (c[i] >= 127) {
            s.append("&#x");
            char h = c[i];
            int t = 0;
            while ((h >>> t) > 15) {
               t += 4;
            }
            while (t >= 0) {
               int nibble = (h >>> t) & 15;
               if (nibble < 10) {
                  s.append((char)(48+nibble));
               } else {
                  s.append((char) (65 + nibble - 10));
               }
               t-= 4;
            }
            s.append(';');
         } else if (c[i] == '&') {
            s.append("&amp;");
         } else if (c[i] == '\'') {
            s.append("&apos;");
         } else if (c[i] == '"') {
            s.append("&quot;");
         } else if (c[i] == '<') {
            s.append("&lt;");
         } else if (c[i] == '>') {
            s.append("&gt;");
         } else s.append(c[i]);

      }
      return s.toString();
   }

   /**
    * takes a String and quotes all non ASCII chars, chars < 0x0020 
    * and Xml spec. chars ( &amp; &apos; &quot; &gt; &lt; ) with &...;
    * used to generate OUTPUT data only !
    *
    * @param   str   string to quote all non ASCII chars and special xml chars
    * @param   b   Byte array where converted string will be written
    * @param   pos Position where the conversion should begin in byte array.
    *
    * @return  position in byte[] after the last byte written.
    */
   public static int quoteSpecialChars(String str, byte[] b, int pos) {
      char c[] = str.toCharArray();
      for (int i = 0;i < c.length;i++) {
         if (c[i] < 0x0020) {
            b[pos++] = '&';
            b[pos++] = '#';
            int a = c[i] / 10;
            int bb = c[i] % 10;
            if (a > 0) b[pos++] = (byte)('0' + a);
            b[pos++] = (byte)('0' + bb);
            b[pos++] = ';';
         } else if (c[i] >= 127) {
            b[pos++] = '&';
            b[pos++] = '#';
            b[pos++] = 'x';
            char h = c[i];
            int t = 0;
            while ((h >>> t) > 15) {
               t += 4;
            }
            while (t >= 0) {
               int nibble = (h >>> t) & 15;
               if (nibble < 10) {
                  b[pos++] = (byte)(48+nibble);
               } else {
                  b[pos++] = (byte) (65 + nibble - 10);
               }
               t-= 4;
            }
            b[pos++] = ';';
         } else if (c[i] == '&') {
            b[pos++] = '&';
            b[pos++] = 'a';
            b[pos++] = 'm';
            b[pos++] = 'p';
            b[pos++] = ';';
         } else if (c[i] == '\'') {
            b[pos++] = '&';
            b[pos++] = 'a';
            b[pos++] = 'p';
            b[pos++] = 'o';
            b[pos++] = 's';
            b[pos++] = ';';
         } else if (c[i] == '"') {
            b[pos++] = '&';
            b[pos++] = 'q';
            b[pos++] = 'u';
            b[pos++] = 'o';
            b[pos++] = 't';
            b[pos++] = ';';
         } else if (c[i] == '<') {
            b[pos++] = '&';
            b[pos++] = 'l';
            b[pos++] = 't';
            b[pos++] = ';';
         } else if (c[i] == '>') {
            b[pos++] = '&';
            b[pos++] = 'g';
            b[pos++] = 't';
            b[pos++] = ';';
         } else b[pos++] = (byte)c[i];

      }
      return pos;
   }


}
