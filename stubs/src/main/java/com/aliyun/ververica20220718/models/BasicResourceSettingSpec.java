// Stand-in for the model BasicResourceSettingSpec of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class BasicResourceSettingSpec {
	public Double cpu;
	public String memory;

	public BasicResourceSettingSpec setCpu(Double cpu) {
		this.cpu = cpu;
		return this;
	}

	public BasicResourceSettingSpec setMemory(String memory) {
		this.memory = memory;
		return this;
	}
}
