package client.net2.listener;

/**
 * States of a call, in the order they are reported.
 */
public enum NetState {
    STARTED,
    REQUEST_PROCESSING,
    REQUEST_PROCESSED,
    CONNECTED,
    HEADER_SENT,
    DATA_SENT,
    HEADER_RECEIVED,
    DATA_RECEIVED,
    RESPONSE_PROCESSING,
    RESPONSE_PROCESSED,
    FINISHED
}
