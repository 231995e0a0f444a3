/*
 * Converts Android bitmaps into grey values and OpenCV matrices, binarizes them, and maps a
 * photographed four-sided region onto an upright rectangle. There are two ways to straighten an
 * image. One finds line segments with Canny and HoughLinesP, then intersects the outermost
 * horizontal and vertical ones. The other thresholds the image, finds contours, keeps those that
 * simplify to four points within an area band, and picks one by area. Both pass corners ordered
 * top-left, top-right, bottom-right, bottom-left to warpPerspective, which uses isHorizontal to
 * decide whether the output is turned a quarter turn. Separately, scanColorZone grows a
 * caller-owned Rect outward over an int[row][col] grey matrix through getIncreaseRect, and
 * blackCount and overturnCorrection build on it to decide whether to turn an image upside down.
 */
package com.milera.iasnative.imgprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 图片处理工具类
 */
public class ImgProcess {
    /**
     * Sort keys for sortLines: HORIZONTAL orders lines by midpoint y, VERTICAL by midpoint x, and
     * any other value makes every comparison return 0.
     */
    public static final int HORIZONTAL = 0x01;
    public static final int VERTICAL = 0x02;

    /**
     * Returns one int per pixel in row-major order, at index w*row+col. Each int holds only the
     * luminance 0..255, with no alpha or colour packing, so the array is not a drawable ARGB
     * image.
     */
    public static int[] getGrayPixels(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int grey = pixels[w * row + col];
                // The alpha byte is masked away; only the red, green and blue bytes feed the
                // weighted sum.
                int red = ((grey & 0x00FF0000) >> 16);
                int green = ((grey & 0x0000FF00) >> 8);
                int blue = (grey & 0x000000FF);
                // The cast truncates toward zero: for red 100, green 200, blue 50 the sum is 30 +
                // 118 + 5.5 = 153.5, which is stored as 153.
                grey = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue
                        * 0.11);
                pixels[w * row + col] = grey;
            }
        }
        return pixels;
    }

    /**
     * 把图片变成灰度图像
     *
     * @param img
     * @return
     */
    public static Bitmap convertGreyImg(Bitmap img) {
        int width = img.getWidth();         //获取位图的宽
        int height = img.getHeight();       //获取位图的高

        int[] pixels = new int[width * height]; //通过位图的大小创建像素点数组

        img.getPixels(pixels, 0, width, 0, 0, width, height);
        // Opaque alpha is needed because setPixels reads each int as ARGB; with a zero top byte
        // every pixel would be fully transparent.
        int alpha = 0xFF << 24;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int grey = pixels[width * i + j];

                int red = ((grey & 0x00FF0000) >> 16);
                int green = ((grey & 0x0000FF00) >> 8);
                int blue = (grey & 0x000000FF);

                grey = (int) (red * 0.3 + green * 0.59 + blue * 0.11);
                grey = alpha | (grey << 16) | (grey << 8) | grey;
                pixels[width * i + j] = grey;
            }
        }
        // RGB_565 stores 5 bits of red and blue and 6 of green, so neighbouring grey levels can
        // end up as the same stored colour.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * 把bitmap转成二维整型数组（灰度值）
     *
     * @param bmp
     * @return int[][]
     */
    public static int[][] getBmpMat(Bitmap bmp) {
        // Same luminance as getGrayPixels, but shaped matrix[row][col] with height as the outer
        // index. This is the layout that scanColorZone and scanLineH read as pixels[y][x]. After
        // getFinalMat's thresholding, black pixels come out as 0.
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];

        int[][] matrix = new int[h][w];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int grey = pixels[w * row + col];
                int red = ((grey & 0x00FF0000) >> 16);
                int green = ((grey & 0x0000FF00) >> 8);
                int blue = (grey & 0x000000FF);
                grey = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue
                        * 0.11);
                matrix[row][col] = grey;
            }
        }

        return matrix;
    }

    /**
     * 转为灰度模式
     *
     * @param src
     * @param dst
     * @param dstCn 通道数
     */
    public static void gray(Mat src, Mat dst, int dstCn) {
        // The BGRA-to-grey code expects a four-channel input, such as the RGBA Mat that
        // Utils.bitmapToMat produces; dstCn 1 asks for a single-channel output.
        Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGRA2GRAY, dstCn);
    }

    /**
     * Otsu thresholding needs an 8-bit single-channel image, so colour input is first reduced to
     * grey.
     */
    public static void threshold(Mat src, Mat dst, double thresh) {
        Mat input = src;
        //转为灰度图片
        if (src.channels() != 1) {
            // dst serves as the scratch buffer: the grey image is written there and then
            // thresholded in place, so src itself is never written.
            gray(src, dst, 1);
            input = dst;
        }
        //二值化
        double maxValue = 255;
        double minValue = 127;
        // With THRESH_OTSU, OpenCV picks the cutoff from the image histogram in place of the 127
        // passed here. Pixels above the cutoff become 255 and the rest 0.
        Imgproc.threshold(input, dst, minValue, maxValue, Imgproc.THRESH_OTSU);
    }

    public static void adaptiveThreshold(Mat src, Mat dst) {
        // A 35-pixel neighbourhood is the default; correctionByLines and correctionBySquare2 use
        // the same block size.
        adaptiveThreshold(src, dst, 35);
    }

    /**
     * 自适应二值化
     *
     * @param src
     * @param dst
     * @param blockSize 是一个大于1的奇数
     */
    public static void adaptiveThreshold(Mat src, Mat dst, int blockSize) {
        // Each pixel is compared with the mean of its blockSize by blockSize neighbourhood minus
        // 8, and becomes 255 if it is above that value, otherwise 0. For a neighbourhood mean of
        // 120 the cutoff is 112. Dark marks therefore separate from paper even under uneven light.
        if (src.channels() != 1) {
            gray(src, dst, 1);
            Imgproc.adaptiveThreshold(dst, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                    Imgproc.THRESH_BINARY, blockSize, 8);
        } else {
            Imgproc.adaptiveThreshold(src, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                    Imgproc.THRESH_BINARY, blockSize, 8);
        }
    }

    /**
     * Maps four corners, given as top-left, top-right, bottom-right, bottom-left, onto a rectangle
     * of the given size. When the top side is longer than the left side, the destination corners
     * are shifted by one: tl goes to (width,0), tr to (width,height), br to (0,height) and bl to
     * (0,0). The long top edge then lands on the right edge, a quarter turn clockwise. Otherwise
     * each corner goes to the matching rectangle corner.
     */
    public static Mat warpPerspective(Mat src, List<Point> corners, Size size) {

        // Each row holds one x,y pair as two float channels, the layout getPerspectiveTransform
        // reads; four rows hold the four point pairs.
        Mat src_mat = new Mat(4, 1, CvType.CV_32FC2);
        Mat dst_mat = new Mat(4, 1, CvType.CV_32FC2);
        // Only this Mat's size is passed on to Imgproc.warpPerspective, which decides the output
        // dimensions.
        Mat resultMat = Mat.zeros(size, CvType.CV_32FC2);
        double width = size.width;
        double height = size.height;

        // corners needs at least four non-null entries; a shorter list throws
        // IndexOutOfBoundsException here.
        src_mat.put(0, 0, corners.get(0).x, corners.get(0).y, corners.get(1).x,
                corners.get(1).y, corners.get(2).x, corners.get(2).y, corners.get(3).x,
                corners.get(3).y);
        if (isHorizontal(corners)) {
            dst_mat.put(0, 0, width, 0, width, height, 0, height, 0, 0);
        } else {
            dst_mat.put(0, 0, 0, 0, width, 0, width, height, 0, height);
        }
        Mat M = Imgproc.getPerspectiveTransform(src_mat, dst_mat);
        Imgproc.warpPerspective(src, resultMat, M, resultMat.size());

        return resultMat;
    }

    /**
     * Returns the same bitmap object when the request covers it exactly, and a new bitmap for any
     * other region. The bounds check runs before negative x or y is clamped to 0, and clamping
     * keeps w and h. So x=-10, w=50 on a 100-wide bitmap passes the check (40 <= 100) and crops
     * columns 0..49.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int w, int h) {
        Bitmap ret = bitmap;
        if (x != 0 || y != 0 || w != ret.getWidth() || h != ret.getHeight()) {
            if (x + w > bitmap.getWidth()) {
                throw new IllegalArgumentException("x + width must be <= bitmap.width()");
            }

            if (y + h > bitmap.getHeight()) {
                throw new IllegalArgumentException("y + height must be <= bitmap.height()");
            }

            x = x < 0 ? 0 : x;
            y = y < 0 ? 0 : y;

            ret = Bitmap.createBitmap(ret, x, y, w, h);
        }
        return ret;
    }

    /**
     * A null rect or a null bitmap returns the bitmap argument as it is, possibly null. Otherwise
     * the checks and clamping match the int overload.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
        Bitmap ret = bitmap;

        if (rect != null && bitmap != null) {
            if (rect.x != 0 || rect.y != 0 || rect.width != ret.getWidth() || rect.height != ret.getHeight()) {
                if (rect.x + rect.width > bitmap.getWidth()) {
                    throw new IllegalArgumentException("x + width must be <= bitmap.width()");
                }

                if (rect.y + rect.height > bitmap.getHeight()) {
                    throw new IllegalArgumentException("y + height must be <= bitmap.height()");
                }

                int x = rect.x < 0 ? 0 : rect.x;
                int y = rect.y < 0 ? 0 : rect.y;

                ret = Bitmap.createBitmap(ret, x, y, rect.width, rect.height);
            }
        }

        return ret;
    }

    /**
     * new Mat(ret, roi) is a header over the same pixel buffer, so writing into the returned Mat
     * also changes source.
     */
    public static Mat cropBitmap(Mat source, int x, int y, int w, int h) {
        Mat ret = source;
        if (x != 0 || y != 0 || w != ret.width() || h != ret.height()) {
            if (x + w > ret.width()) {
                throw new IllegalArgumentException("x + width must be <= src.width()");
            }

            if (y + h > ret.height()) {
                throw new IllegalArgumentException("y + height must be <= src.height()");
            }
            x = x < 0 ? 0 : x;
            y = y < 0 ? 0 : y;

            Rect roi = new Rect(x, y, w, h);
            ret = new Mat(ret, roi);
        }
        return ret;
    }

    /**
     * Angles that are multiples of 360, including 0 and -360, return source untouched. Other
     * angles go through a rotation matrix with filtering. For angles that are not multiples of 90,
     * the output grows to the rotated bounding box.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle, boolean isRecycleSrc) {
        if (angle % 360 != 0) {
            int w = source.getWidth(), h = source.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            Bitmap ret = Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
            // createBitmap can hand back the source object itself, so source is recycled only when
            // a different bitmap came back.
            if (isRecycleSrc && ret != source) {
                source.recycle();
            }
            source = ret;
        }
        return source;
    }

    /**
     * Arithmetic mean of the points, rounded up. For (0,0), (3,0), (3,3), (0,2) the mean is (1.5,
     * 1.25), which becomes (2, 2). A null or empty list yields (0,0).
     */
    public static Point computePointsCenter(List<Point> corners) {
        Point origin = new Point(0,0);
        if(corners!=null && corners.size()>0){
            for (Point point : corners) {
                origin.x += point.x;
                origin.y += point.y;
            }
            origin.x = origin.x / corners.size();
            origin.y = origin.y / corners.size();
            origin.x = Math.ceil(origin.x);
            origin.y = Math.ceil(origin.y);
        }
        return origin;
    }

    /**
     * Segment endpoints plus a precomputed midpoint. sortLines orders by the midpoint, and
     * computeIntersect extends the endpoints to an infinite line.
     */
    public static class Line {
        Point start;
        Point end;
        Point center;

        public Line(Point start, Point end) {
            this.start = start;
            this.end = end;
            this.center = new Point((start.x + end.x) / 2, (start.y + end.y) / 2);
        }
    }

    /**
     * Pipeline: grey, adaptive threshold (35, 8), Canny edges (15/45, aperture 3), then
     * HoughLinesP. HoughLinesP uses 1-pixel and 1-degree steps, 10 votes, a minimum length of one
     * fifth of the image width, and a maximum gap of 15. Segments are split by dominant direction
     * and sorted, and the outermost of each group become the page edges. The warp is applied to
     * the thresholded mat_src, so the returned bitmap is black and white at the requested size. If
     * either group ends up empty, get(0) throws IndexOutOfBoundsException.
     */
    public static Bitmap correctionByLines(Bitmap bitmap, Size size) {
        Mat mat_src = new Mat();
        Mat mat_des = new Mat();
        List<Line> horizontals = new ArrayList<Line>();
        List<Line> verticals = new ArrayList<Line>();
        List<Point> corners = new ArrayList<Point>();
        Mat lines = new Mat();
        Scalar RED = new Scalar(255, 0, 0);

        Utils.bitmapToMat(bitmap, mat_src);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGRA2GRAY, 1);
        Imgproc.adaptiveThreshold(mat_src, mat_src, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY, 35, 8);
        /* Edge detection */
        Imgproc.Canny(mat_src, mat_des, 15, 45, 3, false);

        /* Probabilistic Line Transform */
        Imgproc.HoughLinesP(mat_des, lines, 1, 3.1415926 / 180, 10,
                mat_src.width() / 5, 15); // runs the actual detection

        // The edge image is turned into four channels only so coloured lines and circles can be
        // drawn on it; mat_des never reaches the result.
        Imgproc.cvtColor(mat_des, mat_des, Imgproc.COLOR_GRAY2BGRA, 4);
        System.out.println("HoughLinesP " + lines.rows() + "," + lines.cols());
        /* Draw lines on an RGB canvas */
        for (int i = 0; i < lines.rows(); i++) {
            // Segments are read as rows of column 0, each holding x1, y1, x2, y2.
            double[] vec = lines.get(i, 0);
            double x1 = vec[0], y1 = vec[1], x2 = vec[2], y2 = vec[3];

            double delta_x = x1 - x2;
            double delta_y = y1 - y2;

            Point start = new Point(x1, y1);
            Point end = new Point(x2, y2);
            Line line = new Line(start, end);

            // The larger extent decides the group: (0,0) to (100,30) has |dx| 100 > |dy| 30, so it
            // is horizontal. A 45-degree segment with equal extents goes to verticals.
            if (Math.abs(delta_x) > Math.abs(delta_y)) {// horizontal line
                horizontals.add(line);
            } else {
                verticals.add(line);
            }
            Imgproc.line(mat_des, start, end, RED, 2);
        }

        // After sorting, index 0 of horizontals is the topmost segment (image y grows downward)
        // and the last is the bottommost. Index 0 of verticals is the leftmost and the last the
        // rightmost.
        sortLines(horizontals, HORIZONTAL);
        sortLines(verticals, VERTICAL);

        Scalar YELLOW = new Scalar(255, 255, 0);

        // The yellow strokes only mark the four chosen edges on the drawing canvas.
        Imgproc.line(mat_des, horizontals.get(0).start,
                horizontals.get(0).end, YELLOW, 2);
        Imgproc.line(mat_des, horizontals.get(horizontals.size() - 1).start,
                horizontals.get(horizontals.size() - 1).end, YELLOW, 2);
        Imgproc.line(mat_des, verticals.get(0).start, verticals.get(0).end, YELLOW, 2);
        Imgproc.line(mat_des, verticals.get(verticals.size() - 1).start,
                verticals.get(verticals.size() - 1).end, YELLOW, 2);

        // Corners are added as top-left, top-right, bottom-right, bottom-left, the order
        // warpPerspective takes. Each is the meeting point of the extended outermost lines.
        corners.add(computeIntersect(horizontals.get(0), verticals.get(0)));
        corners.add(computeIntersect(horizontals.get(0), verticals.get(verticals.size() - 1)));
        corners.add(computeIntersect(horizontals.get(horizontals.size() - 1),
                verticals.get(verticals.size() - 1)));
        corners.add(computeIntersect(verticals.get(0), horizontals
                .get(horizontals.size() - 1)));
        for (int i = 0; i < corners.size(); i++) {
            Imgproc.circle(mat_des, corners.get(i), 10, YELLOW);
        }
        // The output takes its size from the size argument and the config of the input bitmap;
        // matToBitmap expands the single-channel Mat into it.
        mat_src = warpPerspective(mat_src, corners, size);
        Bitmap resultBmp = Bitmap.createBitmap(mat_src.width(),
                mat_src.height(), bitmap.getConfig());
        Utils.matToBitmap(mat_src, resultBmp);
        return resultBmp;
    }

    /**
     * @param lines
     * @param type  1,横向排序； 2，纵向排序
     */
    public static void sortLines(List<Line> lines, int type) {
        // Sorts ascending by midpoint y or x. Collections.sort is stable, so lines with equal keys
        // keep the order in which they were detected.
        Collections.sort(lines, new Comparator<Line>() {

            @Override
            public int compare(Line lhs, Line rhs) {
                double ax = 0, ay = 0;
                int result = 0;
                if (type == HORIZONTAL) {
                    ax = lhs.center.y;
                    ay = rhs.center.y;
                } else if (type == VERTICAL) {
                    ax = lhs.center.x;
                    ay = rhs.center.x;
                } else {
                    return result;
                }
                // Returning -1/0/1 instead of casting a difference to int keeps fractional gaps
                // apart: a difference of 0.5 would otherwise truncate to 0 and count as equal.
                if (ax > ay) {
                    result = 1;
                } else if (ax < ay) {
                    result = -1;
                }
                return result;
            }

        });
    }


    /**
     * Keeps contours whose area lies in [minVal, maxVal], bounds included, in their original
     * order. Each one is converted to float points, because approxPolyDP and pointPolygonTest are
     * fed MatOfPoint2f.
     */
    public static List<MatOfPoint2f> wipeSmallContours(List<MatOfPoint> contours, int minVal, int maxVal) {

        List<MatOfPoint2f> matOfPoint2fs = new ArrayList<MatOfPoint2f>();
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint contour = contours.get(i);

            double area = Math.abs(Imgproc.contourArea(contour)); // 计算轮廓面积
            if (area <= maxVal && area >= minVal) {// 过滤掉面积不在范围内的轮廓

                // 转成矩阵点二维点集，实质是Mat
                MatOfPoint2f matOfPoint2f = pointtopoint2f(contour);
                matOfPoint2fs.add(matOfPoint2f);
            }
        }
        return matOfPoint2fs;
    }

    /**
     * Same inclusive area band as wipeSmallContours, but the kept MatOfPoint objects are the input
     * instances themselves, still in integer form.
     */
    public static List<MatOfPoint> filterContours(List<MatOfPoint> contours, int minVal, int maxVal) {

        List<MatOfPoint> matOfPoints = new ArrayList<MatOfPoint>();
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint contour = contours.get(i);
            double area = Imgproc.contourArea(contour); // 计算轮廓面积
            if (area <= maxVal && area >= minVal) {// 过滤掉面积不在范围内的轮廓
                matOfPoints.add(contour);
            }
        }
        return matOfPoints;
    }

    /**
     * 找出包含该点的面积最小的轮廓
     *
     * @param p
     * @param contours
     * @return
     */
    public static List<MatOfPoint> findAllInsideContour(Point p, List<MatOfPoint2f> contours) {
        // Returns at most one contour: the smallest-area one that strictly contains p. A point
        // exactly on an edge has distance 0 and is excluded. If no contour contains p, an empty
        // list comes back.
        List<MatOfPoint2f> templist = new ArrayList<MatOfPoint2f>();
        List<MatOfPoint> returnlist = new ArrayList<MatOfPoint>();
        Log.i("test_tag", "x=" + p.x);
        Log.i("test_tag", "y=" + p.y);
        for (MatOfPoint2f contour : contours) {
            double distance = Imgproc.pointPolygonTest(contour, p, true);
            /**
             * 两个参数：点 轮廓 ，测量距离的标志(boolean)
             * 若为真，则该函数计算点到轮廓（多边形）边的有符号距离，点在内部时为正；
             * 否则只判断点是否在轮廓内部（外部返回-1；内部返回1；边上返回0）。
             */
            if (distance > 0) {
                Log.i("test_tag", "d>>>=" + distance);
                templist.add(contour);
            }
        }

        if (templist.isEmpty()) {
            return returnlist;
        }
        // 找出面积最小的轮廓
        double temp_area = Math.abs(Imgproc.contourArea(templist.get(0)));
        // The scan starts from the first candidate, and the strict comparison keeps the earlier
        // contour when two areas are equal.
        int index = 0;
        for (int k = 0; k < templist.size(); k++) {
            double area = Math.abs(Imgproc.contourArea(templist.get(k)));
            if (temp_area > area) {
                temp_area = area;
                index = k;
            }
        }

        returnlist.add(new MatOfPoint(templist.get(index).toArray()));
        return returnlist;
    }

    /**
     * Copies the integer contour points into a new float point Mat; the input Mat is only read.
     */
    public static MatOfPoint2f pointtopoint2f(MatOfPoint matofpoint) {
        Point[] temp_point = matofpoint.toArray();
        MatOfPoint2f temp_matofpoint2f_contours = new MatOfPoint2f(temp_point);
        return temp_matofpoint2f_contours;
    }

    /**
     * A null list gives null back; otherwise there is one float contour per input, in the same
     * order.
     */
    public static List<MatOfPoint2f> point2Point2f(List<MatOfPoint> points) {
        List<MatOfPoint2f> list = null;
        if (points != null) {
            list = new ArrayList<MatOfPoint2f>();
            for (int i = 0; i < points.size(); i++) {
                Point[] temp_point = points.get(i).toArray();
                MatOfPoint2f temp_matofpoint2f_contours = new MatOfPoint2f(temp_point);
                list.add(temp_matofpoint2f_contours);
            }
        }
        return list;
    }

    /**
     * The reverse of point2Point2f: a null list gives null, otherwise each float contour becomes
     * an integer MatOfPoint in the same order.
     */
    public static List<MatOfPoint> point2f2Point(List<MatOfPoint2f> points) {
        List<MatOfPoint> list = null;
        if (points != null) {
            list = new ArrayList<MatOfPoint>();
            for (int i = 0; i < points.size(); i++) {
                Point[] temp_point = points.get(i).toArray();
                MatOfPoint temp_matofpoint2f_contours = new MatOfPoint(temp_point);
                list.add(temp_matofpoint2f_contours);
            }
        }
        return list;
    }

    /**
     * @param line1
     * @param line2
     * @return 直线的交点，平行时为null
     */
    public static Point computeIntersect(Line line1, Line line2) {

        // Intersects the two infinite lines through each segment's endpoints using the 2x2
        // determinant form, so the point may lie beyond either segment. For (0,0)-(10,0) and
        // (5,-5)-(5,5): d = (-10)(-10) - 0 = 100, x = (0 - (-10)(25+25)) / 100 = 5, and y = 0.
        double x1 = line1.start.x, y1 = line1.start.y, x2 = line1.end.x, y2 = line1.end.y;
        double x3 = line2.start.x, y3 = line2.start.y, x4 = line2.end.x, y4 = line2.end.y;
        // d is 0 for parallel or collinear lines, or for a zero-length segment; the method then
        // returns null.
        double d = ((x1 - x2) * (y3 - y4)) - ((y1 - y2) * (x3 - x4));
        Point pt = null;
        System.out.println("d = " + d);
        if (d != 0) {
            pt = new Point();
            pt.x = ((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4))
                    / d;
            pt.y = ((x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4))
                    / d;
            System.out.println("pt.x = " + pt.x);
            System.out.println("pt.y = " + pt.y);

        } else {
            return pt;
        }

        return pt;
    }

    /**
     * Draws every HoughLinesP segment, read as x1,y1,x2,y2 from column 0 of each row, onto des in
     * place at 3 pixels thick. The colour only shows if des already has colour channels.
     */
    public static void drawLine(Mat des, Mat lines) {
        Scalar RED = new Scalar(255, 0, 0);
        for (int i = 0; i < lines.rows(); i++) {
            double[] vec = lines.get(i, 0);
            double x1 = vec[0], y1 = vec[1], x2 = vec[2], y2 = vec[3];

            Point start = new Point(x1, y1);
            Point end = new Point(x2, y2);

            Imgproc.line(des, start, end, RED, 3);
        }
    }

    /**
     * Returns a new bitmap with the input's size and config: the image is reduced to grey and
     * box-filtered with a size by size mean kernel. The input bitmap is only read.
     */
    public static Bitmap blur(Bitmap bitmap, int size) {
        Bitmap dstBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Mat mat_src = new Mat();
        Utils.bitmapToMat(bitmap, mat_src);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGRA2GRAY, 1);
        Imgproc.blur(mat_src, mat_src, new Size(size, size));
        Utils.matToBitmap(mat_src, dstBmp);
        return dstBmp;
    }

    /**
     * Blurs mat in place; multi-channel input is first replaced by its single-channel grey
     * version.
     */
    public static void blur(Mat mat, int size) {
        //转为灰度图片
        if (mat.channels() != 1) {
            gray(mat, mat, 1);
        }
        Imgproc.blur(mat, mat, new Size(size, size));
    }

    public static List<Point> scanColorZone(int[][] pixels, int minColor, int maxColor, Rect startRect, int maxWidth, int maxHeight) {
        // Uses a growth step of 3 pixels per pass.
        return scanColorZone(pixels, minColor, maxColor, startRect, maxWidth, maxHeight, 3);
    }

    public static List<Point> scanColorZone(int[][] pixels, int color, Rect startRect, int maxWidth, int maxHeight, int increase) {
        // A single colour becomes an exact-match range, with minColor equal to maxColor.
        return scanColorZone(pixels, color, color, startRect, maxWidth, maxHeight, increase);
    }

    public static List<Point> scanColorZone(int[][] pixels, int color, Rect startRect, int maxWidth, int maxHeight) {
        return scanColorZone(pixels, color, color, startRect, maxWidth, maxHeight, 3);
    }

    /**
     * 从圆点向上下左右扫描，得到满足条件的点集
     *
     * @param pixels
     * @param minColor
     * @param maxColor
     * @param startRect
     * @return
     */
    public static List<Point> scanColorZone(int[][] pixels, int minColor, int maxColor, Rect startRect, int maxWidth, int maxHeight, int increase) {
        // Scans startRect first and records which border columns or rows held a matching pixel, a
        // sign that the zone may continue that way. Each pass grows rect by increase pixels on the
        // flagged sides through getIncreaseRect and scans only the new strip. A side stays flagged
        // only while its new outer edge still matches. Vertical growth stops once rect.height
        // reaches maxHeight, and horizontal growth once rect.width reaches maxWidth. startRect is
        // changed in place and on return covers the grown region.
        List<Point> points = new ArrayList<>();
        boolean haveLeft = false;
        boolean haveTop = false;
        boolean haveRight = false;
        boolean haveBottom = false;

        // pixels must have at least one row, and every row is taken to be as long as row 0.
        int w = pixels[0].length;
        int h = pixels.length;

        Rect rect = startRect;
        Rect scan = new Rect();
        // Type 0 copies rect into scan and clips it to the image, so a start rect that sticks out
        // is read only where it overlaps.
        getIncreaseRect(rect, scan, 0, increase, w, h);
        int startX = scan.x;
        int startY = scan.y;
        int endX = scan.x + scan.width;
        int endY = scan.y + scan.height;

        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                if (pixels[y][x] >= minColor && pixels[y][x] <= maxColor) {
                    // The flags mark matches on the outermost scanned column or row: with a start
                    // rect spanning columns 10..19, a match in column 10 sets haveLeft and one in
                    // column 19 sets haveRight.
                    if (!haveLeft && x == startX) {
                        haveLeft = true;
                    }
                    if (!haveTop && y == startY) {
                        haveTop = true;
                    }
                    if (!haveRight && x == endX - 1) {
                        haveRight = true;
                    }
                    if (!haveBottom && y == endY - 1) {
                        haveBottom = true;
                    }
                    points.add(new Point(x, y));
                }
            }
        }
        // The loop ends once all four flags are false. With increase 0, every strip is empty,
        // nothing matches, and the loop stops after one pass.
        while (haveBottom || haveLeft || haveRight || haveTop) {
            if (haveTop) {
                haveTop = false;
                // The strip sits directly above rect, and rect moves up by increase. Only its new
                // top row can re-flag haveTop, since its bottom row borders area already scanned.
                getIncreaseRect(rect, scan, 1, increase, w, h);
                startX = scan.x;
                startY = scan.y;
                endX = scan.x + scan.width;
                endY = scan.y + scan.height;

                for (int i = startX; i < endX; i++) {
                    for (int j = startY; j < endY; j++) {
                        if (pixels[j][i] >= minColor && pixels[j][i] <= maxColor) {

                            if (!haveLeft && i == startX) {
                                haveLeft = true;
                            }
                            if (!haveTop && j == startY) {
                                haveTop = true;
                            }
                            if (!haveRight && i == endX - 1) {
                                haveRight = true;
                            }
                            points.add(new Point(i, j));
                        }
                    }
                }
                // Reaching maxHeight clears both vertical flags, so a pending downward step is
                // dropped as well.
                if (rect.height >= maxHeight) {
                    haveTop = false;
                    haveBottom = false;
                }
            }
            if (haveBottom) {
                haveBottom = false;
                // The strip below spans rect's current width, which may already include columns
                // added on the left or right in earlier passes.
                getIncreaseRect(rect, scan, 2, increase, w, h);
                startX = scan.x;
                startY = scan.y;
                endX = scan.x + scan.width;
                endY = scan.y + scan.height;

                for (int i = startX; i < endX; i++) {
                    for (int j = startY; j < endY; j++) {
                        if (pixels[j][i] >= minColor && pixels[j][i] <= maxColor) {
                            if (!haveLeft && i == startX) {
                                haveLeft = true;
                            }
                            if (!haveRight && i == endX - 1) {
                                haveRight = true;
                            }
                            if (!haveBottom && j == endY - 1) {
                                haveBottom = true;
                            }
                            points.add(new Point(i, j));

                        }
                    }
                }

                if (rect.height >= maxHeight) {
                    haveBottom = false;
                    haveTop = false;
                }
            }
            if (haveLeft) {
                haveLeft = false;
                // The left strip spans rect's current height; a match in its new leftmost column
                // keeps growth going left.
                getIncreaseRect(rect, scan, 3, increase, w, h);
                startX = scan.x;
                startY = scan.y;
                endX = scan.x + scan.width;
                endY = scan.y + scan.height;

                for (int i = startX; i < endX; i++) {
                    for (int j = startY; j < endY; j++) {
                        if (pixels[j][i] >= minColor && pixels[j][i] <= maxColor) {
                            if (!haveLeft && i == startX) {
                                haveLeft = true;
                            }
                            if (!haveTop && j == startY) {
                                haveTop = true;
                            }
                            if (!haveBottom && j == endY - 1) {
                                haveBottom = true;
                            }
                            points.add(new Point(i, j));
                        }
                    }
                }

                // Reaching maxWidth clears both horizontal flags, ending all sideways growth.
                if (rect.width >= maxWidth) {
                    haveLeft = false;
                    haveRight = false;
                }
            }
            if (haveRight) {
                haveRight = false;
                // The right strip starts at rect.x + rect.width, just past the columns already
                // scanned.
                getIncreaseRect(rect, scan, 4, increase, w, h);
                startX = scan.x;
                startY = scan.y;
                endX = scan.x + scan.width;
                endY = scan.y + scan.height;
                for (int i = startX; i < endX; i++) {
                    for (int j = startY; j < endY; j++) {
                        if (pixels[j][i] >= minColor && pixels[j][i] <= maxColor) {
                            if (!haveTop && j == startY) {
                                haveTop = true;
                            }
                            if (!haveRight && i == endX - 1) {
                                haveRight = true;
                            }
                            if (!haveBottom && j == endY - 1) {
                                haveBottom = true;
                            }
                            points.add(new Point(i, j));
                        }
                    }
                }

                if (rect.width >= maxWidth) {
                    haveRight = false;
                    haveLeft = false;
                }
            }
        }

        return points;
    }

    /**
     * 计算下一次扫描的区域，并扩大已扫描区域
     *
     * @param type 0,初始区域； 1，向上； 2，向下； 3，向左； 4，向右
     */
    public static void getIncreaseRect(Rect rect, Rect newRect, int type, int increase, int maxWidth, int maxHeight) {
        // newRect receives the strip to scan next, and rect is grown in place to include it. For
        // rect (10,10,20,20) with increase 3: type 1 gives strip (10,7,20,3) and rect
        // (10,7,20,23); type 4 gives strip (30,10,3,20) and rect width 23. An unknown type only
        // clips whatever newRect already held.
        if (type == 0) {
            newRect.x = rect.x;
            newRect.y = rect.y;
            newRect.width = rect.width;
            newRect.height = rect.height;
        } else if (type == 1) {
            newRect.x = rect.x;
            newRect.y = rect.y - increase;
            newRect.height = increase;
            newRect.width = rect.width;

            rect.y -= increase;
            rect.height += increase;
        } else if (type == 2) {
            newRect.x = rect.x;
            newRect.y = rect.y + rect.height;
            newRect.height = increase;
            newRect.width = rect.width;

            rect.height += increase;
        } else if (type == 3) {
            newRect.x = rect.x - increase;
            newRect.y = rect.y;
            newRect.height = rect.height;
            newRect.width = increase;

            rect.x -= increase;
            rect.width += increase;
        } else if (type == 4) {
            newRect.x = rect.x + rect.width;
            newRect.y = rect.y;
            newRect.height = rect.height;
            newRect.width = increase;

            rect.width += increase;


        }

        // Only the strip is cut to the part inside the image, up to its last row and column. rect
        // can keep growing past the border, for example to a negative y.
        int right = Math.min(newRect.x + newRect.width, maxWidth);
        int bottom = Math.min(newRect.y + newRect.height, maxHeight);
        newRect.x = Math.max(newRect.x, 0);
        newRect.y = Math.max(newRect.y, 0);
        // Clamping at 0 makes a strip lying wholly outside the image empty, so the scan loops over
        // it do nothing. For example, strip (10,-2,20,3) in a 100x100 image becomes (10,0,20,1).
        newRect.width = Math.max(right - newRect.x, 0);
        newRect.height = Math.max(bottom - newRect.y, 0);
    }

    /**
     * Crops size by size squares from the bottom-left and bottom-right corners and counts the
     * black pixels in each. If both counts fall below 35% of the square's area, the bitmap is
     * turned 180 degrees and the original is recycled. A null bitmap is returned as it is.
     */
    public static Bitmap overturnCorrection(Bitmap bitmap, int size) {
        if (bitmap != null) {
            Bitmap detectingBL = ImgProcess.cropBitmap(bitmap, 0, bitmap.getHeight() - size, size, size);
            Bitmap detectingBR = ImgProcess.cropBitmap(bitmap, bitmap.getWidth() - size, bitmap.getHeight() - size, size, size);

            // For size 100 the limit is (int)(100*100*0.35) = 3500 black pixels per corner square.
            int count = (int) (size * size * 0.35);
            int countBL = blackCount(detectingBL);
            int countBR = blackCount(detectingBR);

            if (countBL < count && countBR < count) {
                bitmap = ImgProcess.rotateBitmap(bitmap, 180, true);
            }
        }
        return bitmap;
    }

    /**
     * 黑点个数
     *
     * @param bitmap
     * @return
     */
    public static int blackCount(Bitmap bitmap) {
        // Thresholds the whole bitmap through getFinalMat, then counts exact-0 pixels with
        // scanColorZone at increase 0, which scans only the initial full rect. Because rect covers
        // the whole bitmap, getFinalMat writes the binary image back into the bitmap passed in.
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        int[][] gray = getFinalMat(bitmap, rect);
        List<Point> points = scanColorZone(gray, 0, rect, bitmap.getWidth(), bitmap.getHeight(), 0);
        int count = points.size();
        return count;
    }

    /**
     * Crops when rect is not the whole bitmap, then applies grey, a 4x4 mean blur and adaptive
     * thresholding (block 35). The binary result is written back into that bitmap, the caller's
     * own bitmap when rect covers it, and read out as [row][col] grey values.
     */
    public static int[][] getFinalMat(Bitmap bmp, Rect rect) {
        Mat mat_src = new Mat();
        Bitmap resultBitmap;

        if (rect.x == 0 && rect.y == 0 && rect.width == bmp.getWidth() && rect.height == bmp.getHeight()) {
            resultBitmap = bmp;
        } else {
            resultBitmap = Bitmap.createBitmap(bmp, rect.x, rect.y, rect.width, rect.height);
        }
        Utils.bitmapToMat(resultBitmap, mat_src);

        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGR2GRAY, 1);
        // Blurring before thresholding smooths out single-pixel noise, so fewer stray specks cross
        // the local cutoff.
        blur(mat_src, 4);
        adaptiveThreshold(mat_src, mat_src);

        Utils.matToBitmap(mat_src, resultBitmap);

        int[][] gray = ImgProcess.getBmpMat(resultBitmap);
        return gray;
    }

    /**
     * Reduces the image to grey, then writes a binary copy with adaptive threshold block 33 and
     * offset 20: a pixel turns black only when it is more than 20 below its local mean. Corners
     * are searched on that copy. Only when exactly four come back are they ordered and the grey
     * image warped to size. Otherwise the method returns null.
     */
    public static Bitmap correctionBySquare(Bitmap bitmap, Size size) {
        System.out.println("correctionBySquare-----");
        long startTime = System.currentTimeMillis();
        Mat mat_src = new Mat();
        // A clone of an empty Mat is also empty; adaptiveThreshold allocates it, which keeps the
        // thresholded image apart from the grey mat_src.
        Mat mat_des = mat_src.clone();
        Utils.bitmapToMat(bitmap, mat_src);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGRA2GRAY, 1);
        System.out.println("cvtColor:" + (System.currentTimeMillis() - startTime));
        Imgproc.adaptiveThreshold(mat_src, mat_des, 255,
                Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY, 33, 20);
        System.out.println(19);
        System.out.println("预处理:" + (System.currentTimeMillis() - startTime));


        List<Point> corners = findFourCorners(mat_des);
        System.out.println("findFourCorners:" + (System.currentTimeMillis() - startTime));
        Bitmap resultBmp = null;
        if (corners.size() == 4) {
            List<Point> newCorners = sortFourCorners(corners);

            mat_src = ImgProcess.warpPerspective(mat_src, newCorners, size);
            System.out.println("warpPerspective:" + (System.currentTimeMillis() - startTime));
            resultBmp = Bitmap.createBitmap(mat_src.width(), mat_src.height(), bitmap.getConfig());
            Utils.matToBitmap(mat_src, resultBmp);
            System.out.println("end:" + (System.currentTimeMillis() - startTime));
        }
        return resultBmp;
    }

    /**
     * Runs the same preprocessing and corner search as correctionBySquare but does no warp. The
     * input bitmap is overwritten with the binary image and returned.
     */
    public static Bitmap correctionBySquare3(Bitmap bitmap, Size size) {
        System.out.println("correctionBySquare-----");
        long startTime = System.currentTimeMillis();
        Mat mat_src = new Mat();
        Mat mat_des = mat_src.clone();
        Utils.bitmapToMat(bitmap, mat_src);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGRA2GRAY, 1);
        System.out.println("cvtColor:" + (System.currentTimeMillis() - startTime));

        Imgproc.adaptiveThreshold(mat_src, mat_des, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY, 33, 20);
        System.out.println(253);
        System.out.println("预处理:" + (System.currentTimeMillis() - startTime));


        List<Point> corners = findFourCorners(mat_des);
        System.out.println("findFourCorners:" + (System.currentTimeMillis() - startTime));
        Utils.matToBitmap(mat_des, bitmap);

        System.out.println("corners=" + corners.size());
        return bitmap;
    }

    /**
     * Like correctionBySquare, but uses threshold block 35 and offset 8, and takes the output size
     * from the corners. For tl(0,0), tr(200,10), br(210,110), bl(5,100), getSize gives about 205.2
     * by 100.5. The top side (200.2) is longer than the left (100.1), so the size is swapped to
     * about 100.5 by 205.2. Returns null when four corners are not found.
     */
    public static Bitmap correctionBySquare2(Bitmap bitmap, Size size) {

        System.out.println("correctionBySquare-----");
        Mat mat_src = new Mat();
        Mat mat_des = mat_src.clone();
        Utils.bitmapToMat(bitmap, mat_src);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGRA2GRAY, 1);
        Imgproc.adaptiveThreshold(mat_src, mat_des, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY, 35, 8);
        List<Point> corners = findFourCorners(mat_des);
        Bitmap resultBmp = null;
        if (corners.size() == 4) {
            List<Point> newCorners = sortFourCorners(corners);
            Size newSize = getSize(newCorners);
            // warpPerspective turns a horizontal quad a quarter turn, so its sides swap.
            if (isHorizontal(newCorners)) {
                newSize = new Size(newSize.height, newSize.width);
            }
            System.out.println("计算宽高 = " + newSize);
            mat_src = ImgProcess.warpPerspective(mat_src, newCorners, newSize);
            resultBmp = Bitmap.createBitmap(mat_src.width(), mat_src.height(), bitmap.getConfig());
            Utils.matToBitmap(mat_src, resultBmp);

        }

        return resultBmp;
    }

    /**
     * 查找面积最大的四边形轮廓的四个角点
     *
     * @param mat_src
     * @return
     */
    public static List<Point> findFourCorners(Mat mat_src) {
        // Finds every contour as a flat list and keeps those covering 20% to 95% of the image.
        // Each is simplified with a tolerance of 20% of the image width, and those left with
        // exactly four vertices are sorted by area, largest first. The walk stops at the first one
        // whose area is within 5% of the next. If no quad survives, an empty list comes back.
        long startTime = System.currentTimeMillis();
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

        Mat hierarchy = new Mat();
        Imgproc.findContours(mat_src, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE); // 找轮廓
        System.out.println("findContours:" + (System.currentTimeMillis() - startTime));

        int totalArea = mat_src.rows() * mat_src.cols();
        // For a 1000x800 image, totalArea is 800000, so areas from 160000 to 760000 are kept.
        List<MatOfPoint2f> curves = wipeSmallContours(contours, (int) (totalArea * 0.2), (int) (totalArea * 0.95)); // 剔除
        System.out.println("contours " + contours.size());
        System.out.println("curves " + curves.size());
        System.out.println("wipeSmallContours:" + (System.currentTimeMillis() - startTime));
        for (MatOfPoint2f contour : curves) {
            // The tolerance is 200 pixels for a 1000-wide image. A tolerance that large collapses
            // a noisy outline to its few dominant corners. The simplified polygon replaces the
            // contour in place.
            Imgproc.approxPolyDP(contour, contour, mat_src.cols() * 0.2, true);
        }

        contours.clear();
        for (MatOfPoint2f contour : curves) {
            Point[] points = contour.toArray();
            if (points.length == 4) {
                contours.add(new MatOfPoint(points));
            }
        }

        // Areas are truncated to int before subtracting, giving a descending order.
        Collections.sort(contours, new Comparator<MatOfPoint>() {
            @Override
            public int compare(MatOfPoint lhs, MatOfPoint rhs) {
                int lhsArea = (int) Imgproc.contourArea(lhs);
                int rhsArea = (int) Imgproc.contourArea(rhs);
                return rhsArea - lhsArea;
            }

        });

        // This empty Mat is what remains when no four-point contour exists; toList then yields an
        // empty list.
        MatOfPoint contour = new MatOfPoint();
        for (int i = 0; i < contours.size(); i++) {
            contour = contours.get(i);
            if (i != contours.size() - 1) {
                MatOfPoint next = contours.get(i + 1);
                int currentArea = (int) Imgproc.contourArea(contour);
                int nextArea = (int) Imgproc.contourArea(next);
                // With areas 1000, 980, 500, the gap 20 is within 50, so 1000 is chosen. With
                // 1000, 600, 590, the walk goes on and stops at 600. With 1000, 600, the loop
                // reaches the last entry and 600 is chosen.
                if (currentArea - nextArea <= currentArea * 0.05) {
                    break;
                }
            }
        }
        System.out.println("contourArea:" + (System.currentTimeMillis() - startTime));
        contours.clear();
        contours.add(contour);

        List<Point> corners = contour.toList();
        for (Point point : corners) {
            System.out.println(point);
        }

        return corners;
    }

    /**
     * Has the same selection as findFourCorners, but with a far lower area floor and no polygon
     * simplification. Only contours that CHAIN_APPROX_SIMPLE already stores as four points, such
     * as axis-aligned rectangles, can be picked. Contours are searched on a clone, while every
     * contour in the area band is drawn onto mat_src itself.
     */
    public static List<Point> findFourCorners2(Mat mat_src) {
        long startTime = System.currentTimeMillis();
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

        Mat mat_des = mat_src.clone();
        Mat hierarchy = new Mat();
        Imgproc.findContours(mat_des, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE); // 找轮廓
        System.out.println("findContours:" + (System.currentTimeMillis() - startTime));

        int totalArea = mat_src.rows() * mat_src.cols();
        // For a 1000x800 image the floor is (int)(800000 * 0.0008) = 640.
        List<MatOfPoint2f> curves = wipeSmallContours(contours, (int) (totalArea * 0.0008), (int) (totalArea * 0.95)); // 剔除
        System.out.println("contours " + contours.size());
        System.out.println("wipeSmallContours:" + (System.currentTimeMillis() - startTime));

        List<MatOfPoint> contours2 = point2f2Point(curves);
        // mat_src is converted in place, so after return the caller's Mat has four channels with
        // the contours drawn on it.
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_GRAY2RGBA, 4);
        Imgproc.drawContours(mat_src, contours2, -1, new Scalar(255, 0, 0), 5);

        contours.clear();

        System.out.println("curves = " + curves.size());

        for (MatOfPoint2f contour : curves) {
            Point[] points = contour.toArray();
            if (points.length >= 4) {
                System.out.println("Point 10" + points.length);
            }
            if (points.length == 4) {

                contours.add(new MatOfPoint(points));
            }
        }


        Collections.sort(contours, new Comparator<MatOfPoint>() {
            @Override
            public int compare(MatOfPoint lhs, MatOfPoint rhs) {
                int lhsArea = (int) Imgproc.contourArea(lhs);
                int rhsArea = (int) Imgproc.contourArea(rhs);
                return rhsArea - lhsArea;
            }

        });

        MatOfPoint contour = new MatOfPoint();
        for (int i = 0; i < contours.size(); i++) {
            contour = contours.get(i);
            if (i != contours.size() - 1) {
                MatOfPoint next = contours.get(i + 1);
                int currentArea = (int) Imgproc.contourArea(contour);
                int nextArea = (int) Imgproc.contourArea(next);
                if (currentArea - nextArea <= currentArea * 0.05) {
                    break;
                }
            }
        }

        System.out.println("contourArea:" + (System.currentTimeMillis() - startTime));
        contours.clear();
        contours.add(contour);


        List<Point> corners = contour.toList();
        for (Point point : corners) {
            System.out.println(point);
        }

        return corners;
    }

    /**
     * 找出面积在[minVal, maxVal]范围内的最大轮廓，并画在mat_src上
     *
     * @param mat_src
     * @param minVal
     * @param maxVal
     * @return
     */
    public static MatOfPoint findOptionFourCorners(Mat mat_src, int minVal, int maxVal) {
        // Contours are searched directly on mat_src, so it must be a single-channel binary image.
        // Those covering 20% to 85% of the image are simplified with a 2-pixel tolerance, which
        // keeps fine detail and any vertex count, then sorted largest first. The first whose area
        // falls in [minVal, maxVal] is returned and drawn on mat_src after mat_src is converted to
        // RGBA. If none fits, null comes back and mat_src keeps its binary content.
        long startTime = System.currentTimeMillis();
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

        Mat hierarchy = new Mat();
        Imgproc.findContours(mat_src, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE); // 找轮廓

        int totalArea = mat_src.rows() * mat_src.cols();
        List<MatOfPoint2f> curves = wipeSmallContours(contours, (int) (totalArea * 0.2), (int) (totalArea * 0.85)); // 剔除

        for (MatOfPoint2f contour : curves) {
            Imgproc.approxPolyDP(contour, contour, 2, true);
        }

        contours.clear();
        for (MatOfPoint2f contour : curves) {
            Point[] points = contour.toArray();
            System.out.println("面积:" + Imgproc.contourArea(new MatOfPoint(points)));
            contours.add(new MatOfPoint(points));
        }
        System.out.println("4边的1:" + contours.size());

        Collections.sort(contours, new Comparator<MatOfPoint>() {
            @Override
            public int compare(MatOfPoint lhs, MatOfPoint rhs) {
                int lhsArea = (int) Imgproc.contourArea(lhs);
                int rhsArea = (int) Imgproc.contourArea(rhs);
                return rhsArea - lhsArea;
            }

        });

        MatOfPoint contour = null;
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint tempContour = contours.get(i);
            int currentArea = (int) Imgproc.contourArea(tempContour);
            // Both bands apply, so only their overlap can match. For a 1000x800 image with minVal
            // 100000 and maxVal 300000, only areas from 160000 to 300000 can be chosen.
            if (currentArea >= minVal && currentArea <= maxVal) {
                contour = tempContour;
                break;
            }
        }
        contours.clear();
        if (contour != null) {
            contours.add(contour);
            Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_GRAY2RGBA, 4);
            Imgproc.drawContours(mat_src, contours, -1, new Scalar(255, 0, 0), 2);
        }
        return contour;

    }

    /**
     * 优化解码
     *
     * @param pathName
     * @param destMaxWidth
     * @return
     */
    public static Bitmap decodeFile(String pathName, int destMaxWidth) {
        // The first decode reads only the dimensions. The sample factor is then the smaller of the
        // two integer ratios to destMaxWidth. For 4000x3000 with 1000, the ratios are 4 and 3,
        // giving 3. BitmapFactory rounds a factor down to a power of two, so this yields
        // 2000x1500, and factors below 1 act as 1. A destMaxWidth of 0 throws ArithmeticException.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;  //1pass
        BitmapFactory.decodeFile(pathName, options);

        options.inJustDecodeBounds = false;
        int dx = options.outWidth / destMaxWidth;
        int dy = options.outHeight / destMaxWidth;
        options.inSampleSize = Math.min(dx, dy);
        return BitmapFactory.decodeFile(pathName, options);
    }

    public static List<Point> sortFourCorners(List<Point> corners) {
        // Splits the points by the rounded-up centre: a point strictly above it in y counts as
        // top, all others as bottom. Each pair is then ordered by x, and the points come back as
        // tl, tr, br, bl. For (10,10), (100,12), (95,90), (8,88) the centre y is 50, giving tl
        // (10,10), tr (100,12), br (95,90) and bl (8,88). If the split is not two and two, a
        // get(1) throws. A null list or one of another size is returned unchanged.
        if (corners != null && corners.size() == 4) {
            List<Point> newCorners = new ArrayList<Point>();
            Point center = ImgProcess.computePointsCenter(corners);

            List<Point> tops = new ArrayList<Point>();
            List<Point> bots = new ArrayList<Point>();
            for (int i = 0; i < corners.size(); i++) {
                Point point = corners.get(i);
                if (point.y < center.y) {
                    tops.add(point);
                } else {
                    bots.add(point);
                }
            }
            // When the two x values are equal, the earlier point becomes the left corner.
            Point tl = tops.get(0).x > tops.get(1).x ? tops.get(1) : tops.get(0);
            Point tr = tops.get(0).x > tops.get(1).x ? tops.get(0) : tops.get(1);
            Point bl = bots.get(0).x > bots.get(1).x ? bots.get(1) : bots.get(0);
            Point br = bots.get(0).x > bots.get(1).x ? bots.get(0) : bots.get(1);
            newCorners.add(tl);
            newCorners.add(tr);
            newCorners.add(br);
            newCorners.add(bl);
            corners = newCorners;
        }
        return corners;
    }

    public static boolean isHorizontal(List<Point> corners) {
        // Expects the tl, tr, br, bl order: it compares the top edge tl-tr with the left edge
        // tl-bl. The result is true only when the top edge is strictly longer, so a square gives
        // false.
        double topside = pointDistance(corners.get(0), corners.get(1));
        double leftside = pointDistance(corners.get(0), corners.get(3));
        boolean isHorizontal = true;
        if (topside > leftside) {
            isHorizontal = true;
        } else {
            isHorizontal = false;
        }
        return isHorizontal;
    }

    public static double pointDistance(Point newPoint, Point oldPoint) {
        double length = 0;
        // Euclidean distance; if either point is null the result is 0.
        if (newPoint != null && oldPoint != null) {
            length = Math.sqrt(Math.pow(newPoint.x - oldPoint.x, 2) + Math.pow(newPoint.y - oldPoint.y, 2));
        }
        return length;
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        boolean result = false;
        // Any existing file at path is deleted first, then written fresh. A null bitmap returns
        // false without touching the file.
        if (bitmap != null) {
            File outputFile = new File(path);
            if (outputFile.exists()) {
                outputFile.delete();
            }
            result = saveBitmap(bitmap, outputFile);
        }
        return result;
    }

    public static boolean saveBitmap(Bitmap bitmap, File outputFile) {
        boolean result = false;
        if (bitmap != null && outputFile != null) {
            // The stream opens in the try header, so it is closed on every path. The result
            // becomes true only when writing finishes without an IOException, and PNG output is
            // lossless whatever the quality value.
            try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static Bitmap scaleBitmap(Bitmap b, Rect rect, float newScaleValue) {
        // Cuts rect out of b and scales it by the same factor on both axes with filtering: 0.5 on
        // a 200x100 rect gives 100x50. rect must lie inside b.
        Matrix m = new Matrix();
        m.postScale(newScaleValue, newScaleValue);
        Bitmap resizeBmp = Bitmap.createBitmap(b, rect.x, rect.y, rect.width, rect.height,
                m, true);
        return resizeBmp;
    }

    /**
     * 从起点向下沿着值为0的像素扫描，遇到非0像素时尝试向左右偏移一列
     */
    public static Point scanLineH(int[][] mat, int startX, int startY) {
        // Walks down the rows from startY along cells equal to 0. On a non-zero cell it steps one
        // column left if that cell is 0, else one right. Two consecutive blocked rows end the
        // walk, and the returned point is the last column and row reached. If startY is at or
        // beyond the height, the loop does not run and the start point comes back.
        int w = mat[0].length;
        int h = mat.length;
        int count = 0;
        int x = startX;
        int y = startY;

        for (int i = startY; i < h; i++) {
            y = i;
            if (mat[i][x] != 0) {
                // The check x - 1 > 0 never steps into column 0. If column 5 is blocked at row 10
                // but column 4 is 0 there, x becomes 4 and the next row is tested in column 4.
                if (x - 1 > 0 && mat[i][x - 1] == 0) {
                    x -= 1;
                    count = 0;
                } else if (x + 1 < w && mat[i][x + 1] == 0) {
                    x += 1;
                    count = 0;
                } else if (++count > 1) {
                    break;
                }
            } else {
                count = 0;
            }
        }

        return new Point(x, y);
    }

    /**
     * 根据二维坐标计算怎是宽高
     *
     * @param points
     * @return
     */
    public static Size getSize(List<Point> points) {
        // Expects tl, tr, br, bl order. The width is the longer of the top and bottom edges: for
        // tl(0,0), tr(300,0), br(280,200), bl(20,200), the edges are 300 and 260, so the width is
        // 300, and both sides measure about 201.
        Point tl = points.get(0);
        Point tr = points.get(1);
        Point br = points.get(2);
        Point bl = points.get(3);

        double widthA = pointDistance(tr, tl);
        double widthB = pointDistance(br, bl);
        double maxWidth = Math.max(widthA, widthB);

        // compute the height of the new image, which will be the
        // maximum distance between the top-right and bottom-right
        // y-coordinates or the top-left and bottom-left y-coordinates
        double heightA = pointDistance(tr, br);
        double heightB = pointDistance(tl, bl);
        double maxHeight = Math.max(heightA, heightB);
        Size size = new Size(maxWidth, maxHeight);
        return size;
    }
}
