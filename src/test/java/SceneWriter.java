/*
 * Builds a scene in memory as a big-endian byte stream. The stream is a fixed header, then
 * optional settings chunks, then elements, where each element is a type byte and a short id
 * followed by its fields. Settings and fields share one chunk form: a type byte, an int length and
 * the payload. A zero byte ends the settings and each element, and toBytes adds a final zero
 * before zipping the stream as one "scene" entry. Settings must all come before the first
 * element() call, because that call closes the settings section. Static helpers build payloads,
 * box geometry and toolbar zip files.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes .3da scene files in the format Scene.load reads: settings chunks, then typed elements of typed fields. */
public class SceneWriter
{
    /**
     * Element type codes; each is written as the single type byte that opens an element.
     */
    static final int MESH = 1, CAMERA = 2, GROUP = 3, LIGHT = 4, INTERPOLATOR = 5, TRANSITION = 6;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * DataOutputStream does no buffering of its own, so its writes reach bytes at once.
     * endElement's direct bytes.write calls therefore land in the right order among them.
     */
    private final DataOutputStream out = new DataOutputStream(bytes);
    /**
     * False until the first element call has written the zero that ends the settings section.
     */
    private boolean settingsEnded;
    /**
     * True while an element is open, meaning it still needs its closing zero.
     */
    private boolean inElement;

    public SceneWriter()
    {
        try
        {
            out.writeBytes("yoe3");
            out.writeShort(25155);
            out.writeByte(1);
            out.writeByte(51);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** A settings chunk; all of them come before the first element. */
    public SceneWriter setting(int type, byte[] payload)
    {
        return chunk(type, payload);
    }

    public SceneWriter element(int type, int id)
    {
        // Closes the settings section or the previous element before this element's type and id
        // are written.
        endElement();
        try
        {
            out.writeByte(type);
            out.writeShort(id);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        inElement = true;
        return this;
    }

    /**
     * Fields attach to the element most recently opened, so they must follow its element() call
     * with nothing else between.
     */
    public SceneWriter field(int type, byte[] payload)
    {
        return chunk(type, payload);
    }

    /**
     * Writes a type byte, a 4-byte length and then the payload. For example, field(0x05, ints(1))
     * writes 9 bytes: 05, then 00 00 00 04, then 00 00 00 01.
     */
    private SceneWriter chunk(int type, byte[] payload)
    {
        try
        {
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return this;
    }

    private void endElement()
    {
        // On the first call this writes the zero that ends the settings, even when no settings
        // were written. After that it writes a zero only if an element is open. So group(0, ...)
        // then group(1, ...) writes 0 before group 0 and 0 between the two groups.
        if (!settingsEnded || inElement)
            bytes.write(0);
        settingsEnded = true;
        inElement = false;
    }

    /** A mesh of the given shade type and colour. */
    public SceneWriter mesh(int id, String name, int shadeType, float[] color, float[][] vertices, int[][] faces)
    {
        // Flattens each vertex to x, y, z and each face to three indices; any entries past the
        // third are ignored.
        float[] v = new float[vertices.length * 3];
        for (int i = 0; i < vertices.length; i++)
            System.arraycopy(vertices[i], 0, v, i * 3, 3);
        int[] f = new int[faces.length * 3];
        for (int i = 0; i < faces.length; i++)
            System.arraycopy(faces[i], 0, f, i * 3, 3);
        return element(MESH, id).field(0x05, string(name)).field(0x01, floats(v)).field(0x02, ints(f))
            .field(0x0A, floats(color)).field(0x15, ints(shadeType));
    }

    /** A group with a name and children; id 0 is the scene itself. */
    public SceneWriter group(int id, String name, int... children)
    {
        // Child ids go out as two-byte shorts, so the field length is twice the number of
        // children.
        return element(GROUP, id).field(0x03, string(name)).field(0x02, shorts(children));
    }

    /** Texture coordinates for a box mesh just written (each face a quad of corners 0 1 2 3), its texture and second texture. */
    public SceneWriter textured(String texture, String second)
    {
        // Gives each of the 12 triangles in BOX_FACES three texture indices, cycling 0 1 2 then 0
        // 2 3. This matches how each box side is split into two triangles. The fields attach to
        // the open element, so this must follow the box's mesh() call directly.
        int[] texFaces = new int[BOX_FACES.length * 3];
        for (int i = 0; i < texFaces.length; i++)
            texFaces[i] = new int[] { 0, 1, 2, 0, 2, 3 }[i % 6];
        return field(0x0B, bytes(1)).field(0x0E, floats(0, 0, 1, 0, 1, 1, 0, 1)).field(0x0F, ints(texFaces))
            .field(0x10, string(texture)).field(0x17, string(second));
    }

    public byte[] toBytes()
    {
        // Closes the last element, and the extra zero written next ends the element list.
        endElement();
        bytes.write(0);
        byte[] data = bytes.toByteArray();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped))
        {
            zip.putNextEntry(new ZipEntry("scene"));
            zip.write(data);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return zipped.toByteArray();
    }

    public File save(File file) throws IOException
    {
        try (FileOutputStream f = new FileOutputStream(file))
        {
            f.write(toBytes());
        }
        return file;
    }

    /** A toolbar file as ToolbarController reads it: layout.txt first, then each named image as a serialized int array. */
    static File toolbar(File file, String layout, Object... nameAndPixels) throws IOException
    {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
        {
            zip.putNextEntry(new ZipEntry("layout.txt"));
            zip.write(layout.getBytes());
            for (int i = 0; i < nameAndPixels.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry((String) nameAndPixels[i]));
                // A new object stream for each entry writes its own stream header. It is flushed
                // rather than closed, because closing it would also close the zip.
                ObjectOutputStream images = new ObjectOutputStream(zip);
                images.writeObject(nameAndPixels[i + 1]);
                images.flush();
            }
        }
        return file;
    }

    /** The layout lines of one button. */
    static String button(String name, int action, String link, String x, String y, int size, String off, String on)
    {
        // The transparent colour 16711935 is 0xff00ff, the corner colour square() paints.
        return "Button = " + name + "\nAction = " + action + "\n" + (link == null ? "" : "Link = " + link + "\n") + "XPos = " + x + "\nYPos = " + y
            + "\nOffSize = " + size + "," + size + "\nOnSize = " + size + "," + size + "\nOffPic = " + off + "\nOnPic = " + on
            + "\nIsTransparent = 1\nTransparentColor = 16711935\n";
    }

    /** A square image of one colour, with transparent (magenta) corners. */
    static int[] square(int size, int color)
    {
        int[] pixels = new int[size * size];
        // Only the four corners are magenta; for size 10 these are indices 0, 9, 90 and 99.
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = i == 0 || i == size - 1 || i == pixels.length - size || i == pixels.length - 1 ? 0xff00ff : color;
        return pixels;
    }

    // -- payloads --

    static byte[] floats(float... values)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try
        {
            for (float v : values)
                d.writeFloat(v);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return b.toByteArray();
    }

    static byte[] ints(int... values)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try
        {
            for (int v : values)
                d.writeInt(v);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return b.toByteArray();
    }

    static byte[] shorts(int... values)
    {
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++)
        {
            // Keeps the low 16 bits, high byte first; 300 becomes 0x01, 0x2C.
            b[i * 2] = (byte) (values[i] >> 8);
            b[i * 2 + 1] = (byte) values[i];
        }
        return b;
    }

    static byte[] string(String s)
    {
        // No terminator or length of its own; the chunk's length field is what bounds the string.
        return s.getBytes();
    }

    static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        // Keeps only the low 8 bits of each value.
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    /** An axis-aligned box centred on (cx, cy, cz), faces wound counter-clockwise seen from outside. */
    static float[][] boxVertices(float cx, float cy, float cz, float half)
    {
        float[][] v = new float[8][];
        for (int i = 0; i < 8; i++)
            v[i] = new float[] { cx + ((i & 1) == 0 ? -half : half), cy + ((i & 2) == 0 ? -half : half), cz + ((i & 4) == 0 ? -half : half) };
        return v;
    }

    /**
     * Each side is two triangles sharing a diagonal. On +z the diagonal runs from 4 (−, −, +) to 7
     * (+, +, +), and 4, 5, 7 goes counter-clockwise seen from +z.
     */
    static final int[][] BOX_FACES = {
        { 4, 5, 7 }, { 4, 7, 6 },   // +z
        { 0, 2, 3 }, { 0, 3, 1 },   // -z
        { 1, 3, 7 }, { 1, 7, 5 },   // +x
        { 0, 4, 6 }, { 0, 6, 2 },   // -x
        { 2, 6, 7 }, { 2, 7, 3 },   // +y
        { 0, 1, 5 }, { 0, 5, 4 } }; // -y
}
