/*
 * Keeps a tree of transform nodes, each with a pivot, position, scale, a pre-rotation and a
 * rotation; both rotations are axis-angle arrays with the angle at index 3. reset must run first:
 * it allocates localMatrix, fills missing arrays with defaults, resets child nodes, initializes
 * meshes and snapshots the state into the saved arrays that saveState and restoreState copy to and
 * from. update builds this node's matrices, multiplies them by the parent's already updated ones,
 * then recurses. Child nodes update, attachments apply and meshes transform their vertices.
 * addChild needs host, which a node inherits from its parent at construction.
 */
import java.util.Stack;
import java.util.Vector;

public class SceneNode extends Element {
  String name;
  public float[] pivot;
  public float[] rotation;
  public float[] scale;
  public float[] preRotation;
  public float[] position;
  public float[] savedPosition;
  public float[] savedPivot;
  public float[] savedRotation;
  public float[] savedPreRotation;
  public float[] savedScale;
  boolean selfRotate;
  float[] selfRotation;
  float[] savedSelfRotation;
  boolean savedSelfRotate;
  float[][] worldMatrix;
  float[][] localMatrix;
  Vector interpolators;
  boolean selectable;
  Renderer screen;
  Vector children;
  SceneNode parent;
  Scene host;

  public void update() {
    if (selfRotate) {
      // Composes selfRotation into rotation on every update, so the node keeps turning by that
      // amount per call.
      rotation = Renderer.composeRotations(rotation, selfRotation);
    }
    computeMatrix();
    if (parent != null) {
      // Row-vector convention: the child matrix is applied first, then the parent's.
      worldMatrix = Renderer.multiplyMatrices(worldMatrix, parent.worldMatrix);
      localMatrix = Renderer.multiplyMatrices(localMatrix, parent.localMatrix);
    }
    for (int i = 0; i < children.size(); ++i) {
      final Object element = children.elementAt(i);
      if (element instanceof SceneNode) {
        ((SceneNode)element).update();
      }
      else if (element instanceof Attachment) {
        ((Attachment)element).apply(this);
      }
      else if (element instanceof Mesh) {
        ((Mesh)element).transformVertices();
      }
    }
  }

  public void computeMatrix() {
    final float[][] scaleMatrix = new float[4][4];
    final float[][] translate = new float[4][4];
    final float[][] inverseTranslate = new float[4][4];
    final float[][] pivotTranslate = new float[4][4];
    translate[0][0] = 1.0f;
    translate[1][1] = 1.0f;
    translate[2][2] = 1.0f;
    translate[3][3] = 1.0f;
    // Translations sit in row 3, so a point is a row vector multiplied on the left of the matrix.
    translate[3][0] = pivot[0];
    translate[3][1] = pivot[1];
    translate[3][2] = pivot[2];
    inverseTranslate[0][0] = 1.0f;
    inverseTranslate[1][1] = 1.0f;
    inverseTranslate[2][2] = 1.0f;
    inverseTranslate[3][3] = 1.0f;
    inverseTranslate[3][0] = -pivot[0];
    inverseTranslate[3][1] = -pivot[1];
    inverseTranslate[3][2] = -pivot[2];
    pivotTranslate[0][0] = 1.0f;
    pivotTranslate[1][1] = 1.0f;
    pivotTranslate[2][2] = 1.0f;
    pivotTranslate[3][3] = 1.0f;
    pivotTranslate[3][0] = position[0];
    pivotTranslate[3][1] = position[1];
    pivotTranslate[3][2] = position[2];
    scaleMatrix[0][0] = scale[0];
    scaleMatrix[1][1] = scale[1];
    scaleMatrix[2][2] = scale[2];
    scaleMatrix[3][3] = 1.0f;
    final float[][] preRotationMatrix = SceneObject.axisAngleToMatrix(preRotation);
    // flip the angle to get the inverse pre-rotation, then restore it
    preRotation[3] = -preRotation[3];
    final float[][] inversePreRotationMatrix = SceneObject.axisAngleToMatrix(preRotation);
    preRotation[3] = -preRotation[3];
    localMatrix = rotationMatrix();
    // Read left to right: move the pivot to the origin, undo the pre-rotation, scale in that
    // frame, restore the pre-rotation, rotate, move back by the pivot, then translate by position.
    // localMatrix keeps only the rotation, for turning normals and directions.
    worldMatrix = Renderer.multiplyMatrices(inverseTranslate, inversePreRotationMatrix);
    worldMatrix = Renderer.multiplyMatrices(worldMatrix, scaleMatrix);
    worldMatrix = Renderer.multiplyMatrices(worldMatrix, preRotationMatrix);
    worldMatrix = Renderer.multiplyMatrices(worldMatrix, localMatrix);
    worldMatrix = Renderer.multiplyMatrices(worldMatrix, translate);
    worldMatrix = Renderer.multiplyMatrices(worldMatrix, pivotTranslate);
  }

  public float[][] rotationMatrix() {
    return SceneObject.axisAngleToMatrix(rotation);
  }

  public String toString() {
    return name;
  }

  public SceneNode(final SceneNode parent) {
    interpolators = new Vector();
    selfRotate = false;
    savedSelfRotate = false;
    this.parent = parent;
    if (parent != null) {
      host = parent.host;
      screen = parent.screen;
    }
    children = new Vector();
  }

  public void addChild(final Object child, final boolean applyParameters) {
    children.addElement(child);
    host.addObject(child, applyParameters);
    if (child instanceof Mesh) {
      ((Mesh)child).parent = this;
    }
    else if (child instanceof SceneNode) {
      ((SceneNode)child).parent = this;
    }
    else if (child instanceof Attachment) {
      ((Attachment)child).parent = this;
    }
    else if (child instanceof SceneObject) {
      ((SceneObject)child).parent = this;
    }
  }

  public void restoreState() {
    // Copies into the existing arrays, so holders of these arrays see the restored values; the
    // saved arrays exist only after reset.
    System.arraycopy(savedPivot, 0, pivot, 0, 3);
    System.arraycopy(savedRotation, 0, rotation, 0, 4);
    System.arraycopy(savedScale, 0, scale, 0, 3);
    System.arraycopy(savedPreRotation, 0, preRotation, 0, 4);
    System.arraycopy(savedPosition, 0, position, 0, 3);
    selfRotate = savedSelfRotate;
    System.arraycopy(savedSelfRotation, 0, selfRotation, 0, 4);
  }

  public float[] getRotation() {
    if (parent != null) {
      // Own rotation as a quaternion multiplied by the parent's combined rotation, recursing to
      // the root.
      return Renderer.multiplyQuaternions(Renderer.toQuaternion(rotation), parent.getRotation());
    }
    return Renderer.toQuaternion(rotation);
  }

  public void saveState() {
    System.arraycopy(rotation, 0, savedRotation, 0, 4);
    System.arraycopy(preRotation, 0, savedPreRotation, 0, 4);
    System.arraycopy(pivot, 0, savedPivot, 0, 3);
    System.arraycopy(scale, 0, savedScale, 0, 3);
    System.arraycopy(position, 0, savedPosition, 0, 3);
    savedSelfRotate = selfRotate;
    System.arraycopy(selfRotation, 0, savedSelfRotation, 0, 4);
  }

  /**
   * Refreshes this node's chain up to the root, each parent first, without touching children.
   */
  public void recomputeMatrices() {
    computeMatrix();
    if (parent != null) {
      parent.recomputeMatrices();
      worldMatrix = Renderer.multiplyMatrices(worldMatrix, parent.worldMatrix);
      localMatrix = Renderer.multiplyMatrices(localMatrix, parent.localMatrix);
    }
  }

  public void ensureArrays() {
    if (position == null) {
      position = new float[3];
    }
    if (rotation == null) {
      rotation = new float[4];
      // Default rotation {0, 0, 1, 0}: z axis with zero angle, i.e. no rotation.
      rotation[2] = 1.0f;
    }
    if (pivot == null) {
      pivot = new float[3];
    }
    if (scale == null) {
      scale = new float[] {1.0f, 1.0f, 1.0f};
    }
    if (preRotation == null) {
      preRotation = new float[4];
      preRotation[2] = 1.0f;
    }
    if (selfRotation == null) {
      selfRotation = new float[4];
    }
  }

  public void reset() {
    localMatrix = new float[4][4];
    ensureArrays();
    for (int i = 0; i < children.size(); ++i) {
      final Object element = children.elementAt(i);
      if (element instanceof SceneNode) {
        ((SceneNode)element).reset();
      }
      else if (element instanceof Mesh) {
        ((Mesh)element).initialize();
      }
    }
    savedSelfRotation = new float[4];
    savedPivot = new float[3];
    savedRotation = new float[4];
    savedScale = new float[3];
    savedPreRotation = new float[4];
    savedPosition = new float[3];
    System.arraycopy(pivot, 0, savedPivot, 0, 3);
    System.arraycopy(rotation, 0, savedRotation, 0, 4);
    System.arraycopy(scale, 0, savedScale, 0, 3);
    System.arraycopy(preRotation, 0, savedPreRotation, 0, 4);
    System.arraycopy(position, 0, savedPosition, 0, 3);
    savedSelfRotate = selfRotate;
    System.arraycopy(selfRotation, 0, savedSelfRotation, 0, 4);
  }

  /**
   * Each child is followed by its subtree, but the nested stack is emptied by pop, so subtrees
   * come out reversed: node A with children B, C yields A, C, B.
   */
  public Stack flatten() {
    final Stack<Object> stack = new Stack<Object>();
    for (int i = 0; i < children.size(); ++i) {
      stack.addElement(children.elementAt(i));
      if (children.elementAt(i) instanceof SceneNode) {
        final Stack nested = ((SceneNode)children.elementAt(i)).flatten();
        while (!nested.isEmpty()) {
          stack.addElement(nested.pop());
        }
      }
    }
    return stack;
  }
}
