/*
 * Base query that keeps the connection url and user it was built with. When the global
 * AltQueryProcessor setting is non-empty, it splits the setting on ';' and registers the entries
 * with the engine's processor registry, before any subclass constructor code runs.
 */
package NorriTor;

/**
 * Base class for queries that register the alternative query processors
 * listed in the AltQueryProcessor setting.
 */
abstract class AltQueryBase extends BaseQuery
{
	protected String url;
	protected String user;
	protected QueryProcessor processor;
	public AltQueryBase(String url, String user)
			throws Exception
	{
		super(url, user);
		this.url = url;
		this.user = user;
		String proc = DriverSettings.global.getValue("AltQueryProcessor");
		// An empty setting skips registration entirely, leaving the registry as the base query
		// built it.
		if (proc.length() > 0)
		{
			String[] procs = CodecUtil.split(proc, true, ';');
			super.getEngine().getProcessorRegistry().register(procs);
		}
	}
	protected void setProcessor(QueryProcessor processor)
	{
		this.processor = processor;
	}
	protected String getUrl()
	{
		return this.url;
	}
	protected String getUser()
	{
		return this.user;
	}
	
}
