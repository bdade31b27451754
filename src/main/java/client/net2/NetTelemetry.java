/*
 * Records the measurements of one call as an immutable value that is filled in through a mutable
 * Builder. The Builder starts with false, 0 and null, and each setter overwrites one field. build
 * copies the current values into a new record, so it can be called again later for a fresh
 * snapshot without changing earlier ones. For a 500-byte body sent with zip on, sentBytes is 500
 * and sentBytesZip is the gzipped size on the wire.
 */
package client.net2;

import java.math.BigDecimal;
import java.time.Instant;

import org.jetbrains.annotations.Nullable;

/**
 * Measurements of one call. Byte counts: plain and on the wire; times in milliseconds.
 */
public record NetTelemetry(boolean dataSent, boolean zipOutput, boolean zipInput, long sentBytes, long sentBytesZip,
                           long receivedBytes, long receivedBytesZip, @Nullable Instant serverTime,
                           @Nullable BigDecimal executionTime, long totalTime) {

    /**
     * Returns the same value as the record's dataSent() accessor, under a bean-style name.
     */
    public boolean isDataSent() {
        return dataSent;
    }

    public static class Builder {
        private boolean dataSent;
        private boolean zipOutput;
        private boolean zipInput;
        private long sentBytes;
        private long sentBytesZip;
        private long receivedBytes;
        private long receivedBytesZip;
        /**
         * serverTime and executionTime stay null unless set, and the record keeps them as null;
         * the other fields fall back to false or 0.
         */
        private Instant serverTime;
        private BigDecimal executionTime;
        private long totalTime;

        public void setDataSent(final boolean dataSent) {
            this.dataSent = dataSent;
        }

        public void setZipOutput(final boolean zipOutput) {
            this.zipOutput = zipOutput;
        }

        public void setZipInput(final boolean zipInput) {
            this.zipInput = zipInput;
        }

        public void setSentBytes(final long sentBytes) {
            this.sentBytes = sentBytes;
        }

        public void setSentBytesZip(final long sentBytesZip) {
            this.sentBytesZip = sentBytesZip;
        }

        public void setReceivedBytes(final long receivedBytes) {
            this.receivedBytes = receivedBytes;
        }

        public void setReceivedBytesZip(final long receivedBytesZip) {
            this.receivedBytesZip = receivedBytesZip;
        }

        public void setServerTime(final Instant serverTime) {
            this.serverTime = serverTime;
        }

        public void setExecutionTime(final BigDecimal executionTime) {
            this.executionTime = executionTime;
        }

        public void setTotalTime(final long totalTime) {
            this.totalTime = totalTime;
        }

        public NetTelemetry build() {
            return new NetTelemetry(dataSent, zipOutput, zipInput, sentBytes, sentBytesZip, receivedBytes,
                    receivedBytesZip, serverTime, executionTime, totalTime);
        }
    }
}
