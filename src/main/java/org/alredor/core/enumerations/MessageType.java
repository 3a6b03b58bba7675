/*
 * Kinds of chat-box lines, each with the message tab it is filed under and the colour it is drawn
 * in. Every kind also shows in MessageTab.ALL.
 */
package org.alredor.core.enumerations;

public enum MessageType {
	GAME(MessageTab.ALL, 0xFFFFFF),
	CHAT(MessageTab.CHAT, 0xFFFF00),
	QUEST(MessageTab.QUEST, 0xFFFFFF),
	PRIVATE_RECEIVE(MessageTab.PRIVATE, 0x00FFFF),
	PRIVATE_SEND(MessageTab.PRIVATE, 0x00FFFF),
	GLOBAL(MessageTab.GLOBAL, 0xFF9040),
	CLAN(MessageTab.CLAN, 0x7FFF7F);

	private final MessageTab tab;
	private final int colour;

	MessageType(MessageTab tab, int colour) {
		this.tab = tab;
		this.colour = colour;
	}

	public MessageTab getTab() {
		return tab;
	}

	public int getColour() {
		return colour;
	}
}
