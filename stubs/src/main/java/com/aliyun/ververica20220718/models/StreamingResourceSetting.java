// Stand-in for the model StreamingResourceSetting of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class StreamingResourceSetting {
	public BasicResourceSetting basicResourceSetting;
	public String resourceSettingMode;

	public StreamingResourceSetting setBasicResourceSetting(BasicResourceSetting basicResourceSetting) {
		this.basicResourceSetting = basicResourceSetting;
		return this;
	}

	public StreamingResourceSetting setResourceSettingMode(String resourceSettingMode) {
		this.resourceSettingMode = resourceSettingMode;
		return this;
	}
}
