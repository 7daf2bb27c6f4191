/*
 * Keeps a separator string at fixed positions of the raw input while the user types, pastes or
 * deletes, by rewriting the text in onTextChanged. Subclasses supply the raw positions and the
 * separator, and buildInsertionMap turns the positions once into formatted positions. Each edit
 * splits the text at the cursor, adjusts the part before it, re-separates the part after it, then
 * sets the joined text and restores the cursor. The updating flag makes the nested onTextChanged
 * from setText leave the text alone.
 */
package com.calmevo.orderahead.views;

import android.content.Context;
import android.text.Selection;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.widget.EditText;

import java.util.Arrays;

public abstract class DelineatedEditText extends EditText {
    public DelineatedEditText(Context context) {
        super(context);
    }

    public DelineatedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Raw positions, which are read once and sorted in place.
     */
    protected abstract int[] getInsertionPoints();
    protected abstract String getDelineatorText();

    /**
     * Keyed by the positions in the formatted text where a separator starts.
     */
    private SparseBooleanArray delineatorPositions;
    private int[] insertionPoints;
    private boolean updating = false;

    /**
     * Shifts each point by the separators before it, so points 3 and 6 with "-" become 3 and 7, as
     * in "123-456-7".
     */
    private void buildInsertionMap() {
        if (delineatorPositions == null) {
            delineatorPositions = new SparseBooleanArray();
            insertionPoints = getInsertionPoints();
            Arrays.sort(insertionPoints);
            int offset = 0;
            for (int position : insertionPoints) {
                delineatorPositions.put(position+offset, true);
                offset += getDelineatorText().length();
            }
        }
    }

    private boolean isDelineatorEnd(int selectionStart) {
        return delineatorPositions.get(selectionStart);
    }

    /**
     * True when a separator starts within one separator length before the cursor.
     */
    private boolean precededByDelineator(int selectionStart) {
        for (int i = 1; i <= getDelineatorText().length(); i++) {
            if (delineatorPositions.get(selectionStart - i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts how many separator characters are still missing before the cursor; with "-" and a
     * separator starting just before the cursor, this is 1.
     */
    private int delineatorRemainder(int selectionStart) {
        for (int i = 1; i <= getDelineatorText().length(); i++) {
            if (delineatorPositions.get(selectionStart - i)) {
                return getDelineatorText().length() - i + 1;
            }
        }
        return 0;
    }

    /**
     * True when a whole separator ends exactly at the cursor.
     */
    private boolean endsWithDelineator(int selectionStart) {
        return delineatorPositions.get(selectionStart-getDelineatorText().length());
    }

    /**
     * Unlike precededByDelineator, this also counts a separator that starts at the cursor itself.
     */
    private boolean containsDelineator(int selectionStart) {
        for (int i = 0; i < getDelineatorText().length(); i++) {
            if (delineatorPositions.get(selectionStart - i)) {
                return true;
            }
        }
        return false;
    }

    private int delineatorOffset(int selectionStart) {
        for (int i = 0; i < getDelineatorText().length(); i++) {
            if (delineatorPositions.get(selectionStart - i)) {
                return i+1;
            }
        }
        return 0;
    }

    /**
     * Gives the insertion point for separator characters: the cursor itself if a separator starts
     * there, otherwise one place back.
     */
    private int previousEditablePosition(int selectionStart) {
        return delineatorPositions.get(selectionStart, false) ? selectionStart : selectionStart-1;
    }

    private char getDelineatorCharacter() {
        return getDelineatorText().charAt(0);
    }

    /**
     * Re-separates text starting at formatted position prefix.length() after stripping every
     * occurrence of the separator's first character. For example, prefix "123-4", text "567" and
     * points 3 and 6 give "56-7".
     */
    private String insertDelineators(String prefix, String text) {
        if (text.length() == 0) return "";
        int start = prefix.length();
        StringBuffer buffer = new StringBuffer(text.replaceAll(getDelineatorCharacter()+"", ""));
        int offset = 0;
        for (int position : insertionPoints) {
            int adjustedPosition = position + offset;
            // Stopping here means no separator is appended at the very end.
            if (adjustedPosition - start >= buffer.length()) break;
            if (start <= adjustedPosition) {
                buffer.insert(adjustedPosition - start, getDelineatorText());
            }
            // The offset grows even for points before the text, because the prefix already holds
            // those separators.
            offset += getDelineatorText().length();
        }
        return buffer.toString();
    }

    private String formatWithDelineators(String text) {
        StringBuffer buffer = new StringBuffer(text.replaceAll(getDelineatorCharacter()+"", ""));
        // Inserts from the last point down so that earlier inserts don't shift later ones; a
        // length equal to a point gets a trailing separator.
        for (int i = insertionPoints.length-1; i >= 0; i--) {
            if (buffer.length() >= insertionPoints[i]) {
                buffer.insert(insertionPoints[i], getDelineatorText());
            }
        }
        return buffer.toString();
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        buildInsertionMap();
        boolean changed = false;

        int selectionStart = getSelectionStart();

        String prefix = text.subSequence(0, selectionStart).toString();
        String suffix = text.subSequence(selectionStart, text.length()).toString();

        if (prefix.length() > 0) {
            if (before < count && !updating) {
                int remainder = 0;
                if (count - before > 1) {
                    // Inserted a chunk - reformat it with correct delineators.
                    int length = prefix.length();
                    // Reformats all but the just-typed last character, then shifts the cursor by
                    // however much the prefix grew.
                    String editedPrefix = formatWithDelineators(prefix.substring(0, prefix.length()-1));
                    prefix = editedPrefix+prefix.charAt(prefix.length()-1);
                    selectionStart += prefix.length() - length;
                    changed = true;
                }

                // Typing "4" after "123" leaves the cursor at 4 with a separator starting at 3, so
                // a "-" goes in at 3, giving "123-4" with the cursor at 5.
                if (isDelineatorEnd(selectionStart)) {
                    remainder = getDelineatorText().length();
                } else if (precededByDelineator(selectionStart)) {
                    remainder = delineatorRemainder(selectionStart);
                }
                if (remainder > 0) {
                    StringBuffer buffer = new StringBuffer(prefix);
                    for (int i = 0; i < remainder; i++) {
                        buffer.insert(previousEditablePosition(selectionStart), getDelineatorCharacter());
                    }
                    prefix = buffer.toString();
                    suffix = insertDelineators(prefix, suffix);
                    selectionStart += remainder;
                    changed = true;
                }
            }

            // Backspacing "4" from "123-4" leaves "123-", so the separator goes too and gives
            // "123". Deleting the "-" in "123-456" also drops the "3" and gives "124-56" with the
            // cursor at 2.
            if (before >= count && !updating && !changed) {
                // Check if we deleted a delineator
                int remainder = 0;
                if (endsWithDelineator(selectionStart)) {
                    remainder = getDelineatorText().length();
                } else if (containsDelineator(selectionStart)) {
                    remainder = delineatorOffset(selectionStart);
                }
                if (remainder > 0) {
                    prefix = prefix.substring(0, selectionStart-remainder);
                    suffix = insertDelineators(prefix, suffix);
                    selectionStart -= remainder;
                    changed = true;
                }
            }
        }

        if (!updating && !changed && suffix.length() > 0) {
            // Reformat the remaining text after the cursor.
            suffix = insertDelineators(prefix, suffix);
            changed = true;
        }

        if (changed) {
            // Stays set during setText so the nested call leaves the text alone.
            updating = true;
            this.setText(prefix + suffix);
            // The stored cursor can exceed the new length, so it is clamped to it.
            Selection.setSelection(getText(), Math.min(selectionStart, length()));
        }
        // Reset on every exit, including when nothing changed.
        updating = false;
    }
}
