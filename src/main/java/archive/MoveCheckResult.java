package archive;

// Whether the selection can be moved in the custom order: first and last = the selected block's
// positions, mode 2 = folder order, 1 = file order; message = string name.
public final class MoveCheckResult {
    /**
     * Fields start as false, null and 0, so a result that is never filled in disallows the move.
     */
    public boolean allowed;
    public String message;
    public int first, last, mode;
}
