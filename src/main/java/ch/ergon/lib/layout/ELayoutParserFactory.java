package ch.ergon.lib.layout;

/**
 * This interface is needed to get a parser object for an ELayout or ElayoutComponent.
 * It will work on the specified data.
 *
 */
public interface ELayoutParserFactory {
    /** Returns the layout parser for parsing a specified layout
     *  @param layoutType the ID of the parser that can parse the specifieded
     *                   type
     *  @param layout layout that is to be parsed
     *  @return <code>ELayoutParser</code> for specified type of 
     *  <code>ELayout</code> or <code>null</code>
     */
    ELayoutParser getLayoutParser(String layoutType, ELayout layout);
    /** Returns the component (non layout) parser for parsing an ELayoutElement
     *  @param componentType the ID of the parser that can parse the specifieded
     *                   type
     *  @param component component that is to be parsed
     *  @return <code>ELayoutParser</code> for specified type of 
     *  <code>ElayoutElement</code> that is not an <code>Elayout</code>
     *  or <code>null</code>
     */
    ELayoutParser getComponentParser(String componentType, 
                                                EComponentDescriptor component);
}
