public class Attachment extends Element {
  public boolean enabled;
  public String name;
  public float[] offset;
  boolean frozen;
  SceneNode owner;
  public static int MODE_ABSOLUTE;
  public static int MODE_RELATIVE;
  public float[] source;
  float[] result;
  int mode;

  public void apply(final SceneNode owner) {
    if (this.owner == null) {
      this.owner = owner;
    }
    if (frozen) {
      result = source;
      return;
    }
    if (mode == Attachment.MODE_RELATIVE) {
      result = Renderer.transformVector(source, this.owner.worldMatrix);
    }
    else {
      result = Renderer.transformVector(source, this.owner.localMatrix);
      Renderer.normalize(result);
    }
  }

  public String toString() {
    return name;
  }

  public Attachment(final int mode) {
    enabled = true;
    frozen = false;
    this.mode = Attachment.MODE_ABSOLUTE;
    owner = null;
    this.mode = mode;
  }

  static {
    Attachment.MODE_ABSOLUTE = 1;
    Attachment.MODE_RELATIVE = 2;
  }
}
