/*
 * Chat row kinds; their ordinals 0 and 1 serve as adapter view types, so reordering the constants
 * changes those numbers.
 */
package com.raltatro.gui.components.chat;

public enum RowType {
    FIRST_INTERLOCUTOR,
    SECOND_INTERLOCUTOR,
}
