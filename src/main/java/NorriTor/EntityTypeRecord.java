package NorriTor;

/**
 * A schema record that also carries its entity type.
 *
 */
public class EntityTypeRecord extends SchemaRecord
{
	/**
	 * Stays "" only with the no-arg constructor; the metadata constructor stores whatever meta
	 * returns for "EntityType".
	 */
	private String entityType = "";
	
	/**
	 * Creates an empty record.
	 */
	public EntityTypeRecord()
	{
	}
	
	/**
	 * Creates a record from the supplied metadata.
	 * @param catalog The catalog for the entity in the schema.
	 * @param meta The metadata object which supplies the properties for this entity.
	 */
	public EntityTypeRecord(String catalog, MetadataSet meta)
	{
		super(catalog, meta);
		this.entityType = meta.getString("EntityType");
	}
	
	/**
	 * Gets the entity type.
	 * @return The entity type.
	 */
	public String getEntityType() { return this.entityType; }

	@Override
	public Object clone() throws CloneNotSupportedException {	
		return super.clone();
	}
}
