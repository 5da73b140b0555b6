// Stand-in for the model Logging of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class Logging {
	public String loggingProfile;

	public Logging setLoggingProfile(String loggingProfile) {
		this.loggingProfile = loggingProfile;
		return this;
	}
}
