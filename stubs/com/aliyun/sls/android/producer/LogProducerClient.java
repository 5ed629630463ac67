// Replacement for the Aliyun log service's Android producer: each log added is appended as one
// JSON line (topic, tags and contents) to the config's persistent file, and the outcome is told
// to the callback when there is one.
package com.aliyun.sls.android.producer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class LogProducerClient {
    private final LogProducerConfig config;
    private final LogProducerCallback callback;

    public LogProducerClient(LogProducerConfig config) {
        this(config, null);
    }

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) {
        this.config = config;
        this.callback = callback;
    }

    /**
     * Writes at once and calls back before returning, under the lock; the real client queues the
     * log and calls back after sending it.
     */
    public synchronized LogProducerResult addLog(Log log) {
        LogProducerResult result = LogProducerResult.LOG_PRODUCER_OK;
        String error = "";
        int size = 0;
        try (FileOutputStream out = new FileOutputStream(config.getPersistentFilePath(), true)) {
            JSONObject line = new JSONObject().put("__topic__", config.getTopic());
            for (Map.Entry<String, String> tag : config.tags.entrySet()) {
                line.put("__tag__:" + tag.getKey(), tag.getValue());
            }
            for (Map.Entry<String, String> content : log.contents.entrySet()) {
                line.put(content.getKey(), content.getValue());
            }
            byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
            out.write(bytes);
            size = bytes.length;
        } catch (IOException | JSONException e) {
            result = LogProducerResult.LOG_PRODUCER_WRITE_ERROR;
            error = String.valueOf(e.getMessage());
        }
        if (callback != null) {
            // The real SDK passes the compressed size last.
            callback.onCall(result.ordinal(), UUID.randomUUID().toString(), error, size, size);
        }
        return result;
    }
}
