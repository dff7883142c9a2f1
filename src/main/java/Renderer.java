import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.net.URL;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * The software frame buffer the shaders draw into, with the projection, the
 * lookup tables, the 16.16 fixed point and vector maths, the background,
 * the progress bar and the log.
 *
 * The view looks down -z. Vectors are rows: p' = p * M, translation in row 3.
 * Rotations are axis-angle arrays [x, y, z, angle]; quaternions are [x, y, z, w].
 */
public class Renderer implements SpanRenderer
{
    static String version = "1.0";

    /** Anti-aliased frames are drawn at this multiple of the display size. */
    static final int AA_FACTOR = 2;

    EventHandler eventHandler;
    URL codeBase;
    URL documentBase;
    URL texturesBase;

    String debugOut = "";
    boolean quietLoad;
    boolean stopped;
    /** Smart (background) loads still running. */
    int pendingLoads;

    /** Applet size, set by the applet before relayout(). */
    int canvasWidth;
    int canvasHeight;
    /** Display buffer size. */
    int bufferWidth;
    int bufferHeight;
    /** Size at which the scene was last drawn: the display size or its anti-aliased multiple. */
    int renderWidth;
    int renderHeight;

    /** Current draw target: the scene buffer while the scene is drawn, the display after flushFrame(). */
    int[] colorBuffer;
    int[] depthBuffer;
    int width;
    int height;

    BufferedImage image;
    int[] displayBuffer;
    int[] displayDepth;
    int[] aaBuffer;
    int[] aaDepth;
    boolean antiAliasFrame;
    boolean antiAliasReady;

    boolean zSortEnabled = true;
    boolean alphaBlendEnabled = true;
    int passCount;

    float focalX;
    float focalY;
    float aspectRatio = 1;
    boolean useAspectRatio;
    float camX;
    float camY;
    /** Near clipping plane; faces are clipped 10 units in front of it. */
    float nearZ = 0;

    /** (a << 8) + c gives a * c / 255 */
    int[] productTable;
    int[] sumTable;
    int[] doubleProductTable;

    int progressX;
    int progressY;
    int progressWidth;
    int progressHeight;
    int progressForeColor = 0xffffff;
    int progressBackColor = 0x808080;

    int backgroundColor;
    String backgroundText;
    boolean smartLoadBackground;
    int[] backgroundImage;
    int backgroundWidth;
    int backgroundHeight;
    int[] scaledBackground;

    public Renderer(EventHandler view, URL codeBase, URL documentBase)
    {
        eventHandler = view;
        this.codeBase = codeBase;
        this.documentBase = documentBase;
        buildProductTable();
    }

    /**
     * Synchronized so lines logged from several threads are all kept in debugOut.
     */
    public synchronized void log(String s)
    {
        // Only an Applet3da in debug mode logs; a null handler, as the tests pass, keeps it quiet.
        if (quietLoad || !(eventHandler instanceof Applet3da) || !((Applet3da) eventHandler).debugMode)
            return;
        debugOut = debugOut + s + "\n";
        System.out.println(s);
    }

    // -- buffers ------------------------------------------------------------

    /** Sizes the display buffers to the canvas. */
    public void relayout()
    {
        // At least 1 by 1: BufferedImage refuses a zero or negative size, which a canvas not yet
        // laid out would give.
        bufferWidth = Math.max(canvasWidth, 1);
        bufferHeight = Math.max(canvasHeight, 1);
        image = new BufferedImage(bufferWidth, bufferHeight, BufferedImage.TYPE_INT_RGB);
        // The image's own pixel array, so drawing into displayBuffer changes what paintTo shows
        // without a copy.
        displayBuffer = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        displayDepth = new int[bufferWidth * bufferHeight];
        // Height over width keeps pixels square: 40 x 30 gives 0.75, and resetFocal then makes
        // focalX 30, equal to focalY.
        if (!useAspectRatio)
            aspectRatio = (float) bufferHeight / bufferWidth;
        // The anti-aliasing buffers follow the display size, so once in use they are reallocated
        // with it.
        if (antiAliasReady)
            initAntiAliasing();
        setTarget(displayBuffer, displayDepth, bufferWidth, bufferHeight);
        renderWidth = bufferWidth;
        renderHeight = bufferHeight;
    }

    /** Allocates the anti-aliasing buffers. */
    public void initAntiAliasing()
    {
        // AA_FACTOR squared samples for each display pixel: at 40 x 30 this is 80 x 60.
        aaBuffer = new int[bufferWidth * bufferHeight * AA_FACTOR * AA_FACTOR];
        aaDepth = new int[aaBuffer.length];
        antiAliasReady = true;
    }

    public void initZBuffer()
    {
        depthBuffer = new int[width * height];
    }

    private void setTarget(int[] color, int[] depth, int w, int h)
    {
        colorBuffer = color;
        depthBuffer = depth;
        width = w;
        height = h;
    }

    /** Starts a frame: picks its target and clears it to the background. */
    public void prepareBuffer()
    {
        // Needs both the request and the buffers; a request before initAntiAliasing draws at
        // display size.
        if (antiAliasFrame && antiAliasReady)
            setTarget(aaBuffer, aaDepth, bufferWidth * AA_FACTOR, bufferHeight * AA_FACTOR);
        else
            setTarget(displayBuffer, displayDepth, bufferWidth, bufferHeight);
        // A request lasts one frame; the next frame is plain unless asked for again.
        antiAliasFrame = false;
        // project() scales by renderWidth / bufferWidth, so these must match the target before any
        // drawing.
        renderWidth = width;
        renderHeight = height;
        // Loaded before the image is used below, so a blocking load shows in this same frame;
        // setBackground clears the text, so the load runs once.
        if (backgroundText != null)
            setBackground(backgroundText);
        if (backgroundImage != null)
        {
            // Rescaled only when the target's pixel count changes or a new image arrives.
            if (scaledBackground == null || scaledBackground.length != colorBuffer.length)
            {
                scaledBackground = new int[colorBuffer.length];
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                        scaledBackground[y * width + x] = backgroundImage[y * backgroundHeight / height * backgroundWidth + x * backgroundWidth / width];
            }
            System.arraycopy(scaledBackground, 0, colorBuffer, 0, colorBuffer.length);
        }
        else
            Arrays.fill(colorBuffer, backgroundColor);
        // The lowest int, below every 16.16 depth a face can store.
        Arrays.fill(depthBuffer, Integer.MIN_VALUE);
    }

    /** Ends the scene drawing: reduces an anti-aliased frame to the display, which becomes the target. */
    public void flushFrame()
    {
        // By identity: only a frame drawn into the anti-aliasing buffer is reduced.
        if (colorBuffer == aaBuffer)
        {
            int n = AA_FACTOR * AA_FACTOR;
            for (int y = 0; y < bufferHeight; y++)
                for (int x = 0; x < bufferWidth; x++)
                {
                    int r = 0, g = 0, b = 0;
                    for (int sy = 0; sy < AA_FACTOR; sy++)
                        for (int sx = 0; sx < AA_FACTOR; sx++)
                        {
                            // width is still the anti-aliased row length here, as the target is
                            // switched only below.
                            int c = aaBuffer[(y * AA_FACTOR + sy) * width + x * AA_FACTOR + sx];
                            r += c >> 16 & 0xff;
                            g += c >> 8 & 0xff;
                            b += c & 0xff;
                        }
                    // Box average per channel, rounded down: red samples 255, 255, 0 and 0 give
                    // 127.
                    displayBuffer[y * bufferWidth + x] = r / n << 16 | g / n << 8 | b / n;
                }
        }
        // Later drawing, such as the progress bar, goes to the display at its own size.
        setTarget(displayBuffer, displayDepth, bufferWidth, bufferHeight);
    }

    public void paintTo(Graphics g)
    {
        if (g != null && image != null)
            g.drawImage(image, 0, 0, null);
    }

    // -- projection ---------------------------------------------------------

    /** The default view's focal lengths, used when the scene has no camera. */
    public void resetFocal()
    {
        // With the default aspect ratio both focal lengths equal bufferHeight.
        focalX = bufferWidth * aspectRatio;
        focalY = bufferHeight;
    }

    /** Projects a view-space point to the scene's render target. */
    public float[] project(float x, float y, float z)
    {
        // Integer division: exactly AA_FACTOR in an anti-aliased frame, else 1, so focal lengths
        // and the camera offset scale to the larger target.
        float k = renderWidth / bufferWidth;
        // z is negative in front of the view, so -x / z keeps +x to the right and y / z sends +y
        // up the screen. At 40 x 30 with focal 30, (10, 0, -30) lands at x 30.
        return new float[] { renderWidth / 2 + k * (camX - focalX * x / z),
                             renderHeight / 2 + k * (camY + focalY * y / z) };
    }

    /** Rows x, y, z of three columns; x and y are projected in place. */
    public void projectVertices(float[][] v)
    {
        for (int i = 0; i < 3; i++)
        {
            // Column i is a vertex; its z is left as it is.
            float[] p = project(v[0][i], v[1][i], v[2][i]);
            v[0][i] = p[0];
            v[1][i] = p[1];
        }
    }

    /** One row a vertex; x and y are projected in place. */
    public void projectTriangle(float[][] t)
    {
        for (int i = 0; i < 3; i++)
        {
            float[] p = project(t[i][0], t[i][1], t[i][2]);
            t[i][0] = p[0];
            t[i][1] = p[1];
        }
    }

    /** Whether the point lies in the projected triangle (one row a vertex), either winding. */
    public static boolean triangleContains(float[][] t, int x, int y)
    {
        boolean negative = false;
        boolean positive = false;
        for (int i = 0; i < 3; i++)
        {
            float[] a = t[i];
            float[] b = t[(i + 1) % 3];
            // Cross product of edge and point: its sign tells which side of the edge the point is
            // on. Zero, on the edge's line, agrees with either side, so edge points count as
            // inside.
            float side = (b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]);
            negative |= side < 0;
            positive |= side > 0;
        }
        // Inside when no two edges disagree, which holds for either winding.
        return !(negative && positive);
    }

    // -- lookup tables --------------------------------------------------------

    private static int[] buildTable(int kind)
    {
        // Indexed (a << 8) + c with a and c each 0 to 255: 65,536 entries.
        int[] table = new int[256 * 256];
        for (int a = 0; a < 256; a++)
            for (int c = 0; c < 256; c++)
                table[(a << 8) + c] = kind == 0 ? a * c / 255 : Math.min(255, kind == 1 ? a + c : 2 * a * c / 255);
        return table;
    }

    /** a * c / 255: alpha blending, and light or environment times texel. */
    public void buildProductTable()
    {
        productTable = buildTable(0);
    }

    /** Environment added to the texel. */
    public void buildSumTable()
    {
        sumTable = buildTable(1);
    }

    /** Texel times twice the environment: a mid-grey environment leaves the texel as it is. */
    public void buildDoubleProductTable()
    {
        doubleProductTable = buildTable(2);
    }

    // -- 16.16 fixed point ----------------------------------------------------

    /** The first pixel at or after a 16.16 coordinate. */
    public static int ceilFixed(int a)
    {
        // Adding 0xffff before the arithmetic shift rounds up, negatives included: 0x10001 gives
        // 2, and -0x8000 (-0.5) gives 0.
        return (a + 0xffff) >> 16;
    }

    public static int divideFixed(int a, int b)
    {
        // Widened to long before the shift so the 16 fraction bits survive; a b of 0 throws
        // ArithmeticException. 0x38000 / 0x20000 (3.5 / 2) is 0x1c000.
        return (int) (((long) a << 16) / b);
    }

    public static int multiplyFixed(int a, int b)
    {
        // The long product keeps large values such as depths from overflowing before the shift
        // drops the extra 16 fraction bits.
        return (int) ((long) a * b >> 16);
    }

    /** a / d, given reciprocal = 2^30 / d. */
    public static int fixedMulByReciprocal(int a, int reciprocal)
    {
        // 2^30 / d carries 14 more bits than 2^16 / d, hence the shift of 14: for d = 2.0
        // (0x20000) the reciprocal is 0x2000, and 3.5 gives 0x1c000, as divideFixed does.
        return (int) ((long) a * reciprocal >> 14);
    }

    public static int packRgb(int r, int g, int b)
    {
        // Each channel is clamped to 0..255 so an overflowing sum cannot spill into its neighbour:
        // r = 300 gives 255.
        return Math.max(0, Math.min(255, r)) << 16 | Math.max(0, Math.min(255, g)) << 8 | Math.max(0, Math.min(255, b));
    }

    // -- vectors and matrices ---------------------------------------------------

    /** Point (x, y, z, 1) times the matrix. */
    public static float[] transformVector(float[] v, float[][] m)
    {
        float[] r = new float[3];
        for (int j = 0; j < 3; j++)
            r[j] = v[0] * m[0][j] + v[1] * m[1][j] + v[2] * m[2][j] + m[3][j];
        return r;
    }

    /** Direction times the 3x3 part; a rotation [x, y, z, angle] keeps its angle. */
    public static float[] transformDirection(float[] v, float[][] m)
    {
        float[] r = new float[v.length];
        for (int j = 0; j < 3; j++)
            r[j] = v[0] * m[0][j] + v[1] * m[1][j] + v[2] * m[2][j];
        if (v.length > 3)
            r[3] = v[3];
        return r;
    }

    public static float[][] multiplyMatrices(float[][] a, float[][] b)
    {
        float[][] r = new float[4][4];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j] + a[i][3] * b[3][j];
        return r;
    }

    /** Gauss-Jordan inverse of a 4x4 matrix. */
    public static float[][] invertMatrix(float[][] m)
    {
        // Rows of [m | I] in double; once the left half is reduced to I, the right half is the
        // inverse.
        double[][] a = new double[4][8];
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 4; j++)
                a[i][j] = m[i][j];
            a[i][4 + i] = 1;
        }
        for (int col = 0; col < 4; col++)
        {
            int pivot = col;
            // The largest pivot in the column limits rounding error.
            for (int i = col + 1; i < 4; i++)
                if (Math.abs(a[i][col]) > Math.abs(a[pivot][col]))
                    pivot = i;
            double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            double p = a[col][col];
            // A column with no nonzero pivot is skipped without error, so a singular matrix yields
            // a result that does not invert it.
            if (p == 0)
                continue;
            for (int j = 0; j < 8; j++)
                a[col][j] /= p;
            for (int i = 0; i < 4; i++)
                if (i != col)
                {
                    double f = a[i][col];
                    for (int j = 0; j < 8; j++)
                        a[i][j] -= f * a[col][j];
                }
        }
        float[][] r = new float[4][4];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                r[i][j] = (float) a[i][4 + j];
        return r;
    }

    /** Scales x, y, z to unit length in place. */
    public static float[] normalize(float[] v)
    {
        // Only x, y and z count, so an axis-angle keeps its angle. v itself is changed; copy it
        // first to keep the original.
        float length = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A zero vector is returned unchanged instead of becoming NaN.
        if (length != 0)
        {
            v[0] /= length;
            v[1] /= length;
            v[2] /= length;
        }
        return v;
    }

    public static float[] addVectors(float[] a, float[] b)
    {
        return new float[] { a[0] + b[0], a[1] + b[1], a[2] + b[2] };
    }

    public static float[] copyVector(float[] v)
    {
        return v.clone();
    }

    public static float[] vector3(float x, float y, float z)
    {
        return new float[] { x, y, z };
    }

    // -- rotations --------------------------------------------------------------

    /** Axis-angle to unit quaternion; a zero axis is no rotation. */
    public static float[] toQuaternion(float[] r)
    {
        // The axis need not be unit length; dividing by its length below normalizes it.
        float length = (float) Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
        // Any angle about a zero axis is the identity quaternion.
        if (length == 0)
            return new float[] { 0, 0, 0, 1 };
        // Half the angle, in radians: axis (0, 0, 2) with angle pi gives (0, 0, 1, 0).
        float s = (float) Math.sin(r[3] / 2) / length;
        return new float[] { r[0] * s, r[1] * s, r[2] * s, (float) Math.cos(r[3] / 2) };
    }

    /** Quaternion product: rotation a, then b. */
    public static float[] multiplyQuaternions(float[] a, float[] b)
    {
        return new float[] { a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                             a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                             a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                             a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2] };
    }

    /** Quaternion to axis-angle. */
    public static float[] toAxisAngle(float[] q)
    {
        float length = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2]);
        // A vector part this small means no rotation, given as angle 0 about z instead of dividing
        // by almost nothing.
        if (length < 1e-7f)
            return new float[] { 0, 0, 1, 0 };
        // atan2 of the vector length against w does not need a unit quaternion, so slerp's
        // unnormalized blend converts correctly; the angle falls between 0 and 2 pi.
        float angle = 2 * (float) Math.atan2(length, q[3]);
        return new float[] { q[0] / length, q[1] / length, q[2] / length, angle };
    }

    /** Composes two axis-angle rotations: a, then b. */
    public static float[] composeRotations(float[] a, float[] b)
    {
        return toAxisAngle(multiplyQuaternions(toQuaternion(a), toQuaternion(b)));
    }

    public static float[] axisAngle(float x, float y, float z, float angle)
    {
        return new float[] { x, y, z, angle };
    }

    /** Angles about x, then y, then z, as one axis-angle rotation. */
    public static float[] eulerToAxisAngle(float[] e)
    {
        float[] q = multiplyQuaternions(toQuaternion(new float[] { 1, 0, 0, e[0] }), toQuaternion(new float[] { 0, 1, 0, e[1] }));
        return toAxisAngle(multiplyQuaternions(q, toQuaternion(new float[] { 0, 0, 1, e[2] })));
    }

    /** The 3x3 matrix of an axis-angle rotation, row by row. */
    public static float[] axisAngleToRows(float[] r)
    {
        // Copied first, because normalize changes its argument.
        float[][] m = SceneObject.axisAngleToMatrix(normalize(copyVector(r)));
        return new float[] { m[0][0], m[0][1], m[0][2], m[1][0], m[1][1], m[1][2], m[2][0], m[2][1], m[2][2] };
    }

    /** The angles that eulerToAxisAngle takes, from a matrix of axisAngleToRows. */
    public static float[] matrixToEuler(float[] m)
    {
        // Clamped because rounding can push the entry just past 1, where asin gives NaN.
        float sinY = Math.max(-1, Math.min(1, m[2]));
        return new float[] { (float) Math.atan2(-m[5], m[8]), (float) Math.asin(sinY), (float) Math.atan2(-m[1], m[0]) };
    }

    /** Spherical interpolation between two axis-angle rotations. */
    public static float[] slerp(float[] a, float[] b, float t)
    {
        float[] qa = toQuaternion(a);
        float[] qb = toQuaternion(b);
        float cos = qa[0] * qb[0] + qa[1] * qb[1] + qa[2] * qb[2] + qa[3] * qb[3];
        // q and -q are the same rotation; flipping qb takes the shorter arc.
        if (cos < 0)
        {
            cos = -cos;
            for (int i = 0; i < 4; i++)
                qb[i] = -qb[i];
        }
        float wa = 1 - t;
        float wb = t;
        // Near equal rotations the sine below approaches zero, so the linear weights are kept
        // instead.
        if (cos < 0.9999f)
        {
            double angle = Math.acos(cos);
            double sin = Math.sin(angle);
            wa = (float) (Math.sin((1 - t) * angle) / sin);
            wb = (float) (Math.sin(t * angle) / sin);
        }
        float[] q = new float[4];
        for (int i = 0; i < 4; i++)
            q[i] = wa * qa[i] + wb * qb[i];
        return toAxisAngle(q);
    }

    // -- layout, colours, progress ------------------------------------------------

    /** "#rrggbb", "0xrrggbb" or "rrggbb". */
    public static int parseColor(String s)
    {
        s = s.trim();
        if (s.startsWith("#"))
            s = s.substring(1);
        else if (s.startsWith("0x") || s.startsWith("0X"))
            s = s.substring(2);
        // Only the low 24 bits are kept; text that is not hex throws NumberFormatException.
        return Integer.parseInt(s, 16) & 0xffffff;
    }

    /** A layout expression such as "Right - 23": numbers, Left, Top, Right and Bottom, added and subtracted. */
    public int parseCoordinate(String expression)
    {
        // The true flag returns + and - as tokens of their own.
        StringTokenizer st = new StringTokenizer(expression, "+-", true);
        // An empty expression has no terms and gives 0.
        int value = 0;
        int sign = 1;
        while (st.hasMoreTokens())
        {
            String term = st.nextToken().trim();
            if (term.equals("+") || term.equals("-"))
                sign = term.equals("-") ? -1 : 1;
            else if (term.length() != 0)
            {
                int v;
                // Names match in any case; any other word goes to parseInt and throws
                // NumberFormatException.
                if (term.equalsIgnoreCase("Right"))
                    v = bufferWidth;
                else if (term.equalsIgnoreCase("Bottom"))
                    v = bufferHeight;
                else if (term.equalsIgnoreCase("Left") || term.equalsIgnoreCase("Top"))
                    v = 0;
                else
                    v = Integer.parseInt(term);
                value += sign * v;
            }
        }
        return value;
    }

    /** Draws the progress bar on the display buffer, filled value / max of its length. */
    public void drawProgress(int value, int max)
    {
        // value is clamped to 0..max; a max of 0 or less draws an empty bar instead of dividing by
        // zero. Width 100 with value 3 of 4 fills 75.
        int filled = max <= 0 ? 0 : progressWidth * Math.max(0, Math.min(value, max)) / max;
        // Clipped to the current target so a bar partly off screen cannot index outside it.
        for (int y = Math.max(progressY, 0); y < Math.min(progressY + progressHeight, height); y++)
            for (int x = Math.max(progressX, 0); x < Math.min(progressX + progressWidth, width); x++)
                colorBuffer[y * width + x] = x - progressX < filled ? progressForeColor : progressBackColor;
    }

    // -- background image ---------------------------------------------------------

    /** Loads a background image, blocking or in the background as smartLoadBackground says. */
    public void setBackground(String path)
    {
        // Cleared first so prepareBuffer does not start the load again each frame.
        backgroundText = null;
        if (smartLoadBackground)
            pendingLoads++;
        new ImageLoader(path, this, "Background", smartLoadBackground, this, 0);
    }

    public int[] resolveMap(int width, int height, ImageLoader loader, int requestId)
    {
        return null;
    }

    public void setMapData(int offsetX, int offsetY, int width, int height, int[] pixels, int scanOffset, int stride, int requestId)
    {
        // A failed load brings no pixels: the old image stays, but a smart load still ends its
        // count.
        if (pixels != null)
        {
            backgroundWidth = width;
            backgroundHeight = height;
            backgroundImage = pixels;
            // Makes the next prepareBuffer rescale the new image.
            scaledBackground = null;
        }
        if (smartLoadBackground)
        {
            pendingLoads--;
            // A smart load arrives after its frame was drawn, so the scene is drawn again to show
            // it.
            eventHandler.RedrawAfterAct();
        }
    }

    // -- licence --------------------------------------------------------------------

    /** The licence of a key for the scene at that address: no key scheme is known, so none is valid. */
    public int findTexture(URL url, String key)
    {
        return -1;
    }

    public int findTexture(String key)
    {
        return -1;
    }

    public int licenseKey(String key)
    {
        return -1;
    }
}
