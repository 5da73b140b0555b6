package com.github.renvator.flink.vvp;

import com.aliyun.ververica20220718.models.Deployment;
import com.aliyun.ververica20220718.models.DeploymentTarget;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the queries of the context, one deployment each, on a session cluster of its own, and writes
 * each query's running time with the stateless and stateful totals to the result file.
 */
public class Renvator {

	private static final Logger LOG = LoggerFactory.getLogger(Renvator.class);

	public static void main(String[] args) throws Exception {
		RenvatorContext context = RenvatorContext.fromParameters(args);
		DeploymentTarget deploymentTarget = RenvatorDeployment.getDeploymentTarget(context);
		// Every job started is queued here, so that one left running by a failed run is stopped.
		LinkedBlockingQueue<String> jobs = new LinkedBlockingQueue<>();
		try {
			RenvatorSessionCluster.createSessionCluster(context, deploymentTarget);
			RenvatorSessionCluster.startSessionCluster(context);

			Map<String, RenvatorQuery> jobIdToQuery = new LinkedHashMap<>();
			for (RenvatorQuery query : context.getQueries()) {
				Deployment deployment = RenvatorDeployment.createDeployment(context, query.getName(), query.getSqlScript());
				if (context.isWarmup()) {
					RenvatorDeployment.runDeployment(context, query.getName(), deployment.getDeploymentId(), jobs);
				}
				String jobId = RenvatorDeployment.runDeployment(context, query.getName(), deployment.getDeploymentId(), jobs);
				jobIdToQuery.put(cleanUuid(jobId), query);
				RenvatorDeployment.deleteDeployment(context, deployment.getDeploymentId());
			}

			List<String> lines = new ArrayList<>();
			for (Map.Entry<String, Long> entry : RenvatorDeployment.collectSessionJobRunningTime(context, jobIdToQuery).entrySet()) {
				String line = entry.getKey() + ": " + entry.getValue();
				lines.add(line);
				LOG.info(line);
			}
			Files.write(Paths.get(context.getResultFile()), lines, StandardCharsets.UTF_8);
		} finally {
			for (String jobId : jobs) {
				RenvatorJob.stopJob(context, jobId);
			}
			RenvatorSessionCluster.stopSessionCluster(context);
			RenvatorSessionCluster.deleteSessionCluster(context);
		}
	}

	/**
	 * Drops the quotes and dashes of a job id, so that a service job id (a UUID with dashes) and the
	 * JSON text of a Flink overview "jid" give the same 32 hex digits.
	 */
	public static String cleanUuid(String uuid) {
		return uuid.replace("\"", "").replace("-", "");
	}
}
