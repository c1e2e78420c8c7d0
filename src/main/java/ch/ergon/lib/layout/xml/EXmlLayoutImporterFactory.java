/*
 * Hands out an XML importer only for layout names ending in .xml and returns null for any other
 * name.
 */
package ch.ergon.lib.layout.xml;

import ch.ergon.lib.layout.ELayoutImporter;
import ch.ergon.lib.layout.ELayoutImporterFactory;

public class EXmlLayoutImporterFactory implements ELayoutImporterFactory {

	@SuppressWarnings("unused")
	public ELayoutImporter getImporterFor(String layoutName, boolean createMissingFile) {
		if (layoutName.endsWith(".xml"))
			return new EXmlLayoutImporter(layoutName, createMissingFile);
		else
			return null;
	}

}
