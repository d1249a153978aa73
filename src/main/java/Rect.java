/**
 * Mutable rectangle of position and size, enabled when created.
 */
final class Rect
{

    public Rect() {
        enabled = true;
    }

    public int left;
    public int top;
    public int width;
    public int height;
    public boolean enabled;
}
