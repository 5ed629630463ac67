// Replacement for the Aliyun log service's Android producer: the outcome of adding a log.
package com.aliyun.sls.android.producer;

/**
 * Only two outcomes, unlike the real SDK's many; fromInt maps any nonzero code to WRITE_ERROR.
 */
public enum LogProducerResult {
    LOG_PRODUCER_OK,
    LOG_PRODUCER_WRITE_ERROR;

    public static LogProducerResult fromInt(int code) {
        return code == 0 ? LOG_PRODUCER_OK : LOG_PRODUCER_WRITE_ERROR;
    }
}
