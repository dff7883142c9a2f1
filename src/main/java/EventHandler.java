public interface EventHandler
{
    public abstract void RedrawAfterAct();

    public abstract Object SendEvent(int action, Object param1, Object param2, Object srcApplet);
}
