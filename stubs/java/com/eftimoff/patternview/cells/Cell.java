// Stand-in for the pattern lock library's cell: its row and column, both 0..2.
package com.eftimoff.patternview.cells;

public class Cell {
    private final int row, column;

    public Cell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
