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
