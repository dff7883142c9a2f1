public class Element {
  int kind;

  public Element(final int kind) {
    this.kind = kind;
  }

  public Element() {
  }
}
