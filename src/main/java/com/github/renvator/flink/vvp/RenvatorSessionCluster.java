/*
 * Drives the lifecycle of a Ververica session cluster through the Alibaba Cloud Ververica SDK
 * client held by the context: create, read, start, stop and delete. Each call builds headers
 * carrying the context's workspace plus one extra SDK environment header, targets the context's
 * namespace and session cluster name, and turns a response whose success flag is false into a
 * RuntimeException. Start sends the request, then polls the cluster status every second until it
 * is RUNNING, fails on FAILED or FINISHED, or gives up after 600 seconds. Stop and delete also
 * retry once a second within 600 seconds, and treat an error message containing "not exist" as
 * meaning the work is already done. Every method is static, and the only state they share is the
 * constant set of terminated states.
 */
package com.github.renvator.flink.vvp;

import com.aliyun.teautil.models.RuntimeOptions;
import com.aliyun.ververica20220718.models.BasicResourceSetting;
import com.aliyun.ververica20220718.models.BasicResourceSettingSpec;
import com.aliyun.ververica20220718.models.CreateSessionClusterHeaders;
import com.aliyun.ververica20220718.models.CreateSessionClusterRequest;
import com.aliyun.ververica20220718.models.CreateSessionClusterResponse;
import com.aliyun.ververica20220718.models.DeleteSessionClusterHeaders;
import com.aliyun.ververica20220718.models.DeleteSessionClusterResponse;
import com.aliyun.ververica20220718.models.DeploymentTarget;
import com.aliyun.ververica20220718.models.GetSessionClusterHeaders;
import com.aliyun.ververica20220718.models.GetSessionClusterResponse;
import com.aliyun.ververica20220718.models.Logging;
import com.aliyun.ververica20220718.models.SessionCluster;
import com.aliyun.ververica20220718.models.StartSessionClusterHeaders;
import com.aliyun.ververica20220718.models.StartSessionClusterResponse;
import com.aliyun.ververica20220718.models.StopSessionClusterHeaders;
import com.aliyun.ververica20220718.models.StopSessionClusterResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenvatorSessionCluster {
    private static final Logger LOG = LoggerFactory.getLogger(RenvatorSessionCluster.class);
    /**
     * Any of these states counts as stopped for stopSessionCluster, which then returns without
     * sending a further stop request.
     */
    private static final Set<String> terminatedStates = new HashSet<>(Arrays.asList(
            "FAILED",
            "FINISHED",
            "STOPPED"
    ));

    /**
     * Fills the cluster model from the context's parallelism, the CPU and memory of the job
     * manager and task managers, the task manager count, the Flink conf and the resolved engine
     * version, binds it to the target's name, and returns the server's copy. The method does not
     * wait for the cluster to run, which startSessionCluster does.
     */
    public static SessionCluster createSessionCluster(RenvatorContext context,
                                                      DeploymentTarget deploymentTarget) throws Exception {
        BasicResourceSetting basicResourceSetting = new BasicResourceSetting();
        basicResourceSetting.setParallelism((long) context.getParallelism());

        BasicResourceSettingSpec jmResourceSettingSpec = new BasicResourceSettingSpec();
        jmResourceSettingSpec.setCpu(context.getJmCores());
        jmResourceSettingSpec.setMemory(context.getJmMemory());
        basicResourceSetting.setJobmanagerResourceSettingSpec(jmResourceSettingSpec);

        BasicResourceSettingSpec tmResourceSettingSpec = new BasicResourceSettingSpec();
        tmResourceSettingSpec.setCpu(context.getTmCores());
        tmResourceSettingSpec.setMemory(context.getTmMemory());
        basicResourceSetting.setTaskmanagerResourceSettingSpec(tmResourceSettingSpec);

        SessionCluster sessionCluster = new SessionCluster();
        sessionCluster.setWorkspace(context.getWorkspace());
        sessionCluster.setNamespace(context.getNamespace());
        sessionCluster.setName(context.getSessionClusterName());
        sessionCluster.setFlinkConf(context.getConf());
        String engineVersion = RenvatorFlinkVersion.getTargetEngineVersion(context);
        sessionCluster.setEngineVersion(engineVersion);
        sessionCluster.setDeploymentTargetName(deploymentTarget.getName());
        sessionCluster.setBasicResourceSetting(basicResourceSetting);
        sessionCluster.setNumberOfTaskManagers((long) context.getNumTms());
        Logging logging = new Logging();
        logging.setLoggingProfile("default");
        sessionCluster.setLogging(logging);

        CreateSessionClusterHeaders headers = new CreateSessionClusterHeaders();
        headers.setWorkspace(context.getWorkspace());
        // Starts a map and attaches it when the headers object has none, so the put below never
        // runs against null; the other methods repeat this same step.
        Map<String, String> commonHeaders = headers.getCommonHeaders();
        if (commonHeaders == null) {
            commonHeaders = new HashMap<>();
            headers.setCommonHeaders(commonHeaders);
        }
        commonHeaders.put(context.getSdkEnvKey(), context.getSdkEnvValue());

        CreateSessionClusterRequest request = new CreateSessionClusterRequest();
        request.setBody(sessionCluster);

        RuntimeOptions runtimeOptions = new RuntimeOptions();

        // Create session cluster
        CreateSessionClusterResponse result =
            context.getClient().createSessionClusterWithOptions(context.getNamespace(), request, headers, runtimeOptions);
        assert result != null;
        // A response that does come back but reports failure is raised as an exception carrying
        // the server's error code and message.
        if (!result.getBody().getSuccess()) {
            throw new RuntimeException(
                String.format(
                    "Failed to create sessionCluster, errorCode: %s, errorMessage: %s.",
                    result.getBody().errorCode, result.getBody().errorMessage));
        }
        return result.getBody().getData();
    }

    /**
     * Reads the cluster named in the context; the polling loops use the returned object only for
     * its current status.
     */
    public static SessionCluster getSessionCluster(RenvatorContext context) throws Exception {
        GetSessionClusterHeaders headers = new GetSessionClusterHeaders();
        headers.setWorkspace(context.getWorkspace());
        Map<String, String> commonHeaders = headers.getCommonHeaders();
        if (commonHeaders == null) {
            commonHeaders = new HashMap<>();
            headers.setCommonHeaders(commonHeaders);
        }
        commonHeaders.put(context.getSdkEnvKey(), context.getSdkEnvValue());

        RuntimeOptions runtimeOptions = new RuntimeOptions();

        GetSessionClusterResponse result =
            context.getClient().getSessionClusterWithOptions(context.getNamespace(), context.getSessionClusterName(), headers, runtimeOptions);
        assert result != null;
        if (!result.getBody().getSuccess()) {
            throw new RuntimeException(
                String.format(
                    "Failed to get sessionCluster, errorCode: %s, errorMessage: %s.",
                    result.getBody().errorCode, result.getBody().errorMessage));
        }
        return result.getBody().getData();
    }

    /**
     * Blocks until the cluster reports RUNNING, throwing on a terminal state, on a missing cluster
     * or after about 600 seconds.
     */
    private static void waitSessionClusterStart(RenvatorContext context) throws Exception {
        String sessionClusterState;
        long begin = System.currentTimeMillis();
        Exception exception;

        do {
            // Both values are reset on each pass, so the timeout message and its cause reflect
            // only the last poll.
            exception = null;
            sessionClusterState = null;
            try {
                SessionCluster sessionCluster = getSessionCluster(context);
                sessionClusterState = sessionCluster.getStatus().getCurrentSessionClusterStatus();
            } catch (Exception e) {
                // A missing cluster can never reach RUNNING, so waiting is pointless and the error
                // is rethrown at once; any other error is kept and polled past.
                if (e.getMessage() != null && e.getMessage().contains("not exist")) {
                    throw e;
                }
                exception = e;
            }
            if ("RUNNING".equals(sessionClusterState)) {
                LOG.info("SessionCluster running");
                // success
                return;
            } else if ("FAILED".equals(sessionClusterState) || "FINISHED".equals(sessionClusterState)) {
                LOG.info("SessionCluster in wrong state: " + sessionClusterState);
                throw new RuntimeException(String.format("SessionCluster:%s failed/finished", context.getSessionClusterName()));
            }

            LOG.info(context.getSessionClusterName() + " in status " + sessionClusterState + ", will check in 1s");
            Thread.sleep(1000);
        } while (System.currentTimeMillis() - begin <= 600 * 1000);

        // The status is null here if the last poll threw, and that poll's exception becomes the
        // cause.
        String msg = "Start session cluster timeout, current status: " + sessionClusterState;
        LOG.error(msg);
        throw new RuntimeException(msg, exception);
    }

    public static void startSessionCluster(RenvatorContext context) throws Exception {
        StartSessionClusterHeaders headers = new StartSessionClusterHeaders();
        headers.setWorkspace(context.getWorkspace());
        Map<String, String> commonHeaders = headers.getCommonHeaders();
        if (commonHeaders == null) {
            commonHeaders = new HashMap<>();
            headers.setCommonHeaders(commonHeaders);
        }
        commonHeaders.put(context.getSdkEnvKey(), context.getSdkEnvValue());

        RuntimeOptions runtimeOptions = new RuntimeOptions();

        StartSessionClusterResponse result =
            context.getClient().startSessionClusterWithOptions(context.getNamespace(), context.getSessionClusterName(), headers, runtimeOptions);
        assert result != null;
        if (!result.getBody().getSuccess()) {
            throw new RuntimeException(
                String.format(
                    "Failed to start sessionCluster: %s, errorCode: %s, errorMessage: %s.",
                    context.getSessionClusterName(), result.getBody().errorCode, result.getBody().errorMessage));
        }

        // The start response only confirms the request was accepted, so a return from this method
        // means the polling saw the cluster RUNNING.
        waitSessionClusterStart(context);
    }

    /**
     * Declares no checked exceptions: every SDK failure is caught inside the loop, and only the
     * timeout escapes as a RuntimeException.
     */
    public static void stopSessionCluster(RenvatorContext context) {
        StopSessionClusterHeaders headers = new StopSessionClusterHeaders();
        headers.setWorkspace(context.getWorkspace());
        Map<String, String> commonHeaders = headers.getCommonHeaders();
        if (commonHeaders == null) {
            commonHeaders = new HashMap<>();
            headers.setCommonHeaders(commonHeaders);
        }
        commonHeaders.put(context.getSdkEnvKey(), context.getSdkEnvValue());

        RuntimeOptions runtimeOptions = new RuntimeOptions();

        String sessionClusterState = null;
        long begin = System.currentTimeMillis();
        Exception exception = null;

        // Each pass reads the status first and sends a stop request only while the cluster is not
        // yet terminated, so the stop is reissued about every second until a terminated state
        // shows up.
        do {
            try {
                SessionCluster sessionCluster = getSessionCluster(context);
                sessionClusterState = sessionCluster.getStatus().getCurrentSessionClusterStatus();
                if (terminatedStates.contains(sessionClusterState)) {
                    LOG.info("SessionCluster stopped.");
                    return;
                }

                StopSessionClusterResponse result =
                    context.getClient().stopSessionClusterWithOptions(context.getNamespace(), context.getSessionClusterName(), headers, runtimeOptions);
                assert result != null;
                if (!result.getBody().getSuccess()) {
                    throw new RuntimeException(
                        String.format(
                            "Failed to stop sessionCluster: %s, errorCode: %s, errorMessage: %s.",
                            context.getSessionClusterName(), result.getBody().errorCode, result.getBody().errorMessage));
                }

            } catch (Exception e) {
                // A cluster that no longer exists is treated as stopped.
                if (e.getMessage() != null && e.getMessage().contains("not exist")) {
                    return;
                }
                // Other errors, including the failure raised above, are remembered and the loop
                // tries again.
                exception = e;
            }

            LOG.info(context.getSessionClusterName() + " in status " + sessionClusterState + ", will check in 1s");
            try {
                Thread.sleep(1000);
            } catch (Exception ignored) {
                LOG.warn("Session cluster stop interrupted.");
                return;
            }

        } while (System.currentTimeMillis() - begin <= 600 * 1000);

        // Unlike the start wait, the status is not reset between passes, so this holds the last
        // value that was read successfully, or null if no read ever succeeded.
        String msg = "Stop session cluster timeout, current status: " + sessionClusterState;
        LOG.error(msg);
        throw new RuntimeException(msg, exception);
    }

    /**
     * Sends the delete request, retrying once a second on errors, and returns on the first success
     * or when the cluster does not exist.
     */
    public static void deleteSessionCluster(RenvatorContext context) {
        DeleteSessionClusterHeaders headers = new DeleteSessionClusterHeaders();
        headers.setWorkspace(context.getWorkspace());
        Map<String, String> commonHeaders = headers.getCommonHeaders();
        if (commonHeaders == null) {
            commonHeaders = new HashMap<>();
            headers.setCommonHeaders(commonHeaders);
        }
        commonHeaders.put(context.getSdkEnvKey(), context.getSdkEnvValue());

        RuntimeOptions runtimeOptions = new RuntimeOptions();

        long begin = System.currentTimeMillis();

        do {
            try {
                DeleteSessionClusterResponse result =
                    context.getClient().deleteSessionClusterWithOptions(context.getNamespace(), context.getSessionClusterName(), headers, runtimeOptions);
                assert result != null;

                if (!result.getBody().getSuccess()) {
                    throw new RuntimeException(
                        String.format(
                            "Failed to delete sessionCluster, errorCode: %s, errorMessage: %s.",
                            result.getBody().errorCode, result.getBody().errorMessage));
                }
                // A single successful delete response ends the method; no polling follows.
                return;
            } catch (Exception e) {
                // A cluster that is already gone counts as deleted.
                if (e.getMessage() != null && e.getMessage().contains("not exist")) {
                    return;
                }
                LOG.warn("Failed to delete session cluster: " + context.getSessionClusterName() + ", will retry in 1s");
                try {
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                    LOG.warn("Session cluster delete interrupted.");
                    return;
                }
                // The time limit is checked only after a failed attempt and its sleep, so the loop
                // ends only by return or by this throw. An error at 599.5 s sleeps to 600.5 s and
                // then throws, with that error as the cause.
                if (System.currentTimeMillis() - begin > 600 * 1000) {
                    LOG.error("Delete session cluster timeout");
                    throw new RuntimeException("Delete session cluster timeout", e);
                }
            }
        } while (true);
    }
}
