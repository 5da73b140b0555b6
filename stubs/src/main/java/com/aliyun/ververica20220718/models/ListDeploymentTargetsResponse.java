// Stand-in for the answer of ListDeploymentTargets of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

import java.util.List;

public class ListDeploymentTargetsResponse extends VvpResponse<List<DeploymentTarget>> {
}
