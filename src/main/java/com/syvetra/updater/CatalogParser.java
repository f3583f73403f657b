/*
 * Turns catalog XML from a file path or an input stream into a Catalog.
 */
package com.syvetra.updater;

import java.io.InputStream;

public interface CatalogParser {

    Catalog parseCatalogFile(String filepath);

    Catalog parseCatalogStream(InputStream input);
}
