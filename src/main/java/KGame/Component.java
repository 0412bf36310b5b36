package KGame;

/** A rectangle on the screen: position and size. */
public class Component {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Only x and y are set; width and height stay 0 until assigned.
     */
    public Component(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
