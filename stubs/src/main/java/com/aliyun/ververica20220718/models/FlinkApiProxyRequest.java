// Stand-in for the model FlinkApiProxyRequest of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class FlinkApiProxyRequest {
	public String namespace;
	public String resourceType;
	public String resourceId;
	public String flinkApiPath;

	public FlinkApiProxyRequest setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public FlinkApiProxyRequest setResourceType(String resourceType) {
		this.resourceType = resourceType;
		return this;
	}

	public FlinkApiProxyRequest setResourceId(String resourceId) {
		this.resourceId = resourceId;
		return this;
	}

	public FlinkApiProxyRequest setFlinkApiPath(String flinkApiPath) {
		this.flinkApiPath = flinkApiPath;
		return this;
	}
}
