/*
 * Builds a small fixed sprite from the built-in pixel table, anchored near the bottom-right corner
 * of the screen. Pixels equal to defaultColor are transparent. It also prepares an alternate image
 * of the same size in which every opaque pixel's red channel is raised to at least 200, while
 * transparent pixels stay unchanged.
 */
import java.awt.Point;

public class TexturePalette extends Sprite {
    
    /**
     * The sprite is named and tagged by name, sized from startX and startY, and drawn with the
     * colour-key transparency of defaultColor.
     */
    public TexturePalette(Renderer screen, String name)
    {
        super(null, null, null, null, null, screen, name, -1);
        tag = name;
        size = new Point(startX, startY);
        // Position is given as expressions against the bottom and right edges; resolveOrigin runs
        // after they are set so it sees them.
        yExpr = "Bottom - 21";
        xExpr = "Right - 23";
        transparent = true;
        transparentColor = defaultColor;
        resolveOrigin();
        // pixels refers to the static table itself, shared by every instance; altPixels is a fresh
        // copy, so the tint never touches the table.
        pixels = palette;
        // Both images share one Point object for their size.
        altSize = size;
        altPixels = new int[palette.length];
        // Alternate image: every opaque pixel gets a red channel of at least 200
        for(int i = 0; i < altPixels.length; i++)
        {
            altPixels[i] = palette[i];
            // Transparent pixels are skipped so the alternate image keeps the same transparent
            // mask.
            if(altPixels[i] != transparentColor)
            {
                int j = altPixels[i] >> 16 & 0xff;
                int k = altPixels[i] >> 8 & 0xff;
                int l = altPixels[i] & 0xff;
                if(j < 200)
                    j = 200;
                // Example: 0x102030 has red 0x10 = 16, which is below 200 and is raised to 200
                // (0xC8), giving 0xC82030; green and blue are unchanged, and only the low 24 bits
                // are rebuilt.
                altPixels[i] = (j << 16) + (k << 8) + l;
            }
        }
    }

    /**
     * Pure red, used both as the colour key for transparency and as the filler for empty cells in
     * the table.
     */
    public static int defaultColor = 0xff0000;
    public static int startX = 19;
    public static int startY = 21;
    /**
     * Pixel table in row-major order, one int per pixel holding red, green and blue in bits 16 to
     * 23, 8 to 15 and 0 to 7.
     */
    public static int palette[] = {
        defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, 8618887, 2, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor,
        defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, 8618887, 16645631, 2, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor,
        defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, 8618887, 16777215, 2, 2, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor,
        defaultColor, defaultColor, defaultColor, defaultColor, 8618887, 16645631, 16777215, 0, 2, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor,
        defaultColor, defaultColor, 8618887, 14869234, 16777215, 16777215, 1, 2, 2, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor,
        8618887, 8618887, 16645631, 16777215, 16777215, 2, 0, 2, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor,
        defaultColor, 8618887, 15724527, 16777215, 2, 0, 2, 2, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, 8618887,
        3158064, 4342342, 16777215, 0, 0, 394758, 2, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, 8618887, 10197928, 2763310, 0,
        1973794, 16777215, 0, 0, 5329233, 2, 2, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, 8618887, 16777215, 16119287, 9408404, 4079174,
        16777215, 0, 0, 15000804, 855309, 2, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, 8618887, 16645631, 16777215, 16777215, 16777215, 16777215, 16777215,
        0, 0, 16777215, 7697781, 2, 2, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, 8618887, 8618887, 8750469, 16448252, 16711423, 16777215, 16777215, 2,
        0, 16777215, 15856113, 2960685, 2, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, 5000268, 4, 4144962, 11710902, 16448253, 16777215, 2, 0,
        16777215, 16777215, 11579568, 2, 2, defaultColor, defaultColor, defaultColor, defaultColor, 8618887, 8618887, 1513243, 0, 0, 0, 5921376, 16777215, 1, 0, 16777215,
        16777215, 16777215, 6381921, 2, 2, defaultColor, defaultColor, 8618887, 16645631, 16777215, 14935015, 8026751, 2171172, 0, 2236709, 16777215, 1, 0, 16777215, 16777215,
        15856113, 9211020, 131586, 2, defaultColor, 8618887, 14737392, 16777215, 16777215, 16777215, 16711423, 15395565, 8750474, 4868690, 16777215, 1, 0, 15658734, 8882055, 2302755,
        0, 0, 2, defaultColor, 8618887, 15395571, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 15921910, 16777215, 2, 0, 2302755, 0, 0, 0,
        2, 2, 2, defaultColor, 8618887, 8618887, 2, 16645631, 16777215, 16777215, 16777215, 16777215, 16777215, 2, 0, 0, 0, 2, 2, 2,
        defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, 8618887, 2, 16645631, 16777215, 16777215, 16777215, 2, 0, 2, 2, 2, defaultColor, defaultColor, defaultColor,
        defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, 2, 8618887, 16777215, 16777215, 2, 2, 2, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor,
        defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, 8618887, 8750469, 8750469, 2, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor, defaultColor
    };

}
