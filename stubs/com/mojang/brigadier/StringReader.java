// Stand-in for Mojang's Brigadier: a cursor over a line of input.
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char read() {
        return string.charAt(cursor++);
    }

    // The text up to the next space
    public String readUnquotedString() {
        // Unlike Brigadier, this takes ':', '@' and '?' too.
        int start = cursor;
        while (canRead() && string.charAt(cursor) != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public String getRemaining() {
        return string.substring(cursor);
    }
}
