// Stand-in for the Client of the SDK com.aliyun:ververica20220718 (not served by the registry here).
// Each call is one signed ROA request with a JSON body, sent through the served tea-openapi client.
package com.aliyun.ververica20220718;

import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teaopenapi.models.OpenApiRequest;
import com.aliyun.teaopenapi.models.Params;
import com.aliyun.teautil.models.RuntimeOptions;
import com.aliyun.ververica20220718.models.*;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

public class Client extends com.aliyun.teaopenapi.Client {

	/** Turns models into JSON and JSON back into models, for this client and the stand-in server. */
	public static final ObjectMapper MAPPER = new ObjectMapper()
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public Client(Config config) throws Exception {
		super(config);
	}

	private <T> T call(String action, String method, String pathname, Map<String, String> query, Object body,
			VvpHeaders headers, RuntimeOptions runtime, Class<T> responseClass) throws Exception {
		Map<String, String> realHeaders = new HashMap<>();
		if (headers.getCommonHeaders() != null) {
			realHeaders.putAll(headers.getCommonHeaders());
		}
		if (headers.workspace != null) {
			realHeaders.put("workspace", headers.workspace);
		}
		OpenApiRequest request = new OpenApiRequest();
		request.headers = realHeaders;
		request.query = query;
		if (body != null) {
			request.body = MAPPER.writeValueAsString(body);
		}
		Params params = new Params();
		params.action = action;
		params.version = "2022-07-18";
		params.protocol = "HTTP";
		params.pathname = "/api/v2" + pathname;
		params.method = method;
		params.authType = "AK";
		params.style = "ROA";
		params.reqBodyType = "json";
		params.bodyType = "string";
		Map<String, ?> answer = callApi(params, request, runtime);
		// Only statusCode and the parsed body go into the response; the SDK's own responses also
		// carry the HTTP response headers, which this stub drops.
		ObjectNode response = MAPPER.createObjectNode();
		response.put("statusCode", ((Number) answer.get("statusCode")).intValue());
		response.set("body", MAPPER.readTree((String) answer.get("body")));
		return MAPPER.treeToValue(response, responseClass);
	}

	public ListEngineVersionMetadataResponse listEngineVersionMetadataWithOptions(
			ListEngineVersionMetadataHeaders headers, RuntimeOptions runtime) throws Exception {
		return call("ListEngineVersionMetadata", "GET", "/engine-version-meta", null, null, headers, runtime,
				ListEngineVersionMetadataResponse.class);
	}

	public ListDeploymentTargetsResponse listDeploymentTargetsWithOptions(String namespace,
			ListDeploymentTargetsRequest request, ListDeploymentTargetsHeaders headers, RuntimeOptions runtime) throws Exception {
		Map<String, String> query = new HashMap<>();
		if (request.pageSize != null) {
			query.put("pageSize", request.pageSize.toString());
		}
		if (request.pageIndex != null) {
			query.put("pageIndex", request.pageIndex.toString());
		}
		return call("ListDeploymentTargets", "GET", "/namespaces/" + namespace + "/deployment-targets", query, null,
				headers, runtime, ListDeploymentTargetsResponse.class);
	}

	public CreateSessionClusterResponse createSessionClusterWithOptions(String namespace,
			CreateSessionClusterRequest request, CreateSessionClusterHeaders headers, RuntimeOptions runtime) throws Exception {
		return call("CreateSessionCluster", "POST", "/namespaces/" + namespace + "/sessionclusters", null, request.body,
				headers, runtime, CreateSessionClusterResponse.class);
	}

	public GetSessionClusterResponse getSessionClusterWithOptions(String namespace, String sessionClusterName,
			GetSessionClusterHeaders headers, RuntimeOptions runtime) throws Exception {
		return call("GetSessionCluster", "GET", "/namespaces/" + namespace + "/sessionclusters/" + sessionClusterName,
				null, null, headers, runtime, GetSessionClusterResponse.class);
	}

	public StartSessionClusterResponse startSessionClusterWithOptions(String namespace, String sessionClusterName,
			StartSessionClusterHeaders headers, RuntimeOptions runtime) throws Exception {
		return call("StartSessionCluster", "POST", "/namespaces/" + namespace + "/sessionclusters/" + sessionClusterName + ":start",
				null, null, headers, runtime, StartSessionClusterResponse.class);
	}

	public StopSessionClusterResponse stopSessionClusterWithOptions(String namespace, String sessionClusterName,
			StopSessionClusterHeaders headers, RuntimeOptions runtime) throws Exception {
		return call("StopSessionCluster", "POST", "/namespaces/" + namespace + "/sessionclusters/" + sessionClusterName + ":stop",
				null, null, headers, runtime, StopSessionClusterResponse.class);
	}

	public DeleteSessionClusterResponse deleteSessionClusterWithOptions(String namespace, String sessionClusterName,
			DeleteSessionClusterHeaders headers, RuntimeOptions runtime) throws Exception {
		return call("DeleteSessionCluster", "DELETE", "/namespaces/" + namespace + "/sessionclusters/" + sessionClusterName,
				null, null, headers, runtime, DeleteSessionClusterResponse.class);
	}

	public CreateDeploymentResponse createDeploymentWithOptions(String namespace, CreateDeploymentRequest request,
			CreateDeploymentHeaders headers, RuntimeOptions runtime) throws Exception {
		return call("CreateDeployment", "POST", "/namespaces/" + namespace + "/deployments", null, request.body,
				headers, runtime, CreateDeploymentResponse.class);
	}

	public DeleteDeploymentResponse deleteDeploymentWithOptions(String namespace, String deploymentId,
			DeleteDeploymentHeaders headers, RuntimeOptions runtime) throws Exception {
		return call("DeleteDeployment", "DELETE", "/namespaces/" + namespace + "/deployments/" + deploymentId,
				null, null, headers, runtime, DeleteDeploymentResponse.class);
	}

	public StartJobWithParamsResponse startJobWithParamsWithOptions(String namespace, StartJobWithParamsRequest request,
			StartJobWithParamsHeaders headers, RuntimeOptions runtime) throws Exception {
		return call("StartJobWithParams", "POST", "/namespaces/" + namespace + "/jobs:start", null, request.body,
				headers, runtime, StartJobWithParamsResponse.class);
	}

	public GetJobResponse getJobWithOptions(String namespace, String jobId, GetJobHeaders headers,
			RuntimeOptions runtime) throws Exception {
		return call("GetJob", "GET", "/namespaces/" + namespace + "/jobs/" + jobId, null, null,
				headers, runtime, GetJobResponse.class);
	}

	public StopJobResponse stopJobWithOptions(String namespace, String jobId, StopJobRequest request,
			StopJobHeaders headers, RuntimeOptions runtime) throws Exception {
		return call("StopJob", "POST", "/namespaces/" + namespace + "/jobs/" + jobId + ":stop", null, request.body,
				headers, runtime, StopJobResponse.class);
	}

	public FlinkApiProxyResponse flinkApiProxyWithOptions(FlinkApiProxyRequest request, FlinkApiProxyHeaders headers,
			RuntimeOptions runtime) throws Exception {
		Map<String, String> query = new HashMap<>();
		query.put("namespace", request.namespace);
		query.put("resourceType", request.resourceType);
		query.put("resourceId", request.resourceId);
		query.put("flinkApiPath", request.flinkApiPath);
		return call("FlinkApiProxy", "GET", "/flink-api-proxy", query, null, headers, runtime,
				FlinkApiProxyResponse.class);
	}
}
