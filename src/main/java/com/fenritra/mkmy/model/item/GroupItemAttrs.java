/*
 * Adds nothing to BaseItemAttrs, and its implicit constructor leaves type at the base default
 * TYPE_NULL.
 */
package com.fenritra.mkmy.model.item;

public class GroupItemAttrs extends BaseItemAttrs {
}
