/*
 * One room chat message (native status 2102): sender slot id, user id and the decoded text.
 */
package zennorio.client.core.player;

public class ChatMessage {
    public int id;
    public String uid;
    public String text;
}
