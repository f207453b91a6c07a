/*
 * Wraps the parsed Commons CLI result, so callers can query flags and leftover arguments without
 * touching that library's types.
 */
package NorriTor;

/**
 * The options and arguments given on the command line.
 */
public class CommandLineOptions {

	private final org.apache.commons.cli.CommandLine parsed;

	CommandLineOptions(org.apache.commons.cli.CommandLine parsed) {
		this.parsed = parsed;
	}

	public boolean hasOption(String name) {
		return parsed.hasOption(name);
	}

	public String[] getArgs() {
		return parsed.getArgs();
	}
}
