package ch.ergon.lib.layout;

/**
 * This interface serves for marking an ELayoutParser.
 * Parsers are obtained from the <code>ELayoutParserRegistry</code> for
 * layouts and components.
 *
 */
public interface ELayoutParser {
    // marker interface
}
