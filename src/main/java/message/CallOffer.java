/*
 * Describes a group call invitation. It holds the call id, the caller, the creator and the invited
 * ids. It also lists the members already in the call, with their join times and mute flags, and
 * says whether the call uses video or is answered automatically. References are fixed at
 * construction, but the lists and the CallMember fields remain mutable.
 */
package message;

import java.util.ArrayList;
import java.util.List;

/**
 * A group call's offer: who is invited, and who is already in the call. The user id carries the
 * call's id.
 */
public class CallOffer implements SignalPayload {

    /**
     * A member already in the call, with the time it joined.
     */
    public static class CallMember {
        public String userId;
        public boolean muted;
        public long time;

        public CallMember(String userId, boolean muted, long time) {
            this.userId = userId;
            this.muted = muted;
            this.time = time;
        }
    }

    private final String callId;
    private final String callerId;
    private final String creatorId;
    private final List<String> memberIds;
    private final List<CallMember> members;
    private final boolean video;
    private final boolean autoAnswer;

    public CallOffer(String callId, String callerId, String creatorId, List<String> memberIds, List<CallMember> members, boolean video, boolean autoAnswer) {
        this.callId = callId;
        this.callerId = callerId;
        this.creatorId = creatorId;
        this.memberIds = memberIds;
        // A null members list becomes an empty one, so getMembers never returns null; memberIds
        // gets no such default and may be null.
        this.members = members == null ? new ArrayList<>() : members;
        this.video = video;
        this.autoAnswer = autoAnswer;
    }

    @Override
    public String getType() {
        return "CallOffer";
    }

    /**
     * Returns the call id; the caller's id comes from getCallerId.
     */
    public String getUserId() {
        return callId;
    }

    public String getCallerId() {
        return callerId;
    }

    /**
     * The account that created the call.
     */
    public String getCreatorId() {
        return creatorId;
    }

    public List<String> getMemberIds() {
        return memberIds;
    }

    public List<CallMember> getMembers() {
        return members;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isAutoAnswer() {
        return autoAnswer;
    }
}
