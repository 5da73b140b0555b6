/*
 * JUnit 5 tests that drive the program against one VvpStandInServer, which is shared by the whole
 * class, started once before all tests and stopped after them. Each test builds its command line
 * through args, so it names only the options it cares about. Some tests run Renvator.main end to
 * end. Others call the static helpers of RenvatorContext, RenvatorDeployment and
 * RenvatorSessionCluster directly and check the error text they raise. The tests then read the
 * server's public deployments and sessionClusters maps to check whether resources were created or
 * removed.
 */
package com.github.renvator.flink.vvp;

import com.aliyun.ververica20220718.models.DeploymentTarget;
import org.apache.commons.cli.MissingOptionException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import vvpstandin.VvpStandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the program's jobs against the service stand-in on a free loopback port. Each test uses a
 * namespace of its own. Surefire sets RENVATOR_HOME to src/test/resources.
 */
class RenvatorTest {
	/**
	 * The only engine version the server offers is also the default -fv, so a run with any other
	 * -fv is refused, as anEngineVersionOrDeploymentTargetNotOfferedIsRefused expects.
	 */
	private static final String VERSION = "vvr-8.0.9-flink-1.17";
	/**
	 * The path is relative to the working directory and points at the query scripts shipped with
	 * the program, so the default -qd reads the real scripts.
	 */
	private static final String QUERY_DIR = "src/main/resources/queries";
	private static VvpStandInServer standIn;

	/**
	 * JUnit gives each test a new empty folder and removes it afterwards, so result files and
	 * confs never leak between tests.
	 */
	@TempDir
	Path temp;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port, which args reads back through getPort. The
		// server offers one deployment target, "default-queue", and one version.
		// runWritesEachQueryTimeAndTotalsAndCleansUp expects every running time to be at least the
		// last argument, 200.
		standIn = new VvpStandInServer(0, Collections.singletonList("default-queue"),
				Collections.singletonList(VERSION), 200);
		standIn.start();
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
	}

	/** The options given first win over the defaults that follow them. */
	private static String[] args(String... options) {
		// The defaults are appended after the test's own options; for example, args("-qs",
		// "q0,q5") still carries the default "-qs", "q0" at its end.
		return Stream.concat(Arrays.stream(options), Stream.of("-ep", "localhost:" + standIn.getPort(),
				"-ai", "id", "-as", "secret", "-fv", VERSION, "-fc", "conf/flink-conf.yaml", "-qs", "q0",
				"-qd", QUERY_DIR, "-sdkek", "sdk-env", "-sdkev", "e2e")).toArray(String[]::new);
	}

	@Test
	void runWritesEachQueryTimeAndTotalsAndCleansUp() throws Exception {
		Path result = temp.resolve("result.txt");
		// With -wu false each query runs once, so main starts exactly one job per query.
		Renvator.main(args("-ns", "run", "-qs", "q0,q5", "-wu", "false", "-rf", result.toString()));

		List<String> lines = Files.readAllLines(result);
		// q5 is stateful and q0 stateless, so each group holds one query, and each total must
		// equal that group's single time.
		assertEquals(Arrays.asList("Stateful-q5", "Stateful-total", "Stateless-q0", "Stateless-total"),
				lines.stream().map(line -> line.split(": ")[0]).collect(Collectors.toList()));
		long[] times = lines.stream().mapToLong(line -> Long.parseLong(line.split(": ")[1])).toArray();
		assertTrue(times[0] >= 200 && times[2] >= 200);
		assertEquals(times[0], times[1]);
		assertEquals(times[2], times[3]);
		// Empty maps show that main's finally block deleted every deployment and the session
		// cluster, even after a successful run.
		assertTrue(standIn.deployments.isEmpty());
		assertTrue(standIn.sessionClusters.isEmpty());
	}

	@Test
	void explicitQueriesGetTheirRewritesAndStatelessFlags() throws Exception {
		// "q1, Q13,q5" checks that names are trimmed and lowercased, and -si sets the side input
		// path.
		List<RenvatorQuery> queries = RenvatorContext.fromParameters(args("-qs", "q1, Q13,q5", "-si", "oss://side/in.txt"))
				.getQueries();
		assertEquals(Arrays.asList("Stateless-q1", "Stateless-q13", "Stateful-q5"),
				queries.stream().map(RenvatorQuery::getNameWithPrefix).collect(Collectors.toList()));
		assertTrue(queries.get(0).getSqlScript().contains("'events.num' = '5000'\n"));
		assertTrue(queries.get(1).getSqlScript().contains("'path' = 'oss://side/in.txt',"));
		assertTrue(queries.get(2).getSqlScript().contains("'events.num' = '100000000'"));

		RenvatorQuery bucketSideInput = RenvatorContext.fromParameters(args("-qs", "q13", "-ob", "bucket")).getQueries().get(0);
		assertTrue(bucketSideInput.getSqlScript().contains("'path' = 'oss://bucket/side_input.txt',"));
	}

	@Test
	void allTakesTheFolderInNumericOrderWithoutQ6AndQ13() throws Exception {
		// The order is numeric: q10 comes after q9, not after q1 as a string sort would place it.
		List<String> names = RenvatorContext.fromParameters(args("-qs", "all")).getQueries().stream()
				.map(RenvatorQuery::getName).collect(Collectors.toList());
		assertEquals(Arrays.asList("q0", "q1", "q2", "q3", "q4", "q5", "q7", "q8", "q9", "q10", "q11", "q12",
				"q14", "q15", "q16", "q17", "q18", "q19", "q20", "q21", "q22"), names);
	}

	@Test
	void aQueryMissingFromTheFolderFallsBackToTheBuiltIn() throws Exception {
		// temp is empty, so q3 is not in the folder and the very same built-in object is returned.
		RenvatorQuery query = RenvatorContext.fromParameters(args("-qs", "q3", "-qd", temp.toString())).getQueries().get(0);
		assertSame(RenvatorQueryList.allQueries[3], query);
		assertTrue(query.getSqlScript().contains("CREATE TEMPORARY VIEW person")
				&& query.getSqlScript().contains("INSERT INTO q3_sink"));
		assertFalse(query.isStateless());
	}

	@Test
	void flinkConfFollowsTheLineRules() throws Exception {
		Path conf = temp.resolve("flink-conf.yaml");
		// Traced against the expected map: the comment line, "b:2" (no space after the colon), ":
		// no key" and "c: # no value" give nothing; "d: e: f" splits at the first ": "; and the
		// later "a: 3" replaces "a: 1".
		Files.write(conf, Arrays.asList("# a comment", "a: 1 # after a comment mark", "b:2", ": no key",
				"c: # no value", "d: e: f", "a: 3"));
		Map<String, String> expected = new HashMap<>();
		expected.put("a", "3");
		expected.put("d", "e: f");
		assertEquals(expected, RenvatorContext.fromParameters(args("-fc", conf.toString())).getConf());
	}

	@Test
	void aMissingRequiredOptionPrintsUsageThenFails() {
		// System.out is swapped to capture the usage text and is restored in finally, so output
		// from later tests is not lost.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// Only -qs is given, so required options such as -ep are missing.
			assertThrows(MissingOptionException.class, () -> RenvatorContext.fromParameters(new String[] {"-qs", "q0"}));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("usage: Usage:"));
	}

	@Test
	void anEngineVersionOrDeploymentTargetNotOfferedIsRefused() throws Exception {
		RenvatorContext context = RenvatorContext.fromParameters(args("-ns", "offer", "-fv", "vvr-0", "-dt", "other-queue"));
		Exception target = assertThrows(Exception.class, () -> RenvatorDeployment.getDeploymentTarget(context));
		assertEquals("Failed to get the deployment target: other-queue", target.getMessage());
		Exception version = assertThrows(Exception.class,
				() -> RenvatorSessionCluster.createSessionCluster(context, new DeploymentTarget()));
		assertEquals("Failed to find the target flink versions: vvr-0", version.getMessage());
		assertTrue(standIn.sessionClusters.isEmpty());
	}

	@Test
	void aSessionClusterThatFailsToStartIsReportedAndTakesTheRunDown() throws Exception {
		RenvatorContext context = RenvatorContext.fromParameters(args("-ns", "failed", "-ntm", "3"));
		DeploymentTarget target = new DeploymentTarget();
		// The server accepts creating a cluster on "unknown-queue", but starting it fails, which
		// lets the failure path be tested.
		target.name = "unknown-queue";
		RenvatorSessionCluster.createSessionCluster(context, target);
		// The server keys its clusters by namespace, then "/", then the cluster name.
		assertEquals(Long.valueOf(3), standIn.sessionClusters.get("failed/" + context.getSessionClusterName()).numberOfTaskManagers);
		try {
			Exception failed = assertThrows(RuntimeException.class, () -> RenvatorSessionCluster.startSessionCluster(context));
			assertTrue(failed.getMessage().endsWith("failed/finished"));
		} finally {
			// The cluster is deleted in finally so that it does not stay on the shared server.
			RenvatorSessionCluster.deleteSessionCluster(context);
		}
	}

	@Test
	void aJobOnAClusterThatIsNotRunningFailsAndIsQueued() throws Exception {
		RenvatorContext context = RenvatorContext.fromParameters(args("-ns", "stopped"));
		// The cluster is created but never started, so the job reaches FAILED.
		RenvatorSessionCluster.createSessionCluster(context, RenvatorDeployment.getDeploymentTarget(context));
		try {
			String deploymentId = RenvatorDeployment.createDeployment(context, "q0", "SELECT 1;").getDeploymentId();
			LinkedBlockingQueue<String> jobs = new LinkedBlockingQueue<>();
			Exception failed = assertThrows(RuntimeException.class,
					() -> RenvatorDeployment.runDeployment(context, "q0", deploymentId, jobs));
			assertEquals("Job:q0 is in wrong status: FAILED", failed.getMessage());
			// The job id is queued even though the run failed; main's finally block relies on this
			// queue to stop such a job.
			assertEquals(1, jobs.size());
			RenvatorDeployment.deleteDeployment(context, deploymentId);
		} finally {
			RenvatorSessionCluster.deleteSessionCluster(context);
		}
	}

	@Test
	void stopAndDeleteOfAMissingClusterReturnAtOnce() throws Exception {
		RenvatorContext context = RenvatorContext.fromParameters(args("-ns", "missing"));
		// The preemptive 5 second limit checks that stop and delete do not wait or poll for a
		// cluster that does not exist.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			RenvatorSessionCluster.stopSessionCluster(context);
			RenvatorSessionCluster.deleteSessionCluster(context);
		});
	}

	@Test
	void runningTimesFailWhenAJobIsMissingFromTheOverview() throws Exception {
		RenvatorContext context = RenvatorContext.fromParameters(args("-ns", "overview"));
		RenvatorSessionCluster.createSessionCluster(context, RenvatorDeployment.getDeploymentTarget(context));
		try {
			// The id has 32 hex digits, the form cleanUuid produces. No job was submitted, so the
			// overview lists 0 jobs where 1 was expected.
			Map<String, RenvatorQuery> jobIdToQuery = Collections.singletonMap("0123456789abcdef0123456789abcdef",
					RenvatorQueryList.allQueries[0]);
			Exception missing = assertThrows(RuntimeException.class,
					() -> RenvatorDeployment.collectSessionJobRunningTime(context, jobIdToQuery));
			assertEquals("Illegal number of jobs. Expected 1 but got 0", missing.getMessage());
		} finally {
			RenvatorSessionCluster.deleteSessionCluster(context);
		}
	}
}
