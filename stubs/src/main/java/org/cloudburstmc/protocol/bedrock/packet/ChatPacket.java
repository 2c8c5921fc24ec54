// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.packet;

public class ChatPacket implements BedrockPacket {
    private SignedChat signedChat;
    private Formatting formatting;

    public SignedChat getSignedChat() {
        return signedChat;
    }

    public void setSignedChat(SignedChat signedChat) {
        this.signedChat = signedChat;
    }

    public Formatting getFormatting() {
        return formatting;
    }

    public void setFormatting(Formatting formatting) {
        this.formatting = formatting;
    }

    public static class SignedChat {
        private final String messageId;
        private final String senderId;
        private final String authorName;
        private final String scanText;
        private final String redactedText;
        private final String filteredText;
        private final String signature;

        public SignedChat(String messageId, String senderId, String authorName, String scanText, String redactedText,
                          String filteredText, String signature) {
            this.messageId = messageId;
            this.senderId = senderId;
            this.authorName = authorName;
            this.scanText = scanText;
            this.redactedText = redactedText;
            this.filteredText = filteredText;
            this.signature = signature;
        }

        public String getMessageId() {
            return messageId;
        }

        public String getSenderId() {
            return senderId;
        }

        public String getAuthorName() {
            return authorName;
        }

        public String getScanText() {
            return scanText;
        }

        public String getRedactedText() {
            return redactedText;
        }

        public String getFilteredText() {
            return filteredText;
        }

        public String getSignature() {
            return signature;
        }

        @Override
        public String toString() {
            return "SignedChat(senderId=" + senderId + ", authorName=" + authorName + ", scanText=" + scanText + ")";
        }
    }

    public static class Formatting {
        private final String namePrefix;
        private final String namePostfix;
        private final String messagePrefix;
        private final String messagePostfix;

        public Formatting(String namePrefix, String namePostfix, String messagePrefix, String messagePostfix) {
            this.namePrefix = namePrefix;
            this.namePostfix = namePostfix;
            this.messagePrefix = messagePrefix;
            this.messagePostfix = messagePostfix;
        }

        public String getNamePrefix() {
            return namePrefix;
        }

        public String getNamePostfix() {
            return namePostfix;
        }

        public String getMessagePrefix() {
            return messagePrefix;
        }

        public String getMessagePostfix() {
            return messagePostfix;
        }
    }

    @Override
    public String toString() {
        return "ChatPacket(signedChat=" + signedChat + ", formatting=" + formatting + ")";
    }
}
