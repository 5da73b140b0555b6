// Stand-in for the model SessionCluster of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

import java.util.Map;

/**
 * Unlike the SDK model, which has a getter and a setter for each field, status here has only a
 * getter and every other field has only a setter.
 */
public class SessionCluster {
	public String workspace;
	public String namespace;
	public String name;
	public String engineVersion;
	public String deploymentTargetName;
	public Map<String, String> flinkConf;
	public BasicResourceSetting basicResourceSetting;
	public Logging logging;
	public Long numberOfTaskManagers;
	public SessionClusterStatus status;

	public SessionCluster setWorkspace(String workspace) {
		this.workspace = workspace;
		return this;
	}

	public SessionCluster setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public SessionCluster setName(String name) {
		this.name = name;
		return this;
	}

	public SessionCluster setEngineVersion(String engineVersion) {
		this.engineVersion = engineVersion;
		return this;
	}

	public SessionCluster setDeploymentTargetName(String deploymentTargetName) {
		this.deploymentTargetName = deploymentTargetName;
		return this;
	}

	public SessionCluster setFlinkConf(Map<String, String> flinkConf) {
		this.flinkConf = flinkConf;
		return this;
	}

	public SessionCluster setBasicResourceSetting(BasicResourceSetting basicResourceSetting) {
		this.basicResourceSetting = basicResourceSetting;
		return this;
	}

	public SessionCluster setLogging(Logging logging) {
		this.logging = logging;
		return this;
	}

	public SessionCluster setNumberOfTaskManagers(Long numberOfTaskManagers) {
		this.numberOfTaskManagers = numberOfTaskManagers;
		return this;
	}

	public SessionClusterStatus getStatus() {
		return status;
	}
}
