/*
 * Parses the command line into three flags plus the leftover arguments. It then starts a daemon
 * with the first leftover argument as its resource folder.
 */
package NorriTor;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * The driver's command line: --nodeid, --version, --license, or no option to run the daemon.
 */
public class CommandLine {

	public static final String NODE_ID = "nodeid";
	public static final String VERSION = "version";
	public static final String INSTALL_LICENSE = "license";

	public static CommandLineOptions parse(String[] args) throws Exception {
		Options options = new Options();
		options.addOption(Option.builder().longOpt(NODE_ID).desc("print this machine's node id").get());
		options.addOption(Option.builder().longOpt(VERSION).desc("print the version").get());
		options.addOption(Option.builder().longOpt(INSTALL_LICENSE).desc("install a license key").get());
		// DefaultParser throws on an unknown option, so parse fails rather than ignoring it.
		return new CommandLineOptions(new DefaultParser().parse(options, args));
	}

	/** Starts the daemon with the first argument as its resource folder (default "."). */
	public static void runDaemon(DaemonBase daemon, CommandLineOptions options, String name) throws Exception {
		String[] rest = options.getArgs();
		System.out.println(name);
		// Arguments after the first are ignored. The name is printed before start, which then
		// blocks while the daemon runs.
		daemon.start(rest.length > 0 ? rest[0] : ".");
	}
}
