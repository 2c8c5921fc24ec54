// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class GridLayout extends AbstractLayout {
    private final List<Cell> cells = new ArrayList<>();
    private int rowSpacing;
    private int columnSpacing;

    public GridLayout() {
        super(0, 0, 0, 0);
    }

    public GridLayout spacing(int spacing) {
        this.rowSpacing = spacing;
        this.columnSpacing = spacing;
        return this;
    }

    public RowHelper createRowHelper(int columns) {
        return new RowHelper(columns);
    }

    /**
     * Alignment in the settings is ignored: each child sits at its cell's top-left plus padding,
     * whereas the game aligns it within the cell.
     */
    public <T extends LayoutElement> T addChild(T child, int row, int column, Consumer<LayoutSettings> settings) {
        LayoutSettings cell = LayoutSettings.defaults();
        settings.accept(cell);
        cells.add(new Cell(child, row, column, cell));
        return child;
    }

    @Override
    public void visitChildren(Consumer<LayoutElement> consumer) {
        cells.forEach(cell -> consumer.accept(cell.child));
    }

    @Override
    public void arrangeElements() {
        int rows = 0;
        int columns = 0;
        for (Cell cell : cells) {
            if (cell.child instanceof Layout layout) layout.arrangeElements();
            rows = Math.max(rows, cell.row + 1);
            columns = Math.max(columns, cell.column + 1);
        }
        int[] heights = new int[rows];
        int[] widths = new int[columns];
        for (Cell cell : cells) {
            widths[cell.column] = Math.max(widths[cell.column],
                    cell.child.getWidth() + cell.settings.paddingLeft + cell.settings.paddingRight);
            heights[cell.row] = Math.max(heights[cell.row],
                    cell.child.getHeight() + cell.settings.paddingTop + cell.settings.paddingBottom);
        }
        int[] xs = new int[columns];
        int[] ys = new int[rows];
        for (int c = 1; c < columns; c++) xs[c] = xs[c - 1] + widths[c - 1] + columnSpacing;
        for (int r = 1; r < rows; r++) ys[r] = ys[r - 1] + heights[r - 1] + rowSpacing;
        for (Cell cell : cells) {
            cell.child.setPosition(getX() + xs[cell.column] + cell.settings.paddingLeft,
                    getY() + ys[cell.row] + cell.settings.paddingTop);
        }
        width = columns == 0 ? 0 : xs[columns - 1] + widths[columns - 1];
        height = rows == 0 ? 0 : ys[rows - 1] + heights[rows - 1];
    }

    public final class RowHelper {
        private final int columns;
        private int index;

        private RowHelper(int columns) {
            this.columns = columns;
        }

        public <T extends LayoutElement> T addChild(T child) {
            return addChild(child, 1);
        }

        /**
         * The span only moves the cursor; the cell still sizes as one column, while the game's
         * grid stretches the child across the span.
         */
        public <T extends LayoutElement> T addChild(T child, int occupiedColumns) {
            int row = index / columns;
            int column = index % columns;
            if (column + occupiedColumns > columns) {
                row++;
                column = 0;
                index = row * columns;
            }
            index += occupiedColumns;
            return GridLayout.this.addChild(child, row, column, settings -> { });
        }
    }

    private record Cell(LayoutElement child, int row, int column, LayoutSettings settings) {
    }
}
