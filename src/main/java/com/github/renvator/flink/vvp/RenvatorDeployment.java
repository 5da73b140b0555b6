/*
 * Drives deployments on the managed Flink service through the client held by the context. It looks
 * up a deployment target by name, builds and creates a SQL-script deployment on the session
 * cluster, runs a deployment through RenvatorJob's start and wait calls, deletes deployments, and
 * reads per-job durations from the session cluster's Flink REST overview. Every method first
 * builds a headers object with the workspace and the context's extra header pair, reused across
 * attempts. Failed attempts sleep one second and retry until the 600000 ms budget runs out. The
 * methods share no state beyond the context passed in.
 */
package com.github.renvator.flink.vvp;

import com.aliyun.teautil.models.RuntimeOptions;
import com.aliyun.ververica20220718.models.Artifact;
import com.aliyun.ververica20220718.models.BasicResourceSetting;
import com.aliyun.ververica20220718.models.BriefDeploymentTarget;
import com.aliyun.ververica20220718.models.CreateDeploymentHeaders;
import com.aliyun.ververica20220718.models.CreateDeploymentRequest;
import com.aliyun.ververica20220718.models.CreateDeploymentResponse;
import com.aliyun.ververica20220718.models.DeleteDeploymentHeaders;
import com.aliyun.ververica20220718.models.DeleteDeploymentResponse;
import com.aliyun.ververica20220718.models.Deployment;
import com.aliyun.ververica20220718.models.DeploymentTarget;
import com.aliyun.ververica20220718.models.FlinkApiProxyHeaders;
import com.aliyun.ververica20220718.models.FlinkApiProxyRequest;
import com.aliyun.ververica20220718.models.FlinkApiProxyResponse;
import com.aliyun.ververica20220718.models.Job;
import com.aliyun.ververica20220718.models.ListDeploymentTargetsHeaders;
import com.aliyun.ververica20220718.models.ListDeploymentTargetsRequest;
import com.aliyun.ververica20220718.models.ListDeploymentTargetsResponse;
import com.aliyun.ververica20220718.models.SqlArtifact;
import com.aliyun.ververica20220718.models.StreamingResourceSetting;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that drive Renvator deployments on the managed Flink service through the client
 * held by RenvatorContext. Most calls retry every second for up to 10 minutes (600000 ms) before
 * giving up.
 */
public class RenvatorDeployment {

	private static final Logger LOG = LoggerFactory.getLogger(RenvatorDeployment.class);

	public static DeploymentTarget getDeploymentTarget(
			RenvatorContext context) throws Exception {
		// Only the first page of at most 100 targets is requested, so a target that sits beyond
		// the first 100 is never matched.
		ListDeploymentTargetsRequest listDeploymentTargetsRequest = new ListDeploymentTargetsRequest()
				.setPageSize(100)
				.setPageIndex(1)
				;

		ListDeploymentTargetsHeaders listDeploymentTargetsHeaders = new ListDeploymentTargetsHeaders();
		listDeploymentTargetsHeaders.setWorkspace(context.getWorkspace());
		Map<String, String> commonHeaders = listDeploymentTargetsHeaders.getCommonHeaders();
		if (commonHeaders == null) {
			commonHeaders = new HashMap<>();
			listDeploymentTargetsHeaders.setCommonHeaders(commonHeaders);
		}
		// The context's header key and value go into the shared common-headers map once, before
		// the loop, and every retry reuses them.
		commonHeaders.put(context.getSdkEnvKey(), context.getSdkEnvValue());

		long begin = System.currentTimeMillis();
		while(true) {
			try {
				ListDeploymentTargetsResponse result = context.getClient().listDeploymentTargetsWithOptions(context.getNamespace(),
						listDeploymentTargetsRequest, listDeploymentTargetsHeaders, new RuntimeOptions());
				assert result != null;

				// An unsuccessful body prints the service message and throws, which the catch
				// below turns into another attempt.
				if (!result.getBody().getSuccess()) {
					System.out.println(result.getBody().errorMessage);
					throw new Exception("Failed to get the deployment target: " + context.getDeploymentTargetName());
				}

				// Every target name on the page is printed to standard output before the search.
				result.getBody().getData().forEach(deploymentTarget -> {
					System.out.println(deploymentTarget.getName());
				});

				Optional<DeploymentTarget> deploymentTarget = result.getBody().getData().stream()
						.filter(target -> target.getName().equals(context.getDeploymentTargetName())).findFirst();

				// A successful listing without the wanted name ends the loop at once instead of
				// retrying, and the method throws below.
				if (!deploymentTarget.isPresent()) {
					break;
				}
				return deploymentTarget.get();
			} catch (Exception exception) {
				LOG.warn("Failed to get the deployment target: " + context.getDeploymentTargetName(), exception);
				// The timeout is checked only after the one-second sleep, so the last attempt can
				// run slightly past 600000 ms.
				Thread.sleep(1000/*CHECK_INTERVAL*/);
				if (System.currentTimeMillis() - begin > 600000/*timeOutMill*/) {
					LOG.error("Failed to get the deployment target: " + context.getDeploymentTargetName(), exception);
					// The last exception is rethrown as it is, not wrapped.
					throw exception;
				}
			}
		}
		throw new Exception("Failed to get the deployment target: " + context.getDeploymentTargetName());
	}

	/**
	 * Starts a job for the deployment and blocks until it has both started and finished, then
	 * returns its id.
	 */
	public static String runDeployment(RenvatorContext context, String deploymentName, String deploymentId,
		LinkedBlockingQueue<String> jobs) throws Exception {

		Job job = RenvatorJob.startJob(context, deploymentId);
		assert job != null;
		// The id goes into the caller's queue before either wait, so it is recorded even if
		// waiting later throws.
		jobs.add(job.getJobId());

		// Waits first for RUNNING or STARTING and then for FINISHED; waitJobFinish alone would
		// also accept the job, but this order surfaces start failures under the shorter start
		// timeout.
		RenvatorJob.waitJobStart(context, deploymentName, job.getJobId());
		RenvatorJob.waitJobFinish(context, deploymentName, job.getJobId());
		return job.getJobId();
	}

	public static Deployment createDeployment(
			RenvatorContext context, String deploymentName,
			String sqlScript) throws Exception {

		Deployment deployment = new Deployment();
		// The name gets the context timestamp as a suffix, so query "q1" with timestamp "123"
		// becomes deployment "q1-123".
		deployment.setName(deploymentName + "-" + context.getTimestamp());
		deployment.setExecutionMode("STREAMING");
		deployment.setDescription("Renvator query " + deploymentName);
		deployment.setEngineVersion(context.getFlinkVersion());

		StreamingResourceSetting resourceSetting = new StreamingResourceSetting();
		BasicResourceSetting basicResourceSetting = new BasicResourceSetting();
		// Parallelism is widened to long because the basic resource setting takes a Long.
		basicResourceSetting.setParallelism((long) context.getParallelism());
		resourceSetting.setBasicResourceSetting(basicResourceSetting);
		resourceSetting.setResourceSettingMode("BASIC");
		deployment.setStreamingResourceSetting(resourceSetting);

		SqlArtifact sqlArtifact = new SqlArtifact();
		sqlArtifact.setSqlScript(sqlScript);
		List<String> dependencies = new ArrayList<>();
		// The Renvator jar is attached as an extra dependency of the SQL script.
		dependencies.add(context.getRenvatorJar());
		sqlArtifact.setAdditionalDependencies(dependencies);

		Artifact artifact = new Artifact();
		artifact.setKind("SQLSCRIPT");
		artifact.setSqlArtifact(sqlArtifact);
		deployment.setArtifact(artifact);

		// The deployment is bound to the context's session cluster in SESSION mode rather than
		// being given its own cluster.
		BriefDeploymentTarget briefDeploymentTarget = new BriefDeploymentTarget();
		briefDeploymentTarget.setName(context.getSessionClusterName());
		briefDeploymentTarget.setMode("SESSION");
		deployment.setDeploymentTarget(briefDeploymentTarget);

		CreateDeploymentRequest createDeploymentRequest = new CreateDeploymentRequest();
		createDeploymentRequest.setBody(deployment);

		CreateDeploymentHeaders createDeploymentHeaders = new CreateDeploymentHeaders();
		createDeploymentHeaders.setWorkspace(context.getWorkspace());
		Map<String, String> commonHeaders = createDeploymentHeaders.getCommonHeaders();
		if (commonHeaders == null) {
			commonHeaders = new HashMap<>();
			createDeploymentHeaders.setCommonHeaders(commonHeaders);
		}
		commonHeaders.put(context.getSdkEnvKey(), context.getSdkEnvValue());

		// Creation is retried like the lookup, and an unsuccessful body is turned into a
		// RuntimeException so the same catch handles it.
		long begin = System.currentTimeMillis();
		while(true) {
			try {
				CreateDeploymentResponse result = context.getClient().createDeploymentWithOptions(
						context.getNamespace(), createDeploymentRequest, createDeploymentHeaders, new RuntimeOptions());
				assert result != null;

				if (!result.getBody().getSuccess()) {
					throw new RuntimeException(String.format("Failed to create deployment: %s, errorCode: %s, errorMessage: %s.",
							deploymentName, result.getBody().errorCode, result.getBody().errorMessage));
				}

				// The created Deployment is returned as the service reports it in the response
				// body.
				return result.getBody().getData();
			} catch (Exception exception) {
				LOG.warn("Failed to create deployment: " + deploymentName, exception);
				Thread.sleep(1000/*CHECK_INTERVAL*/);
				if (System.currentTimeMillis() - begin > 600000/*timeOutMill*/) {
					LOG.error("Failed to create deployment: " + deploymentName, exception);
					throw exception;
				}
			}
		}
	}

	/**
	 * Never throws. Any failure ends in a log line or a silent return, so callers can use it for
	 * cleanup without guarding.
	 */
	public static void deleteDeployment(RenvatorContext context, String deploymentId) {

		DeleteDeploymentHeaders deleteDeploymentHeaders = new DeleteDeploymentHeaders();
		deleteDeploymentHeaders.setWorkspace(context.getWorkspace());
		Map<String, String> commonHeaders = deleteDeploymentHeaders.getCommonHeaders();
		if (commonHeaders == null) {
			commonHeaders = new HashMap<>();
			deleteDeploymentHeaders.setCommonHeaders(commonHeaders);
		}
		commonHeaders.put(context.getSdkEnvKey(), context.getSdkEnvValue());

		long begin = System.currentTimeMillis();
		while(true) {
			try {
				DeleteDeploymentResponse result = context.getClient().deleteDeploymentWithOptions(context.getNamespace(), deploymentId,
						deleteDeploymentHeaders, new RuntimeOptions());
				assert result != null;

				if (!result.getBody().getSuccess()) {
					throw new RuntimeException(String.format("Failed to delete deployment: %s, errorCode: %s, errorMessage: %s.",
							deploymentId, result.getBody().errorCode, result.getBody().errorMessage));
				}
				break;
			} catch (Exception exception) {
				// A message containing "not exist" means there is nothing left to delete, so it
				// counts as success and ends the loop.
				if (exception.getMessage() != null && exception.getMessage().contains("not exist")) {
					break;
				}
				// An interrupted sleep ends the loop quietly instead of propagating.
				try {
					Thread.sleep(1000/*CHECK_INTERVAL*/);
				} catch (Exception ignored) {
					break;
				}
				// After 600000 ms the last error is logged and the method returns without
				// deleting.
				if (System.currentTimeMillis() - begin > 600000/*timeOutMill*/) {
					LOG.error("Failed to delete deployment: " + deploymentId, exception);
					break;
				}
			}
		}
	}

	/**
	 * Holds one entry of the Flink jobs overview: the job id, its start time and its duration.
	 */
	private static final class JobInfo implements Comparable<JobInfo> {
		private final String jobId;
		private final long startTime;
		private final long duration;

		private JobInfo(String jobId, long startTime, long duration) {
			this.jobId = jobId;
			this.startTime = startTime;
			this.duration = duration;
		}

		public String getJobId() {
			return jobId;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getDuration() {
			return duration;
		}

		@Override
		public int compareTo(JobInfo o) {
			// Orders entries by ascending start time; Long.compare avoids the overflow that
			// subtracting two longs could cause.
			return Long.compare(startTime, o.startTime);
		}
	}

	/**
	 * Collect the running time of all queries.
	 */
	public static Map<String, Long> collectSessionJobRunningTime(
			RenvatorContext context,
			Map<String, RenvatorQuery> jobIdToQuery
	) throws Exception {
		// A TreeMap returns the per-query times and the two total keys sorted by name.
		Map<String, Long> jobRunningTime = new TreeMap<>();
		FlinkApiProxyRequest timeRequest = new FlinkApiProxyRequest();

		FlinkApiProxyHeaders header = new FlinkApiProxyHeaders();
		header.setWorkspace(context.getWorkspace());
		Map<String, String> commonHeaders = header.getCommonHeaders();
		if (commonHeaders == null) {
			commonHeaders = new HashMap<>();
			header.setCommonHeaders(commonHeaders);
		}
		commonHeaders.put(context.getSdkEnvKey(), context.getSdkEnvValue());

		timeRequest.setNamespace(context.getNamespace());
		// The request is proxied to the session cluster's Flink REST API at /jobs/overview, which
		// lists the jobs on that cluster.
		timeRequest.setResourceType("sessionclusters");
		timeRequest.setResourceId(context.getSessionClusterName());
		timeRequest.setFlinkApiPath("/jobs/overview");

		long begin = System.currentTimeMillis();
		String response;
		while(true) {
			try {
				FlinkApiProxyResponse result = context.getClient().flinkApiProxyWithOptions(
						timeRequest, header, new RuntimeOptions());

				if (!result.getBody().getSuccess()) {
					throw new RuntimeException(String.format("Failed to collect job running time, errorCode: %s, errorMessage: %s.",
							result.getBody().errorCode, result.getBody().errorMessage));
				}
				// On success the raw JSON text is kept and the loop ends. Any failure sleeps and
				// retries until the timeout, then is rethrown.
				response = result.getBody().getData();
				break;
			} catch (Exception exception) {
				Thread.sleep(1000/*CHECK_INTERVAL*/);
				if (System.currentTimeMillis() - begin > 600000/*timeOutMill*/) {
					LOG.error("Failed to collect job running time", exception);
					throw exception;
				}
			}
		}

		ObjectMapper mapper = new ObjectMapper();
		List<JobInfo> jobInfos = new ArrayList<>();
		// Walks the "jobs" array. JsonNode.toString gives JSON text, so the "jid" string reaches
		// cleanUuid with its quotes, while numeric fields yield plain digits that Long.parseLong
		// accepts.
		Iterator<JsonNode> it = mapper.readTree(response).get("jobs").elements();
		while (it.hasNext()) {
			JsonNode node = it.next();
			JobInfo jobInfo = new JobInfo(
					Renvator.cleanUuid(node.get("jid").toString()),
					Long.parseLong(node.get("start-time").toString()),
					Long.parseLong(node.get("duration").toString()));
			jobInfos.add(jobInfo);
		}

		long statefulTotal = 0L;
		long statelessTotal = 0L;
		for (JobInfo jobInfo : jobInfos) {
			// Jobs on the cluster that are not in the caller's map are skipped.
			RenvatorQuery query = jobIdToQuery.get(jobInfo.jobId);
			if (query == null) {
				continue;
			}
			long time = jobInfo.duration;
			jobRunningTime.put(query.getNameWithPrefix(), time);
			// Each duration is added to one of two totals; stateless durations 100 and 200 with
			// one stateful 50 give Stateless-total 300 and Stateful-total 50.
			if (query.isStateless()) {
				statelessTotal += time;
			} else {
				statefulTotal += time;
			}
		}
		// The check runs before the two totals are added. It fails when an expected job is missing
		// from the overview, or when two queries share a prefixed name and the second put
		// overwrites the first.
		if (jobIdToQuery.size() != jobRunningTime.size()) {
			throw new RuntimeException("Illegal number of jobs. Expected "
					+ jobIdToQuery.size() + " but got " + jobRunningTime.size());
		}
		jobRunningTime.put("Stateless-total", statelessTotal);
		jobRunningTime.put("Stateful-total", statefulTotal);
		return jobRunningTime;
	}

}
