// Stand-in for the answer of ListEngineVersionMetadata of the SDK com.aliyun:ververica20220718 (not served by the registry here).
package com.aliyun.ververica20220718.models;

public class ListEngineVersionMetadataResponse extends VvpResponse<EngineVersionMetadataIndex> {
}
