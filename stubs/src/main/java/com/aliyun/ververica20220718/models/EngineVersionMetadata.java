// Stand-in for the model EngineVersionMetadata of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class EngineVersionMetadata {
	public String engineVersion;

	public String getEngineVersion() {
		return engineVersion;
	}
}
