/*
 * Loads an image file downsampled and scaled to fit a target size, and reads QR codes from fixed
 * regions of a card bitmap with ZXing. getScaledBitmap first reads only the file bounds, then
 * calculateAspectRatio gives the fitted output size and calculateSampleSize gives the decode
 * subsampling. For QR codes, scanQRCode picks an order of region scanners, and isA3 decides which
 * KT region is tried first. Each region is cropped or enlarged into a temporary bitmap, decoded by
 * scanningImage and then recycled.
 */
package com.milera.iasnative.imgprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Hashtable;

import org.opencv.core.Rect;

public class ImageUtils {

    /**
     * @return 宽，高始终按最大边作为长边，最小边作为高边处理
     */
    public static Bitmap getScaledBitmap(String imgFile, int dst_w, int dst_h) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header for outWidth/outHeight, with no pixel memory; a size of -1 (or 0)
        // means the file could not be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgFile, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        // For a landscape source, dst_w and dst_h trade places, e.g. a 4000x3000 file with targets
        // 1200x1600 is handled as 1600x1200.
        if(options.outWidth > options.outHeight) {
            int tmp = dst_w;
            dst_w = dst_h;
            dst_h = tmp;
        }
        // xy is the size that keeps the source aspect, and it is used for the final
        // createScaledBitmap.
        int[] xy = calculateAspectRatio(options.outWidth, options.outHeight, dst_w, dst_h);
        options.inJustDecodeBounds = false;
        // Integer division, e.g. 4000x3000 against 1600x1200 gives 3000/1200 = 2. Results below 1
        // act as 1.
        // A non-positive side is taken from xy, as calculateAspectRatio derives it.
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight,
                dst_w > 0 ? dst_w : xy[0], dst_h > 0 ? dst_h : xy[1]);
        // Images wider than 1990 pixels are at least halved while decoding, even when the computed
        // sample size would keep them at full size.
        if (options.inSampleSize < 2 && options.outWidth > 1990) {
            options.inSampleSize = 2;
        }

        System.out.println("decodeFile " + options.outWidth + "," + options.outHeight);
        // On OutOfMemoryError bitmap is still null, so null is returned.
        try {
            bitmap = BitmapFactory.decodeFile(imgFile, options);
        } catch (OutOfMemoryError e) {
            System.out.println("内存爆了");
            return bitmap;
        }
        System.out.println("getScaledBitmap " + xy[0] + "," + xy[1]);
        // Scales only when the decoded bitmap is larger than both targets; otherwise the
        // subsampled bitmap is returned as decoded.
        if (bitmap.getWidth() > dst_w && bitmap.getHeight() > dst_h)
            bitmap = Bitmap.createScaledBitmap(bitmap, xy[0], xy[1], true);
        else
            System.out.println("un scale");
        return bitmap;
    }

    /**
     * Both sides non-positive keeps the source size, and one non-positive side is derived from the
     * other at the source aspect. Both positive fits inside the box: 4000x3000 into 1600x1600 has
     * ratio 1.33 > 1, so dw=1600 and dh=1600*3000/4000=1200.
     */
    public static int[] calculateAspectRatio(int src_w, int src_h, int dst_w, int dst_h) {
        int dw, dh;
        if (dst_w <=0 && dst_h <= 0) {
            dw = src_w;
            dh = src_h;
        } else if (dst_w > 0 && dst_h <= 0) {
            dh = dst_w * src_h / src_w;
            dw = dst_w;
        } else if (dst_w <= 0 && dst_h > 0) {
            dw = dst_h * src_w / src_h;
            dh = dst_h;
        } else {
            double wRatio = (double) dst_w / dst_h;
            double hRatio = (double) src_w / src_h;
            if (hRatio > wRatio) {
                dw = dst_w;
                dh = dst_w * src_h / src_w;
            } else if (hRatio < wRatio) {
                dh = dst_h;
                dw = dst_h * src_w / src_h;
            } else {
                dw = dst_w;
                dh = dst_h;
            }
        }
        return new int[] { dw, dh };
    }

    /**
     * Divides along the side where the source is relatively longer than the target, e.g. 4000x3000
     * against 1200x1200 gives 4000/1200 = 3.
     */
    public static int calculateSampleSize(int src_w, int src_h, int dst_w, int dst_h) {
        float ratio1 = (float) src_w / src_h;
        float ratio2 = (float) dst_w / dst_h;
        if (ratio1 > ratio2) {
            return src_w / dst_w;
        } else {
            return src_h / dst_h;
        }
    }

    /**
     * Type KE_TANG (1) tries the KT regions first, any other type the XT region, each then falling
     * back to the other.
     */
    public static Result scanQRCode(Bitmap b, int type) {
        Result result;
        if(type == CardRecognizer.KE_TANG) {
           result = ImageUtils.scanKTQRCode(b);
           if(result == null)
               result = ImageUtils.scanXTQRCode(b);
        } else {
           result = ImageUtils.scanXTQRCode(b);
           if(result == null)
               result = ImageUtils.scanKTQRCode(b);
        }
        return result;

    }

    /**
     * Uses two regions as OpenCV Rect (x, y, width, height). One is the top-right quarter width by
     * quarter height, enlarged 2x. The other is the top-left 60% width by 20% height, cropped.
     * When isA3 is true the top-right region is tried first. A failed region's bitmap is recycled
     * before the next one replaces it.
     */
    public static Result scanKTQRCode(Bitmap b) {
        Bitmap lb = null;
        Result result = null;
        if (isA3(b)) {
            Rect roi = new Rect((int)(b.getWidth() * 0.75), 0, (int)(b.getWidth() * 0.25), (int)(b.getHeight() * 0.25));
            lb = ImgProcess.scaleBitmap(b, roi, 2.0f);
            result = scanningImage(lb);
            if(result == null) {
                lb.recycle();
                roi = new Rect(0, 0, (int) (b.getWidth() * 0.6), (int) (b.getHeight() * 0.2));
                lb = ImgProcess.cropBitmap(b, roi);
                result = scanningImage(lb);
            }

        } else {
            Rect roi = new Rect(0, 0, (int)(b.getWidth() * 0.6), (int)(b.getHeight() * 0.2));
            lb = ImgProcess.cropBitmap(b, roi);
            result = scanningImage(lb);
            if(result == null) {
                lb.recycle();
                Rect roi1 = new Rect((int) (b.getWidth() * 0.75), 0, (int) (b.getWidth() * 0.25), (int) (b.getHeight() * 0.25));
                lb = ImgProcess.scaleBitmap(b, roi1, 2.0f);
                result = scanningImage(lb);
            }
        }
        // The last region bitmap is recycled, so only the decoded Result leaves this method.
        lb.recycle();
        return result;
    }

    public static Result scanXTQRCode(Bitmap b) {
        // Bottom-left strip: the left 60% of the width over the bottom 20% of the height.
        Rect roi = new Rect(0, (int)(b.getHeight() * 0.8), (int)(b.getWidth() * 0.6), (int)(b.getHeight() * 0.2));
        Bitmap lb = ImgProcess.cropBitmap(b, roi);
        Result result = scanningImage(lb);
        lb.recycle();
        return result;
    }

    /**
     * Copies packed ARGB pixels row by row with stride width, the layout RGBLuminanceSource
     * expects.
     */
    public static Result scanningImage(Bitmap scanBitmap) {
        if(scanBitmap == null)
            return null;
        int width = scanBitmap.getWidth();
        int height = scanBitmap.getHeight();

        int[] pixels = new int[width * height];
        scanBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return scanningImage(width, height, pixels);
    }

    /**
     * HybridBinarizer thresholds the luminance to black and white before decoding. Not-found,
     * checksum and format errors are only printed and leave result null, so callers read null as
     * no code in that region.
     */
    public static Result scanningImage(int width, int height, int[] pixels) {
        Result result = null;
        Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8"); //设置二维码内容的编码
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader qr = new QRCodeReader();
        try {
            result = qr.decode(bitmap, hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Counts black pixels in the 30x30 bottom-left corner and returns true above 35% of its 900
     * pixels, that is more than 315.
     */
    public static boolean isA3(Bitmap b) {
        if (b == null)
            return false;
        int bl_width = 30;
        int bl_height = 30;

        Bitmap b1 = ImgProcess.cropBitmap(b, 0, b.getHeight() - bl_height, bl_width, bl_height);
        double th = bl_width * bl_height * 0.35;
        if (ImgProcess.blackCount(b1) > th)
            return true;
        else
            return false;
    }
}
