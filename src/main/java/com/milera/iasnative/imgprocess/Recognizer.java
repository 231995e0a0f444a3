/*
 * Reads pen marks from a photographed answer sheet: each region is cropped, grayed, blurred and
 * binarized with OpenCV, and then black pixels (value 0 in the int grid indexed [y][x]) are
 * counted inside small probe squares. For choice and student-ID areas, black marker blocks along
 * one edge are found first, and their centers are stepped from cell to cell, re-centering on each
 * mark found. Option rows without blocks are located from a vertical border line instead.
 * recognizeTopic walks a topic's exercises and items, sends choice rects through recognizeOption
 * and saves other rects as PNG files. Each recognizer leaves its binarized image, with any shapes
 * it drew, in MMat and copies it into mBitmap, so these fields hold only the latest call's result.
 */
package com.milera.iasnative.imgprocess;

import android.graphics.Bitmap;
import android.os.Environment;

import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ChoiceResult;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.entity.Topic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Per-call image state lives in public fields, so calls on one instance overwrite each other's
 * debug images.
 */
public class Recognizer {
    /**
     * Receives MMat's pixels at the end of each recognizer. getFinalMat sets it to the binarized
     * bitmap, and recognizeOption2 sets it to the source bitmap.
     */
    public Bitmap mBitmap;
    /**
     * Binarized image of the latest call. getFinalMat converts it to four-channel BGRA after the
     * grid is read, so colored rectangles and circles can be drawn on it.
     */
    public Mat MMat;
    public Scalar RED = new Scalar(255, 0, 0);// 红色
    public Scalar Green = new Scalar(0, 255, 0);// 绿色

    public List<Bitmap> bitmaps = new ArrayList<>();

    /**
     * Scans the search box column by column for the black marker blocks and returns their centers
     *
     * @param gray The Gray mat of the image to scan
     * @param searchRect Search box range
     * @param optionWidth Option width
     * @param optionHeight Option height
     * @param optionCount Number of blocks to find before stopping
     * @return List of the block centers
     */
    private List<Point> getBlockPiecesCenter(int[][] gray, Rect searchRect,
                                             int optionWidth, int optionHeight,int optionCount) {
        // resultIndex mirrors result.size(). colorNum 0 is the black value the probe looks for.
        List<Point> result = new ArrayList<>();
        int resultIndex = 0;
        int colorNum = 0;
        Rect realSearchRect = searchRect.clone();

        // Bounds are clamped to the grid only on the far side. Grid rows are y and columns are x.
        int startX = realSearchRect.x, endX = startX + realSearchRect.width;
        int startY = realSearchRect.y, endY = startY + realSearchRect.height;
        endX = Math.min(endX, gray[0].length);
        endY = Math.min(endY, gray.length);

        int filterH = optionHeight + 4;
        int filterW = optionWidth + 4;

        // A candidate block must hold between 0.9 and 1.5 times an option's area in black pixels,
        // and a probe fires after a vertical black run of ceil(2/3 × optionHeight). For example,
        // optionHeight 12 and optionWidth 20 give minCount 216, maxCount 360 and filterNum 8.
        int maxCount = (int) (optionHeight * optionWidth * 1.5);
        int minCount = (int) (optionHeight * optionWidth * 0.9);
        int filterNum = (int) Math.ceil(optionHeight * 2 / 3.0);

        int x = startX;
        while (x < endX) {
            int count = 0;
            int y = startY;

            while (y < endY) {
                // count holds the length of the current black run in this column. Any non-black
                // pixel resets it below.
                if (gray[y][x] == 0) {
                    count++;
                    if (count != filterNum) {
                        y++;
                        continue;
                    }
                    // The probe is an optionHeight/2 square centered half an option width right of
                    // the column, at the run's last pixel. With optionHeight 12 and optionWidth
                    // 20, a run ending at x 100, y 50 gives a 6×6 probe whose top-left is (107,
                    // 47).
                    Point tl = new Point(x + optionWidth / 2, y);
                    tl.x -= optionHeight / 2 / 2;
                    tl.y -= optionHeight / 2 / 2;

                    Rect scanRect = new Rect(
                            tl, new Size(optionHeight / 2, optionHeight / 2)
                    );
                    List<Point> points = ImgProcess.scanColorZone(
                            gray, colorNum, scanRect, filterW, filterH, 2);

                    // Point counts outside the size window are treated as text, noise or merged
                    // shapes rather than a marker block.
                    if (points.size() > minCount && points.size() < maxCount) {
                        Point blockCenter = ImgProcess.computePointsCenter(points);
                        // Centers closer than a quarter option height to the search box's top or
                        // bottom edge are ignored as cut-off blocks.
                        if (blockCenter.y - startY > optionHeight / 4
                                && endY - blockCenter.y > optionHeight / 4) {
                            if (resultIndex > 0) {
                                // A center less than one option width right of the previous block
                                // is taken as that block seen again and is dropped.
                                if (blockCenter.x - result.get(resultIndex - 1).x > optionWidth) {
                                    // A vertical jump of more than 1.5 option heights between
                                    // neighbors is treated as too much tilt. The partial list is
                                    // returned, so callers that compare its size with the expected
                                    // count throw.
                                    if (Math.abs(blockCenter.y - result.get(resultIndex - 1).y)
                                            > (int) (optionHeight * 1.5)) {
                                        System.out.println("倾斜太厉害了,重拍吧");
                                        return result;
                                    }
                                    result.add(blockCenter);
                                    System.out.println("黑块" + resultIndex + "=" + result.get(resultIndex));
                                    resultIndex++;
                                    // Skipping an option width, plus the 4 below, keeps the next
                                    // columns from hitting the same block.
                                    x += optionWidth;
                                }
                            } else {
                                result.add(blockCenter);
                                System.out.println("黑块" + resultIndex + "=" + result.get(resultIndex));
                                resultIndex++;
                                x += optionWidth;
                            }
                        }
                    }
                    // After any probe the column ends, so each column is probed at most once, at
                    // its first run that reaches filterNum.
                    x += 4;
                    break;
                }
                count = 0;
                y++;
            }
            // Scanning stops as soon as optionCount blocks are found. Otherwise it runs to endX
            // and may return fewer.
            if (resultIndex == optionCount) {
                break;
            }
            x++;
        }
        return result;
    }

	/**
	 * Returns the binarized image as a grid indexed [y][x], where the callers treat 0 as ink. With
	 * AdaptiveThreshold false, blockSize is used as the fixed threshold value rather than as the
	 * adaptive block size.
	 */
	public int[][] getFinalMat(Bitmap bmp, Rect roi, int blurSize,
			int blockSize, boolean AdaptiveThreshold) {
		// With a roi, grid coordinates are relative to the crop's top-left corner, so callers must
		// give later rects in crop coordinates.
		Bitmap resultBitmap = roi == null ? Bitmap.createBitmap(bmp, 0, 0,
				bmp.getWidth(), bmp.getHeight()) : Bitmap.createBitmap(bmp,
				roi.x, roi.y, roi.width, roi.height);
		Mat mat_src = new Mat();
		Utils.bitmapToMat(resultBitmap, mat_src);
		int rows = mat_src.rows();
		int cols = mat_src.cols();
		System.out.println("rows:" + rows + "--cols:" + cols);
		Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGR2GRAY, 1);
		ImgProcess.blur(mat_src, blurSize);
		if (AdaptiveThreshold) {
			ImgProcess.adaptiveThreshold(mat_src, mat_src, blockSize); // 自适应阈值化
		} else {
			Imgproc.threshold(mat_src, mat_src, blockSize, 255,
					Imgproc.THRESH_BINARY);// 二值化
		}
		 // Without a roi, the binarized pixels go into a new bitmap of bmp's size and config
		 // instead of the full-size copy created above.
		 if (roi == null) {
			 resultBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
		 }
		Utils.matToBitmap(mat_src, resultBitmap);
		int[][] gray = ImgProcess.getBmpMat(resultBitmap);
		// MMat and mBitmap are replaced on every call, discarding whatever an earlier recognizer
		// drew.
		MMat = mat_src;
		mBitmap = resultBitmap;
		// The grid has already been read, so converting MMat to BGRA here only affects the
		// drawable debug image.
		Imgproc.cvtColor(MMat, MMat, Imgproc.COLOR_GRAY2BGRA, 4);
		return gray;
	}
    
    /**
     * Same pipeline as the five-argument overload, with adaptive thresholding always on.
     */
    public int[][] getFinalMat(Bitmap bmp, Rect roi, int blurSize,
                                int blockSize) {
        Bitmap resultBitmap = roi == null ? Bitmap.createBitmap(bmp, 0, 0,
                bmp.getWidth(), bmp.getHeight()) : Bitmap.createBitmap(bmp,
                roi.x, roi.y, roi.width, roi.height);
        Mat mat_src = new Mat();
        Utils.bitmapToMat(resultBitmap, mat_src);
        int rows = mat_src.rows();
        int cols = mat_src.cols();
        System.out.println("rows:" + rows + "--cols:" + cols);
        Imgproc.cvtColor(mat_src, mat_src, Imgproc.COLOR_BGR2GRAY, 1);
        ImgProcess.blur(mat_src, blurSize);
        ImgProcess.adaptiveThreshold(mat_src, mat_src, blockSize);
        if (roi == null) {
            resultBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        }
        Utils.matToBitmap(mat_src, resultBitmap);
        int[][] gray = ImgProcess.getBmpMat(resultBitmap);
        MMat = mat_src;
        mBitmap = resultBitmap;
        Imgproc.cvtColor(MMat, MMat, Imgproc.COLOR_GRAY2BGRA, 4);
        return gray;
    }

    /**
     * 识别被涂选的选项，返回其序号
     */
    public List<Integer> recognizeOption(Bitmap bmp, int optionWidth, int optionHeight, int optionNum) {
        // This first pass (blur 2, block 35) is used only to find the left border line of the
        // option row.
        int[][] gray = getFinalMat(bmp, null, 2, 35);
        Point tl = new Point();
        int width = gray[0].length;
        int height = gray.length;
        boolean isFoundLine = false;
        int filterNum = optionHeight + 4;
        List<Integer> ids = new ArrayList<Integer>();
        System.out.println("filterNum = " + filterNum);
        // Columns are scanned left to right from row 2. At a column's second black pixel (white
        // pixels do not reset count), the extent from scanLineH is measured. A length of at least
        // optionHeight + 4 marks the border, whose top-left becomes (x, y - 2).
        for (int x = 0; x < width; x++) {
            int count = 0;
            for (int y = 2; y < height; y++) {
                if (gray[y][x] == 0) {
                    count++;
                    if (count == 2) {
                        Point result = ImgProcess.scanLineH(gray, x, y);
                        if ((result.y - y + 2) >= filterNum) {
                            System.out.println("长度=" + (result.y - y + 2));
                            System.out.println("竖线找到了----" + result);
                            tl = new Point(x, y - 2);
                            isFoundLine = true;
                            break;
                        } else {
                            count = 0;
                        }
                    }
                } else {
                    // A column is abandoned once fewer than filterNum rows remain below a white
                    // pixel, since no long enough line could start there.
                    if (height - y < filterNum) {
                        break;
                    }
                }
            }
            if (isFoundLine) {
                break;
            }
        }
        if (isFoundLine) {
            // The image is binarized again with blur 3 and block 31 for the fill check,
            // overwriting MMat and mBitmap. The grid size is unchanged because the same bitmap is
            // used.
            gray = getFinalMat(bmp, null, 3, 31);
            int scanWidth = optionWidth;
            int scanHeight;
            // Each option cell spans the whole image height, or optionHeight + 5 when the image is
            // shorter than that.
            if (height < optionHeight + 5) {
                scanHeight = optionHeight + 5;
            } else {
                scanHeight = height;
            }
            // Cells sit side by side from the border, one option width apart: cell a starts at
            // tl.x + a × optionWidth.
            for (int a = 0; a < optionNum; a++) {
                Rect scanRect = new Rect((int) tl.x + a * scanWidth, (int) tl.y,
                        optionWidth, scanHeight);
                List<Point> points = ImgProcess.scanColorZone(gray, 0, scanRect, optionWidth, scanHeight, 0);
                // A cell counts as chosen when its black pixels exceed 80% of one option's area;
                // for example, 20×12 options need more than 192. Several cells can be chosen. An
                // empty list means none were marked or no border line was found.
                if (points.size() > optionWidth * optionHeight * 0.8) {
                    ids.add(a);
                    System.out.println("选了=" + a);
                }
                System.out.println("选项" + a + "=" + points.size());
            }
        }
        Utils.matToBitmap(MMat, mBitmap);
        return ids;
    }

    /**
     * Finds the option row in srcBitmap by a contour search, then crops tightly around it and
     * passes the crop to recognizeOption for the fill check.
     */
    public List<Integer> recognizeOption2(Bitmap srcBitmap, int optionWidth,
                                           int optionHeight, int optionNum) {
        List<Integer> ids = new ArrayList<Integer>();
        Mat src = new Mat();
        Utils.bitmapToMat(srcBitmap, src);
        Imgproc.cvtColor(src, src, Imgproc.COLOR_BGRA2GRAY, 1);
        ImgProcess.blur(src, 2);
        Mat dst = src.clone();
        Imgproc.adaptiveThreshold(src, dst, 255,
                Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 113,
                6); // 自适应阈值化
        // This is the area window for the contour of the whole row of optionNum cells. For
        // example, 4 cells of 20×12 give 768 to 1920 pixels.
        int option_area_min = (int) (optionNum * optionHeight*optionWidth*0.8);
        int option_area_max = optionNum * optionHeight * optionWidth * 2;
        MatOfPoint points = null;
        long start = System.currentTimeMillis();
        // Adaptive block sizes 35, 45, 55, 65 and 75 are tried in turn (all odd, as OpenCV
        // requires), stopping at the first that yields a contour in the window.
        for (int i = 0; i < 5; i++) {
            Imgproc.adaptiveThreshold(src, dst, 255,
                    Imgproc.ADAPTIVE_THRESH_MEAN_C,
                    Imgproc.THRESH_BINARY, i * 10 + 35, 6); // 自适应阈值化

            points = ImgProcess.findOptionFourCorners(dst, option_area_min, option_area_max);
            if (points != null) {
                System.out.println("adaptiveThreshold亮度=" + (i + 1));
                break;
            }
        }
        // If none of them works, fixed thresholds from 155 to 200 in steps of 5 are tried.
        if (points == null) {
            for (int i = 0; i < 10; i++) {
                Imgproc.threshold(src, dst, i * 5 + 155, 255,
                        Imgproc.THRESH_BINARY);// 二值化
                points = ImgProcess.findOptionFourCorners(dst, option_area_min, option_area_max);
                if (points != null) {
                    System.out.println("threshold亮度=" + (i + 1));
                    break;
                }
            }
        }

        System.out.println("耗时:" + (System.currentTimeMillis() - start));

        // If no contour is found, the single-channel threshold image is what gets copied into
        // srcBitmap below.
        MMat = dst;
        mBitmap = srcBitmap;
        if (points != null) {
            // The bounding box grows by 2 pixels up and left and by 4 in height and width, clamped
            // to the bitmap. For example, x 10, y 5, 100×30 in a 200×60 bitmap becomes x 8, y 3,
            // 104×34.
            Rect re = Imgproc.boundingRect(points);
            re.y = Math.max(0, re.y - 2);
            re.height = srcBitmap.getHeight() > re.y + re.height + 4 ? re.height + 4 : srcBitmap.getHeight() - re.y;
            re.x = Math.max(0, re.x - 2);
            re.width = srcBitmap.getWidth() > re.x + re.width + 4 ? re.width + 4 : srcBitmap.getWidth() - re.x;
            System.out.println(points.toList().size());
            Bitmap resultBitmap = ImgProcess.cropBitmap(srcBitmap, re);
            // recognizeOption replaces MMat and mBitmap with the crop's images, so the copy below
            // then writes into the cropped result bitmap.
            ids = recognizeOption(resultBitmap, optionWidth, optionHeight, optionNum);
        }
        Utils.matToBitmap(MMat, mBitmap);
        System.out.println("recognizeOption200066");
        return ids;

    }

    public List<Integer> recognizeOption(Bitmap srcBitmap, Rect rect,
                                           int optionWidth, int optionHeight, int optionNum) {
        // 向四周扩大选项区域后再裁剪识别
        Rect optionRect = rect.clone();
        // The rect is widened 10 pixels above, 18 below and 5 on each side, leaving room for the
        // contour search and the border line.
        optionRect.y -= 10;
        optionRect.height += 28;
        optionRect.x -= 5;
        optionRect.width += 10;
        Bitmap bitmap = ImgProcess.cropBitmap(srcBitmap, optionRect);
        List<Integer> ids = recognizeOption2(bitmap, optionWidth, optionHeight,
                optionNum);
        return ids;

    }

    /**
     * 识别选择题答案
     */
    public List<ChoiceResult> recognizeChoice(Bitmap bitmap, Choice choice) {
        System.out.println("--31");
        // Coordinates from here on are relative to choice.rect, so blockPiecesRect must be given
        // in that space.
        int[][] gray = getFinalMat(bitmap, choice.rect, 3, 31);
        List<Point> arrayPoints = getBlockPiecesCenter(gray,
                choice.blockPiecesRect, choice.optionWidth, choice.optionHeight,choice.optionCount);
        // Every column needs its block. A missed or tilted block aborts the whole choice area with
        // an exception.
        if (arrayPoints.size() != choice.optionCount) {
            throw new RuntimeException();
        }

		// This is the distance from a block center to the center of the first option row below it:
		// half an option height, the configured gap, then another half. For example, optionHeight
		// 12 and gap 8 give 6 + 8 + 6 = 20.
		int blockPieceOptionSpace = choice.optionHeight / 2
				+ choice.blockPieceOptionSpace + choice.optionHeight / 2;
		Point[] tl = new Point[choice.optionCount];
		for (int i = 0; i < arrayPoints.size(); i++) {
			// The block center objects are reused and moved in place.
			tl[i] = arrayPoints.get(i);
			tl[i].y = arrayPoints.get(i).y + blockPieceOptionSpace;
		}
		return recognizeChoiceItem(gray, choice, tl);
	}

    /**
     * 识别每个选择题选项
     */
    private List<ChoiceResult> recognizeChoiceItem(int[][] gray,
                                                   Choice choice, Point[] arrayPoints) {
        Imgproc.rectangle(MMat, choice.blockPiecesRect.tl(), choice.blockPiecesRect.br(),
                RED, 1);
        List<ChoiceResult> items = new ArrayList<ChoiceResult>();
        int[] areas = new int[choice.optionCount];
        int index = 0;
        int itemId = 1;
        // itemOptionNum is the options per question, and pageNum is the number of option rows. For
        // example, optionCount 20, itemCount 5 and total 23 give 4 options per question and
        // ceil(92/20) = 5 rows.
        int itemOptionNum = choice.optionCount / choice.itemCount;
        int pageNum = (int) Math.ceil(choice.total * itemOptionNum * 1.0
                / choice.optionCount);
        int optioncolor = 0;
        int optionSpace = choice.optionHeight + choice.optionVSpace;
        for (int c = 0; c < pageNum; c++) {
            for (int i = 0; i < arrayPoints.length; i++) {
                double x = arrayPoints[i].x, y = arrayPoints[i].y;
                int optionCoreWidth = choice.optionHeight;
                int optionCoreHeight = choice.optionHeight;
                // optionTopLeft is the same object as arrayPoints[i], so it is shifted in place. x
                // and y above keep the original center for the fallback.
                Point optionTopLeft = arrayPoints[i];
                optionTopLeft.x -= optionCoreWidth / 2;
                optionTopLeft.y -= optionCoreHeight / 2;
                Rect scanRect = new Rect(optionTopLeft, new Size(optionCoreWidth,
                        optionCoreHeight));
                List<Point> points = ImgProcess.scanColorZone(gray, optioncolor, scanRect,
                        choice.optionWidth + 6, choice.optionHeight + 6, 3);
                Point center = ImgProcess.computePointsCenter(points);
                arrayPoints[i] = center;
                // The next row is probed one optionHeight + optionVSpace below the measured mark
                // center, which corrects drift row by row. A center with a zero coordinate counts
                // as not found, and the previous probe center is stepped instead.
                if (arrayPoints[i].x != 0.0 && arrayPoints[i].y != 0.0) {
                    arrayPoints[i] = new Point(arrayPoints[i].x, arrayPoints[i].y
                            + optionSpace);
                } else {
                    arrayPoints[i] = new Point(x, y + optionSpace);
                }
                areas[i] = points.size();
                Imgproc.rectangle(MMat, scanRect.tl(), scanRect.br(), RED, 2);
                // index counts every cell scanned. In the last row, scanning stops once total ×
                // itemOptionNum cells are done, so the remaining areas entries keep the previous
                // row's counts.
                if (++index == (choice.total * itemOptionNum)) {
                    break;
                }
            }
            // Each consecutive group of itemOptionNum cells becomes one question, numbered on from
            // the previous row.
            for (int i = 0; i < areas.length; i += itemOptionNum) {
                ChoiceResult ci = new ChoiceResult();
                ci.id = itemId;
                ci.area = choice.optionHeight
                        * choice.optionWidth;
                // minArea is 85% of one option's area and is passed to ChoiceResult alongside the
                // raw counts.
                ci.minArea = (int) (choice.optionHeight
                        * choice.optionWidth * 0.85);
                int[] optionsA = new int[itemOptionNum];
                for (int j = 0; j < optionsA.length; j++) {
                    optionsA[j] = areas[i + j];
                }
                ci.areas = optionsA;
                items.add(ci);
                // Stopping at total keeps the stale counts of a partial last row from producing
                // extra questions. In the example above, the fifth row yields questions 21 to 23
                // from its first 12 cells.
                if (itemId == choice.total) {
                    break;
                }
                itemId++;
            }
        }
        Utils.matToBitmap(MMat, mBitmap);
        return items;
    }

    /**
     * Builds one ExerciseAnswer per exercise that has items. Choice-type items (types 1, 6, 7 and
     * 8) get the IDs of their marked options, and every other item gets each rect saved as a PNG
     * under ias/temp on external storage.
     */
    public List<Result.ExerciseAnswer> recognizeTopic(Bitmap bitmap, Topic mTopic) {
        List<Result.ExerciseAnswer> result = new ArrayList<Result.ExerciseAnswer>();
        String dirname = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/ias/temp/";
        File storeDirectory = new File(dirname);
        if (!storeDirectory.exists()) {
            storeDirectory.mkdirs();
        }
        List<Exercise> exercises = mTopic.exercise;
        int exerciseSize = exercises.size();
        for (int i = 0; i < exerciseSize; i++) {
            Exercise exercise = exercises.get(i);
            List<Item> items = exercise.item;
            Result.ExerciseAnswer es = new Result.ExerciseAnswer(exercise.id, exercise.type, exercise.num);
            int itemSize = items.size();
            for (int j = 0; j < itemSize; j++) {
                Item item = items.get(j);
                Result.ItemAnswer is = new Result.ItemAnswer(item.id, item.type, item.num);
                List<Rect> rects = item.rects;
                List<Integer> subjectives = item.subjectives;
                if (rects.size() > 0) {
                    for (int a = 0; a < rects.size(); a++) {
                        Rect rect = rects.get(a);
                        if (item.type == 1 || item.type == 6
                                || item.type == 7 || item.type == 8) {// 选择题识别
                            System.out.println("第" + exercise.num + "-" + item.num + "题");
                            is.optionsnum = item.optionsnum;
                            // The returned positions index item.optionsIDs, so that list needs at
                            // least item.optionsnum entries. An empty list throws after
                            // recognition.
                            List<Integer> index = recognizeOption(bitmap, rect, mTopic.optionWidth,
                                    mTopic.optionHeight, item.optionsnum);
                            if (item.optionsIDs.size() <= 0) {
                                throw new RuntimeException();
                            }
                            is.optionsIDs = item.optionsIDs;
                            for (int k = 0; k < index.size(); k++) {
                                is.option.add(item.optionsIDs.get(index.get(k).intValue()));
                            }
                        } else {// 非选择题做图片截取处理
                            Bitmap resultBitmap = ImgProcess.cropBitmap(bitmap, rect);
                            String imagename = System.currentTimeMillis() + ".png";
                            File savefile = new File(dirname + imagename);
                            ImgProcess.saveBitmap(resultBitmap, savefile);
                            Result.SubjectiveAnswer subjectiveAnswer = new Result.SubjectiveAnswer();
                            subjectiveAnswer.answer = "file://" + savefile.getAbsolutePath();
                            // subjectives is read at the rect's index, so it needs one entry per
                            // rect.
                            subjectiveAnswer.subjectiveID = subjectives.get(a);
                            is.answers.add(subjectiveAnswer);
                            System.out.println(savefile.getAbsolutePath());
                        }
                    }
                } else {
                    // An item with no rects but with item.rect set is rejected with an exception.
                    if (item.rect != null) {// 选择题识别
                        throw new RuntimeException();
                    }
                }
                es.items.add(is);
            }
            // Exercises with no items are left out of the result.
            if (es.items.size() > 0) {
                result.add(es);
            }
        }
        return result;
    }

    /**
     * 识别学号,返回被识别出的学号的结果字符串
     */
    public String recognizeStudentIDH(Bitmap bitmap,
                                      StudentIDInfo studentidInfo) {
		// This layout has one marker block per digit column, with ten bubbles stacked above each
		// block.
		int[][] gray = getFinalMat(bitmap, studentidInfo.rect, 3, 33);
		Imgproc.rectangle(MMat, studentidInfo.blockPiecesRect.tl(), studentidInfo.blockPiecesRect.br(),
				RED, 1);
		List<Point> arrayPoints = getBlockPiecesCenter(gray,
				studentidInfo.blockPiecesRect, studentidInfo.optionWidth,
				studentidInfo.optionHeight,studentidInfo.total);
		int blockPieceOptionSpace = studentidInfo.optionHeight / 2
				+ studentidInfo.blockPieceOptionSpace + studentidInfo.optionHeight / 2;
		if (arrayPoints.size() != studentidInfo.total) {
			throw new RuntimeException();
		}
		Point[] tl = new Point[studentidInfo.total];
		for (int i = 0; i < arrayPoints.size(); i++) {
			tl[i] = arrayPoints.get(i);
			// The options lie above the blocks here, so the offset is subtracted and later rows
			// are stepped upward.
			tl[i].y = arrayPoints.get(i).y - blockPieceOptionSpace;
		}

		int optionVSpace = studentidInfo.optionHeight + studentidInfo.optionVSpace;
		int color = 0;
		List<int[]> optionAreaLine = new ArrayList<int[]>();
		// For each digit column, ten bubbles are scanned from the one nearest the block upward,
		// re-centering on each mark as recognizeChoiceItem does.
		for (int c = 0; c < tl.length; c++) {
			System.out.println(tl[c]);
			int[] optionAreas = new int[10];
			for (int i = 0; i < 10; i++) {
				Imgproc.circle(MMat, tl[c], 2, Green,
						2);
				// 设置选项使用区域
				double x = tl[c].x, y = tl[c].y;
				// 核心区间长宽高
				int optionCoreWidth = studentidInfo.optionHeight;
				int optionCoreHeight = studentidInfo.optionHeight;
				Point optionTopLeft = tl[c];
				optionTopLeft.x -= optionCoreWidth / 2;
				optionTopLeft.y -= optionCoreHeight / 2;
				Rect scanRect = new Rect(optionTopLeft, new Size(optionCoreWidth,
						optionCoreHeight));
				List<Point> optionPoints = ImgProcess.scanColorZone(gray, color, scanRect,
						studentidInfo.optionWidth + 6, studentidInfo.optionHeight + 6,
						3);
				Point center = ImgProcess.computePointsCenter(optionPoints);
				tl[c] = center;
				if (tl[c].x != 0.0 && tl[c].y != 0.0) {
					tl[c] = new Point(tl[c].x, tl[c].y - optionVSpace);
				} else {
					tl[c] = new Point(x, y - optionVSpace);
				}
				optionAreas[i] = optionPoints.size();
			}
			optionAreaLine.add(optionAreas);
		}
		String studentID = "";
		for (int i = 0; i < optionAreaLine.size(); i++) {
			int[] optionAreas = optionAreaLine.get(i);
			int maxCount = 0;
			int maxIndex = -1;

			int minCount = (int) (studentidInfo.optionHeight
					* studentidInfo.optionWidth * 0.9);
			for (int a = 0; a < optionAreas.length; a++) {
				System.out.println((i + 1) + ". " + optionAreas[a]);
				// The densest bubble above 90% of an option's area wins, and ties go to the one
				// scanned first. Because scanning ran upward, scan index a maps to digit 9 - a.
				// For example, with 20×12 options, counts of 30 and 250 at a = 0 and 1 give digit
				// 8 if no later bubble beats 250.
				if (optionAreas[a] > maxCount && optionAreas[a] > minCount) {
					maxCount = optionAreas[a];
					maxIndex = 9 - a;
				}
			}
			// A column with no qualifying bubble adds no digit, so the result can be shorter than
			// total, or empty.
			if (maxIndex >= 0) {
				studentID += maxIndex;
			}
			System.out.println((i + 1) + ".max = " + maxIndex);
		}

        Utils.matToBitmap(MMat, mBitmap);
        System.out.println("studentID = " + studentID);
        return studentID;
    }

    /**
     * 识别学号,返回被识别出的学号的结果字符串
     */
    public String recognizeStudentIDV(Bitmap bitmap,
                                      StudentIDInfo studentidInfo) {
        // The layout is turned sideways: ten marker blocks, one per digit value, with
        // studentidInfo.total rows of bubbles above them, one row per digit position.
        int[][] gray = getFinalMat(bitmap, studentidInfo.rect, 3, 33);
        Imgproc.rectangle(MMat, studentidInfo.blockPiecesRect.tl(), studentidInfo.blockPiecesRect.br(),
                RED, 1);
        List<Point> bCenters = getBlockPiecesCenter(gray,
                studentidInfo.blockPiecesRect, studentidInfo.optionWidth,
                studentidInfo.optionHeight, 10);
        int blockPieceOptionSpace = studentidInfo.optionHeight / 2
                + studentidInfo.blockPieceOptionSpace + studentidInfo.optionHeight / 2;
        // All ten blocks are required; finding fewer throws.
        if (bCenters.size() != 10) {
            throw new RuntimeException();
        }
        Point[] tl = new Point[10];
        for (int i = 0; i < bCenters.size(); i++) {
            tl[i] = bCenters.get(i);
            tl[i].y = bCenters.get(i).y - blockPieceOptionSpace;
        }

        int optionVSpace = studentidInfo.optionHeight + studentidInfo.optionVSpace;
        int color = 0;
        List<int[]> optionAreaLine = new ArrayList<int[]>();

        // Each pass scans one row across all ten columns, then moves every probe point up by one
        // option pitch.
        for (int c = 0; c < studentidInfo.total; c++) {
            int[] optionAreas = new int[10];
            for (int i = 0; i < tl.length; i++) {
                System.out.println(tl[i]);
                Imgproc.circle(MMat, tl[i], 2, Green,
                        2);
                // 设置选项使用区域
                double x = tl[i].x, y = tl[i].y;
                // 核心区间长宽高
                int optionCoreWidth = studentidInfo.optionHeight;
                int optionCoreHeight = studentidInfo.optionHeight;
                Point optionTopLeft = tl[i];
                optionTopLeft.x -= optionCoreWidth / 2;
                optionTopLeft.y -= optionCoreHeight / 2;
                Rect scanRect = new Rect(optionTopLeft, new Size(optionCoreWidth,
                        optionCoreHeight));
                List<Point> optionPoints = ImgProcess.scanColorZone(gray, color, scanRect,
                        studentidInfo.optionWidth + 6, studentidInfo.optionHeight + 6,
                        3);
                Point center = ImgProcess.computePointsCenter(optionPoints);
                tl[i] = center;
                if (tl[i].x != 0.0 && tl[i].y != 0.0) {
                    tl[i] = new Point(tl[i].x, tl[i].y - optionVSpace);
                } else {
                    tl[i] = new Point(x, y - optionVSpace);
                }
                optionAreas[i] = optionPoints.size();
            }
            optionAreaLine.add(optionAreas);
        }
        String studentID = "";
        // Rows were scanned bottom-up, so they are read in reverse to put the top row's digit
        // first. Here the digit is the column index itself.
        for (int i = optionAreaLine.size() - 1; i >= 0; i--) {
            int[] optionAreas = optionAreaLine.get(i);
            int maxCount = 0;
            int maxIndex = -1;
            int minCount = (int) (studentidInfo.optionHeight
                    * studentidInfo.optionWidth * 0.9);
            for (int a = 0; a < optionAreas.length; a++) {
                System.out.println((i + 1) + ". " + optionAreas[a]);
                if (optionAreas[a] > maxCount && optionAreas[a] > minCount) {
                    maxCount = optionAreas[a];
                    maxIndex = a;
                }
            }
            if (maxIndex >= 0) {
                studentID += maxIndex;
            }
            System.out.println((i + 1) + ".max = " + maxIndex);
        }

        Utils.matToBitmap(MMat, mBitmap);
        System.out.println("studentID = " + studentID);
        return studentID;
    }
}
