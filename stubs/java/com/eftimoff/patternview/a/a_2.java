// Stand-in for the pattern lock library's cell, under the names SettingsActivity calls it by:
// a() is the row and b() the column, both 0..2.
package com.eftimoff.patternview.a;

public class a_2 {
    private final int row, column;

    public a_2(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int a() {
        return row;
    }

    public int b() {
        return column;
    }
}
