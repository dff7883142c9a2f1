/**
 * Receives redraw requests and numbered events that carry up to three arguments.
 */
public interface EventHandler
{
    public abstract void RedrawAfterAct();

    public abstract Object SendEvent(int id, Object p1, Object p2, Object p3);
}
