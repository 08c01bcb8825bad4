// Stand-in for the chat client that loads the call engine: its own call record, which also
// invites the listed members to the call.
package message;

import java.util.List;

public class CallInfoMessage implements SignalPayload {
    private final String callId;
    private final List<String> memberIds;
    private final boolean video;
    private long connectTime;
    private long endTime;
    private boolean videoFlag;
    private int endReason;

    public CallInfoMessage(String callId, List<String> memberIds, boolean video) {
        this.callId = callId;
        this.memberIds = memberIds;
        this.video = video;
    }

    @Override
    public String getType() {
        return "CallInfo";
    }

    public String getUserId() {
        return callId;
    }

    public List<String> getMemberIds() {
        return memberIds;
    }

    public boolean isVideo() {
        return video;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean getVideoFlag() {
        return videoFlag;
    }

    public void setVideoFlag(boolean videoFlag) {
        this.videoFlag = videoFlag;
    }

    public int getEndReason() {
        return endReason;
    }

    public void setEndReason(int endReason) {
        this.endReason = endReason;
    }
}
