/*
 * Base type for an action object with one no-argument handle().
 */
package org.alredor.interfaces.misc;

abstract class ButtonHandler {
	abstract void handle();
}
