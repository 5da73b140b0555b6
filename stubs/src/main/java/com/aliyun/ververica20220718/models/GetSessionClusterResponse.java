// Stand-in for the answer of GetSessionCluster of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class GetSessionClusterResponse extends VvpResponse<SessionCluster> {
}
