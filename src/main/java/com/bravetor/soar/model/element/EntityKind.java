/*
 * Kinds of entity; only CLASS exists, and ClassEntity's constructor ignores the kind.
 */
package com.bravetor.soar.model.element;

public enum EntityKind
{
	CLASS
}
