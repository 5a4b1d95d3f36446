/*
 * Groups grid dimensions with label, cell, row-id, column-id, weight, extra, mask and link arrays.
 * The constructor sets both counts to zero and every array to null, and nothing here allocates or
 * fills them.
 */
package com.valvirio.android_googleplay.field;

final class GridData {
    private int rows;
    private int cols;
    private int[] labels;
    private int[][] cells;
    private int[] rowIds;
    private int[] colIds;
    private int[][] weights;
    private int[][] extras;
    private int[][] masks;
    private int[][] links;

    public GridData() {
        rows = 0;
        cols = 0;
        labels = null;
        cells = null;
        rowIds = null;
        colIds = null;
        weights = null;
        extras = null;
        masks = null;
        links = null;
    }
}
