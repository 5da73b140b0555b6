// Stand-in for the model Artifact of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class Artifact {
	public String kind;
	public SqlArtifact sqlArtifact;

	public Artifact setKind(String kind) {
		this.kind = kind;
		return this;
	}

	public Artifact setSqlArtifact(SqlArtifact sqlArtifact) {
		this.sqlArtifact = sqlArtifact;
		return this;
	}
}
