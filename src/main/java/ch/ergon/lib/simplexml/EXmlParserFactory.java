/*
 * Creates parsers; each makeParser call returns a new one with its own cursor state.
 */
package ch.ergon.lib.simplexml;

public class EXmlParserFactory {

    private final static boolean DEBUG = false;

    public static EXmlParserFactory newInstance() {
        return new EXmlParserFactory();
    }

    public EXmlParser makeParser() {
        return new EXmlParser();
    }

}
