/*
 * Receives parse callbacks per element; addSubTag may return null to skip that child's callbacks.
 */
package ch.ergon.lib.simplexml;

public interface EXmlTag {

    public void addAttribute(String name, String value);

    public void finishAttributes();

    public void addContent(String content);

    public EXmlTag addSubTag(String name);

    public void finishTag();

}
