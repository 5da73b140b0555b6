/*
 * Fetches the engine versions the workspace offers and confirms that the version named in the
 * context is among them. listEngineVersions makes one call with no retry and throws on an
 * unsuccessful body. getTargetEngineVersion wraps it in the one-second retry loop capped at 600000
 * ms.
 */
package com.github.renvator.flink.vvp;

import com.aliyun.teautil.models.RuntimeOptions;
import com.aliyun.ververica20220718.models.EngineVersionMetadata;
import com.aliyun.ververica20220718.models.EngineVersionMetadataIndex;
import com.aliyun.ververica20220718.models.ListEngineVersionMetadataHeaders;
import com.aliyun.ververica20220718.models.ListEngineVersionMetadataResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenvatorFlinkVersion {

	private static final Logger LOG = LoggerFactory.getLogger(RenvatorFlinkVersion.class);

	/**
	 * list all engine versions
	 */
	public static EngineVersionMetadataIndex listEngineVersions(
			RenvatorContext context) throws Exception {

		ListEngineVersionMetadataHeaders listEngineVersionMetadataHeaders = new ListEngineVersionMetadataHeaders();
		listEngineVersionMetadataHeaders.setWorkspace(context.getWorkspace());
		Map<String, String> commonHeaders = listEngineVersionMetadataHeaders.getCommonHeaders();
		if (commonHeaders == null) {
			commonHeaders = new HashMap<>();
			listEngineVersionMetadataHeaders.setCommonHeaders(commonHeaders);
		}
		// The context's extra header pair is added alongside the workspace, as on every other
		// request.
		commonHeaders.put(context.getSdkEnvKey(), context.getSdkEnvValue());

		ListEngineVersionMetadataResponse result = context.getClient().listEngineVersionMetadataWithOptions(
				listEngineVersionMetadataHeaders, new RuntimeOptions());
		assert result != null;

		// An unsuccessful body becomes an exception, which lets the caller's retry loop treat it
		// like a transport failure.
		if (!result.getBody().getSuccess()) {
			throw new RuntimeException(String.format("Failed to get the target flink versions, errorCode: %s, errorMessage: %s.",
					result.getBody().errorCode, result.getBody().errorMessage));
		}

		return result.getBody().getData();
	}

	/**
	 * find the target flink engine version
	 */
	public static String getTargetEngineVersion(
			RenvatorContext context) throws Exception {

		long begin = System.currentTimeMillis();
		while(true) {
			try {
				EngineVersionMetadataIndex engineVersions = listEngineVersions(context);
				// The match is an exact string comparison with the context's Flink version, so the
				// returned value equals that version.
				Optional<String> engineVersion = engineVersions.getEngineVersionMetadata().stream()
						.map(EngineVersionMetadata::getEngineVersion)
						.filter(v -> v.equals(context.getFlinkVersion()))
						.findFirst();
				// A successful listing without the version ends the loop at once instead of
				// retrying, and the exception below reports it.
				if (!engineVersion.isPresent()) {
					break;
				}
				return engineVersion.get();
			} catch (Exception exception) {
				Thread.sleep(1000/*CHECK_INTERVAL*/);
				// After 600000 ms the last exception is logged and rethrown unchanged.
				if (System.currentTimeMillis() - begin > 600000/*timeOutMill*/) {
					LOG.error("Failed to find the target flink versions: " + context.getFlinkVersion(), exception);
					throw exception;
				}
			}
		}
		throw new Exception("Failed to find the target flink versions: " + context.getFlinkVersion());
	}
}
