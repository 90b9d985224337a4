/*
 * Builds three walkability grids from a bit-packed resource and picks one waypoint toward a
 * target. loadGrid must run before findPath, since findPath copies rows out of the 20, 40 and 60
 * px grids that loadGrid builds. findPath searches the grid chosen by level and clears the old
 * search marks. It gathers the free neighbours of the start cell and keeps the one nearest the
 * target. If no neighbour is nearer than the start, it calls itself again on the next finer grid.
 * The result is left in path, and level goes back to 0.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Walkability grid at three resolutions: 20 px tiles, 40 px (2x2) and 60 px (3x3). A coarse cell
 * is solid if any tile under it is solid.
 */
public final class TileGrid implements Constants {
    /**
     * Holds references to the Cell objects of the grid being searched, so marks set through it
     * change the cells held in tiles, midTiles or coarseTiles.
     */
    private Cell[][] activeTiles;
    /**
     * Indexed [column][row], like every grid here; cells are 20 px and solid comes straight from
     * the resource bits.
     */
    private Cell[][] tiles;
    private Cell[][] midTiles;
    private Cell[][] coarseTiles;
    /**
     * Counted in 20 px tiles. The constructor derives them from pixel sizes, and loadGrid replaces
     * them with the values stored in the resource.
     */
    private int width;
    private int height;
    /**
     * Chooses the grid to search: 0 is 60 px, 1 is 40 px, 2 is 20 px; the divisor is 3 - level.
     */
    private int level;
    /**
     * After findPath this is empty or holds one waypoint, the centre of a cell in fixed point
     * (pixels << 8). It is reused across calls.
     */
    Vector path;

    TileGrid(int pixelWidth, int pixelHeight) {
        this.width = pixelWidth / 20;
        this.height = pixelHeight / 20;
        this.level = 0;
    }

    final void loadGrid(String resourceName) {
        try {
            InputStream input = Spore2.game.getClass().getResourceAsStream(resourceName);
            DataInputStream stream = new DataInputStream(input);
            // The header gives the size in tiles as two unsigned 16-bit values. They overwrite the
            // sizes passed to the constructor.
            this.width = stream.readUnsignedShort();
            this.height = stream.readUnsignedShort();
            System.out.println("loaded grid : " + resourceName + " " + this.width + "," + this.height);
            this.tiles = new Cell[this.width][];

            int columns;
            for (columns = 0; columns < this.width; ++columns) {
                this.tiles[columns] = new Cell[this.height];

                // Each column stores its rows in whole bytes of 8. For a height of 10 this is two
                // bytes, and only the top two bits of the second byte are used.
                for (int row = 0; row < this.height; row += 8) {
                    byte bits = stream.readByte();

                    // one bit per cell, most significant bit first
                    for (int bit = 0; bit < 8 && row + bit < this.height; ++bit) {
                        Cell cell = new Cell(columns * 20, (row + bit) * 20, 20, 20);
                        this.tiles[columns][row + bit] = cell;
                        // The shift binds tighter than &, so this tests 1 << (7 - bit): bit 0
                        // tests 0x80 and bit 7 tests 0x01.
                        if ((bits & 1 << 7 - bit) != 0) {
                            cell.solid = true;
                            // searchState 2 marks a cell as blocked for the search; solid cells
                            // start blocked.
                            cell.searchState = 2;
                        } else {
                            cell.solid = false;
                            cell.searchState = 0;
                        }
                    }
                }
            }

            // The sizes round down, so with an odd width the last tile column has no 40 px cell. A
            // width of 7 gives 3 mid columns over tiles 0 to 5.
            columns = this.width >> 1;
            int rows = this.height >> 1;
            this.midTiles = new Cell[columns][rows];

            for (int column = 0; column < columns; ++column) {
                this.midTiles[column] = new Cell[rows];

                for (int row = 0; row < rows; ++row) {
                    Cell cell = new Cell(column * 40, row * 40, 40, 40);
                    this.midTiles[column][row] = cell;
                    // Mid cell (c, r) covers tiles 2c..2c+1 by 2r..2r+1. For example, mid cell (1,
                    // 2) covers tiles (2,4), (3,4), (2,5) and (3,5).
                    if (this.tiles[column << 1][row << 1].solid || this.tiles[(column << 1) + 1][row << 1].solid || this.tiles[column << 1][(row << 1) + 1].solid || this.tiles[(column << 1) + 1][(row << 1) + 1].solid) {
                        cell.solid = true;
                    }
                }
            }

            // Again rounded down: a width of 7 gives 2 coarse columns over tiles 0 to 5.
            columns = this.width / 3;
            rows = this.height / 3;
            this.coarseTiles = new Cell[columns][rows];

            for (int column = 0; column < columns; ++column) {
                this.coarseTiles[column] = new Cell[rows];

                for (int row = 0; row < rows; ++row) {
                    Cell cell = new Cell(column * 60, row * 60, 60, 60);
                    this.coarseTiles[column][row] = cell;
                    if (this.tiles[column * 3][row * 3].solid || this.tiles[column * 3 + 1][row * 3].solid || this.tiles[column * 3 + 2][row * 3].solid || this.tiles[column * 3][row * 3 + 1].solid || this.tiles[column * 3 + 1][row * 3 + 1].solid || this.tiles[column * 3 + 2][row * 3 + 1].solid || this.tiles[column * 3][row * 3 + 2].solid || this.tiles[column * 3 + 1][row * 3 + 2].solid || this.tiles[column * 3 + 2][row * 3 + 2].solid) {
                        cell.solid = true;
                    }
                }
            }

            // Until the first search, activeTiles holds the coarse cells, the same objects and not
            // copies.
            this.activeTiles = new Cell[columns][rows];

            for (int column = 0; column < columns; ++column) {
                this.activeTiles[column] = new Cell[rows];

                for (int row = 0; row < rows; ++row) {
                    Cell cell = this.coarseTiles[column][row];
                    this.activeTiles[column][row] = cell;
                }
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("error when loading grid from file : " + e.toString());
        }

    }

    final void findPath(Point from, Point to, boolean allowFallback) {
        // A level above 2 means all three grids failed. The level is reset and nothing is added,
        // so path stays empty from the level 2 call.
        if (this.level > 2) {
            this.level = 0;
        } else {
            // For a width of 30 tiles this gives 10 columns at level 0, 15 at level 1 and 30 at
            // level 2.
            int columns = this.width / (3 - this.level);
            int rows = this.height / (3 - this.level);
            int i;
            switch (this.level) {
                case 0:
                    this.activeTiles = new Cell[columns][rows];

                    for (i = 0; i < columns; ++i) {
                        this.activeTiles[i] = new Cell[rows];
                        System.arraycopy(this.coarseTiles[i], 0, this.activeTiles[i], 0, rows);
                    }
                    break;
                case 1:
                    this.activeTiles = new Cell[columns][rows];

                    for (i = 0; i < columns; ++i) {
                        this.activeTiles[i] = new Cell[rows];
                        System.arraycopy(this.midTiles[i], 0, this.activeTiles[i], 0, rows);
                    }
                    break;
                case 2:
                    this.activeTiles = new Cell[columns][rows];

                    for (i = 0; i < columns; ++i) {
                        this.activeTiles[i] = new Cell[rows];
                        System.arraycopy(this.tiles[i], 0, this.activeTiles[i], 0, rows);
                    }
                    break;
                default:
                    break;
            }

            int columnCount = this.width / (3 - this.level);
            int rowCount = this.height / (3 - this.level);

            Cell cell;
            // arraycopy shares Cell objects, so marks left by an earlier search are still on them.
            // Every cell is reset to 2 if solid and 0 otherwise.
            for (int column = 0; column < columnCount; ++column) {
                for (int row = 0; row < rowCount; ++row) {
                    cell = this.activeTiles[column][row];
                    if (cell.solid) {
                        cell.searchState = 2;
                    } else {
                        cell.searchState = 0;
                    }

                    this.activeTiles[column][row] = cell;
                }
            }

            if (this.path == null) {
                this.path = new Vector();
            } else {
                this.path.removeAllElements();
            }

            // This gives 60, 40 or 20 px, matching the grid copied above.
            int cellSize = 20 * (3 - this.level);
            // Positions are fixed point with 8 fractional bits, so >> 8 gives pixels. A from.x of
            // 130 << 8 is 130 px, which is column 2 at level 0.
            int fromX = from.x >> 8;
            int fromY = from.y >> 8;
            int toX = to.x >> 8;
            int toY = to.y >> 8;
            int startRow = fromY / cellSize;
            int startColumn = fromX / cellSize;
            int targetRow = toY / cellSize;
            int targetColumn = toX / cellSize;
            // When start and target share a cell, path is left empty and the next search starts
            // coarse again.
            if (startColumn == targetColumn && startRow == targetRow) {
                this.level = 0;
            } else {
                Vector candidates = new Vector();

                // Every pass looks at the start cell's neighbours. Each chosen neighbour is marked
                // blocked, so each pass finds a new one. After at most eight passes none is left,
                // and next is null.
                do {
                    int column = startColumn;
                    int row = startRow;
                    Point next;
                    // first free neighbour: left, right, then the row above, then the row below
                    if (column - 1 >= 0 && this.activeTiles[column - 1][row].searchState != 2) {
                        next = new Point(column - 1, row);
                    } else if (column + 1 < this.activeTiles.length && this.activeTiles[column + 1][row].searchState != 2) {
                        next = new Point(column + 1, row);
                    } else if (row - 1 >= 0 && column - 1 >= 0 && this.activeTiles[column - 1][row - 1].searchState != 2) {
                        next = new Point(column - 1, row - 1);
                    } else if (row - 1 >= 0 && this.activeTiles[column][row - 1].searchState != 2) {
                        next = new Point(column, row - 1);
                    } else if (row - 1 >= 0 && column + 1 < this.activeTiles.length && this.activeTiles[column + 1][row - 1].searchState != 2) {
                        next = new Point(column + 1, row - 1);
                    } else if (row + 1 < this.activeTiles[column].length) {
                        if (column - 1 >= 0 && this.activeTiles[column - 1][row + 1].searchState != 2) {
                            next = new Point(column - 1, row + 1);
                        } else if (this.activeTiles[column][row + 1].searchState != 2) {
                            next = new Point(column, row + 1);
                        } else if (column + 1 < this.activeTiles.length && this.activeTiles[column + 1][row + 1].searchState != 2) {
                            next = new Point(column + 1, row + 1);
                        } else {
                            next = null;
                        }
                    } else {
                        next = null;
                    }

                    if (next == null) {
                        // Each better candidate clears path first, so path keeps at most one
                        // point: the one nearest to, and strictly nearer than, from. With a start
                        // distance of 100 and candidates at 90, 70 and 80, path becomes [90] and
                        // then [70], and 80 is skipped.
                        int bestDistance = GameCanvas2.pointDistance(from, to);

                        Point candidate;
                        int distance;
                        for (int index = 0; index < candidates.size(); ++index) {
                            candidate = (Point)candidates.elementAt(index);
                            if ((distance = GameCanvas2.pointDistance(candidate, to)) < bestDistance) {
                                if (this.path.size() > 0) {
                                    this.path.removeAllElements();
                                }

                                bestDistance = distance;
                                this.path.addElement(candidate);
                            }
                        }

                        // The fallback applies only on the 20 px grid. It takes the first free
                        // neighbour in search order, even if that is not nearer.
                        if (allowFallback && this.path.size() == 0 && candidates.size() > 0 && this.level == 2) {
                            candidate = (Point)candidates.elementAt(0);
                            this.path.addElement(candidate);
                        }

                        if (!this.path.isEmpty()) {
                            // A found waypoint resets level, so the next call starts on the 60 px
                            // grid.
                            this.level = 0;
                            return;
                        }

                        // nothing closer found: retry on a finer grid
                        ++this.level;
                        // The recursion goes at most three levels deep, plus one last call that
                        // sees a level above 2 and resets it.
                        this.findPath(from, to, allowFallback);
                        return;
                    }

                    // The Point constructor shifts by 8, so >> 8 gives back the cell indices; the
                    // point then becomes the centre of that cell in fixed point, e.g. cell 2 at
                    // 60 px is (150 << 8).
                    int nextColumn = next.x >> 8;
                    int nextRow = next.y >> 8;
                    // The neighbour is marked before its point is rewritten, so later passes skip
                    // it.
                    this.activeTiles[nextColumn][nextRow].searchState = 2;
                    next.x = (nextColumn * cellSize + (cellSize >> 1)) << 8;
                    next.y = (nextRow * cellSize + (cellSize >> 1)) << 8;
                    candidates.addElement(next);
                } while(true);
            }
        }
    }
}
