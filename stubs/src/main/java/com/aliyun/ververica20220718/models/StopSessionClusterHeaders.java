// Stand-in for the headers of StopSessionCluster of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class StopSessionClusterHeaders extends VvpHeaders {
}
