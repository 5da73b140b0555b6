// Stand-in for the model BasicResourceSetting of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

/**
 * Plain fields with chained setters; unlike the SDK model, it has no getters.
 */
public class BasicResourceSetting {
	public Long parallelism;
	public BasicResourceSettingSpec jobmanagerResourceSettingSpec;
	public BasicResourceSettingSpec taskmanagerResourceSettingSpec;

	public BasicResourceSetting setParallelism(Long parallelism) {
		this.parallelism = parallelism;
		return this;
	}

	public BasicResourceSetting setJobmanagerResourceSettingSpec(BasicResourceSettingSpec jobmanagerResourceSettingSpec) {
		this.jobmanagerResourceSettingSpec = jobmanagerResourceSettingSpec;
		return this;
	}

	public BasicResourceSetting setTaskmanagerResourceSettingSpec(BasicResourceSettingSpec taskmanagerResourceSettingSpec) {
		this.taskmanagerResourceSettingSpec = taskmanagerResourceSettingSpec;
		return this;
	}
}
