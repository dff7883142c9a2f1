/**
 * Base for face shaders bound to a mesh and an output Renderer; subclasses render faces or single
 * triangles, defaulting to no textures and normals level one.
 */
public abstract class Renderer2
{

    int shadeType;
    Renderer buffer;
    int[] stepDelta;

    public Renderer2()
    {
    }

    public abstract void render(int face);

    public int getTextureCount()
    {
        return 0;
    }

    public int getNormalsLevel()
    {
        return 1;
    }

    public abstract void attachMesh(Mesh mesh);

    public abstract void setBuffer(Renderer renderer);

    public abstract void setTriangle(float triangle[][]);
}
