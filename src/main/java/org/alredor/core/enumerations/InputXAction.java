/*
 * What the shared amount/text prompt was opened for; mudclient hands the entered value back to the
 * window that opened it. ACT_0 means no prompt is open.
 */
package org.alredor.core.enumerations;

public enum InputXAction {
	ACT_0,
	BOXING_PRIZE_AMOUNT,
	EVENT_TALISMAN_FORM,
	FIGHT_ARENA_PRIZE_AMOUNT,
	KRAMPUS_POUCH_DEPOSIT,
	KRAMPUS_POUCH_WITHDRAW
}
