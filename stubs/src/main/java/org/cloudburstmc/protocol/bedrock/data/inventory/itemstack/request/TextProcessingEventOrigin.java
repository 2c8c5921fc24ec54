// Replacement for the CloudburstMC Protocol library (not served here): only what the mod uses.
package org.cloudburstmc.protocol.bedrock.data.inventory.itemstack.request;

public enum TextProcessingEventOrigin {
    SERVER_CHAT_PUBLIC, SERVER_CHAT_WHISPER, SIGN_TEXT, ANVIL_TEXT, BOOK_AND_QUILL_TEXT, COMMAND_BLOCK_TEXT, BLOCK_ACTOR_DATA_TEXT, JOIN_EVENT_TEXT,
    LEAVE_EVENT_TEXT, SLASH_COMMAND_CHAT, SLASH_COMMAND_NON_CHAT, SCOREBOARD_TEXT, OBJECTIVE_TEXT, PASSTHROUGH_TEXT, CODE_BUILDER_TEXT, SCRIPT_TEXT,
    FORM_TEXT, NPC_TEXT, AGENT_TEXT
}
