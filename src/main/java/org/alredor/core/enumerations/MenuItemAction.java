/*
 * Action carried by a pop-up menu row. The Krampus pouch gives every row CANCEL and keeps the real
 * action ids itself, so the menu only reports row indexes.
 */
package org.alredor.core.enumerations;

public enum MenuItemAction {
	CANCEL
}
