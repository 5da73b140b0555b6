/*
 * Starts, polls and stops jobs of a deployment through the service client. getJob is a single
 * status fetch without retry, and the other methods call it in a loop once per second. startJob
 * retries the start request. stopJob keeps sending stop requests until the job leaves RUNNING or
 * STARTING. waitJobStart and waitJobFinish poll until the wanted status appears, and throw on
 * CANCELLED, FAILED, a "not exist" error or timeout. RenvatorDeployment.runDeployment calls
 * startJob, waitJobStart and waitJobFinish in that order.
 */
package com.github.renvator.flink.vvp;

import com.aliyun.teautil.models.RuntimeOptions;
import com.aliyun.ververica20220718.models.DeploymentRestoreStrategy;
import com.aliyun.ververica20220718.models.GetJobHeaders;
import com.aliyun.ververica20220718.models.GetJobResponse;
import com.aliyun.ververica20220718.models.Job;
import com.aliyun.ververica20220718.models.JobStartParameters;
import com.aliyun.ververica20220718.models.StartJobWithParamsHeaders;
import com.aliyun.ververica20220718.models.StartJobWithParamsRequest;
import com.aliyun.ververica20220718.models.StartJobWithParamsResponse;
import com.aliyun.ververica20220718.models.StopJobHeaders;
import com.aliyun.ververica20220718.models.StopJobRequest;
import com.aliyun.ververica20220718.models.StopJobRequestBody;
import com.aliyun.ververica20220718.models.StopJobResponse;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenvatorJob {

	private static final Logger LOG = LoggerFactory.getLogger(RenvatorJob.class);

	public static Job getJob(
			RenvatorContext context, String jobId) throws Exception {

		GetJobHeaders getJobHeaders = new GetJobHeaders();
		getJobHeaders.setWorkspace(context.getWorkspace());
		Map<String, String> commonHeaders = getJobHeaders.getCommonHeaders();
		if (commonHeaders == null) {
			commonHeaders = new HashMap<>();
			getJobHeaders.setCommonHeaders(commonHeaders);
		}
		commonHeaders.put(context.getSdkEnvKey(), context.getSdkEnvValue());

		GetJobResponse result = context.getClient().getJobWithOptions(context.getNamespace(),
				jobId, getJobHeaders, new RuntimeOptions());
		assert result != null;

		// An unsuccessful body becomes a RuntimeException so the polling callers can inspect its
		// message.
		if (!result.getBody().getSuccess()) {
			throw new RuntimeException(String.format("Failed to get job, errorCode: %s, errorMessage: %s.",
					result.getBody().errorCode, result.getBody().errorMessage));
		}

		return result.getBody().getData();
	}

	public static Job startJob(
			RenvatorContext context, String deploymentId) throws Exception {

		DeploymentRestoreStrategy restoreStrategy = new DeploymentRestoreStrategy();
		// The job is started with restore strategy kind NONE.
		restoreStrategy.setKind("NONE");
		JobStartParameters jobStartParameters = new JobStartParameters();
		jobStartParameters.setDeploymentId(deploymentId);
		jobStartParameters.setRestoreStrategy(restoreStrategy);

		StartJobWithParamsRequest startJobWithParamsRequest = new StartJobWithParamsRequest();
		startJobWithParamsRequest.setBody(jobStartParameters);

		StartJobWithParamsHeaders startJobWithParamsHeaders = new StartJobWithParamsHeaders();
		startJobWithParamsHeaders.setWorkspace(context.getWorkspace());
		Map<String, String> commonHeaders = startJobWithParamsHeaders.getCommonHeaders();
		if (commonHeaders == null) {
			commonHeaders = new HashMap<>();
			startJobWithParamsHeaders.setCommonHeaders(commonHeaders);
		}
		commonHeaders.put(context.getSdkEnvKey(), context.getSdkEnvValue());

		// The start request is retried every second, and an unsuccessful body is turned into an
		// exception for the same catch.
		long begin = System.currentTimeMillis();
		while(true) {
			try {
				StartJobWithParamsResponse result = context.getClient().startJobWithParamsWithOptions(context.getNamespace(),
						startJobWithParamsRequest, startJobWithParamsHeaders, new RuntimeOptions());
				assert result != null;

				if (!result.getBody().getSuccess()) {
					throw new RuntimeException(String.format("Failed to start job, errorCode: %s, errorMessage: %s.",
							result.getBody().errorCode, result.getBody().errorMessage));
				}

				return result.getBody().getData();
			} catch (Exception exception) {
				Thread.sleep(1000/*CHECK_INTERVAL*/);
				if (System.currentTimeMillis() - begin > 600000/*timeOutMill*/) {
					LOG.error("Failed to start job.", exception);
					// Unlike the other retry loops, the last error is wrapped in a new
					// RuntimeException instead of being rethrown.
					throw new RuntimeException("Failed to start job.", exception);
				}
			}
		}
	}

	/**
	 * Never throws. It returns once the job is neither RUNNING nor STARTING, or gives up after
	 * 600000 ms with a log line.
	 */
	public static void stopJob(
			RenvatorContext context, String jobId) {

		StopJobRequestBody stopJobRequestBody = new StopJobRequestBody();
		stopJobRequestBody.setStopStrategy("NONE");
		StopJobRequest stopJobRequest = new StopJobRequest();
		stopJobRequest.setBody(stopJobRequestBody);
		StopJobHeaders stopJobHeaders = new StopJobHeaders();
		stopJobHeaders.setWorkspace(context.getWorkspace());
		Map<String, String> commonHeaders = stopJobHeaders.getCommonHeaders();
		if (commonHeaders == null) {
			commonHeaders = new HashMap<>();
			stopJobHeaders.setCommonHeaders(commonHeaders);
		}
		commonHeaders.put(context.getSdkEnvKey(), context.getSdkEnvValue());

		Exception exception = null;
		long begin = System.currentTimeMillis();
		while(true) {
			try {
				Job job = getJob(context, jobId);
				String jobStatus = job.getStatus().getCurrentJobStatus();
				// Status is re-read on every pass, so the method returns as soon as an earlier
				// stop request has taken effect.
				if (!("RUNNING".equals(jobStatus) || "STARTING".equals(jobStatus))) {
					return;
				}
				// The one-second pause before each stop request spaces out the polling; after the
				// request the loop goes back to re-read the status.
				Thread.sleep(1000/*CHECK_INTERVAL*/);

				StopJobResponse result = context.getClient().stopJobWithOptions(context.getNamespace(),
						jobId, stopJobRequest, stopJobHeaders, new RuntimeOptions());
				assert result != null;

				if (!result.getBody().getSuccess()) {
					throw new RuntimeException(String.format("Failed to stop job, errorCode: %s, errorMessage: %s.",
							result.getBody().errorCode, result.getBody().errorMessage));
				}
			} catch (Exception e) {
				// The error is kept only for the timeout log. A getJob failure skips the sleep, so
				// the next attempt follows at once.
				exception = e;
			}

			if (System.currentTimeMillis() - begin > 600000/*timeOutMill*/) {
				// The logged exception is null if no attempt failed.
				LOG.error("Failed to stop job.", exception);
				break;
			}
		}
	}

	/**
	 * Polls until the job is RUNNING or STARTING, throws on CANCELLED or FAILED, and gives up
	 * after 600000 ms.
	 */
	public static void waitJobStart(RenvatorContext context, String deploymentName, String jobId) throws Exception {

		long begin = System.currentTimeMillis();
		while (true) {
			String jobStatus = null;
			try {
				Job job = getJob(context, jobId);
				jobStatus = job.getStatus().getCurrentJobStatus();
			} catch (Exception e) {
				// A "not exist" error is rethrown at once, since polling cannot make the job
				// appear; other errors leave jobStatus null and polling continues.
				if (e.getMessage() != null && e.getMessage().contains("not exist")) {
					throw e;
				}
				LOG.warn("Failed to get job status.", e);
			}

			// STARTING already counts as started, so this returns before the job is actually
			// running.
			if ("RUNNING".equals(jobStatus) || "STARTING".equals(jobStatus)) {
				LOG.info(String.format("Job:%s is running/staring", deploymentName));
				return;
			}

			if ("CANCELLED".equals(jobStatus) || "FAILED".equals(jobStatus)) {
				LOG.info("Job is in wrong status: " + jobStatus);
				throw new RuntimeException(String.format("Job:%s is in wrong status: %s", deploymentName, jobStatus));
			}
			LOG.info(String.format("Job:%s is in status:%s, will check in 1s", deploymentName, jobStatus));
			Thread.sleep(1000/*CHECK_INTERVAL*/);
			if (System.currentTimeMillis() - begin > 600000/*timeOutMill*/) {
				LOG.error("Wait job to start timeout, current status: " + jobStatus);
				throw new RuntimeException("Wait job to start timeout, current status: " + jobStatus);
			}
		}
	}

	/**
	 * Polls until the job is FINISHED and throws on CANCELLED or FAILED. A null status from a
	 * failed fetch just continues polling.
	 */
	public static void waitJobFinish(RenvatorContext context, String deploymentName, String jobId) throws Exception {

		long begin = System.currentTimeMillis();
		while (true) {
			String jobStatus = null;
			try {
				Job job = getJob(context, jobId);
				jobStatus = job.getStatus().getCurrentJobStatus();
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().contains("not exist")) {
					throw e;
				}
				LOG.warn("Failed to get job status.", e);
			}

			if ("FINISHED".equals(jobStatus)) {
				LOG.info(String.format("Job:%s is finished", deploymentName));
				return;
			}

			if ("CANCELLED".equals(jobStatus) || "FAILED".equals(jobStatus)) {
				LOG.info("Job is in wrong status: " + jobStatus);
				throw new RuntimeException(String.format("Job:%s is in wrong status: %s", deploymentName, jobStatus));
			}
			LOG.info(String.format("Job:%s is in status:%s, will check in 1s", deploymentName, jobStatus));
			Thread.sleep(1000/*CHECK_INTERVAL*/);
			// The budget here is 1800000 ms, three times the start wait, since it covers the whole
			// run of the job.
			if (System.currentTimeMillis() - begin > 1800000/*timeOutMill*/) {
				String msg = String.format("Wait job to start timeout, current status:%s", jobStatus);
				LOG.error(msg);
				throw new RuntimeException(msg);
			}
		}
	}

}
