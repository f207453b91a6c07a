/*
 * Holds a catalog name, which is "" unless the constructor is given one.
 */
package NorriTor;

/**
 * A record of the schema: an entity in its catalog.
 */
public class SchemaRecord implements Cloneable {
	protected String catalog = "";

	public SchemaRecord() {
	}

	public SchemaRecord(String catalog, MetadataSet meta) {
		this.catalog = catalog;
	}
}
