/**
 * Base for scene elements, holding an integer id that stays 0 unless given.
 */
public class Element {
  int id;

  public Element(final int id) {
    this.id = id;
  }

  public Element() {
  }
}
