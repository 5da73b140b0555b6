// Stand-in for the model Deployment of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

/**
 * Keeps only the fields used here and one getter, for deploymentId; the SDK model has more fields,
 * each with a getter.
 */
public class Deployment {
	public String deploymentId;
	public String name;
	public String executionMode;
	public String description;
	public String engineVersion;
	public StreamingResourceSetting streamingResourceSetting;
	public Artifact artifact;
	public BriefDeploymentTarget deploymentTarget;

	public String getDeploymentId() {
		return deploymentId;
	}

	public Deployment setName(String name) {
		this.name = name;
		return this;
	}

	public Deployment setExecutionMode(String executionMode) {
		this.executionMode = executionMode;
		return this;
	}

	public Deployment setDescription(String description) {
		this.description = description;
		return this;
	}

	public Deployment setEngineVersion(String engineVersion) {
		this.engineVersion = engineVersion;
		return this;
	}

	public Deployment setStreamingResourceSetting(StreamingResourceSetting streamingResourceSetting) {
		this.streamingResourceSetting = streamingResourceSetting;
		return this;
	}

	public Deployment setArtifact(Artifact artifact) {
		this.artifact = artifact;
		return this;
	}

	public Deployment setDeploymentTarget(BriefDeploymentTarget deploymentTarget) {
		this.deploymentTarget = deploymentTarget;
		return this;
	}
}
