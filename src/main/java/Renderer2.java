public abstract class Renderer2
{

    int drawMode;
    Renderer buffer;
    int[] stepDelta;

    public Renderer2()
    {
    }

    public abstract void render(int arg);

    public int getStyle()
    {
        return 0;
    }

    public int getSortOrder()
    {
        return 1;
    }

    public abstract void attachScene(Mesh world);

    public abstract void setBuffer(Renderer renderer);

    public abstract void setTriangle(float triangle[][]);
}
