/*
 * Turns command-line arguments into one run's settings and returns them as a RenvatorContext that
 * holds an Aliyun SDK Client. fromParameters declares the options with Apache Commons CLI and
 * copies parsed values into a RenvatorContextBuilder, which starts from defaults. It reads the
 * Flink settings with loadConf, then builds the query list with loadQueries. loadQueries combines
 * SQL files from a directory with two keys from RENVATOR_HOME/conf/renvator.yaml, read through the
 * same loadConf. build() then creates the Client from the access id, secret and endpoint, and
 * passes every value to the constructor, which only stores them.
 */
package com.github.renvator.flink.vvp;

import com.aliyun.teaopenapi.models.Config;
import com.aliyun.ververica20220718.Client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RenvatorContext is use the context of Renvator running
 */
public class RenvatorContext {
	/**
	 * Used by loadQueries to report each loaded query and by loadConf to warn about lines it
	 * skips.
	 */
	private final static Logger LOG = LoggerFactory.getLogger(RenvatorContext.class);

	/** Enable warmup or not. */
	private final boolean warmup;

	/** Default parallelism for SQL script. */
	private final int parallelism;

	/** Time of starting renvator test. */
	private final long timestamp;

	/** Target workspace to run. */
	private final String workspace;

	/** Target namespace to run. */
	private final String namespace;

	/** Target region id to run. */
	private final String regionId;

	/** Target product to run. */
	private final String product;

	/** Access id of the current user. */
	private final String accessId;

	/** Access key of the current user. */
	private final String accessKey;

	/** Target flink version to run. */
	private final String flinkVersion;

	/** Target deploymentTargetName to run. */
	private final String deploymentTargetName;

	/** Target deploymentTargetId to run. */
	private final String deploymentTargetId;

	/** Name of the session cluster. */
	private final String sessionClusterName;

	/** Client of aliyun sdk. */
	private final Client client;

	/** Configuration of the vvp session */
	private final Map<String, String> conf;

	/** Target queries to run. */
	private final List<RenvatorQuery> queries;

	/** Renvator Jar File Path. */
	private final String renvatorJar;

	/** Target number of task managers. */
	private final int numTms;

	/** Cores of each job manager. */
	private final double jmCores;

	/** Memory of each job manager. */
	private final String jmMemory;

	/** Cores of each task manager. */
	private final double tmCores;

	/** Memory of each task manager. */
	private final String tmMemory;

	/** Target sdk evn key */
	private final String sdkEnvKey;

	/** Target sdk evn value */
	private final String sdkEnvValue;

	/** Path of the result file. */
	private final String resultFile;

	/**
	 * Assigns every argument as given, with no checks. The map and list are kept by reference, so
	 * later changes made through the caller's references show up in getConf and getQueries.
	 */
	public RenvatorContext(
		boolean warmup,
		int parallelism,
		long timestamp,
		String workspace,
		String namespace,
		String regionId,
		String product,
		String accessId,
		String accessKey,
		String flinkVersion,
		String deploymentTargetName,
		String deploymentTargetId,
		String sessionClusterName,
		Client client,
		Map<String, String> conf,
		List<RenvatorQuery> queries,
		String renvatorJar,
		int numTms,
		double jmCores,
		String jmMemory,
		double tmCores,
		String tmMemory,
		String sdkEnvKey,
		String sdkEnvValue,
		String resultFile) {
		this.warmup = warmup;
		this.parallelism = parallelism;
		this.timestamp = timestamp;
		this.workspace = workspace;
		this.namespace = namespace;
		this.regionId = regionId;
		this.product = product;
		this.accessId = accessId;
		this.accessKey = accessKey;
		this.flinkVersion = flinkVersion;
		this.deploymentTargetName = deploymentTargetName;
		this.deploymentTargetId = deploymentTargetId;
		this.sessionClusterName = sessionClusterName;
		this.client = client;
		this.conf = conf;
		this.queries = queries;
		this.renvatorJar = renvatorJar;
		this.numTms = numTms;
		this.jmCores = jmCores;
		this.jmMemory = jmMemory;
		this.tmCores = tmCores;
		this.tmMemory = tmMemory;
		this.sdkEnvKey = sdkEnvKey;
		this.sdkEnvValue = sdkEnvValue;
		this.resultFile = resultFile;
	}

	public boolean isWarmup() {
		return warmup;
	}

	public int getParallelism() {
		return parallelism;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getWorkspace() {
		return workspace;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getRegionId() {
		return regionId;
	}

	public String getProduct() {
		return product;
	}

	public String getAccessId() {
		return accessId;
	}

	/**
	 * Returns the secret taken from the -as option. build() also passes it to the Client config.
	 */
	public String getAccessKey() {
		return accessKey;
	}

	public String getFlinkVersion() {
		return flinkVersion;
	}

	public String getDeploymentTargetName() {
		return deploymentTargetName;
	}

	/**
	 * Stays null for contexts built by fromParameters, because that path never calls
	 * setDeploymentTargetId.
	 */
	public String getDeploymentTargetId() {
		return deploymentTargetId;
	}

	/**
	 * Gives "renvator-" followed by the builder's creation time in milliseconds, because
	 * fromParameters never overrides it.
	 */
	public String getSessionClusterName() {
		return sessionClusterName;
	}

	public Client getClient() {
		return client;
	}

	/**
	 * From fromParameters this holds only the entries parsed from the -fc file.
	 * getDefaultConfiguration supplies the builder default only, and setConf replaces it rather
	 * than merging.
	 */
	public Map<String, String> getConf() {
		return conf;
	}

	/**
	 * Order follows the -qs list, or numeric order when "all" was given. Duplicates in the list
	 * are kept.
	 */
	public List<RenvatorQuery> getQueries() {
		return queries;
	}

	public String getRenvatorJar() {
		return renvatorJar;
	}

	public int getNumTms() {
		return numTms;
	}

	public double getJmCores() {
		return jmCores;
	}

	public String getJmMemory() {
		return jmMemory;
	}

	public double getTmCores() {
		return tmCores;
	}

	public String getTmMemory() {
		return tmMemory;
	}

	public String getSdkEnvKey() {
		return sdkEnvKey;
	}

	public String getSdkEnvValue() {
		return sdkEnvValue;
	}

	public String getResultFile() {
		return resultFile;
	}

	/**
	 * Mutable holder whose field initializers are the defaults. Setters return void, so calls
	 * cannot be chained. endPoint is the only value not copied into the context; build uses it for
	 * the SDK Client config.
	 */
	static class RenvatorContextBuilder {
		private boolean warmup = true;
		private int parallelism = 8;
		/**
		 * The timestamp is fixed when the builder is created. It must stay declared above
		 * sessionClusterName, which is derived from it as "renvator-" followed by the milliseconds.
		 */
		private final long timestamp = System.currentTimeMillis();
		private String workspace = "";
		private String namespace = "";
		/**
		 * Used only when -ri is not given.
		 */
		private String regionId = "center";
		private String product = "ververica-pre";
		private String accessId;
		private String accessKey;
		private String flinkVersion = "";
		private String deploymentTargetName = "default-queue";
		/**
		 * No option in fromParameters sets this, so it stays null there.
		 */
		private String deploymentTargetId = null;
		private String sessionClusterName = "renvator-" + timestamp;
		/**
		 * A fresh default map per builder. fromParameters always replaces it via setConf.
		 */
		private Map<String, String> conf = getDefaultConfiguration();
		/**
		 * Evaluated when the builder is created, so RenvatorQueryList.fromString runs even if
		 * setQueries later replaces the result.
		 */
		private List<RenvatorQuery> queries = RenvatorQueryList.fromString("q0");
		/**
		 * Only a default. fromParameters always overwrites it, with -nj or with a path built from
		 * the bucket name.
		 */
		private String renvatorJar = "oss://example-jar-bucket/artifacts/namespaces/example-team/renvator-flink-0.2-SNAPSHOT.jar";
		/**
		 * Fed to Config.setEndpoint in build. Not kept in RenvatorContext.
		 */
		private String endPoint = "ververica-pre.cn-hangzhou.aliyuncs.com";
		private int numTms = 8;
		private double jmCores = 1;
		private String jmMemory = "4Gi";
		private double tmCores = 1;
		private String tmMemory = "4Gi";
		private String sdkEnvKey = "";
		private String sdkEnvValue = "";
		private String resultFile = "renvator-result.txt";

		/**
		 * Static factory used by fromParameters. It is equivalent to calling the constructor.
		 */
		public static RenvatorContextBuilder builder() {
			return new RenvatorContextBuilder();
		}

		public void setWarmup(boolean warmup) {
			this.warmup = warmup;
		}

		public void setParallelism(int parallelism) {
			this.parallelism = parallelism;
		}

		public void setWorkspace(String workspace) {
			this.workspace = workspace;
		}

		public void setNamespace(String namespace) {
			this.namespace = namespace;
		}

		public void setRegionId(String regionId) {
			this.regionId = regionId;
		}

		public void setAccessId(String accessId) {
			this.accessId = accessId;
		}

		public void setAccessKey(String accessKey) {
			this.accessKey = accessKey;
		}

		public void setFlinkVersion(String flinkVersion) {
			this.flinkVersion = flinkVersion;
		}

		public void setDeploymentTargetName(String deploymentTargetName) {
			this.deploymentTargetName = deploymentTargetName;
		}

		public void setDeploymentTargetId(String deploymentTargetId) {
			this.deploymentTargetId = deploymentTargetId;
		}

		public void setSessionClusterName(String sessionClusterName) {
			this.sessionClusterName = sessionClusterName;
		}

		/**
		 * Replaces the whole map; entries from getDefaultConfiguration are not kept.
		 */
		public void setConf(Map<String, String> conf) {
			this.conf = conf;
		}

		public void setQueries(List<RenvatorQuery> queries) {
			this.queries = queries;
		}

		/**
		 * Parses the names with RenvatorQueryList.fromString, which skips the file-based loading
		 * done by loadQueries.
		 */
		public void setQueries(String queries) {
			this.queries = RenvatorQueryList.fromString(queries);
		}

		public void setRenvatorJar(String renvatorJar) {
			this.renvatorJar = renvatorJar;
		}

		public void setProduct(String product) {
			this.product = product;
		}

		public void setEndPoint(String endPoint) {
			this.endPoint = endPoint;
		}

		public void setNumTms(int numTms) {
			this.numTms = numTms;
		}

		public void setJmCores(double jmCores) {
			this.jmCores = jmCores;
		}

		public void setJmMemory(String jmMemory) {
			this.jmMemory = jmMemory;
		}

		public void setTmCores(double tmCores) {
			this.tmCores = tmCores;
		}

		public void setTmMemory(String tmMemory) {
			this.tmMemory = tmMemory;
		}

		public void setSdkEnvKey(String sdkEnvKey) {
			this.sdkEnvKey = sdkEnvKey;
		}

		public void setSdkEnvValue(String sdkEnvValue) {
			this.sdkEnvValue = sdkEnvValue;
		}

		public void setResultFile(String resultFile) {
			this.resultFile = resultFile;
		}

		/**
		 * Creates a new SDK Client on every call, with whatever id, secret and endpoint the
		 * builder holds at that moment. accessId and accessKey stay null unless set.
		 */
		RenvatorContext build() throws Exception {
			Config config = new Config();
			// Required, your accessKey id
			config.setAccessKeyId(accessId);
			// Required, your AccessKey secret
			config.setAccessKeySecret(accessKey);
			// Required, Access end point
			config.setEndpoint(endPoint);
			// Declared to throw through build, which is why build and fromParameters declare
			// throws Exception.
			Client client = new Client(config);
			// The argument order must match the constructor's parameter order exactly. Several
			// neighbours share a type (String, double), so a swap would still compile.
			return new RenvatorContext(
				warmup,
				parallelism,
				timestamp,
				workspace,
				namespace,
				regionId,
				product,
				accessId,
				accessKey,
				flinkVersion,
				deploymentTargetName,
				deploymentTargetId,
				sessionClusterName,
				client,
				conf,
				queries,
				renvatorJar,
				numTms,
				jmCores,
				jmMemory,
				tmCores,
				tmMemory,
				sdkEnvKey,
				sdkEnvValue,
				resultFile);
		}
	}

	/**
	 * Returns a new HashMap on each call, so callers may change it without affecting other calls.
	 * It sets JVM GC-logging options, table mini-batch and distinct-aggregation split settings,
	 * checkpointing, managed memory fraction, Kubernetes limit factors and job store expiry, all
	 * as strings.
	 */
	public static Map<String, String> getDefaultConfiguration() {
		Map<String, String> conf = new HashMap<>();
		conf.put("env.java.opts", "-verbose:gc -XX:NewRatio=3 -XX:+PrintGCDetails -XX:+PrintGCDateStamps -XX:ParallelGCThreads=4");
		conf.put("env.java.opts.jobmanager", "-Xloggc:$FLINK_LOG_DIR/jobmanager-gc.log -XX:+UseGCLogFileRotation -XX:NumberOfGCLogFiles=2 -XX:GCLogFileSize=512M");
		conf.put("env.java.opts.taskmanager", "-Xloggc:$FLINK_LOG_DIR/taskmanager-gc.log -XX:+UseGCLogFileRotation -XX:NumberOfGCLogFiles=2 -XX:GCLogFileSize=512M");
		conf.put("table.exec.mini-batch.enabled", "true");
		conf.put("table.exec.mini-batch.allow-latency", "2s");
		conf.put("table.optimizer.distinct-agg.split.enabled", "true");
		conf.put("execution.checkpointing.checkpoints-after-tasks-finish.enabled", "false");
		conf.put("taskmanager.memory.managed.fraction", "0.4");
		conf.put("kubernetes.jobmanager.limit-factor.cpu", "1");
		conf.put("kubernetes.jobmanager.limit-factor.memory", "1");
		conf.put("jobstore.expiration-time", "360000");
		return conf;
	}

	/**
	 * Builds one RenvatorQuery per requested name, in request order. Each script is source.sql
	 * followed by the query's own file, with side-input paths and event counts rewritten. Both
	 * helper lookups reload renvator.yaml, so that file must exist before any query is read.
	 */
	private static List<RenvatorQuery> loadQueries(
		String dir, String queriesStr, String ossBucketName, String sideInputPath) throws Exception {
		Map<String, String> numEventsPerQuery = getNumEventsPerQuery();
		Set<String> statelessQueryList = getStatelessQueryList();
		List<String> queryList;
		// "all" ignores case and surrounding spaces. Any other text is treated as a comma list.
		if (queriesStr.trim().equalsIgnoreCase("all")) {
			try (Stream<Path> files = Files.list(new File(dir).toPath())) {
				// File names are lowercased and their last four characters removed, so "Q12.sql"
				// becomes "q12". Only q followed by digits passes, with q6 and q13 dropped. The
				// numeric sort puts q2 before q10, where a string sort would not.
				queryList = files
					.map(path -> path.toFile().getName().toLowerCase())
					.map(name -> name.substring(0, name.length() - 4))
					.filter(name -> name.matches("q[0-9]+") && !name.equals("q6") && !name.equals("q13"))
					.sorted(Comparator.comparingInt(name -> Integer.parseInt(name.substring(1))))
					.collect(Collectors.toList());
			}
		} else {
			// For example " Q1 ,q5" gives [q1, q5]. Names are not checked against the directory
			// here.
			queryList = Arrays.stream(queriesStr.split(","))
					.map(String::trim)
					.map(String::toLowerCase)
					.collect(Collectors.toList());
		}

		List<RenvatorQuery> queries = new ArrayList<>();
		for (String queryName : queryList) {
			// source.sql is read again for every query and prepended to each script, so every
			// query carries the shared source definitions.
			File sourceFile = new File(dir + "/source.sql");
			File sqlFile = new File(dir + "/" + queryName + ".sql");
			try {
				// Marked stateless when its lowercased name appears exactly in
				// renvator.queries.stateless.
				RenvatorQuery query = new RenvatorQuery(
					statelessQueryList.contains(queryName),
					queryName,
					new String(Files.readAllBytes(sourceFile.toPath())) + new String(Files.readAllBytes(sqlFile.toPath())));
				if (sideInputPath == null && query.getSqlScript().contains("side_input.txt")) {
					query.setSqlScript(query.getSqlScript().replaceAll("path.*side_input.txt'",
							"path' = 'oss://" + ossBucketName + "/" + "side_input.txt" + "'"));
				} else if (sideInputPath != null && query.getSqlScript().contains("side_input.txt")) {
					// With -si, the match includes the opening quote, and the whole entry becomes
					// 'path' = '<given path>'. The path goes through replaceAll, so any '$' or '\'
					// in it is read as replacement syntax.
					query.setSqlScript(query.getSqlScript().replaceAll("'path.*side_input.txt'", "'path' = '" + sideInputPath + "'"));
				}

				// The greedy "'events\.num'.*'" replaces everything up to the last quote on that
				// line. The replacement is a complete entry such as 'events.num' = '100000',
				// built in getNumEventsPerQuery.
				if (numEventsPerQuery.containsKey(queryName)) {
					query.setSqlScript(query.getSqlScript().replaceAll("'events\\.num'.*'", numEventsPerQuery.get(queryName)));
				}
				queries.add(query);
				// Logged only on success. A failure goes to the fallback below without a log line.
				LOG.info("Query {} loaded from {}", queryName, sqlFile.getAbsolutePath());
			} catch (Exception e) {
				// Any exception while reading or rewriting a file falls back to the built-in query
				// at the index after 'q'; for example "q7" uses allQueries[7]. The built-in entry
				// gets none of the side-input or event-count rewrites.
				queries.add(RenvatorQueryList.allQueries[Integer.parseInt(queryName.substring(1))]);
			}
		}

		return queries;
	}

	/**
	 * Reads a flat "key: value" file line by line with the platform default charset. Lines without
	 * a usable pair are warned about and skipped. A repeated key keeps its last value. A missing
	 * or unreadable file is rethrown as a RuntimeException.
	 */
	private static Map<String, String> loadConf(String file) {
		Map<String, String> config = new HashMap<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
			String line;
			int lineNo = 0;
			while ((line = reader.readLine()) != null) {
				lineNo++;
				// 1. check for comments
				String[] comments = line.split("#", 2);
				String conf = comments[0].trim();
				// 2. get key and value
				if (conf.length() > 0) {
					// Splits only at the first ": ", so "k: v: w" gives key k and value "v: w".
					// "k:v" without a space is warned about and skipped.
					String[] kv = conf.split(": ", 2);
					// skip line with no valid key-value pair
					if (kv.length == 1) {
						LOG.warn("Error while trying to split key and value in configuration file " +
								file + ":" + lineNo + ": Line is not a key-value pair (missing space after ':'?)");
					} else {
						String key = kv[0].trim();
						String value = kv[1].trim();
						// sanity check
						if (key.length() == 0 || value.length() == 0) {
							LOG.warn("Error after splitting key and value in configuration file " +
								file + ":" + lineNo + ": Key or value was empty");
						} else {
							// HashMap.put overwrites, so a later line wins over an earlier one
							// with the same key.
							config.put(key, value);
						}
					}
				}
			}
		} catch (IOException e) {
			// FileNotFoundException is an IOException, so a missing file also ends here.
			throw new RuntimeException("Error parsing YAML configuration.", e);
		}
		return config;
	}

	/**
	 * The list is read from RENVATOR_HOME/conf/renvator.yaml. If that variable is unset, the path
	 * starts with "null" and loadConf throws. Entries are split on ',' and each is trimmed, so
	 * "q0, q1" yields q0 and q1.
	 */
	private static Set<String> getStatelessQueryList() throws Exception {
		String renvatorDir = System.getenv("RENVATOR_HOME");
		Map<String, String> renvatorConf = loadConf(renvatorDir + "/conf/renvator.yaml");
		String statelessQueries;
		if ((statelessQueries = renvatorConf.get("renvator.queries.stateless")) == null) {
			throw new RuntimeException("Please specify the stateless query list in the renvator.yaml configuration file, queries separated by ',', " +
				"for example, renvator.queries.stateless: q0,q1,q2,q10,q13,q14,q21,q22");
		}
		return Arrays.stream(statelessQueries.trim().split(",")).map(String::trim).collect(Collectors.toSet());
	}

	/**
	 * The key is optional and gives an empty map when absent. Each entry must be "name:count"; an
	 * entry without ':' throws. For example, "q0:100000,q1:200000" maps q0 to 'events.num' =
	 * '100000'.
	 */
	private static Map<String, String> getNumEventsPerQuery() throws Exception {
		String renvatorDir = System.getenv("RENVATOR_HOME");
		Map<String, String> renvatorConf = loadConf(renvatorDir + "/conf/renvator.yaml");
		Map<String, String> numEventsPerQuery = new HashMap<>();
		String numEvents;
		if ((numEvents = renvatorConf.get("renvator.queries.num-events")) != null) {
			Arrays.stream(numEvents.trim().split(",")).forEach(pair -> {
				// Splits at every ':', so in "q0:1:2" only "1" is used and "2" is dropped.
				String[] kv = pair.split(":");
				numEventsPerQuery.put(kv[0].trim(), "'events.num' = '" + kv[1].trim() + "'");
			});
		}
		return numEventsPerQuery;
	}

	/**
	 * Declares all options, parses them, then fills the builder. The seven required options (ai,
	 * as, fv, fc, qs, sdkek, sdkev) must all be present, or parsing fails. Any failure inside the
	 * try prints usage and rethrows. build() runs after the try, so a Client creation failure does
	 * not print usage.
	 */
	public static RenvatorContext fromParameters(String[] params) throws Exception {
		RenvatorContextBuilder builder = RenvatorContextBuilder.builder();
		HelpFormatter helper = new HelpFormatter();
		CommandLineParser parser = new DefaultParser();
		Options options = new Options();
		// Short names can be several letters long, such as "ai". They are used with one dash, for
		// example -ai <id>, or in long form, --accessId <id>.
		Option accessId = Option.builder("ai")
			.longOpt("accessId")
			.argName("accessId")
			.hasArg()
			.required(true)
			.desc("Access id.")
			.build();
		options.addOption(accessId);

		Option accessSecret = Option.builder("as")
			.longOpt("accessSecret")
			.argName("accessSecret")
			.hasArg()
			.required(true)
			.desc("Access secret.")
			.build();
		options.addOption(accessSecret);

		Option flinkVersion = Option.builder("fv")
			.longOpt("flinkVersion")
			.argName("flinkVersion")
			.hasArg()
			.required(true)
			.desc("Target flink version.")
			.build();
		options.addOption(flinkVersion);

		// Its file becomes the whole session conf via loadConf.
		Option flinkConf = Option.builder("fc")
			.longOpt("flinkConf")
			.argName("flinkConf")
			.hasArg()
			.required(true)
			.desc("Full path of the flink conf file.")
			.build();
		options.addOption(flinkConf);

		Option queries = Option.builder("qs")
			.longOpt("queries")
			.argName("queries")
			.hasArg()
			.required(true)
			.desc("Target queries, separated by ','.")
			.build();
		options.addOption(queries);

		Option sdkEnvKey = Option.builder("sdkek")
			.longOpt("sdkEnvKey")
			.argName("sdkEnvKey")
			.hasArg()
			.required(true)
			.desc("Target sdk env key, example is sdk-env.")
			.build();
		options.addOption(sdkEnvKey);

		Option sdkEnvValue = Option.builder("sdkev")
			.longOpt("sdkEnvValue")
			.argName("sdkEnvValue")
			.hasArg()
			.required(true)
			.desc("Target sdk env value, example is e2e.")
			.build();
		options.addOption(sdkEnvValue);

		// Besides naming the bucket, this decides the default jar path and the default
		// side_input.txt location.
		Option ossBucket = Option.builder("ob")
			.longOpt("ossBucket")
			.argName("ossBucket")
			.hasArg()
			.required(false)
			.desc("Oss Bucket name which the target environment is using.")
			.build();
		options.addOption(ossBucket);

		Option queriesDirectory = Option.builder("qd")
			.longOpt("queriesDirectory")
			.argName("queriesDirectory")
			.hasArg()
			.required(false)
			.desc("Directory containing target queries.")
			.build();
		options.addOption(queriesDirectory);

		// Read with Boolean.parseBoolean, so any value other than "true" (any case) turns warmup
		// off.
		Option warmup = Option.builder("wu")
			.longOpt("warmup")
			.argName("warmup")
			.hasArg()
			.required(false)
			.desc("Enable warmup or not, default true.")
			.build();
		options.addOption(warmup);

		Option parallelism = Option.builder("p")
			.longOpt("parallelism")
			.argName("parallelism")
			.hasArg()
			.required(false)
			.desc("Parallelism, default 8.")
			.build();
		options.addOption(parallelism);

		Option numTaskManagers = Option.builder("ntm")
			.longOpt("numTaskManagers")
			.argName("numTaskManagers")
			.hasArg()
			.required(false)
			.desc("Number of task managers, default 8.")
			.build();
		options.addOption(numTaskManagers);

		Option jobManagerCores = Option.builder("jmc")
			.longOpt("jobManagerCores")
			.argName("jobManagerCores")
			.hasArg()
			.required(false)
			.desc("Number of cores per job manager, default 1.")
			.build();
		options.addOption(jobManagerCores);

		Option jobManagerMemorySize = Option.builder("jmms")
			.longOpt("jobManagerMemorySize")
			.argName("jobManagerMemorySize")
			.hasArg()
			.required(false)
			.desc("Gi bytes memory per job manager, default 4Gi.")
			.build();
		options.addOption(jobManagerMemorySize);

		Option taskManagerCores = Option.builder("tmc")
			.longOpt("taskManagerCores")
			.argName("taskManagerCores")
			.hasArg()
			.required(false)
			.desc("Number of cores per task manager, default 1.")
			.build();
		options.addOption(taskManagerCores);

		Option taskManagerMemorySize = Option.builder("tmms")
			.longOpt("taskManagerMemorySize")
			.argName("taskManagerMemorySize")
			.hasArg()
			.required(false)
			.desc("Gi bytes memory per task manager, default 4Gi.")
			.build();
		options.addOption(taskManagerMemorySize);

		Option workspace = Option.builder("ws")
			.longOpt("workspace")
			.argName("workspace")
			.hasArg()
			.required(false)
			.desc("Target workspace, default <workspace-id>.")
			.build();
		options.addOption(workspace);

		Option namespace = Option.builder("ns")
			.longOpt("namespace")
			.argName("namespace")
			.hasArg()
			.required(false)
			.desc("Target namespace, default vvp-version-test-default.")
			.build();
		options.addOption(namespace);

		Option regionId = Option.builder("ri")
			.longOpt("regionId")
			.argName("regionId")
			.hasArg()
			.required(false)
			.desc("Target region, default center.")
			.build();
		options.addOption(regionId);

		Option product = Option.builder("pd")
			.longOpt("product")
			.argName("product")
			.hasArg()
			.required(false)
			.desc("Target product, default ververica-pre.")
			.build();
		options.addOption(product);

		Option endPoint = Option.builder("ep")
			.longOpt("endPoint")
			.argName("endPoint")
			.hasArg()
			.required(false)
			.desc("End point, default ververica-pre.cn-hangzhou.aliyuncs.com.")
			.build();
		options.addOption(endPoint);

		// Sets the deployment target name; the id is never set here.
		Option deploymentTarget = Option.builder("dt")
			.longOpt("deploymentTarget")
			.argName("deploymentTarget")
			.hasArg()
			.required(false)
			.desc("Deployment target, default vvp-workload.")
			.build();
		options.addOption(deploymentTarget);

		Option renvatorJar = Option.builder("nj")
			.longOpt("renvatorJar")
			.argName("renvatorJar")
			.hasArg()
			.required(false)
			.desc("OSS path of renvator jar file, default oss://[oss-bucket-name]/renvator-flink.jar.")
			.build();
		options.addOption(renvatorJar);

		Option resultFile = Option.builder("rf")
			.longOpt("resultFile")
			.argName("resultFile")
			.hasArg()
			.required(false)
			.desc("Full path of renvator result file, the default folder is current folder, the default file name is renvator-result.txt.")
			.build();
		options.addOption(resultFile);

		// When absent, loadQueries rewrites side_input.txt paths to the bucket location instead.
		Option sideInput = Option.builder("si")
				.longOpt("sideInput")
				.argName("sideInput")
				.hasArg()
				.required(false)
				.desc("OSS path of the side_input.txt file for q13, default oss://[oss-bucket-name]/side_input.txt.")
				.build();
		options.addOption(sideInput);

		try {
			// A missing required option or an unknown option makes Commons CLI throw here. The
			// catch below then prints usage.
			CommandLine commandLine = parser.parse(options, params);
			builder.setAccessId(commandLine.getOptionValue(accessId));
			builder.setAccessKey(commandLine.getOptionValue(accessSecret));
			builder.setFlinkVersion(commandLine.getOptionValue(flinkVersion));
			// The -fc file is parsed immediately, so a bad path fails here even if every other
			// option is valid.
			builder.setConf(loadConf(commandLine.getOptionValue(flinkConf)));
			builder.setSdkEnvKey(commandLine.getOptionValue(sdkEnvKey));
			builder.setSdkEnvValue(commandLine.getOptionValue(sdkEnvValue));

			// Falls back to "default-bucket" when -ob is absent.
			String ossBucketName = commandLine.getOptionValue(ossBucket, "default-bucket");

			if (commandLine.hasOption(warmup)) {
				builder.setWarmup(Boolean.parseBoolean(commandLine.getOptionValue(warmup)));
			}
			if (commandLine.hasOption(parallelism)) {
				// Integer.parseInt and Double.parseDouble throw NumberFormatException on bad
				// input, which ends in the usage catch.
				builder.setParallelism(Integer.parseInt(commandLine.getOptionValue(parallelism)));
			}
			if (commandLine.hasOption(numTaskManagers)) {
				builder.setNumTms(Integer.parseInt(commandLine.getOptionValue(numTaskManagers)));
			}
			if (commandLine.hasOption(jobManagerCores)) {
				builder.setJmCores(Double.parseDouble(commandLine.getOptionValue(jobManagerCores)));
			}
			if (commandLine.hasOption(taskManagerCores)) {
				builder.setTmCores(Double.parseDouble(commandLine.getOptionValue(taskManagerCores)));
			}
			if (commandLine.hasOption(jobManagerMemorySize)) {
				builder.setJmMemory(commandLine.getOptionValue(jobManagerMemorySize));
			}
			if (commandLine.hasOption(taskManagerMemorySize)) {
				builder.setTmMemory(commandLine.getOptionValue(taskManagerMemorySize));
			}
			if (commandLine.hasOption(workspace)) {
				builder.setWorkspace(commandLine.getOptionValue(workspace));
			}
			if (commandLine.hasOption(namespace)) {
				builder.setNamespace(commandLine.getOptionValue(namespace));
			}
			if (commandLine.hasOption(regionId)) {
				builder.setRegionId(commandLine.getOptionValue(regionId));
			}
			if (commandLine.hasOption(product)) {
				builder.setProduct(commandLine.getOptionValue(product));
			}
			if (commandLine.hasOption(endPoint)) {
				builder.setEndPoint(commandLine.getOptionValue(endPoint));
			}
			if (commandLine.hasOption(deploymentTarget)) {
				builder.setDeploymentTargetName(commandLine.getOptionValue(deploymentTarget));
			}
			if (commandLine.hasOption(renvatorJar)) {
				builder.setRenvatorJar(commandLine.getOptionValue(renvatorJar));
			} else {
				builder.setRenvatorJar("oss://" + ossBucketName + "/" + "renvator-flink.jar");
			}
			if (commandLine.hasOption(resultFile)) {
				builder.setResultFile(commandLine.getOptionValue(resultFile));
			}

			String queriesDirectoryStr;
			if (commandLine.hasOption(queriesDirectory)) {
				queriesDirectoryStr = commandLine.getOptionValue(queriesDirectory);
			} else {
				// If neither -qd nor RENVATOR_QUERY_DIR_VVP is set, the directory is null.
				// Explicit file paths then begin with "null/".
				queriesDirectoryStr = System.getenv("RENVATOR_QUERY_DIR_VVP");
			}

			String sideInputPath = null;
			if (commandLine.hasOption(sideInput)) {
				sideInputPath = commandLine.getOptionValue(sideInput);
			}

			// Runs after every other option is applied. It reads renvator.yaml and the SQL files,
			// so their errors also print usage.
			builder.setQueries(loadQueries(queriesDirectoryStr, commandLine.getOptionValue(queries), ossBucketName, sideInputPath));

		} catch (Exception e) {
			// Usage is printed before rethrowing, so the caller still receives the original
			// exception.
			helper.printHelp("Usage:", options);
			throw e;
		}
		// Runs only after successful parsing and query loading. It creates the SDK Client with the
		// parsed id, secret and endpoint.
		return builder.build();
	}
}
