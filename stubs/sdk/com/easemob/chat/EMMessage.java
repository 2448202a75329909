// Stand-in for the Easemob chat SDK's EMMessage: a message with its receiver, sender and body;
// EMChatManager.sendMessage fills in the sender and keeps it.
package com.easemob.chat;

public class EMMessage {
    public enum Type { TXT }

    public enum ChatType { Chat, GroupChat }

    ChatType chatType = ChatType.Chat;
    String to;
    String from;
    private MessageBody body;

    public static EMMessage createSendMessage(Type type) {
        return new EMMessage();
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public void setReceipt(String to) {
        this.to = to;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    public String getFrom() {
        return from;
    }
}
