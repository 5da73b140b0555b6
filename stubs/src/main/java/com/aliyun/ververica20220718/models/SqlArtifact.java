// Stand-in for the model SqlArtifact of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

import java.util.List;

public class SqlArtifact {
	public String sqlScript;
	public List<String> additionalDependencies;

	public SqlArtifact setSqlScript(String sqlScript) {
		this.sqlScript = sqlScript;
		return this;
	}

	public SqlArtifact setAdditionalDependencies(List<String> additionalDependencies) {
		this.additionalDependencies = additionalDependencies;
		return this;
	}
}
