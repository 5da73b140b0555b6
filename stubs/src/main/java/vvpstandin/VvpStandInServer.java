// Stand-in for the managed Flink service (Ververica Platform, API version 2022-07-18), a server that commands
// other machines and is not rebuilt here. A plain server on loopback that answers every call of the SDK
// replacement in stubs/ from state built in memory from the requests it gets. It runs no SQL: it stores the
// scripts it is sent, and its clusters and jobs move on from its clock whenever they are asked for.
package vvpstandin;

import com.aliyun.ververica20220718.models.Deployment;
import com.aliyun.ververica20220718.models.DeploymentTarget;
import com.aliyun.ververica20220718.models.EngineVersionMetadata;
import com.aliyun.ververica20220718.models.EngineVersionMetadataIndex;
import com.aliyun.ververica20220718.models.Job;
import com.aliyun.ververica20220718.models.JobStartParameters;
import com.aliyun.ververica20220718.models.JobStatus;
import com.aliyun.ververica20220718.models.SessionCluster;
import com.aliyun.ververica20220718.models.SessionClusterStatus;
import com.aliyun.ververica20220718.models.VvpResponseBody;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static com.aliyun.ververica20220718.Client.MAPPER;

/**
 * Unlike the hosted service, it listens on loopback only and keeps every cluster, deployment and
 * job in memory for the life of the process; handle wraps whatever route returns, or the code and
 * message of a Refusal, into one response body.
 */
public class VvpStandInServer {
	/** How long a started session cluster or job stays STARTING. */
	private static final long STARTING_MILLIS = 500;
	private static final Pattern NAMESPACED = Pattern.compile("namespaces/([^/]*)/([a-z-]+)(?:/([^/:]+))?(?::([a-z]+))?");

	private final HttpServer server;
	private final List<String> deploymentTargets;
	private final List<String> engineVersions;
	private final long jobMillis;
	/** Session clusters by namespace and name. */
	public final Map<String, SessionCluster> sessionClusters = new HashMap<>();
	private final Map<String, Long> sessionClusterStartTimes = new HashMap<>();
	/** Deployments by id. */
	public final Map<String, Deployment> deployments = new HashMap<>();
	private final Map<String, StandInJob> jobs = new LinkedHashMap<>();

	/** A job with what the Flink overview shows of it. */
	private static final class StandInJob {
		private final Job job = new Job();
		private String sessionCluster;
		private String name;
		private long startTime;
		private long endTime;
	}

	/** A call that is answered with success false. */
	private static final class Refusal extends Exception {
		private final String code;

		private Refusal(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	public VvpStandInServer(int port, List<String> deploymentTargets, List<String> engineVersions, long jobMillis)
			throws IOException {
		this.deploymentTargets = deploymentTargets;
		this.engineVersions = engineVersions;
		this.jobMillis = jobMillis;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/v2/", this::handle);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Options: --port (default 18080), --deployment-targets and --engine-versions (lists separated by ','),
	 * --job-seconds (how long a job runs before it finishes, default 3).
	 */
	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		VvpStandInServer standIn = new VvpStandInServer(
				Integer.parseInt(options.getOrDefault("--port", "18080")),
				Arrays.asList(options.getOrDefault("--deployment-targets", "default-queue").split(",")),
				Arrays.asList(options.getOrDefault("--engine-versions", "vvr-8.0.9-flink-1.17").split(",")),
				(long) (Double.parseDouble(options.getOrDefault("--job-seconds", "3")) * 1000));
		standIn.start();
		System.out.println("Flink service stand-in listening on " + standIn.server.getAddress());
	}

	private void handle(HttpExchange exchange) throws IOException {
		VvpResponseBody<Object> answer = new VvpResponseBody<>();
		try {
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			answer.data = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring("/api/v2/".length()),
					query, exchange.getRequestBody());
			answer.success = true;
		} catch (Refusal refusal) {
			answer.success = false;
			answer.errorCode = refusal.code;
			answer.errorMessage = refusal.getMessage();
		}
		byte[] bytes = MAPPER.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private Object route(String method, String path, Map<String, String> query, InputStream body)
			throws IOException, Refusal {
		if (path.equals("engine-version-meta") && method.equals("GET")) {
			EngineVersionMetadataIndex index = new EngineVersionMetadataIndex();
			index.engineVersionMetadata = new ArrayList<>();
			for (String version : engineVersions) {
				EngineVersionMetadata metadata = new EngineVersionMetadata();
				metadata.engineVersion = version;
				index.engineVersionMetadata.add(metadata);
			}
			return index;
		}
		if (path.equals("flink-api-proxy") && method.equals("GET")) {
			return flinkApiProxy(query);
		}
		Matcher matcher = NAMESPACED.matcher(path);
		if (!matcher.matches()) {
			throw new Refusal("NotFound", "No such call: " + method + " " + path);
		}
		String namespace = matcher.group(1);
		String id = matcher.group(3);
		String call = method + " " + matcher.group(2) + (id == null ? "" : "/id")
				+ (matcher.group(4) == null ? "" : ":" + matcher.group(4));
		switch (call) {
			case "GET deployment-targets":
				int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "10"));
				int pageIndex = Integer.parseInt(query.getOrDefault("pageIndex", "1"));
				return deploymentTargets.stream().skip((long) (pageIndex - 1) * pageSize).limit(pageSize).map(name -> {
					DeploymentTarget target = new DeploymentTarget();
					target.name = name;
					return target;
				}).collect(Collectors.toList());
			case "POST sessionclusters":
				SessionCluster created = MAPPER.readValue(body, SessionCluster.class);
				if (sessionClusters.containsKey(namespace + "/" + created.name)) {
					throw new Refusal("AlreadyExists", "Session cluster " + created.name + " already exists");
				}
				created.namespace = namespace;
				created.status = new SessionClusterStatus();
				created.status.currentSessionClusterStatus = "STOPPED";
				sessionClusters.put(namespace + "/" + created.name, created);
				return created;
			case "GET sessionclusters/id":
				return sessionCluster(namespace, id);
			case "POST sessionclusters/id:start":
				sessionCluster(namespace, id).status.currentSessionClusterStatus = "STARTING";
				// Starting a real cluster provisions machines, but here the cluster turns RUNNING
				// on the first read at least STARTING_MILLIS later, or FAILED if its deployment
				// target or engine version is not among those given to the constructor.
				sessionClusterStartTimes.put(namespace + "/" + id, System.currentTimeMillis());
				return null;
			case "POST sessionclusters/id:stop":
				sessionCluster(namespace, id).status.currentSessionClusterStatus = "STOPPED";
				for (StandInJob job : jobs.values()) {
					if (job.sessionCluster.equals(namespace + "/" + id)) {
						stopJob(job);
					}
				}
				return null;
			case "DELETE sessionclusters/id":
				sessionCluster(namespace, id);
				sessionClusters.remove(namespace + "/" + id);
				return null;
			case "POST deployments":
				Deployment deployment = MAPPER.readValue(body, Deployment.class);
				deployment.deploymentId = UUID.randomUUID().toString();
				deployments.put(deployment.deploymentId, deployment);
				return deployment;
			case "DELETE deployments/id":
				deployment(id);
				deployments.remove(id);
				return null;
			case "POST jobs:start":
				return startJob(namespace, MAPPER.readValue(body, JobStartParameters.class));
			case "GET jobs/id":
				return job(id).job;
			case "POST jobs/id:stop":
				stopJob(job(id));
				return null;
			default:
				throw new Refusal("NotFound", "No such call: " + method + " " + path);
		}
	}

	private SessionCluster sessionCluster(String namespace, String name) throws Refusal {
		SessionCluster sessionCluster = sessionClusters.get(namespace + "/" + name);
		if (sessionCluster == null) {
			throw new Refusal("NotFound", "Session cluster " + name + " does not exist");
		}
		SessionClusterStatus status = sessionCluster.status;
		if ("STARTING".equals(status.currentSessionClusterStatus)
				&& System.currentTimeMillis() - sessionClusterStartTimes.get(namespace + "/" + name) >= STARTING_MILLIS) {
			boolean offered = deploymentTargets.contains(sessionCluster.deploymentTargetName)
					&& engineVersions.contains(sessionCluster.engineVersion);
			status.currentSessionClusterStatus = offered ? "RUNNING" : "FAILED";
		}
		return sessionCluster;
	}

	private Deployment deployment(String id) throws Refusal {
		Deployment deployment = deployments.get(id);
		if (deployment == null) {
			throw new Refusal("NotFound", "Deployment " + id + " does not exist");
		}
		return deployment;
	}

	private StandInJob job(String id) throws Refusal {
		StandInJob job = jobs.get(id);
		if (job == null) {
			throw new Refusal("NotFound", "Job " + id + " does not exist");
		}
		String status = job.job.status.currentJobStatus;
		long now = System.currentTimeMillis();
		if (("STARTING".equals(status) || "RUNNING".equals(status)) && now >= job.endTime) {
			job.job.status.currentJobStatus = "FINISHED";
		} else if ("STARTING".equals(status) && now - job.startTime >= STARTING_MILLIS) {
			job.job.status.currentJobStatus = "RUNNING";
		}
		return job;
	}

	/** The job runs on the session cluster that its deployment names, and fails at once when that is not RUNNING. */
	private Job startJob(String namespace, JobStartParameters parameters) throws Refusal {
		Deployment deployment = deployment(parameters.deploymentId);
		StandInJob job = new StandInJob();
		job.sessionCluster = namespace + "/" + deployment.deploymentTarget.name;
		job.name = deployment.name;
		job.startTime = System.currentTimeMillis();
		// A job on the real service runs until its SQL ends, and a streaming one may never end;
		// this one reports FINISHED once STARTING_MILLIS plus jobMillis have passed, which with
		// the default 3 seconds is 3500 ms after start.
		job.endTime = job.startTime + STARTING_MILLIS + jobMillis;
		job.job.jobId = UUID.randomUUID().toString();
		job.job.deploymentId = deployment.deploymentId;
		job.job.status = new JobStatus();
		job.job.status.currentJobStatus = "STARTING";
		SessionCluster sessionCluster = sessionClusters.containsKey(job.sessionCluster)
				? sessionCluster(namespace, deployment.deploymentTarget.name) : null;
		if (sessionCluster == null || !"RUNNING".equals(sessionCluster.status.currentSessionClusterStatus)) {
			job.job.status.currentJobStatus = "FAILED";
			job.endTime = job.startTime;
		}
		jobs.put(job.job.jobId, job);
		return job.job;
	}

	private void stopJob(StandInJob job) throws Refusal {
		String status = job(job.job.jobId).job.status.currentJobStatus;
		if ("STARTING".equals(status) || "RUNNING".equals(status)) {
			job.job.status.currentJobStatus = "CANCELLED";
			job.endTime = System.currentTimeMillis();
		}
	}

	/** Answers the Flink REST path /jobs/overview of a session cluster, as JSON text. */
	private String flinkApiProxy(Map<String, String> query) throws IOException, Refusal {
		if (!"sessionclusters".equals(query.get("resourceType")) || !"/jobs/overview".equals(query.get("flinkApiPath"))) {
			throw new Refusal("Unsupported", "The stand-in serves only /jobs/overview of sessionclusters");
		}
		String key = query.get("namespace") + "/" + query.get("resourceId");
		sessionCluster(query.get("namespace"), query.get("resourceId"));
		ObjectNode overview = MAPPER.createObjectNode();
		ArrayNode overviewJobs = overview.putArray("jobs");
		long now = System.currentTimeMillis();
		for (StandInJob job : jobs.values()) {
			if (job.sessionCluster.equals(key)) {
				String state = job(job.job.jobId).job.status.currentJobStatus;
				boolean ended = !("STARTING".equals(state) || "RUNNING".equals(state));
				overviewJobs.addObject()
						.put("jid", job.job.jobId.replace("-", ""))
						.put("name", job.name)
						.put("state", state)
						.put("start-time", job.startTime)
						.put("end-time", ended ? job.endTime : -1)
						.put("duration", (ended ? job.endTime : now) - job.startTime);
			}
		}
		return MAPPER.writeValueAsString(overview);
	}
}
