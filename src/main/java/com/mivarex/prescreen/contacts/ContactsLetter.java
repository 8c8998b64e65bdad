/*
 * Draws letter and person-figure avatars in a 1080 by 1080 drawing space. Each nested subclass of
 * BaseContactsLetter uses Path boolean operations to build two filled shapes, path2 and path3, and
 * draws them over a full-square backdrop, path1, each with its own gradient shader. A caller must
 * run init with a container Drawable and a colour row index before draw. init creates the backdrop
 * and empty paths, then calls initShader and the subclass's initPath, which resets and fills path2
 * and path3. draw switches one shared anti-aliased Paint between the shaders, so later shapes
 * paint over earlier ones where they overlap. Most letters make path3 the part cut out of path2,
 * so the two shapes tile the glyph in two shades.
 */
package com.mivarex.prescreen.contacts;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class ContactsLetter {
    /**
     * Side of the square drawing space that every shape is laid out in. Each SIZE_n field is n/360
     * of it: SIZE_45 = 0.125 * 1080 = 135, SIZE_270 = 810.
     */
    public static final int SIZE = 1080;
    public static final float SIZE_45 = 0.125f * SIZE;
    public static final float SIZE_90 = 0.25f * SIZE;
    public static final float SIZE_120 = 1.0f / 3 * SIZE;
    public static final float SIZE_135 = 0.375f * SIZE;
    public static final float SIZE_180 = 0.5f * SIZE;
    public static final float SIZE_225 = 0.625f * SIZE;
    public static final float SIZE_270 = 0.75f * SIZE;
    public static final float SIZE_360 = SIZE;
    private static final float SCALE_TYPE_TOP = 0.0f;
    private static final float SCALE_TYPE_CENTER = 0.5f;
    private static final float SCALE_TYPE_BOTTOM = 1.0f;

    /**
     * Person silhouette: a head with a pointed chin above a wide oval body, split down the middle
     * into two shades.
     */
    public static class DEFAULT extends BaseContactsLetter {
        @Override
        public void initPath() {
            // tempPath covers everything right of a notched boundary. The boundary runs up x = 540
            // to y = 420, steps left to x = 480, rises to y = 165, then curves into the top at
            // (540, 105). It extends to x = 1620 so it reaches past the oval's right edge at 1260.
            Path tempPath = new Path();
            path2.reset();
            path2.moveTo(315f, 105f);
            path2.lineTo(765f, 105f);
            path2.lineTo(765f, 360f);
            // The two quadratic curves form the chin. Their control points (738, 588) and (342,
            // 588) sit 198 either side of x = 540, so the chin is symmetric with its tip at (540,
            // 630).
            path2.quadTo(738f, 588f, 540f, 630f);
            path2.quadTo(342f, 588f, 315f, 360f);
            // The body oval spans x -180 to 1260 and y 750 to 1410, past the left, right and
            // bottom edges of the square.
            path2.addOval(-180f, 750f, 1260f, 1410f, Path.Direction.CW);

            tempPath.moveTo(540f, 1080f);
            tempPath.lineTo(540f, 420f);
            tempPath.lineTo(480f, 420f);
            tempPath.lineTo(480f, 165f);
            tempPath.arcTo(480f, 105f, 600f, 225f, 180, 90, false);
            tempPath.lineTo(540f, 0);
            tempPath.lineTo(1620f, 0);
            tempPath.lineTo(1620f, 1080f);
            tempPath.close();
            path3.reset();
            // path3 starts as a copy of the whole figure (a union into an empty path) and then
            // loses everything inside tempPath, leaving the left part. path2 then loses that left
            // part, so the two halves meet along tempPath's edge and never overlap.
            path3.op(path2, Path.Op.UNION);
            path3.op(tempPath, Path.Op.DIFFERENCE);
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }

        @Override
        public void draw(Canvas canvas) {
            mPaint.setShader(shader1);
            canvas.drawPath(path1, mPaint);
            // The backdrop is drawn before save, so it always fills the full square and only the
            // figure is moved and scaled. restore undoes both for later drawing on this canvas.
            canvas.save();
            // The bounds come from the container passed to init, so init must run first. height /
            // width is float division: a zero width gives an infinite ratio (first branch), and
            // zero width and height give NaN, which matches neither branch.
            float width = mContainer.getBounds().width();
            float height = mContainer.getBounds().height();
            float scale = height / width;
            // shrink the figure when the container is close to square
            if (scale > 0.9) {
                // Example: a 1000 x 950 container gives a ratio of 0.95 and takes this branch.
                // Scaled by 0.8 the figure is 864 wide, and (1080 - 864) / 2 = 108 centres it
                // across the width.
                canvas.translate(107.99999f, 156f);
                canvas.scale(0.8f, 0.8f);
            } else if (scale > 0.7) {
                // Ratios in (0.7, 0.9] scale by 0.7: 1080 * 0.7 = 756, and (1080 - 756) / 2 = 162
                // centres it across the width. Ratios of 0.7 or less draw at full size.
                canvas.translate(162f, 90f);
                canvas.scale(0.7f, 0.7f);
            }
            mPaint.setShader(shader2);
            canvas.drawPath(path2, mPaint);
            mPaint.setShader(shader3);
            canvas.drawPath(path3, mPaint);
            canvas.restore();
        }

        @Override
        public float getCropDimen() {
            return 0;
        }
    }

    /**
     * X shape: two large triangles that point at each other and overlap between y = 330 and 750
     * form the strokes. Two smaller triangles are the notches cut from them.
     */
    public static class X extends BaseContactsLetter {
        @Override
        public void initPath() {
            Path tempPath = new Path();
            path2.reset();
            path2.moveTo(180f, 0);
            path2.lineTo(1426.5f, 0);
            path2.lineTo(802.5f, 750f);
            tempPath.reset();
            tempPath.moveTo(180f, 1080f);
            tempPath.lineTo(1426.5f, 1080f);
            tempPath.lineTo(802.5f, 330f);
            // The top triangle's tip is at y = 750 and the bottom one's at y = 330, so their union
            // is one solid shape joined between those heights. The contours are not closed, but
            // fills treat them as closed.
            path2.op(tempPath, Path.Op.UNION);

            path3.reset();
            path3.moveTo(525f, 0);
            path3.lineTo(1080f, 0);
            path3.lineTo(802.5f, 330f);
            tempPath.reset();
            tempPath.moveTo(525f, 1080f);
            tempPath.lineTo(1080f, 1080f);
            tempPath.lineTo(802.5f, 750f);
            // path3's tips at (802.5, 330) and (802.5, 750) match the tips of the opposite large
            // triangles. Once path3 is cut from path2, the two shades meet along shared edges.
            path3.op(tempPath, Path.Op.UNION);
            path3.close();

            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }
    }

    public static class W extends BaseContactsLetter {
        @Override
        public void initPath() {
            path2.reset();
            // The top edge zigzags down to (270, 540), up to (540, 0), down to (810, 540) and up
            // to (1080, 0). This leaves two V notches that show the backdrop.
            path2.moveTo(0, 0);
            path2.lineTo(270f, 540f);
            path2.lineTo(540f, 0);
            path2.lineTo(810f, 540f);
            path2.lineTo(1080f, 0);
            path2.lineTo(1080f, 1080f);
            path2.lineTo(0, 1080f);

            path3.reset();
            // This triangle, with its tip at (540, 600) and its base from 300 to 780 on the bottom
            // edge, is cut from path2. It is then drawn on its own in the path3 shade, so the two
            // shapes do not overlap.
            path3.moveTo(540f, 600f);
            path3.lineTo(300f, 1080f);
            path3.lineTo(780f, 1080f);
            path3.close();
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }

        @Override
        public float getCropDimen() {
            return 0;
        }
    }

    public static class Y extends BaseContactsLetter {
        @Override
        public void initPath() {
            Path triangle = new Path();
            // The RectF named oval, added to the path named triangle, is a rectangle: the stem
            // from x 555 to 855 and y 300 to 1080, centred on x = 705 where the arms meet.
            RectF oval = new RectF(555f, 300f, 855f, 1080f);

            path2.reset();
            path2.moveTo(120f, 0);
            path2.lineTo(1290f, 0);
            // The wide triangle with its tip at (705, 825) forms the arms. It reaches x = 1290,
            // past the right edge of the square.
            path2.lineTo(705f, 825f);
            triangle.reset();
            triangle.addRect(oval, Path.Direction.CW);
            path2.op(triangle, Path.Op.UNION);

            path3.reset();
            path3.moveTo(450f, 0);
            path3.lineTo(960f, 0);
            // The inner triangle with its tip at (705, 360) is the gap between the arms. It is cut
            // from path2 and drawn in the path3 shade.
            path3.lineTo(705f, 360f);
            path3.close();
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }

        @Override
        public float getCropDimen() {
            return 0;
        }
    }

    public static class V extends BaseContactsLetter {
        @Override
        public void initPath() {
            path2.reset();

            path2.moveTo(150f, 0);
            path2.lineTo(1710f, 0);
            // The outer triangle's tip at (930, 1359) lies beyond the right and bottom edges of
            // the 1080 square.
            path2.lineTo(930f, 1359f);

            path3.reset();
            path3.moveTo(465f, 0);
            path3.lineTo(1395f, 0);
            // The inner triangle shares the top edge with the outer one. The difference leaves a V
            // whose arms are 315 wide at the top: 150 to 465 and 1395 to 1710.
            path3.lineTo(930f, 810f);
            path3.close();
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }

        @Override
        public float getCropDimen() {
            return 0;
        }
    }

    public static class C extends BaseContactsLetter {
        @Override
        public void initPath() {
            Path tempPath = new Path();
            // One RectF is reused. Left 810 and right 1080 stay fixed while top and bottom change,
            // so path2 gets the full-height bar at the right edge and path3 the bar from y 270 to
            // 810.
            RectF rectF = new RectF(810f, 0, 1080f, 1080f);
            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);
            tempPath.reset();
            tempPath.addCircle(810f, 540f, 540f, Path.Direction.CW);
            // A circle of radius 540 around (810, 540) joined with the bar makes the outer shape.
            // path3's radius-270 circle and shorter bar form the hole and the opening, which reach
            // the right edge at x = 1080.
            path2.op(tempPath, Path.Op.UNION);

            path3.reset();
            rectF.top = 270f;
            rectF.bottom = 810f;
            path3.addRect(rectF, Path.Direction.CW);
            tempPath.reset();
            tempPath.addCircle(810f, 540f, 270f, Path.Direction.CW);
            path3.op(tempPath, Path.Op.UNION);
            path3.close();
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }
    }

    public static class I extends BaseContactsLetter {
        @Override
        public void initPath() {
            RectF rectF = new RectF(540f, 0, 1080f, 1080f);
            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);
            path3.reset();
            rectF.left = 810f;
            path3.addRect(rectF, Path.Direction.CW);
            path3.close();
            // Removing the right band 810..1080 leaves path2 as the band 540..810, so the two
            // shades sit side by side.
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }
    }

    public static class B extends BaseContactsLetter {
        @Override
        public void initPath() {
            Path tempPath = new Path();
            RectF rectF = new RectF(0, 0, 0.5f * SIZE_360, SIZE_360);
            path2.reset();
            // Top bowl: a circle of radius 135 at (540, 135), spanning y 0 to 270. The lower
            // circle of radius 405 at (540, 675) spans y 270 to 1080, so the two touch at y = 270,
            // and the left-half rectangle fills in the left side.
            path2.addCircle(0.5f * SIZE_360, 0.125f * SIZE_360, 0.125f * SIZE_360, Path.Direction.CW);
            tempPath.reset();
            tempPath.addCircle(0.5f * SIZE_360, 0.625f * SIZE_360, 0.375f * SIZE_360, Path.Direction.CW);
            path2.op(tempPath, Path.Op.UNION);
            tempPath.reset();
            tempPath.addRect(rectF, Path.Direction.CW);
            path2.op(tempPath, Path.Op.UNION);

            path3.reset();
            // The RectF is edited in steps, and each addRect uses the values set so far. The first
            // rectangle is (0, 0, 270, 810). Setting top to 540 and right to 540 then gives (0,
            // 540, 540, 810).
            rectF.right = 0.25f * SIZE_360;
            rectF.bottom = 0.75f * SIZE_360;
            path3.addRect(rectF, Path.Direction.CW);
            tempPath.reset();
            rectF.top = 0.5f * SIZE_360;
            rectF.right = 0.5f * SIZE_360;
            tempPath.addRect(rectF, Path.Direction.CW);
            path3.op(tempPath, Path.Op.UNION);
            tempPath.reset();
            tempPath.addCircle(0.5f * SIZE_360, 0.625f * SIZE_360, 0.125f * SIZE_360, Path.Direction.CW);
            path3.op(tempPath, Path.Op.UNION);
            path3.close();

            // path3 lies inside path2, so removing it leaves the two shades side by side without
            // overlap.
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }

        @Override
        public float getCropDimen() {
            return 0;
        }
    }

    public static class F extends BaseContactsLetter {
        @Override
        public void initPath() {
            // The band from y = 240 to 450 is drawn in the path3 shade, and
            // the gap from 450 to 720 between the bands keeps the backdrop colour.
            float position = 240f;
            float position2 = 450f;
            RectF rectF = new RectF(0, 0, 540f, 1080f);
            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);
            path2.close();

            // path2 covers only the left half and path3 only the right half, so no Path operation
            // is needed between them.
            path3.reset();
            rectF.left = 540f;
            rectF.top = position;
            rectF.right = 1080f;
            rectF.bottom = position2;
            path3.addRect(rectF, Path.Direction.CW);
            rectF.top = 270f + position2;
            rectF.bottom = 1080f;
            path3.addRect(rectF, Path.Direction.CW);
            path3.close();
        }
    }

    public static class T extends BaseContactsLetter {
        @Override
        public void initPath() {
            // The top bar (270, 0, 1080, 270) and the right column below it from x = 810 share the
            // edge y = 270 and do not overlap, so no operation joins them.
            RectF rectF = new RectF(270f, 0, 1080f, 270f);
            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);
            path2.close();

            path3.reset();
            rectF.left = 810f;
            rectF.top = 270f;
            rectF.bottom = 1080f;
            path3.addRect(rectF, Path.Direction.CW);
            path3.close();
        }

        @Override
        public float getCropDimen() {
            return 0;
        }
    }

    public static class E extends BaseContactsLetter {
        @Override
        public void initPath() {
            float position = 135f;
            RectF rectF = new RectF(270f, 0, 1080f, 1080f);
            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);

            path3.reset();
            rectF.left = 540f;
            rectF.top = position;
            rectF.right = 1080f;
            rectF.bottom = 405f;
            path3.addRect(rectF, Path.Direction.CW);
            // The second bar mirrors the first about y = 540. top is computed from the old bottom
            // before bottom is overwritten: 1080 - 405 = 675, then 1080 - 135 = 945. Swapping
            // these two lines would set bottom to 945 first and top to 1080 - 945 = 135.
            rectF.top = 1080f - rectF.bottom;
            rectF.bottom = 1080f - position;
            path3.addRect(rectF, Path.Direction.CW);
            path3.close();

            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }
    }

    public static class N extends BaseContactsLetter {
        @Override
        public void initPath() {
            RectF rectF = new RectF(270f, 0, 1080f, 1080f);
            Path tempPath = new Path();
            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);

            tempPath.moveTo(540f, 0);
            tempPath.lineTo(1080f, 0);
            tempPath.lineTo(1080f, 630f);
            // The top-right triangle (540, 0), (1080, 0), (1080, 630) is removed and stays
            // backdrop-coloured. The bottom-left triangle rising from (540, 1080) to (540, 450) is
            // path3, removed next so it shows in its own shade.
            path2.op(tempPath, Path.Op.DIFFERENCE);

            path3.reset();
            path3.moveTo(540f, 1080f);
            path3.lineTo(1080f, 1080f);
            path3.lineTo(540f, 450f);
            path3.close();
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }

        @Override
        public float getCropDimen() {
            return 0;
        }
    }

    public static class H extends BaseContactsLetter {
        @Override
        public void initPath() {
            RectF rectF = new RectF(270f, 0, 540f, 1080f);
            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);

            rectF.left = 540f;
            rectF.right = 1080f;
            rectF.top = 270f;
            rectF.bottom = 540f;
            // The crossbar (540, 270, 1080, 540) is added to the same path as the left column
            // without an operation. The two rectangles share the edge x = 540, so the fill covers
            // both.
            path2.addRect(rectF, Path.Direction.CW);
            path2.close();

            path3.reset();
            // top takes the old bottom, 540, giving path3 the rectangle (540, 540, 1080, 1080).
            // The area above the crossbar on the right stays backdrop.
            rectF.top = rectF.bottom;
            rectF.bottom = 1080f;
            path3.addRect(rectF, Path.Direction.CW);
            path3.close();
        }

        @Override
        public float getCropDimen() {
            return 0;
        }
    }

    public static class Z extends BaseContactsLetter {
        @Override
        public void initPath() {
            path2.reset();

            // path2 is the square minus a notch on the left. The edge runs in from (0, 270) to
            // (600, 270) and back out diagonally to (0, 900).
            path2.moveTo(0, 0);
            path2.lineTo(0, 270f);
            path2.lineTo(600f, 270f);
            path2.lineTo(0, 900f);
            path2.lineTo(0, 1080f);
            path2.lineTo(1080f, 1080f);
            path2.lineTo(1080f, 0);

            path3.reset();
            // The triangle (1080, 180), (450, 810), (1080, 810) is cut from path2 and drawn in the
            // path3 shade.
            path3.moveTo(1080f, 180f);
            path3.lineTo(450f, 810f);
            path3.lineTo(1080f, 810f);
            path3.close();
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }

        @Override
        public float getCropDimen() {
            // One of several letters that give 1 here in place of the 0.5 default; the value is
            // not used anywhere in the project.
            return 1;
        }
    }

    public static class U extends BaseContactsLetter {
        @Override
        public void initPath() {
            RectF rectF = new RectF(270f, 0, 1080f, 540f);
            path2.reset();
            path2.addCircle(810f, 540f, 540f, Path.Direction.CW);
            // The circle and rectangle go into one path without an operation. Under the default
            // non-zero winding rule, two overlapping clockwise contours fill their union, and the
            // later DIFFERENCE works on that filled area.
            path2.addRect(rectF, Path.Direction.CW);

            path3.reset();
            path3.addCircle(810f, 540f, 270f, Path.Direction.CW);
            // The RectF keeps top 0 and bottom 540, so with left 540 it extends the radius-270
            // hole up to the top edge.
            rectF.left = 540f;
            rectF.right = 1080f;
            path3.addRect(rectF, Path.Direction.CW);
            path3.close();
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }
    }

    public static class P extends BaseContactsLetter {
        @Override
        public void initPath() {
            float position = 495f;
            RectF rectF = new RectF(270f, 0, position, 810f);
            Path tempPath = new Path();
            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);
            // The circle of radius 405 around (495, 405) spans x 90 to 900 and y 0 to 810. The
            // next DIFFERENCE cuts off its part left of x = 270, giving the shape a straight left
            // edge.
            path2.addCircle(position, 405f, 405f, Path.Direction.CW);

            tempPath.reset();
            tempPath.addRect(0, 0, 270f, 1080f, Path.Direction.CW);
            path2.op(tempPath, Path.Op.DIFFERENCE);

            path3.reset();
            rectF.left = 270f;
            rectF.right = position;
            rectF.top = 270f;
            rectF.bottom = 540f;
            path3.addRect(rectF, Path.Direction.CW);
            tempPath.reset();
            // The counter is the rectangle (270, 270, 495, 540) joined with a radius-135 circle at
            // (495, 405). Both span y 270 to 540.
            tempPath.addCircle(position, 405f, 135f, Path.Direction.CW);
            path3.op(tempPath, Path.Op.UNION);
            path3.close();
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }

        @Override
        public float getCropDimen() {
            return 0;
        }
    }

    public static class D extends BaseContactsLetter {
        @Override
        public void initPath() {
            float position = 390f;
            RectF rectF = new RectF(0, 0, position, 1080f);
            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);
            // addArc from -90 degrees sweeping 180 runs from the top (390, 0) clockwise through
            // the right to the bottom (390, 1080). When filled, the open arc closes along x = 390,
            // adding a half-disc of radius 540 beside the rectangle.
            path2.addArc(position - 540f, 0, position + 540f, 1080f, -90, 180);

            path3.reset();
            rectF.left = 270f;
            rectF.top = 270f;
            rectF.right = position;
            rectF.bottom = 810f;
            path3.addRect(rectF, Path.Direction.CW);

            // The same construction at half size, a half-disc of radius 270 right of x = 390 plus
            // the rectangle (270, 270, 390, 810), makes the counter.
            path3.addArc(position - 270f, 270f, position + 270f, 810f, -90, 180);

            path3.close();
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }
    }

    public static class S extends BaseContactsLetter {
        /**
         * Extra shape drawn between path2 and path3 with its own shader. initPath creates it, so
         * draw needs init first, and each init replaces it.
         */
        private Path path2Ex;
        private Shader shader2Ex;

        @Override
        protected void initShader(int index) {
            // These gradients run horizontally and fade to transparent 0x0: shader2 from x 120 to
            // 660, shader2Ex from 1170 back to 150, and shader3 from 900 back to 390. The index
            // must still be a valid row of COMMON_COLORS.
            int[] color = COMMON_COLORS[index];
            shader1 = new LinearGradient(0, 0, 0, SIZE_360, new int[]{color[0], color[1]}, null, Shader.TileMode.CLAMP);
            shader2 = new LinearGradient(120f, 0, 660f, 0, new int[]{color[2], 0x0}, null, Shader.TileMode.CLAMP);
            shader2Ex = new LinearGradient(1170f, 0, 150f, 0, new int[]{color[2], 0x0}, null, Shader.TileMode.CLAMP);
            shader3 = new LinearGradient(900f, 0, 390f, 0, new int[]{color[3], 0}, null, Shader.TileMode.CLAMP);
        }

        @Override
        public void initPath() {
            RectF rectF = new RectF(420f, 0, 660f, 600f);
            path2.reset();
            // Upper curve: a circle of radius 300 at (420, 300) plus the rectangle (420, 0, 660,
            // 600).
            path2.addCircle(420f, 300f, 300f, Path.Direction.CW);
            path2.addRect(rectF, Path.Direction.CW);
            path2.close();

            path2Ex = new Path();
            // Middle curve: a circle of radius 540 at (630, 840) plus the rectangle (150, 300,
            // 630, 600).
            path2Ex.addCircle(630f, 840f, 540f, Path.Direction.CW);
            rectF.left = 150f;
            rectF.top = 300f;
            rectF.right = 630f;
            rectF.bottom = 600f;
            path2Ex.addRect(rectF, Path.Direction.CW);
            path2Ex.close();

            path3.reset();
            // Lower part: a circle of radius 240 at (630, 840) and the rectangle (390, 600, 630,
            // 1080). It lies within path2Ex's circle and is drawn over it.
            path3.addCircle(630f, 840f, 240f, Path.Direction.CW);
            rectF.right = 630f;
            rectF.top = 600f;
            rectF.bottom = 1080f;
            rectF.left = 390f;
            path3.addRect(rectF, Path.Direction.CW);
            path3.close();
        }

        @Override
        public void draw(Canvas canvas) {
            // The base draw is not called, so path2Ex can be painted between path2 and path3. With
            // the gradients fading to transparent, overlapping shapes blend rather than hide each
            // other.
            mPaint.setShader(shader1);
            canvas.drawPath(path1, mPaint);
            mPaint.setShader(shader2);
            canvas.drawPath(path2, mPaint);
            mPaint.setShader(shader2Ex);
            canvas.drawPath(path2Ex, mPaint);
            mPaint.setShader(shader3);
            canvas.drawPath(path3, mPaint);
        }
    }

    public static class L extends BaseContactsLetter {
        @Override
        public void initPath() {
            RectF rectF = new RectF(360f, 0, 1080f, 1080f);
            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);
            path3.reset();
            rectF.left = 630f;
            rectF.bottom = 810f;
            // The RectF becomes (630, 0, 1080, 810). Removing it leaves the stem 360..630 and the
            // foot below y = 810, and path3 fills the corner in the other shade.
            path3.addRect(rectF, Path.Direction.CW);
            path3.close();
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }

        @Override
        public float getCropDimen() {
            return 1;
        }
    }

    public static class R extends BaseContactsLetter {
        @Override
        public void initPath() {
            float positionX = 510f;
            float positionY = 390f;
            float radius = positionY;
            // The bowl is a half-disc of radius 390 centred at (510, 390), spanning y 0 to 780.
            // clevis 120 is the counter's half-height, so the counter runs from y 270 to 510.
            float clevis = 120f;

            RectF rectF = new RectF(0, 0, positionX, 1 * SIZE_360);
            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);
            // addArc from -90 sweeping 180 draws the right half of the oval (120, 0, 900, 780).
            // When filled, it closes along x = 510 and joins the rectangle.
            path2.addArc(positionX - radius, 0, positionX + radius, radius + positionY, -90, 180);

            path3.reset();
            // path3's outline is the counter band from (0, 270) to (510, 510). It steps back to x
            // = 270, runs down the leg diagonal to (810, 1080), then follows the bottom and left
            // edges; SIZE_270 is 810 and SIZE_360 is 1080.
            path3.moveTo(0, positionY - clevis);
            path3.lineTo(positionX, positionY - clevis);
            path3.lineTo(positionX, positionY + clevis);
            path3.lineTo(270f, positionY + clevis);
            path3.lineTo(SIZE_270, SIZE_360);
            path3.lineTo(0, SIZE_360);
            // addArc starts a new contour: a half-disc of radius 120 right of x = 510 rounds the
            // counter's end.
            path3.addArc(positionX - clevis, positionY - clevis, positionX + clevis, positionY + clevis, -90, 180);
            path3.close();
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }

        @Override
        public float getCropDimen() {
            return 1f;
        }
    }

    public static class Q extends BaseContactsLetter {
        @Override
        public void initPath() {
            Path tempPath = new Path();
            float positionX = 720f;
            path2.reset();
            path2.addCircle(positionX, 540f, 540f, Path.Direction.CW);

            path3.reset();
            path3.addCircle(positionX, 540f, 270f, Path.Direction.CW);
            tempPath.reset();
            // The tail wedge joins the inner circle of radius 270. The hole and the tail cut are
            // removed from the outer circle together and share the path3 shade.
            tempPath.moveTo(981f, 609f);
            tempPath.lineTo(797.99994f, 801f);
            tempPath.lineTo(1071f, 1080f);
            tempPath.lineTo(1080f, 1080f);
            tempPath.lineTo(1080f, 729f);
            path3.op(tempPath, Path.Op.UNION);
            path3.close();

            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }
    }

    public static class M extends BaseContactsLetter {
        @Override
        public void initPath() {
            float position = 465f;
            RectF rectF = new RectF(270f, 0, 1080f, 1080f);
            Path tempPath = new Path();

            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);

            tempPath.moveTo(540f, 0);
            tempPath.lineTo(1080f, 0);
            tempPath.lineTo(810f, 360f);
            // The top-centre triangle (540, 0), (1080, 0), (810, 360) is removed and stays
            // backdrop.
            path2.op(tempPath, Path.Op.DIFFERENCE);

            path3.reset();
            rectF.left = 540f;
            rectF.right = 1080f;
            rectF.top = position;
            // The RectF keeps bottom 1080, so path3 starts as (540, 465, 1080, 1080). It then
            // loses the triangle reaching down to (810, 795), leaving a V notch in its top edge.
            path3.addRect(rectF, Path.Direction.CW);
            tempPath.reset();
            tempPath.moveTo(540f, position);
            tempPath.lineTo(1080f, position);
            tempPath.lineTo(810f, 795f);
            path3.op(tempPath, Path.Op.DIFFERENCE);
            path3.close();

            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }

        @Override
        public float getCropDimen() {
            return 0;
        }
    }

    public static class G extends BaseContactsLetter {
        @Override
        public void initPath() {
            float position = 720f;
            Path tempPath = new Path();
            RectF rectF = new RectF(position, 0, 1080f, 1080f);

            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);
            // addArc from 90 degrees sweeping 180 runs from the bottom (720, 1080) through the
            // left to the top (720, 0). When filled, it closes along x = 720 and adds a half-disc
            // of radius 540 to the right-hand rectangle.
            path2.addArc(position - 540f, 0, position + 540f, 1080f, 90, 180);
            rectF.left = 810f;
            rectF.top = 540f;
            // tempPath takes (810, 540, 1080, 1080) now, before the RectF is changed for path3.
            // path2 already covers this area, so adding it there does not change the fill.
            tempPath.addRect(rectF, Path.Direction.CW);

            path2.addRect(rectF, Path.Direction.CW);

            path3.reset();
            path3.addCircle(position, 540f, 270f, Path.Direction.CW);
            rectF.left = position;
            rectF.top = 270f;
            rectF.right = 1080f;
            rectF.bottom = 540f;
            path3.addRect(rectF, Path.Direction.CW);
            // path3 is the radius-270 circle at (720, 540) plus the bar (720, 270, 1080, 540),
            // minus tempPath. The circle's lower part beyond x = 810 therefore stays in path2 as
            // the spur.
            path3.op(tempPath, Path.Op.DIFFERENCE);

            path3.close();
            path2.op(path3, Path.Op.DIFFERENCE);

            path2.close();
        }
    }

    public static class K extends BaseContactsLetter {
        @Override
        public void initPath() {
            RectF rectF = new RectF(270f, 0, 1080f, 1080f);
            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);
            path3.reset();
            path3.moveTo(SIZE_360, 0);
            path3.lineTo(0.5f * SIZE_360, 0.5f * SIZE_360);
            // The triangle (1080, 0), (540, 540), (1080, 1080) is the wedge cut from the rectangle
            // (270, 0, 1080, 1080) and drawn in the path3 shade.
            path3.lineTo(1 * SIZE_360, 1 * SIZE_360);
            path3.close();
            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }
    }

    public static class O extends BaseContactsLetter {
        @Override
        public void initPath() {
            path2.reset();
            // 0.75 * 1080 = 810 and 0.5 * 1080 = 540. The outer circle has radius 540 at (810,
            // 540) and reaches past the right edge; the inner disc of radius 270 is path3.
            path2.addCircle(0.75f * SIZE_360, 0.5f * SIZE_360, 0.5f * SIZE_360, Path.Direction.CW);
            path3.reset();
            path3.addCircle(0.75f * SIZE_360, 0.5f * SIZE_360, 0.25f * SIZE_360, Path.Direction.CW);
            path3.close();

            path2.op(path3, Path.Op.DIFFERENCE);
            path2.close();
        }
    }

    public static class J extends BaseContactsLetter {
        @Override
        public void initPath() {
            float positionX = 675f;
            float positionY = 675f;
            float positionR = 405f;
            float clevis = 135f;
            // path2 starts as the bar (810, 0, 1080, 675) joined with the circle of radius 405 at
            // (675, 675).
            RectF rectF = new RectF(810f, 0, SIZE_360, positionY);
            path2.reset();
            path2.addRect(rectF, Path.Direction.CW);
            path2.addCircle(positionX, positionY, positionR, Path.Direction.CW);
            Path tempPath = new Path();
            tempPath.addCircle(positionX, positionY, clevis, Path.Direction.CW);
            rectF.left = 270f;
            rectF.right = 810f;
            rectF.bottom = positionY;
            // Removing the radius-135 circle and the rectangle (270, 0, 810, 675) hollows the hook
            // and clears the circle's upper part left of x = 810.
            tempPath.addRect(rectF, Path.Direction.CW);
            path2.op(tempPath, Path.Op.DIFFERENCE);
            path2.close();

            path3.reset();
            rectF.left = 0;
            rectF.right = 810f;
            rectF.bottom = SIZE_360;
            path3.addRect(rectF, Path.Direction.CW);
            // path3 is the rectangle (0, 0, 810, 1080) minus the finished path2, so this step must
            // follow path2's DIFFERENCE, and the two shapes do not overlap.
            path3.op(path2, Path.Op.DIFFERENCE);
            path3.close();
        }

        @Override
        public float getCropDimen() {
            return 1f;
        }
    }

    public static class A extends BaseContactsLetter {
        @Override
        public void initPath() {
            path2.reset();
            path2.moveTo(540f, 0);
            // A triangle with its apex at (540, 0) and its base from -101.52 to 1181.52 on y =
            // 1080, wider than the square.
            path2.lineTo(-101.52f, 1080f);
            path2.lineTo(1181.52f, 1080f);
            path2.close();

            path3.reset();
            // path3 is the same triangle moved down by 540 (apex (540, 540), base on y = 1620). It
            // covers the lower half of path2 and paints over it.
            path3.moveTo(540f, 540f);
            path3.lineTo(-101.52f, 1620f);
            path3.lineTo(1181.52f, 1620f);
            path3.close();
        }

        @Override
        public void draw(Canvas canvas) {
            mPaint.setShader(shader1);
            canvas.drawPath(path1, mPaint);
            canvas.save();
            // shift the figure down by the current progress value
            canvas.translate(0, mValue * SIZE_360);
            mPaint.setShader(shader2);
            canvas.drawPath(path2, mPaint);
            mPaint.setShader(shader3);
            canvas.drawPath(path3, mPaint);
            canvas.restore();
        }
    }

    public static abstract class BaseContactsLetter {
        /**
         * Rows are colour sets selected by the index passed to init. In the base initShader,
         * columns 0 and 1 make the backdrop gradient, and columns 2 and 3 start the path2 and
         * path3 gradients, which end in column 1.
         */
        public static final int[][] COMMON_COLORS = {
                {0xFF1FD157, 0xFF00A538, 0xFF66F392, 0xFF148A49, 0xB800C33D},
                {0xFF1FD1AF, 0xFF01A48B, 0xFF57ECD2, 0xFF04C0A0, 0xB800C3A2},
                {0xFF27A6E4, 0xFF017DBB, 0xFF48C2FE, 0xFF0D97D6, 0xB80091D8},
                {0xFF428EE9, 0xFF3A76D2, 0xFF66ADF9, 0xFF4987E7, 0xB81D6DFF},
        };
        /**
         * Equals 4, the row count, so valid indexes are 0 to 3. The field is static but not final.
         */
        public static int COLOR_COUNTS = COMMON_COLORS.length;
        /**
         * Set by init; DEFAULT.draw reads its bounds to pick a scale.
         */
        protected Drawable mContainer;
        /**
         * path1 is the full 1080 square backdrop. path2 and path3 are created by init and filled
         * by initPath.
         */
        protected Path path1;
        protected Path path2;
        protected Path path3;
        protected Shader shader1;
        protected Shader shader2;
        protected Shader shader3;
        /**
         * One Paint serves all shapes. Each draw sets the shader just before each drawPath, so the
         * Paint keeps the last shader used.
         */
        protected Paint mPaint;
        /**
         * Stays -1: init takes the colour index as a parameter and never stores
         * it in this field.
         */
        protected int mColorIndex = -1;
        /**
         * Read only by A.draw, where it shifts the figure down by mValue * 1080 pixels; nothing in
         * the project assigns it.
         */
        protected float mValue;

        public BaseContactsLetter() {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        protected abstract void initPath();

        /**
         * Order matters: path2 and path3 must exist before initPath resets them. An index outside
         * 0..3 makes COMMON_COLORS[index] throw ArrayIndexOutOfBoundsException. Calling init again
         * replaces the paths and shaders.
         */
        public void init(Drawable container, int index) {
            mContainer = container;

            path1 = new Path();
            RectF rectF = new RectF(0, 0, 1.0f * SIZE_360, 1.0f * SIZE_360);
            path1.addRect(rectF, Path.Direction.CW);

            path2 = new Path();
            path3 = new Path();
            initShader(index);
            initPath();
        }

        protected void initShader(int index) {
            int[] color = COMMON_COLORS[index];
            // All three gradients run vertically from y 0 to 1080. CLAMP keeps the end colours
            // beyond that range, for example where A's shapes reach y = 1620.
            shader1 = new LinearGradient(0, 0, 0, SIZE_360, new int[]{color[0], color[1]}, null, Shader.TileMode.CLAMP);
            shader2 = new LinearGradient(0, 0, 0, SIZE_360, new int[]{color[2], color[1]}, null, Shader.TileMode.CLAMP);
            shader3 = new LinearGradient(0, 0, 0, SIZE_360, new int[]{color[3], color[1]}, null, Shader.TileMode.CLAMP);
        }


        /**
         * Paints the backdrop, then path2, then path3, so path3 covers path2 wherever they
         * overlap.
         */
        public void draw(Canvas canvas) {

            mPaint.setShader(shader1);

            canvas.drawPath(path1, mPaint);
            mPaint.setShader(shader2);
            canvas.drawPath(path2, mPaint);
            mPaint.setShader(shader3);
            canvas.drawPath(path3, mPaint);
        }

        /**
         * Subclasses return 0 or 1 in place of this 0.5; the value is only handed out here, and no
         * caller in the project reads it.
         */
        public float getCropDimen() {
            return 0.5f;
        }
    }


    /**
     * Two figures drawn on a 360 grid that getRealSize scales to 1080. The front figure is split
     * into path2 and path3, and a back figure to its right into path4 and path5.
     */
    public static class CONFERENCE extends BaseContactsLetter {

        private Path path4;
        private Path path5;
        /**
         * Control points of the back figure's chin. 302.8 and 197.20001 sit 52.8 either side of x
         * = 250, where the chin tip lies.
         */
        private static final float curveControlY = 208.3f;
        private static final float leftCurveControlX = 197.20001f;
        private static final float rightCurveControlX = 302.8f;
        private Paint mDotPaint;

        @Override
        public void init(Drawable container, int index) {
            // path4 and path5 are created before super.init because super.init calls initPath,
            // which resets them; were they still null there, reset would throw
            // NullPointerException.
            path4 = new Path();
            path5 = new Path();
            mDotPaint = new Paint();
            // mDotPaint is set to opaque red here, but the draw method never uses it.
            mDotPaint.setARGB(255,255,0,0);
            super.init(container, index);
        }

        @Override
        protected void initPath() {
            float offsetX = 15f;
            float offsetY = 5f;
            // clipRight, 285 (855 in canvas units), is where the front figure is cut off on the
            // right. offsetX and offsetY shift the copy cut from the back figure by 15 and 5 grid
            // units (45 and 15 pixels).
            float clipRight = 300F - offsetX;
            path2.reset();
            path2.moveTo(getRealSize(45f), getRealSize(35f));
            path2.lineTo(getRealSize(195f), getRealSize(35f));
            path2.lineTo(getRealSize(195f), getRealSize(120f));
            path2.quadTo(getRealSize(186f), getRealSize(196f), getRealSize(120f), getRealSize(210f));
            path2.quadTo(getRealSize(54f), getRealSize(196f), getRealSize(45f), getRealSize(120f));
            path2.addOval(getRealSize(-120f), getRealSize(250f), getRealSize(360f), getRealSize(470f), Path.Direction.CW);
            Path temp2 = new Path();
            temp2.addRect(0f, 0f, getRealSize(clipRight), getRealSize(360f), Path.Direction.CW);
            // The front figure's body oval runs from x -120 to 360; this intersection trims it at
            // x = 285.
            path2.op(temp2, Path.Op.INTERSECT);

            path4.reset();
            path4.moveTo(getRealSize(190f), getRealSize(60f));
            path4.lineTo(getRealSize(310f), getRealSize(60f));
            path4.lineTo(getRealSize(310f), getRealSize(145f));
            path4.quadTo(getRealSize(rightCurveControlX), getRealSize(curveControlY), getRealSize(250f), getRealSize(220f));
            path4.quadTo(getRealSize(leftCurveControlX), getRealSize(curveControlY), getRealSize(190f), getRealSize(145f));
            path4.addOval(getRealSize(30f), getRealSize(260f), getRealSize(470f), getRealSize(460f), Path.Direction.CW);
            temp2 = new Path();
            temp2.addRect(getRealSize(190f), 0, getRealSize(360f), getRealSize(360f), Path.Direction.CW);
            // Keeps the back figure only from x = 190 rightwards.
            path4.op(temp2, Path.Op.INTERSECT);
            // cut the front figure, shifted by the offset, out of the back figure
            temp2 = new Path();
            // path2 is still the whole front figure here, before the split below, so the gap
            // follows its full outline. offset writes the shifted copy into temp2 and leaves path2
            // as it is.
            path2.offset(getRealSize(offsetX), getRealSize(offsetY), temp2);
            path4.op(temp2, Path.Op.DIFFERENCE);
            temp2 = new Path();
            // The region kept lies right of a boundary that runs down x = 190 to y = 220, slants
            // to x = 300 near y = 268, and drops to the bottom. This trims the back figure's lower
            // left.
            temp2.moveTo(getRealSize(300f), getRealSize(360f));
            temp2.lineTo(getRealSize(300f), getRealSize(268f));
            temp2.lineTo(getRealSize(290f), getRealSize(262f));
            temp2.lineTo(getRealSize(190f), getRealSize(220f));
            temp2.lineTo(getRealSize(190f), 0);
            temp2.lineTo(getRealSize(360f), 0);
            temp2.lineTo(getRealSize(360f), getRealSize(360f));
            temp2.close();
            path4.op(temp2, Path.Op.INTERSECT);

            Path path6 = new Path();
            // Same split as DEFAULT, in grid units: the boundary runs up x = 120, steps left to x
            // = 100, and curves into the top at y = 35. path3 gets the left part and path2 keeps
            // the right.
            path6.moveTo(getRealSize(120f), getRealSize(360f));
            path6.lineTo(getRealSize(120f), getRealSize(140f));
            path6.lineTo(getRealSize(100f), getRealSize(140f));
            path6.lineTo(getRealSize(100f), getRealSize(55f));
            path6.arcTo(getRealSize(100f), getRealSize(35f), getRealSize(140f), getRealSize(75f), 180, 90, false);
            path6.lineTo(getRealSize(120f), 0);
            path6.lineTo(getRealSize(clipRight), 0);
            path6.lineTo(getRealSize(clipRight), getRealSize(360f));
            path6.close();
            path3.reset();
            path3.op(path2, Path.Op.UNION);
            path3.op(path6, Path.Op.DIFFERENCE);
            path2.op(path3, Path.Op.DIFFERENCE);

            path2.close();

            path6 = new Path();
            // The back figure is split the same way along x = 250, with a step to x = 230. path5
            // receives its left part and path4 keeps the rest.
            path6.moveTo(getRealSize(250f), getRealSize(360f));
            path6.lineTo(getRealSize(250f), getRealSize(160f));
            path6.lineTo(getRealSize(230f), getRealSize(160f));
            path6.lineTo(getRealSize(230f), getRealSize(77f));
            path6.arcTo(getRealSize(230f), getRealSize(60f), getRealSize(264f), getRealSize(94f), 180, 90, false);
            path6.lineTo(getRealSize(360f), getRealSize(60f));
            path6.lineTo(getRealSize(360f), getRealSize(360f));
            path6.close();
            path5.reset();
            path5.op(path4, Path.Op.UNION);
            path5.op(path6, Path.Op.DIFFERENCE);
            path4.op(path5, Path.Op.DIFFERENCE);

            path4.close();

        }

        @Override
        public void draw(Canvas canvas) {
            // The base draw paints the backdrop and the front figure first, so the back figure's
            // path4 and path5 go over it, separated by the offset gap.
            super.draw(canvas);
            mPaint.setShader(shader2);
            canvas.drawPath(path4, mPaint);
            mPaint.setShader(shader3);
            canvas.drawPath(path5, mPaint);
        }

        // converts a size on a 360 grid into the canvas size
        private float getRealSize(float size) {
           // Example: 45 on the grid gives 45 / 360 * 1080 = 135, and 360 maps to the full 1080.
           return size / 360f * SIZE;
        }

    }
}
