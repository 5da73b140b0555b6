// Stand-in for the model EngineVersionMetadataIndex of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

import java.util.List;

public class EngineVersionMetadataIndex {
	public List<EngineVersionMetadata> engineVersionMetadata;

	public List<EngineVersionMetadata> getEngineVersionMetadata() {
		return engineVersionMetadata;
	}
}
