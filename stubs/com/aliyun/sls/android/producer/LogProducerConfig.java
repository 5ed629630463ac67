// Replacement for the Aliyun log service's Android producer: the settings of a client. The log
// service can't be had here, so its address and keys go unused and a client keeps its logs in the
// persistent file named here.
package com.aliyun.sls.android.producer;

import android.content.Context;
import java.util.LinkedHashMap;
import java.util.Map;

public class LogProducerConfig {
    final Map<String, String> tags = new LinkedHashMap<>();
    private String topic = "";
    private String persistentFilePath;
    /**
     * Stored and returned only, persistent included: the client here reads none of them, while the
     * real SDK uses them for batching, send threads, buffering and its persistent file.
     */
    private int packetLogBytes, packetLogCount, packetTimeout, maxBufferLimit, sendThreadCount, persistent,
            persistentForceFlush, persistentMaxFileCount, persistentMaxFileSize, persistentMaxLogCount;

    public LogProducerConfig(String endpoint, String project, String logStore, String accessKeyId,
                             String accessKeySecret, String securityToken) {
    }

    /**
     * The context is ignored too.
     */
    public LogProducerConfig(Context context, String endpoint, String project, String logStore, String accessKeyId,
                             String accessKeySecret, String securityToken) {
        this(endpoint, project, logStore, accessKeyId, accessKeySecret, securityToken);
    }

    public void addTag(String key, String value) { tags.put(key, value); }

    public String getTopic() { return topic; }
    public void setTopic(String topic) { this.topic = topic; }
    public String getPersistentFilePath() { return persistentFilePath; }
    public void setPersistentFilePath(String path) { this.persistentFilePath = path; }
    public int getPacketLogBytes() { return packetLogBytes; }
    public void setPacketLogBytes(int value) { packetLogBytes = value; }
    public int getPacketLogCount() { return packetLogCount; }
    public void setPacketLogCount(int value) { packetLogCount = value; }
    public int getPacketTimeout() { return packetTimeout; }
    public void setPacketTimeout(int value) { packetTimeout = value; }
    public int getMaxBufferLimit() { return maxBufferLimit; }
    public void setMaxBufferLimit(int value) { maxBufferLimit = value; }
    public int getSendThreadCount() { return sendThreadCount; }
    public void setSendThreadCount(int value) { sendThreadCount = value; }
    public int getPersistent() { return persistent; }
    public void setPersistent(int value) { persistent = value; }
    public int getPersistentForceFlush() { return persistentForceFlush; }
    public void setPersistentForceFlush(int value) { persistentForceFlush = value; }
    public int getPersistentMaxFileCount() { return persistentMaxFileCount; }
    public void setPersistentMaxFileCount(int value) { persistentMaxFileCount = value; }
    public int getPersistentMaxFileSize() { return persistentMaxFileSize; }
    public void setPersistentMaxFileSize(int value) { persistentMaxFileSize = value; }
    public int getPersistentMaxLogCount() { return persistentMaxLogCount; }
    public void setPersistentMaxLogCount(int value) { persistentMaxLogCount = value; }
}
