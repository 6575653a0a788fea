package archive;

// Whether the selection can be moved in the custom order: count = entries above the selected
// block, index = its last position, mode 2 = folder order, 1 = file order; message = string name.
public final class MoveCheckResult {
    public boolean allowed;
    public String message;
    public int count, index, mode;
}
