package org.alredor.core.net;

/**
 * Packet opcodes of the game protocol. The game-server stand-in under stubs/server uses the same
 * numbers.
 */
public class Opcodes {

	/** Client to server. */
	public enum Out {
		/** Username and password in the RSA block; the server answers with one response byte. */
		LOGIN(0),
		/** Asks for the configuration frame that carries the login key (In.SERVER_CONFIGURATION). */
		KEY_REQUEST(19),
		/** A typed command without its leading "::". */
		COMMAND(38),
		/** Int sequence, echoed by In.PING_REPLY. */
		PING(67),
		LOGOUT(102),
		/** Byte action (0 close, 1 select, 2 clear, 3 save, 4 load), byte slot. */
		QUICK_GEAR(112),
		/** A settings action's new value: string key, string value. */
		CLIENT_SETTING(62),
		/** Short camera zoom to save for the player; echoed by In.CAMERA_ZOOM. */
		CAMERA_ZOOM(236),
		/** Short inventory slot: the item's first command, e.g. "open" on the pouch. */
		ITEM_COMMAND(90),
		CHAT(216);

		private final int opcode;

		Out(int opcode) {
			this.opcode = opcode;
		}

		public int getOpcode() {
			return opcode;
		}
	}

	/** Server to client. */
	public enum In {
		QUEST_STAGE(5),
		QUEST_DETAIL(6),
		QUEST_POINTS(7),
		/** Short quest id, title, start who, start where, byte count + requirements, byte count + rewards. */
		QUEST_GUIDE(8),
		/** Byte stat index, skill name, byte count + rows (byte 0 item / 1 NPC, short id, name, requirements). */
		SKILL_GUIDE(9),
		SERVER_CONFIGURATION(19),
		LOCAL_PLAYER(25),
		POSITION(26),
		PLAYERS(27),
		BANK(42),
		WORLD_UPDATE(47),
		INVENTORY(53),
		EQUIPMENT(54),
		PING_REPLY(67),
		NPCS(79),
		GROUND_ITEMS(99),
		SERVER_MESSAGE(131),
		/** Short camera zoom saved for the player (after login, and the echo of Out.CAMERA_ZOOM). */
		CAMERA_ZOOM(237),
		/** A sound's name, played from the sound cache. */
		PLAY_SOUND(204),
		/**
		 * Pouch storage: byte open, byte slot count, per slot short item id (-1 empty),
		 * int amount and byte locked, then int boss kills (-1 unknown).
		 */
		KRAMPUS_POUCH(171),
		/** Party loot roll: int roll id, short item id, int amount, byte seconds, byte state 0-4, winner. */
		PARTY_LOOT_ROLL(172),
		/**
		 * Quick gear kits: byte kind. 0 location: short object id, short x, short y. 1 snapshot: byte
		 * selected slot, byte slot count, byte inventory capacity, int occupied mask, byte item count,
		 * per item short id and long amount. 2 close.
		 */
		QUICK_GEAR(173),
		/** The account's last login, after login: int days ago (-1 none, 0 today), IP, subscription status. */
		ACCOUNT_DETAILS(174),
		STAT(159);

		private final int opcode;

		In(int opcode) {
			this.opcode = opcode;
		}

		public int getOpcode() {
			return opcode;
		}

		public static In byOpcode(int opcode) {
			for (In in : values()) {
				if (in.opcode == opcode) {
					return in;
				}
			}
			return null;
		}
	}
}
