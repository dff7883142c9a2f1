/*
 * Draws a rectangular pixel block into the canvas colour buffer at its origin, optionally skipping
 * one key colour. It draws an alternate block instead when useAlternate is set and that block
 * exists. hitTest makes the same image choice and applies the same key, so hits match what is
 * drawn. resolveOrigin recomputes the origin from two coordinate expressions through the canvas.
 */
import java.awt.Point;

class Sprite
{

    Point origin;
    Point size;
    Renderer canvas;
    /**
     * Selects altPixels and altSize over the main image; it has no effect while altPixels is null.
     */
    boolean useAlternate;
    /**
     * Row-major, size.x ints per row.
     */
    int[] pixels;
    int[] altPixels;
    String xExpr;
    String yExpr;
    /**
     * When set, pixels equal to transparentColor are neither drawn nor counted as hits.
     */
    boolean transparent;
    int transparentColor;
    String offPicture;
    String onPicture;
    Point altSize;
    int action;
    String label;
    String tag;

    public String toString()
    {
        return label;
    }

    public Sprite(int[] pixels, int[] altPixels, Point size, Point altSize, Point origin, Renderer canvas, String label, int action)
    {
        transparent = false;
        transparentColor = 0;
        this.canvas = canvas;
        this.label = label;
        this.action = action;
        this.origin = origin;
        this.size = size;
        this.pixels = pixels;
        this.altSize = altSize;
        this.altPixels = altPixels;
    }

    public void draw()
    {
        try
        {
            // Top-left target index; origin (10, 2) on a 320-wide canvas gives 2 × 320 + 10 = 650.
            // No clipping is done here.
            int pixelIndex = origin.x + origin.y * canvas.width;
            int rowOffset = 0;
            int k = 0;
            Point dim;
            int[] data;
            if (useAlternate && altPixels != null)
            {
                dim = altSize;
                data = altPixels;
            } else
            {
                // Without a main image nothing is drawn.
                if (pixels == null)
                    return;
                dim = size;
                data = pixels;
            }
            if (!transparent)
            {
                for (int row = 0; row < dim.y; row++)
                {
                    // Opaque sprites copy whole rows; rowOffset steps by the canvas width and k
                    // steps by the sprite width.
                    System.arraycopy(data, k, canvas.colorBuffer, pixelIndex + rowOffset, dim.x);
                    rowOffset += canvas.width;
                    k += dim.x;
                }
                return;
            }
            for (int row = 0; row < dim.y; row++)
            {
                for (int screenX = 0; screenX < dim.x; screenX++)
                {
                    int pixel = data[k + screenX];
                    // Key-coloured pixels leave the canvas pixel unchanged.
                    if (pixel != transparentColor)
                        canvas.colorBuffer[pixelIndex + rowOffset + screenX] = pixel;
                }
                rowOffset += canvas.width;
                k += dim.x;
            }
        }
        catch (Exception exception)
        {
            // A failure part-way leaves the rows already drawn in place and is only printed.
            System.err.println(exception.getClass().getName() + exception.getMessage());
        }
    }

    public boolean hitTest(int x, int y)
    {
        Point dim;
        int[] data;
        if (useAlternate && altPixels != null)
        {
            dim = altSize;
            data = altPixels;
        } else
        {
            if (pixels == null)
                return false;
            dim = size;
            data = pixels;
        }
        int dx = x - origin.x;
        int dy = y - origin.y;
        // Local coordinates outside the chosen image miss.
        if (dx < 0 || dy < 0 || dx >= dim.x || dy >= dim.y)
            return false;
        if (!transparent)
            return true;
        // Origin (10, 2) and point (13, 4) test data[2 × dim.x + 3].
        return data[dy * dim.x + dx] != transparentColor;
    }

    public void resolveOrigin()
    {
        try
        {
            // Both expressions are parsed before the assignment, so a parse failure keeps the old
            // origin.
            origin = new Point(canvas.parseCoordinate(xExpr), canvas.parseCoordinate(yExpr));
        }
        catch (Exception _ex) { }
    }

}
