// Stand-in for Huawei's analytics kit: where a log goes (region, project, group, stream) and its tags.
package com.huawei.hms.analytics.type;

import java.util.Map;

public class HALogConfig {
    private String region, projectId, logGroupId, logStreamId;
    private Map<String, String> tags;

    public void setRegion(String region) { this.region = region; }
    public void setProjectId(String projectId) { this.projectId = projectId; }
    public void setLogGroupId(String logGroupId) { this.logGroupId = logGroupId; }
    public void setLogStreamId(String logStreamId) { this.logStreamId = logStreamId; }
    public void setTags(Map<String, String> tags) { this.tags = tags; }

    @Override
    public String toString() {
        return "region=" + region + " project=" + projectId + " group=" + logGroupId + " stream=" + logStreamId
                + " tags=" + tags;
    }
}
