// Stand-in for the chat client that loads the call engine: the outcome of one send.
package signaling;

public interface SignalSendCallback {
    void onPrepare(long messageId, long timestamp);

    void onSuccess(long messageId, long timestamp);

    void onFail(int errorCode);

    void onMediaUpload(String remoteUrl);
}
