/**
 * Holds an element attached to a scene node and recomputes transformedSource from source on each
 * apply. Apply keeps the first parent it is given. POINT mode moves the source with the node's
 * world matrix. Other modes rotate it by the rotation-only local matrix and normalize it, and
 * frozen shares the source array unchanged.
 */
public class Attachment extends Element {
  public boolean enabled;
  public String name;
  public float[] color;
  boolean frozen;
  SceneNode parent;
  public static int DIRECTIONAL;
  public static int POINT;
  public float[] source;
  float[] transformedSource;
  int mode;

  public void apply(final SceneNode parent) {
    if (this.parent == null) {
      this.parent = parent;
    }
    if (frozen) {
      transformedSource = source;
      return;
    }
    if (mode == Attachment.POINT) {
      transformedSource = Renderer.transformVector(source, this.parent.worldMatrix);
    }
    else {
      transformedSource = Renderer.transformVector(source, this.parent.localMatrix);
      Renderer.normalize(transformedSource);
    }
  }

  public String toString() {
    return name;
  }

  public Attachment(final int mode) {
    enabled = true;
    frozen = false;
    this.mode = Attachment.DIRECTIONAL;
    parent = null;
    this.mode = mode;
  }

  static {
    Attachment.DIRECTIONAL = 1;
    Attachment.POINT = 2;
  }
}
