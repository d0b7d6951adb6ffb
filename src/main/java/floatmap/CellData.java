package floatmap;

// The data a cell is bound to.
public final class CellData {
}
