package ch.ergon.lib.layout;

/** Registry for ELayoutParserFactory's that are the source of ELayoutParser's.
 *
 */
public class ELayoutParserRegistry {

    private final static boolean DEBUG = !true;

    /**
     * Replaced by a larger copy on each registration, never changed in place.
     */
    private static ELayoutParserFactory[] _factories = new ELayoutParserFactory[0];

    /** Adds a parser factory. Factories are tried in the order in which
     *  they were registered.
     */
    public static void addLayoutParserFactory(ELayoutParserFactory factory) {
        // Rejecting null here lets the lookups call every factory without a check.
        if (factory == null) {
            throw new NullPointerException("factory must not be null");
        }
        ELayoutParserFactory[] temp =
            new ELayoutParserFactory[_factories.length + 1];
        System.arraycopy(_factories, 0, temp, 0, _factories.length);
        temp[_factories.length] = factory;
        _factories = temp;
    }

    /** Returns the layout parser for parsing a specified layout
     *  @param layoutType the ID of the parser that can parse the specifieded
     *                   type
     *  @param layout layout that is to be parsed
     *  @return <code>ELayoutParser</code> for specified type of 
     *  <code>ELayout</code> or <code>null</code>
     */
    public static ELayoutParser getLayoutParser(
        String layoutType,
        ELayout layout) {
        ELayoutParser parser = null;
        // Stops at the first factory that returns a parser, in registration order; the result is
        // null if none does or none is registered.
        for (int i = 0; i < _factories.length && parser == null; i++) {
            parser = _factories[i].getLayoutParser(layoutType, layout);
        }
        return parser;
    }
    /** Returns the component (non layout) parser for parsing an ELayoutElement
     *  @param componentType the ID of the parser that can parse the specifieded
     *                   type
     *  @param element component that is to be parsed
     *  @return <code>ELayoutParser</code> for specified type of 
     *  <code>ElayoutElement</code> that is not an <code>Elayout</code>
     *  or <code>null</code>
     */
    public static ELayoutParser getComponentParser(
        String componentType,
        EComponentDescriptor element) {
        ELayoutParser parser = null;
        // Same first-match rule as getLayoutParser.
        for (int i = 0; i < _factories.length && parser == null; i++) {
            parser = _factories[i].getComponentParser(componentType, element);
        }
        return parser;
    }

}
