package ch.ergon.lib.simplexml;

/**
 * DefaultTag implementation for basic xml parsing.
 * Ignores all attributes, content and subtags it is given.
 */
public class EXmlDefaultTag implements EXmlTag {
   private final static boolean DEBUG = false;

   public void addAttribute(String name, String value) {
   }

   public void finishAttributes() {
   }

   public void addContent(String content) {
   }

   public EXmlTag addSubTag(String name) {
      return null;
   }

   public void finishTag() {
   }
}
