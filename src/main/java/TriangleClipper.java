/**
 * Clips one triangle, stored as one row per attribute and one column per vertex, against a z plane
 * and the four screen edges. Each surviving piece goes to the context's setTriangle. Clipping
 * works in place by sliding vertices along their edges. When a single vertex lies outside a
 * boundary, the remaining quadrilateral is split and the extra triangle goes to a new clipper
 * built in recursive mode. Three index fields name the columns, and each step permutes them so the
 * helpers always find the outside vertices first. The near stage projects the vertices and writes
 * screen-space attribute gradients to the shared stepDelta array before any piece is emitted.
 */
public class TriangleClipper {

    /**
     * Number of attribute rows. Row 0 is tested against the x edges, row 1 against the y edges,
     * and row 2 against nearZ before projection; the remaining rows are carried along and
     * interpolated with the same factor.
     */
    int rowCount;
    /**
     * Column indices into vertices, starting as 0, 1, 2. The clip routines swap them so that the
     * vertex or vertices outside the current boundary come first, and the inside vertex is third.
     * Only these indices move; the array's columns are never reordered, so the vertex order seen
     * by the determinant and by setTriangle stays as given.
     */
    int firstVertex;
    int secondVertex;
    int thirdVertex;
    /**
     * Loop counter shared by every interpolation loop; each loop sets its own start row before
     * use.
     */
    int row;
    int temp;
    /**
     * The caller's array itself, modified by clipping and projection.
     */
    float[][] vertices;
    Renderer2 context;
    /**
     * Last pixel index on each axis, for example 639 for a 640-wide buffer; clipped vertices are
     * placed exactly on these values or on zero.
     */
    float maxX;
    float maxY;
    float minX;
    float minY;
    /**
     * Plane used for near clipping, 10 below the buffer's nearZ; vertices with z at or above it
     * are moved onto it.
     */
    float nearZ;

    /**
     * Clips against the right edge. Cases with two vertices outside are handled first: both
     * vertices land exactly on maxX, so the strict tests that follow no longer fire. Cases with
     * one vertex outside come after. The constructor has already culled triangles with all three
     * vertices outside, so at least one vertex is always inside.
     */
    void clipAgainstMaxX() {
        if (this.vertices[0][this.firstVertex] > this.maxX && this.vertices[0][this.secondVertex] > this.maxX) {
            this.clipEdgesToMaxX();
        }

        if (this.vertices[0][this.secondVertex] > this.maxX && this.vertices[0][this.thirdVertex] > this.maxX) {
            // Second and third are outside. Swapping first and third puts them in first and
            // second, leaving the inside vertex as third.
            this.temp = this.thirdVertex;
            this.thirdVertex = this.firstVertex;
            this.firstVertex = this.temp;
            this.clipEdgesToMaxX();
        }

        if (this.vertices[0][this.thirdVertex] > this.maxX && this.vertices[0][this.firstVertex] > this.maxX) {
            // Third and first are outside. Swapping second and third moves the outside pair into
            // first and second.
            this.temp = this.thirdVertex;
            this.thirdVertex = this.secondVertex;
            this.secondVertex = this.temp;
            this.clipEdgesToMaxX();
        }

        // A single vertex is past maxX, so the clipped shape is a quadrilateral and must be split
        // into two triangles.
        if (this.vertices[0][this.firstVertex] > this.maxX) {
            this.splitAtMaxX();
        }

        if (this.vertices[0][this.secondVertex] > this.maxX) {
            this.temp = this.secondVertex;
            this.secondVertex = this.firstVertex;
            this.firstVertex = this.temp;
            this.splitAtMaxX();
        }

        if (this.vertices[0][this.thirdVertex] > this.maxX) {
            this.temp = this.thirdVertex;
            this.thirdVertex = this.firstVertex;
            this.firstVertex = this.temp;
            this.splitAtMaxX();
        }
    }

    /**
     * In recursive mode the vertices are already projected and stepDelta already holds their
     * gradients. Otherwise clipNearAndProject does near clipping and projection, and a false
     * result drops the triangle with no output.
     */
    public TriangleClipper(Renderer2 context, float[][] vertices, boolean isRecursive) {
        this.rowCount = vertices.length;
        this.vertices = vertices;
        this.firstVertex = 0;
        this.secondVertex = 1;
        this.thirdVertex = 2;
        this.context = context;
        this.maxX = (float) context.buffer.width - 1.0F;
        this.maxY = (float) context.buffer.height - 1.0F;
        this.minX = 0.0F;
        this.minY = 0.0F;
        this.nearZ = context.buffer.nearZ - 10;
        // Sub-triangles created while clipping are already projected
        if (isRecursive || this.clipNearAndProject()) {
            // Skip triangles that lie entirely outside one screen edge
            if ((!(this.vertices[0][this.firstVertex] > this.maxX) || !(this.vertices[0][this.secondVertex] > this.maxX) || !(this.vertices[0][this.thirdVertex] > this.maxX)) && (!(this.vertices[0][this.firstVertex] < this.minX) || !(this.vertices[0][this.secondVertex] < this.minX) || !(this.vertices[0][this.thirdVertex] < this.minX)) && (!(this.vertices[1][this.firstVertex] > this.maxY) || !(this.vertices[1][this.secondVertex] > this.maxY) || !(this.vertices[1][this.thirdVertex] > this.maxY)) && (!(this.vertices[1][this.firstVertex] < this.minY) || !(this.vertices[1][this.secondVertex] < this.minY) || !(this.vertices[1][this.thirdVertex] < this.minY))) {
                // Each x clip moves vertices to new y values. The y culling tests are therefore
                // repeated before the next stage, since the piece may now lie wholly above or
                // below the screen.
                this.clipAgainstMinX();
                if ((!(this.vertices[1][this.firstVertex] > this.maxY) || !(this.vertices[1][this.secondVertex] > this.maxY) || !(this.vertices[1][this.thirdVertex] > this.maxY)) && (!(this.vertices[1][this.firstVertex] < this.minY) || !(this.vertices[1][this.secondVertex] < this.minY) || !(this.vertices[1][this.thirdVertex] < this.minY))) {
                    this.clipAgainstMaxX();
                    if ((!(this.vertices[1][this.firstVertex] > this.maxY) || !(this.vertices[1][this.secondVertex] > this.maxY) || !(this.vertices[1][this.thirdVertex] > this.maxY)) && (!(this.vertices[1][this.firstVertex] < this.minY) || !(this.vertices[1][this.secondVertex] < this.minY) || !(this.vertices[1][this.thirdVertex] < this.minY))) {
                        // No cull follows the y clips; any triangle that reaches this point is
                        // clipped and passed on.
                        this.clipAgainstMinY();
                        this.clipAgainstMaxY();
                        // Gradients computed for the whole triangle still hold for its
                        // screen-clipped pieces. Each clip interpolates every row linearly in
                        // screen space, so the pieces lie on the same attribute planes.
                        context.setTriangle(this.vertices);
                    }
                }
            }
        }
    }

    /**
     * Moves first and second, both left of minX, along their edges toward third until they reach
     * minX, interpolating the other rows with the same factor. Example: third at x = 20 and first
     * at x = -30 gives t = (0 - 20) / (-30 - 20) = 0.4. The denominator cannot be zero, because
     * first is below minX and third is not.
     */
    void clipEdgesToMinX() {
        float t = (this.minX - this.vertices[0][this.thirdVertex]) / (this.vertices[0][this.firstVertex] - this.vertices[0][this.thirdVertex]);
        // Row 0 is set exactly rather than interpolated, so rounding cannot leave the vertex just
        // outside the edge. The loop therefore starts at row 1.
        this.vertices[0][this.firstVertex] = this.minX;

        for (this.row = 1; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.firstVertex] = this.vertices[this.row][this.thirdVertex] + t * (this.vertices[this.row][this.firstVertex] - this.vertices[this.row][this.thirdVertex]);
        }

        t = (this.minX - this.vertices[0][this.thirdVertex]) / (this.vertices[0][this.secondVertex] - this.vertices[0][this.thirdVertex]);
        this.vertices[0][this.secondVertex] = this.minX;

        for (this.row = 1; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.secondVertex] = this.vertices[this.row][this.thirdVertex] + t * (this.vertices[this.row][this.secondVertex] - this.vertices[this.row][this.thirdVertex]);
        }

    }

    /**
     * Mirror of clipEdgesToMinX for the right edge. Example: third at x = 100 and first at x = 700
     * with maxX 639 gives t = 539 / 600, about 0.9.
     */
    void clipEdgesToMaxX() {
        float t = (this.maxX - this.vertices[0][this.thirdVertex]) / (this.vertices[0][this.firstVertex] - this.vertices[0][this.thirdVertex]);
        this.vertices[0][this.firstVertex] = this.maxX;

        for (this.row = 1; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.firstVertex] = this.vertices[this.row][this.thirdVertex] + t * (this.vertices[this.row][this.firstVertex] - this.vertices[this.row][this.thirdVertex]);
        }

        t = (this.maxX - this.vertices[0][this.thirdVertex]) / (this.vertices[0][this.secondVertex] - this.vertices[0][this.thirdVertex]);
        this.vertices[0][this.secondVertex] = this.maxX;

        for (this.row = 1; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.secondVertex] = this.vertices[this.row][this.thirdVertex] + t * (this.vertices[this.row][this.secondVertex] - this.vertices[this.row][this.thirdVertex]);
        }

    }

    /**
     * Same sequence as the x clips, applied to row 1 against the top edge: pairs outside are
     * clipped first, then single vertices are split.
     */
    void clipAgainstMinY() {
        if (this.vertices[1][this.firstVertex] < this.minY && this.vertices[1][this.secondVertex] < this.minY) {
            this.clipEdgesToMinY();
        }

        if (this.vertices[1][this.secondVertex] < this.minY && this.vertices[1][this.thirdVertex] < this.minY) {
            this.temp = this.thirdVertex;
            this.thirdVertex = this.firstVertex;
            this.firstVertex = this.temp;
            this.clipEdgesToMinY();
        }

        if (this.vertices[1][this.thirdVertex] < this.minY && this.vertices[1][this.firstVertex] < this.minY) {
            this.temp = this.thirdVertex;
            this.thirdVertex = this.secondVertex;
            this.secondVertex = this.temp;
            this.clipEdgesToMinY();
        }

        if (this.vertices[1][this.firstVertex] < this.minY) {
            this.splitAtMinY();
        }

        if (this.vertices[1][this.secondVertex] < this.minY) {
            this.temp = this.secondVertex;
            this.secondVertex = this.firstVertex;
            this.firstVertex = this.temp;
            this.splitAtMinY();
        }

        if (this.vertices[1][this.thirdVertex] < this.minY) {
            this.temp = this.thirdVertex;
            this.thirdVertex = this.firstVertex;
            this.firstVertex = this.temp;
            this.splitAtMinY();
        }

    }

    /**
     * Handles a lone vertex (first) left of minX. P, on edge first-second at minX, becomes column
     * 2 of a new triangle. First is then moved along edge first-third to Q at minX. The current
     * triangle becomes (Q, second, third) and the new one (Q, second, P); they share edge Q-second
     * and together cover the clipped quadrilateral.
     */
    void splitAtMinX() {
        // This factor must be computed, and P built, before first is changed below.
        float t = (this.minX - this.vertices[0][this.firstVertex]) / (this.vertices[0][this.secondVertex] - this.vertices[0][this.firstVertex]);
        float[][] newVerts = new float[this.rowCount][3];
        newVerts[0][2] = this.minX;

        for (this.row = 1; this.row < this.rowCount; ++this.row) {
            newVerts[this.row][2] = this.vertices[this.row][this.firstVertex] + t * (this.vertices[this.row][this.secondVertex] - this.vertices[this.row][this.firstVertex]);
        }

        // Reads first's old x, so it has to come before the next line overwrites it.
        t = (this.minX - this.vertices[0][this.firstVertex]) / (this.vertices[0][this.thirdVertex] - this.vertices[0][this.firstVertex]);
        this.vertices[0][this.firstVertex] = this.minX;

        // Rows from 1 up are still unmodified when each is interpolated, because only row 0 was
        // overwritten above.
        for (this.row = 1; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.firstVertex] = this.vertices[this.row][this.firstVertex] + t * (this.vertices[this.row][this.thirdVertex] - this.vertices[this.row][this.firstVertex]);
        }

        for (this.row = 0; this.row < this.rowCount; ++this.row) {
            newVerts[this.row][0] = this.vertices[this.row][this.firstVertex];
            newVerts[this.row][1] = this.vertices[this.row][this.secondVertex];
        }

        // The constructor does all the work. The new triangle is culled and clipped against every
        // edge again, since it may still cross the other edges.
        new TriangleClipper(this.context, newVerts, true);
    }

    /**
     * Same as splitAtMinX for the right edge. Example: first at x = 700, second at x = 100 and
     * maxX 639 give t = (639 - 700) / (100 - 700), about 0.10, so P lies a tenth of the way from
     * first to second.
     */
    void splitAtMaxX() {
        float t = (this.maxX - this.vertices[0][this.firstVertex]) / (this.vertices[0][this.secondVertex] - this.vertices[0][this.firstVertex]);
        float[][] newVerts = new float[this.rowCount][3];
        newVerts[0][2] = this.maxX;

        for (this.row = 1; this.row < this.rowCount; ++this.row) {
            newVerts[this.row][2] = this.vertices[this.row][this.firstVertex] + t * (this.vertices[this.row][this.secondVertex] - this.vertices[this.row][this.firstVertex]);
        }

        t = (this.maxX - this.vertices[0][this.firstVertex]) / (this.vertices[0][this.thirdVertex] - this.vertices[0][this.firstVertex]);
        this.vertices[0][this.firstVertex] = this.maxX;

        for (this.row = 1; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.firstVertex] = this.vertices[this.row][this.firstVertex] + t * (this.vertices[this.row][this.thirdVertex] - this.vertices[this.row][this.firstVertex]);
        }

        for (this.row = 0; this.row < this.rowCount; ++this.row) {
            newVerts[this.row][0] = this.vertices[this.row][this.firstVertex];
            newVerts[this.row][1] = this.vertices[this.row][this.secondVertex];
        }

        new TriangleClipper(this.context, newVerts, true);
    }

    /**
     * Y counterpart of clipEdgesToMinX. Row 1 is set exactly, row 0 is interpolated explicitly,
     * and the loop starts at row 2.
     */
    void clipEdgesToMinY() {
        float t = (this.minY - this.vertices[1][this.thirdVertex]) / (this.vertices[1][this.firstVertex] - this.vertices[1][this.thirdVertex]);
        this.vertices[1][this.firstVertex] = this.minY;
        this.vertices[0][this.firstVertex] = this.vertices[0][this.thirdVertex] + t * (this.vertices[0][this.firstVertex] - this.vertices[0][this.thirdVertex]);

        for (this.row = 2; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.firstVertex] = this.vertices[this.row][this.thirdVertex] + t * (this.vertices[this.row][this.firstVertex] - this.vertices[this.row][this.thirdVertex]);
        }

        t = (this.minY - this.vertices[1][this.thirdVertex]) / (this.vertices[1][this.secondVertex] - this.vertices[1][this.thirdVertex]);
        this.vertices[1][this.secondVertex] = this.minY;
        this.vertices[0][this.secondVertex] = this.vertices[0][this.thirdVertex] + t * (this.vertices[0][this.secondVertex] - this.vertices[0][this.thirdVertex]);

        for (this.row = 2; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.secondVertex] = this.vertices[this.row][this.thirdVertex] + t * (this.vertices[this.row][this.secondVertex] - this.vertices[this.row][this.thirdVertex]);
        }

    }

    /**
     * Same as clipEdgesToMinY, against maxY.
     */
    void clipEdgesToMaxY() {
        float t = (this.maxY - this.vertices[1][this.thirdVertex]) / (this.vertices[1][this.firstVertex] - this.vertices[1][this.thirdVertex]);
        this.vertices[1][this.firstVertex] = this.maxY;
        this.vertices[0][this.firstVertex] = this.vertices[0][this.thirdVertex] + t * (this.vertices[0][this.firstVertex] - this.vertices[0][this.thirdVertex]);

        for (this.row = 2; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.firstVertex] = this.vertices[this.row][this.thirdVertex] + t * (this.vertices[this.row][this.firstVertex] - this.vertices[this.row][this.thirdVertex]);
        }

        t = (this.maxY - this.vertices[1][this.thirdVertex]) / (this.vertices[1][this.secondVertex] - this.vertices[1][this.thirdVertex]);
        this.vertices[1][this.secondVertex] = this.maxY;
        this.vertices[0][this.secondVertex] = this.vertices[0][this.thirdVertex] + t * (this.vertices[0][this.secondVertex] - this.vertices[0][this.thirdVertex]);

        for (this.row = 2; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.secondVertex] = this.vertices[this.row][this.thirdVertex] + t * (this.vertices[this.row][this.secondVertex] - this.vertices[this.row][this.thirdVertex]);
        }

    }

    /**
     * The last screen clip; whatever remains in vertices afterwards goes straight to setTriangle.
     */
    void clipAgainstMaxY() {
        if (this.vertices[1][this.firstVertex] > this.maxY && this.vertices[1][this.secondVertex] > this.maxY) {
            this.clipEdgesToMaxY();
        }

        if (this.vertices[1][this.secondVertex] > this.maxY && this.vertices[1][this.thirdVertex] > this.maxY) {
            this.temp = this.thirdVertex;
            this.thirdVertex = this.firstVertex;
            this.firstVertex = this.temp;
            this.clipEdgesToMaxY();
        }

        if (this.vertices[1][this.thirdVertex] > this.maxY && this.vertices[1][this.firstVertex] > this.maxY) {
            this.temp = this.thirdVertex;
            this.thirdVertex = this.secondVertex;
            this.secondVertex = this.temp;
            this.clipEdgesToMaxY();
        }

        if (this.vertices[1][this.firstVertex] > this.maxY) {
            this.splitAtMaxY();
        }

        if (this.vertices[1][this.secondVertex] > this.maxY) {
            this.temp = this.secondVertex;
            this.secondVertex = this.firstVertex;
            this.firstVertex = this.temp;
            this.splitAtMaxY();
        }

        if (this.vertices[1][this.thirdVertex] > this.maxY) {
            this.temp = this.thirdVertex;
            this.thirdVertex = this.firstVertex;
            this.firstVertex = this.temp;
            this.splitAtMaxY();
        }

    }

    /**
     * Moves first and second, whose z is at or above nearZ, along their edges toward third onto
     * the plane. This runs before projection, so the interpolation is in unprojected coordinates.
     * Example: third at z = 10 and first at z = 60 with nearZ 40 gives t = 30 / 50 = 0.6.
     */
    void clipEdgesToNearZ() {
        float t = (this.nearZ - this.vertices[2][this.thirdVertex]) / (this.vertices[2][this.firstVertex] - this.vertices[2][this.thirdVertex]);
        this.vertices[0][this.firstVertex] = this.vertices[0][this.thirdVertex] + t * (this.vertices[0][this.firstVertex] - this.vertices[0][this.thirdVertex]);
        this.vertices[1][this.firstVertex] = this.vertices[1][this.thirdVertex] + t * (this.vertices[1][this.firstVertex] - this.vertices[1][this.thirdVertex]);
        this.vertices[2][this.firstVertex] = this.nearZ;

        for (this.row = 3; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.firstVertex] = this.vertices[this.row][this.thirdVertex] + t * (this.vertices[this.row][this.firstVertex] - this.vertices[this.row][this.thirdVertex]);
        }

        t = (this.nearZ - this.vertices[2][this.thirdVertex]) / (this.vertices[2][this.secondVertex] - this.vertices[2][this.thirdVertex]);
        this.vertices[0][this.secondVertex] = this.vertices[0][this.thirdVertex] + t * (this.vertices[0][this.secondVertex] - this.vertices[0][this.thirdVertex]);
        this.vertices[1][this.secondVertex] = this.vertices[1][this.thirdVertex] + t * (this.vertices[1][this.secondVertex] - this.vertices[1][this.thirdVertex]);
        this.vertices[2][this.secondVertex] = this.nearZ;

        for (this.row = 3; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.secondVertex] = this.vertices[this.row][this.thirdVertex] + t * (this.vertices[this.row][this.secondVertex] - this.vertices[this.row][this.thirdVertex]);
        }

    }

    /**
     * First of the four screen clips; same structure as clipAgainstMaxX, using minX and strict
     * less-than tests.
     */
    void clipAgainstMinX() {
        if (this.vertices[0][this.firstVertex] < this.minX && this.vertices[0][this.secondVertex] < this.minX) {
            this.clipEdgesToMinX();
        }

        if (this.vertices[0][this.secondVertex] < this.minX && this.vertices[0][this.thirdVertex] < this.minX) {
            this.temp = this.thirdVertex;
            this.thirdVertex = this.firstVertex;
            this.firstVertex = this.temp;
            this.clipEdgesToMinX();
        }

        if (this.vertices[0][this.thirdVertex] < this.minX && this.vertices[0][this.firstVertex] < this.minX) {
            this.temp = this.thirdVertex;
            this.thirdVertex = this.secondVertex;
            this.secondVertex = this.temp;
            this.clipEdgesToMinX();
        }

        if (this.vertices[0][this.firstVertex] < this.minX) {
            this.splitAtMinX();
        }

        if (this.vertices[0][this.secondVertex] < this.minX) {
            this.temp = this.secondVertex;
            this.secondVertex = this.firstVertex;
            this.firstVertex = this.temp;
            this.splitAtMinX();
        }

        if (this.vertices[0][this.thirdVertex] < this.minX) {
            this.temp = this.thirdVertex;
            this.thirdVertex = this.firstVertex;
            this.firstVertex = this.temp;
            this.splitAtMinX();
        }

    }

    /**
     * Y counterpart of splitAtMinX: P is built on edge first-second and first is moved to Q on
     * edge first-third, both at minY.
     */
    void splitAtMinY() {
        float t = (this.minY - this.vertices[1][this.firstVertex]) / (this.vertices[1][this.secondVertex] - this.vertices[1][this.firstVertex]);
        float[][] newVerts = new float[this.rowCount][3];
        newVerts[1][2] = this.minY;
        newVerts[0][2] = this.vertices[0][this.firstVertex] + t * (this.vertices[0][this.secondVertex] - this.vertices[0][this.firstVertex]);

        for (this.row = 2; this.row < this.rowCount; ++this.row) {
            newVerts[this.row][2] = this.vertices[this.row][this.firstVertex] + t * (this.vertices[this.row][this.secondVertex] - this.vertices[this.row][this.firstVertex]);
        }

        t = (this.minY - this.vertices[1][this.firstVertex]) / (this.vertices[1][this.thirdVertex] - this.vertices[1][this.firstVertex]);
        this.vertices[1][this.firstVertex] = this.minY;
        this.vertices[0][this.firstVertex] = this.vertices[0][this.firstVertex] + t * (this.vertices[0][this.thirdVertex] - this.vertices[0][this.firstVertex]);

        for (this.row = 2; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.firstVertex] = this.vertices[this.row][this.firstVertex] + t * (this.vertices[this.row][this.thirdVertex] - this.vertices[this.row][this.firstVertex]);
        }

        for (this.row = 0; this.row < this.rowCount; ++this.row) {
            newVerts[this.row][0] = this.vertices[this.row][this.firstVertex];
            newVerts[this.row][1] = this.vertices[this.row][this.secondVertex];
        }

        new TriangleClipper(this.context, newVerts, true);
    }

    /**
     * Same as splitAtMinY, against maxY.
     */
    void splitAtMaxY() {
        float t = (this.maxY - this.vertices[1][this.firstVertex]) / (this.vertices[1][this.secondVertex] - this.vertices[1][this.firstVertex]);
        float[][] newVerts = new float[this.rowCount][3];
        newVerts[1][2] = this.maxY;
        newVerts[0][2] = this.vertices[0][this.firstVertex] + t * (this.vertices[0][this.secondVertex] - this.vertices[0][this.firstVertex]);

        for (this.row = 2; this.row < this.rowCount; ++this.row) {
            newVerts[this.row][2] = this.vertices[this.row][this.firstVertex] + t * (this.vertices[this.row][this.secondVertex] - this.vertices[this.row][this.firstVertex]);
        }

        t = (this.maxY - this.vertices[1][this.firstVertex]) / (this.vertices[1][this.thirdVertex] - this.vertices[1][this.firstVertex]);
        this.vertices[1][this.firstVertex] = this.maxY;
        this.vertices[0][this.firstVertex] = this.vertices[0][this.firstVertex] + t * (this.vertices[0][this.thirdVertex] - this.vertices[0][this.firstVertex]);

        for (this.row = 2; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.firstVertex] = this.vertices[this.row][this.firstVertex] + t * (this.vertices[this.row][this.thirdVertex] - this.vertices[this.row][this.firstVertex]);
        }

        for (this.row = 0; this.row < this.rowCount; ++this.row) {
            newVerts[this.row][0] = this.vertices[this.row][this.firstVertex];
            newVerts[this.row][1] = this.vertices[this.row][this.secondVertex];
        }

        new TriangleClipper(this.context, newVerts, true);
    }

    /**
     * Handles a lone vertex (first) at or beyond nearZ. The new triangle is (P on second-first, Q
     * on third-first, second), and the current one becomes (Q, second, third). The new triangle is
     * projected here, given its own gradients and sent to a recursive clipper. It therefore
     * reaches setTriangle before the current triangle, which clipNearAndProject projects
     * afterwards.
     */
    void splitAtNearZ() {
        float[][] newVerts = new float[this.rowCount][3];
        // Example: second at z = 10, first at z = 60 and nearZ 40 give t = 0.6 along second toward
        // first.
        float t = (this.nearZ - this.vertices[2][this.secondVertex]) / (this.vertices[2][this.firstVertex] - this.vertices[2][this.secondVertex]);
        newVerts[0][0] = this.vertices[0][this.secondVertex] + t * (this.vertices[0][this.firstVertex] - this.vertices[0][this.secondVertex]);
        newVerts[1][0] = this.vertices[1][this.secondVertex] + t * (this.vertices[1][this.firstVertex] - this.vertices[1][this.secondVertex]);
        newVerts[2][0] = this.nearZ;

        for (this.row = 3; this.row < this.rowCount; ++this.row) {
            newVerts[this.row][0] = this.vertices[this.row][this.secondVertex] + t * (this.vertices[this.row][this.firstVertex] - this.vertices[this.row][this.secondVertex]);
        }

        for (this.row = 0; this.row < this.rowCount; ++this.row) {
            newVerts[this.row][2] = this.vertices[this.row][this.secondVertex];
        }

        t = (this.nearZ - this.vertices[2][this.thirdVertex]) / (this.vertices[2][this.firstVertex] - this.vertices[2][this.thirdVertex]);
        this.vertices[0][this.firstVertex] = this.vertices[0][this.thirdVertex] + t * (this.vertices[0][this.firstVertex] - this.vertices[0][this.thirdVertex]);
        this.vertices[1][this.firstVertex] = this.vertices[1][this.thirdVertex] + t * (this.vertices[1][this.firstVertex] - this.vertices[1][this.thirdVertex]);
        this.vertices[2][this.firstVertex] = this.nearZ;

        for (this.row = 3; this.row < this.rowCount; ++this.row) {
            this.vertices[this.row][this.firstVertex] = this.vertices[this.row][this.thirdVertex] + t * (this.vertices[this.row][this.firstVertex] - this.vertices[this.row][this.thirdVertex]);
        }

        for (this.row = 0; this.row < this.rowCount; ++this.row) {
            newVerts[this.row][1] = this.vertices[this.row][this.firstVertex];
        }

        // Recursive clippers skip projection, so the new triangle has to be projected here.
        this.context.buffer.projectVertices(newVerts);
        // Twice the signed screen-space area. Zero means the projected triangle is a line or
        // point, so it is dropped while the current triangle carries on.
        double det = (double) ((newVerts[0][0] - newVerts[0][2]) * (newVerts[1][1] - newVerts[1][2]) - (newVerts[0][1] - newVerts[0][2]) * (newVerts[1][0] - newVerts[1][2]));
        if (det == 0.0D) {
            return;
        }

        // Per-attribute gradients in 16.16 fixed point
        det = 1.0D / det * 65536.0D;
        float t1 = newVerts[1][1] - newVerts[1][2];
        t = newVerts[1][0] - newVerts[1][2];

        // The x-gradient of row i, stored in 16.16 form at index i - 2. Example: x = (0, 10, 0), y
        // = (0, 0, 10) and attribute (0, 20, 0) give det 100 and numerator 200, so the gradient is
        // 2 per pixel, stored as 131072.
        for (int i = 2; i < newVerts.length; ++i) {
            this.context.stepDelta[i - 2] = (int) (((newVerts[i][0] - newVerts[i][2]) * t1 - (newVerts[i][1] - newVerts[i][2]) * t) * det);
        }

        // stepDelta now holds this triangle's gradients while the recursive clipper forwards it.
        // clipNearAndProject overwrites them afterwards for the remaining triangle.
        new TriangleClipper(this.context, newVerts, true);
    }

    /**
     * Returns false when every vertex is at or beyond nearZ, or when the projected triangle has
     * zero area. Otherwise it clips, projects vertices in place, writes gradients and returns
     * true. When two vertices are beyond the plane, clipEdgesToNearZ moves them; when one is
     * beyond, splitAtNearZ adds a second triangle. When none are, no clipping happens, but
     * projection and gradients still run.
     */
    boolean clipNearAndProject() {
        if (!(this.vertices[2][this.firstVertex] < this.nearZ) && !(this.vertices[2][this.secondVertex] < this.nearZ) && !(this.vertices[2][this.thirdVertex] < this.nearZ)) {
            return false;
        }

        if (this.vertices[2][this.firstVertex] >= this.nearZ) {
            if (this.vertices[2][this.secondVertex] >= this.nearZ) {
                this.clipEdgesToNearZ();
            } else if (this.vertices[2][this.thirdVertex] >= this.nearZ) {
                // First and third are beyond the plane. Swapping second and third puts the pair in
                // first and second.
                this.temp = this.secondVertex;
                this.secondVertex = this.thirdVertex;
                this.thirdVertex = this.temp;
                this.clipEdgesToNearZ();
            } else {
                this.splitAtNearZ();
            }
        } else if (this.vertices[2][this.secondVertex] >= this.nearZ) {
            if (this.vertices[2][this.thirdVertex] >= this.nearZ) {
                // Second and third are beyond the plane. Swapping first and third puts the pair in
                // first and second.
                this.temp = this.firstVertex;
                this.firstVertex = this.thirdVertex;
                this.thirdVertex = this.temp;
                this.clipEdgesToNearZ();
            } else {
                // Only second is beyond the plane, so it is swapped into first.
                this.temp = this.secondVertex;
                this.secondVertex = this.firstVertex;
                this.firstVertex = this.temp;
                this.splitAtNearZ();
            }
        } else if (this.vertices[2][this.thirdVertex] >= this.nearZ) {
            // Only third is beyond the plane, so it is swapped into first.
            this.temp = this.firstVertex;
            this.firstVertex = this.thirdVertex;
            this.thirdVertex = this.temp;
            this.splitAtNearZ();
        }

        this.context.buffer.projectVertices(this.vertices);

        // Uses columns 0 to 2 directly; the index swaps never move data, so this is the triangle's
        // own vertex order.
        double det = (double) ((this.vertices[0][0] - this.vertices[0][2]) * (this.vertices[1][1] - this.vertices[1][2]) - (this.vertices[0][1] - this.vertices[0][2]) * (this.vertices[1][0] - this.vertices[1][2]));
        if (det == 0.0D) {
            return false;
        }

        // Per-attribute gradients in 16.16 fixed point
        det = 1.0D / det * 65536.0D;
        float t = this.vertices[1][1] - this.vertices[1][2];
        float t1 = this.vertices[1][0] - this.vertices[1][2];

        // stepDelta is indexed from zero for row 2, so it must hold at least rowCount - 2 entries.
        for (int i = 2; i < this.vertices.length; ++i) {
            this.context.stepDelta[i - 2] = (int) (((this.vertices[i][0] - this.vertices[i][2]) * t - (this.vertices[i][1] - this.vertices[i][2]) * t1) * det);
        }

        return true;
    }
}
