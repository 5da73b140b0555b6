package com.github.renvator.flink.vvp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The built-in queries q0 to q22, read from the query scripts shipped on the class path under
 * queries/. Each script is source.sql followed by the query's own file.
 */
public class RenvatorQueryList {

	private static final Set<String> STATELESS_QUERIES = new HashSet<>(Arrays.asList(
			"q0", "q1", "q2", "q10", "q13", "q14", "q21", "q22"));

	/** Built-in query qN at index N. */
	public static final RenvatorQuery[] allQueries = new RenvatorQuery[23];

	static {
		String source = readScript("source.sql");
		for (int i = 0; i < allQueries.length; i++) {
			String name = "q" + i;
			allQueries[i] = new RenvatorQuery(STATELESS_QUERIES.contains(name), name, source + readScript(name + ".sql"));
		}
	}

	private static String readScript(String fileName) {
		try (InputStream in = RenvatorQueryList.class.getResourceAsStream("/queries/" + fileName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("Failed to read the built-in query script " + fileName, e);
		}
	}

	/**
	 * The built-in queries named in a list separated by ',', such as "q0,q5".
	 */
	public static List<RenvatorQuery> fromString(String queries) {
		return Arrays.stream(queries.split(","))
				.map(String::trim)
				.map(String::toLowerCase)
				.map(name -> allQueries[Integer.parseInt(name.substring(1))])
				.collect(Collectors.toList());
	}
}
