/*
 * Recognizes a photographed answer card and reports a JSON result or a numbered error through
 * RecognizerCallback. The image is loaded or converted and corrected to a 1200x1800 frame. It is
 * checked by corner darkness and flipped if upside down. Its QR code is then read for the card
 * number and owner. The card layout is then fetched asynchronously from host, and the student ID,
 * choice answers and subjective topics are read from the image. State is carried between steps in
 * the fields image, cardnum, from, ssk, host, corners and extra, and image is recycled once any
 * result or error is sent.
 */
package com.milera.iasnative.imgprocess;

import android.content.Context;
import android.graphics.Bitmap;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.zxing.Result;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ChoiceResult;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.RecognizerCallback;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class CardRecognizer {

    /**
     * The belong values, from the QR code or the server layout, are compared with from. Any other
     * belong value gives error 10.
     */
    public static final int XUE_TANG = 2;
    public static final int KE_TANG = 1;

    /**
     * The highest recognizerNo this recognizer accepts. A layout reporting a larger number is
     * rejected with error 8.
     */
    public static final int NO = 1001;

    private RecognizerCallback recognizerCallback;
    /**
     * Optional object from the server reply, copied into cardInfo under "extra" when non-null.
     */
    private JSONObject extra;
    private Context context;
    private Bitmap image;
    /**
     * The QR card number decides where the belong check happens (above 7044 or not) and which
     * student-ID reader runs (below 352 or not).
     */
    private int cardnum;
    /**
     * Overwritten from args[1] on each recognize call and sent as a query parameter. recognizeMat
     * uses whatever value is current.
     */
    private String ssk = "YOUR_SSK";

    /**
     * The kind of card the caller expects. It is set from args[3], falls back to KE_TANG, and is
     * also passed to the QR scanner.
     */
    private int from = KE_TANG;
	private String host = "http://card-service.example";
    /**
     * Black-pixel counts of the four corner squares, in top-left, top-right, bottom-right,
     * bottom-left order.
     */
    private List<Integer> corners = new ArrayList<Integer>();

    public CardRecognizer(Context context) {
        extra = null;
        this.context = context;
    }

    public RecognizerCallback getRecognizerCallback() {
        return recognizerCallback;
    }

    public void setRecognizerCallback(RecognizerCallback recognizerCallback) {
        this.recognizerCallback = recognizerCallback;
    }

    /**
     * Expects args as [image path, ssk, optional host, optional from]. A missing path or ssk gives
     * error 1, while a missing or empty host, or a missing from, falls back to its default.
     */
    public void recognize(JSONArray args) {

        String bmpPath;
        try {
            bmpPath = args.getString(0);
            ssk = args.getString(1);
            System.out.println("bmpPath = " + bmpPath);
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(1, "参数错误");
            return;
        }

        //host
        try {
            host = args.getString(2);
            if (null == host || host.isEmpty()) {
                host = "http://card-service.example";
            }
        } catch (JSONException e1) {
            host = "http://card-service.example";
        }

        //FROM
        try {
            from = args.getInt(3);
        } catch (JSONException e) {
            from = KE_TANG;
        }

        // The file is loaded scaled to fit 1500x2000. A null result is reported as error 2.
        image = ImageUtils.getScaledBitmap(bmpPath, 1500, 2000);

        if (image == null) {
            sendError(2, "未找到图片文件");
            return;
        } else {
            Size cardsize = new Size(1200, 1800);
            // Later corner, QR and layout steps assume this 1200x1800 frame, so a failed
            // correction stops here with error 3.
            image = ImgProcess.correctionBySquare(image, cardsize);//校正
            if(null == image) {
                sendError(3, "无法校正图片");
                return;
            }

            // Counts black pixels in a 30x30 square at each corner. Unless some corner has more
            // than 315, the image is not accepted as a card.
            corners = getCornersBlackCount(image, 30);
            if(!isCard(315)) {
                sendError(3, "无法校正图片");
                return;
            }
            image = overturnCorrection(image);

            //二维码
            Result rawResult = ImageUtils.scanQRCode(image, from);
            if( rawResult == null){
                sendError(4, "未能识别二维码");
                return;
            } else {
                if (rawResult.getText() == null) {
                    sendError(4, "未能识别二维码");
                    return;
                }
                System.out.println("二维码信息：" + rawResult.getText());
                try {
                    JSONArray jsonArray = new JSONArray(rawResult.getText());
                    // The QR text must be a JSON array of [cardnum, belong]. Anything else throws
                    // JSONException and gives error 5.
                    int belong = jsonArray.getInt(1);
                    cardnum = jsonArray.getInt(0);

                    // Only cards numbered above 7044 are checked against from here. Lower numbers
                    // are checked after the server reply, using the layout's belong field.
                    if(cardnum > 7044 && belong != from){
                        if(belong == KE_TANG){
                            sendError(11, "无法识别课堂答题卡");
                        }else if (belong == XUE_TANG) {
                            sendError(12, "无法识别学堂答题卡");
                        }else{
                            sendError(10, "无法识别未知答题卡");
                        }
                        return;
                    }
                } catch (JSONException e) {
                    sendError(5, "获取答题卡号失败");
                    e.printStackTrace();
                    return;
                }

                // Processing continues asynchronously, and the result or error arrives later from
                // the AJAX callback.
                requestCardCode(cardnum); //获取答题卡码
            }
        }
    }

    /**
     * Returns true as soon as any corner count exceeds value. An empty corners list gives false.
     */
    private boolean isCard(int value) {
        boolean bool = false;
        for (int i = 0; i < corners.size(); i++) {
            if (corners.get(i) > value) {
                bool = true;
                return bool;
            }
        }
        return bool;
    }

    /**
     * Each crop starts at width or height minus length, so the image must be at least length
     * pixels in each dimension.
     */
    private List<Integer> getCornersBlackCount(Bitmap img, int length) {
        List<Integer> result = new ArrayList();
        Bitmap topLeft = ImgProcess.cropBitmap(img, 0, 0, length, length);
        Bitmap topRight = ImgProcess.cropBitmap(img, img.getWidth() - length, 0, length, length);
        Bitmap bottomRight = ImgProcess.cropBitmap(img, img.getWidth() - length, img.getHeight() - length, length, length);
        Bitmap bottomLeft = ImgProcess.cropBitmap(img, 0, img.getHeight() - length, length, length);
        result.add(Integer.valueOf(ImgProcess.blackCount(topLeft)));
        result.add(Integer.valueOf(ImgProcess.blackCount(topRight)));
        result.add(Integer.valueOf(ImgProcess.blackCount(bottomRight)));
        result.add(Integer.valueOf(ImgProcess.blackCount(bottomLeft)));
        return result;
    }

    /**
     * Rotates 180 degrees when a top corner holds the largest count. For example, [10, 400, 20, 5]
     * has its maximum at top-right and is flipped, while [10, 20, 400, 5] is left as is. A tie
     * between a top and a bottom corner also flips.
     */
    private Bitmap overturnCorrection(Bitmap img) {
        int max = getMax(corners);
        Bitmap result = img;
        if ((corners.get(0).intValue() == max) || (corners.get(1).intValue() == max)) {
            result = ImgProcess.rotateBitmap(img, 180, true);
        }
        return result;
    }

    /**
     * Starts at 0, so an empty list gives 0.
     */
    private int getMax(List<Integer> data) {
        int max = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).intValue() > max) {
                max = data.get(i).intValue();
            }
        }
        return max;
    }

    /**
     * Same pipeline, but starting from an OpenCV Mat copied into an ARGB_8888 bitmap. It uses the
     * current from, host and ssk. The isCard check is skipped and flipping is left to ImgProcess.
     * Only cardnum is read from the QR code, so no belong check runs before the request.
     */
    public void recognizeMat(Mat mat) {
        image = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, image);


        if (image == null) {
            sendError(2, "未找到图片文件");
            return;
        } else {

            Size cardsize = new Size(1200, 1800);
            image = ImgProcess.correctionBySquare(image, cardsize);//校正
            if(null == image) {
                System.out.println("无法校正图片");
                sendError(3, "无法校正图片");
                return;
            }

            image = ImgProcess.overturnCorrection(image, 30);

            //二维码
            Result rawResult = ImageUtils.scanQRCode(image, from);
            if( rawResult == null){
                sendError(4, "未能识别二维码");
                return;
            } else {
                if (rawResult.getText() == null) {
                    sendError(4, "未能识别二维码");
                    return;
                }
                System.out.println("二维码信息：" + rawResult.getText());
                try {
                    JSONArray jsonArray = new JSONArray(rawResult.getText());
                    cardnum = jsonArray.getInt(0);
                } catch (JSONException e) {
                    sendError(5, "获取答题卡号失败");
                    e.printStackTrace();
                    return;
                }

                requestCardCode(cardnum); //获取答题卡码
            }
        }
    }

    /**
     * Both reporting paths recycle image afterwards, so the bitmap must not be used once an error
     * or a success has been sent.
     */
    private void sendError(int errCode, String errMsg) {
        if(recognizerCallback != null) {
            recognizerCallback.OnError(errCode, errMsg);
        }
        recycle();
    }

    private void sendSuccess(JSONObject map) {
        if(recognizerCallback != null) {
            recognizerCallback.onSuccess(map);
        }
        recycle();
    }

    private void requestCardCode(int cardnum) {

		// The request URL is host plus the getCardInfo route, followed by the app, ssk and cardnum
		// query parameters.
		String url = host + "/index.php?r=esapi/exam/getCardInfo";

        StringBuilder ajaxUrl = new StringBuilder(url);
        ajaxUrl.append("&").append("app=").append("phone.scanexam");
        ajaxUrl.append("&").append("ssk=").append(ssk);
        ajaxUrl.append("&").append("cardnum=").append(cardnum);

        // ssk 不写入日志
        System.out.println(ajaxUrl.toString().replace("ssk=" + ssk, "ssk=***"));
        AQuery aQuery = new AQuery(context);

        // Sets a 20-second timeout for AJAX calls made through AjaxCallback.
        AjaxCallback.setTimeout(20000);

        aQuery.ajax(ajaxUrl.toString(), JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                System.out.println("callback----" + url.replace("ssk=" + ssk, "ssk=***"));
                System.out.println("callback----" + status.getMessage());
                System.out.println("callback----" + status.getCode());
                System.out.println("callback----" + status.getError());

                // Success is judged by the status message being "OK", and any other message gives
                // error 6. Any exception inside, such as from a null json or a missing key, gives
                // error 7.
                if (status.getMessage().equals("OK")) {
                    try {
                        JSONObject data = json.getJSONObject("data");
                        String cardCodeStr = data.getString("cardCode");
                        // cardCode is a JSON string nested inside data, so it must be parsed again
                        // to reach its card object.
                        JSONObject cardCodeJson = new JSONObject(cardCodeStr);
                        if (cardCodeJson.has("card")) {
                            JSONObject card = cardCodeJson.getJSONObject("card");
                            if (card.has("recognizerNo") && card.getInt("recognizerNo") > NO){
                                sendError(8, "识别器版本过低,无法识别新答题卡");
                                return;
                            }
                            // For cards up to 7044, which skipped the QR-stage check, belong comes
                            // from the layout and defaults to KE_TANG when absent.
                            if(cardnum <= 7044){
                                int belong = KE_TANG;//默认答题卡来自课堂
                                if(card.has("belong")){
                                    belong = card.getInt("belong");
                                }
                                if(belong != from){
                                    if(belong == KE_TANG){
                                        sendError(11, "无法识别课堂答题卡");
                                    }else if (belong == XUE_TANG) {
                                        sendError(12, "无法识别学堂答题卡");
                                    }else{
                                        sendError(10, "无法识别未知答题卡");
                                    }
                                    return;
                                }
                            }
                        }
                        if (data.has("extra")) {
                            extra = data.getJSONObject("extra");
                        }
                        CardCode cardCode = new CardCode(data);
                        // A layout 1800 wide is matched by rotating the image by -90 degrees, and
                        // any other width scales it to 800x1200. Recognizer coordinates rely on
                        // this step.
                        if (cardCode.cardInfo.getInt("width") == 1800) {
                            image = ImgProcess.rotateBitmap(image, -90, true);
                        } else {
                            long start = System.currentTimeMillis();
                            image = Bitmap.createScaledBitmap(image, 800, 1200, true);
                            System.out.println("createScaledBitmap " + (System.currentTimeMillis() - start));
                        }

                        recognizeCard(cardCode);
                    } catch (Exception e1) {
                        System.out.println("捕获到了识别异常--------------" + e1.getMessage());
                        sendError(7, "答题卡识别失败");
                        e1.printStackTrace();
                    }
                } else {
                    sendError(6, "获取答题卡信息失败");
                }
            }

            @Override
            public void failure(int statusCode, String message) {
                System.out.println("请求失败---code = " + statusCode + " message = " + message);
                super.failure(statusCode, message);
            }
        });

    }

    /**
     * 识别答题卡
     *
     * @param cardCode
     */
    private void recognizeCard(CardCode cardCode) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Recognizer rc = new Recognizer();

		/* 开始识别 */
        // 识别结果
        com.milera.iasnative.entity.Result result = new com.milera.iasnative.entity.Result();


        String studentID = "";
        if(cardCode.studentIDInfo != null) {
            // Cards numbered below 352 use recognizeStudentIDH and the rest use
            // recognizeStudentIDV. An empty reading becomes "0", while a layout without student-ID
            // info leaves the ID empty.
            if(this.cardnum < 352) {
                studentID = rc.recognizeStudentIDH(image, cardCode.studentIDInfo);
            } else {
                studentID = rc.recognizeStudentIDV(image, cardCode.studentIDInfo);
            }
            if(studentID.isEmpty()) {
                studentID = "0";
            }
        }


        // 选择题
        for (int n = 0; n < cardCode.choices.size(); n++) {
            // rc.recognizeChoice 返回每道小题各选项的识别结果
            Choice choice = cardCode.choices.get(n);
            // listIndex walks this list across all exercises of the choice block. Only items of
            // type 1, 6 or 7 take an entry, and other types are skipped without advancing it.
            List<ChoiceResult> result_a = rc.recognizeChoice(image, choice);
            List<com.milera.iasnative.entity.Result.ExerciseAnswer> result_as = new ArrayList<com.milera.iasnative.entity.Result.ExerciseAnswer>();
            List<Exercise> exercises = choice.exercise;
            int listIndex = 0;

            for (int i = 0, esize = exercises.size(); i < esize; i++) {
                Exercise exercise = exercises.get(i);
                List<Item> items = exercise.item;
                com.milera.iasnative.entity.Result.ExerciseAnswer ea = new com.milera.iasnative.entity.Result.ExerciseAnswer(exercise.id, exercise.type,
                        exercise.num);
                for (int j = 0, isize = items.size(); j < isize; j++) {
                    Item item = items.get(j);
                    if (item.type == 1 || item.type == 6 || item.type == 7) {
                        com.milera.iasnative.entity.Result.ItemAnswer answer = new com.milera.iasnative.entity.Result.ItemAnswer(item.id, item.type,
                                item.num);
                        answer.optionsnum = item.optionsnum;
                        // Each marked index selects the option ID at that position. For example,
                        // marks at 0 and 2 with optionsIDs [11, 12, 13] give [11, 13]. An empty
                        // optionsIDs list throws, which ends as error 7 in the AJAX callback.
                        List<Integer> index = result_a.get(listIndex++).getMultipleIndex();
                        if(item.optionsIDs.size() <= 0) {
                            throw new RuntimeException();
                        }
                        answer.optionsIDs = item.optionsIDs;

                        for (int k = 0; k < index.size(); k++) {
                            answer.option.add(item.optionsIDs.get(index.get(k)));
                        }

                        ea.items.add(answer);
                    }
                }
                result_as.add(ea);
            }
            result.exercises.addAll(result_as);
        }

        // 主观题
        for (int i = 0; i < cardCode.topics.size(); i++) {
            // Subjective topics are recognized separately and appended after all choice exercises.
            result.exercises.addAll(rc.recognizeTopic(image, cardCode.topics.get(i)));
        }

        try {
            cardCode.cardInfo.put("cardnum", cardnum);

            if (extra != null) {
                cardCode.cardInfo.put("extra", extra);
            }

            String exam = objectMapper.writeValueAsString(result);

            // The success payload holds exam (the serialized result), cardInfo with cardnum and
            // any extra, and studentID.
            JSONObject callbackData = new JSONObject();
            callbackData.put("exam", new JSONObject(exam));
            callbackData.put("cardInfo", cardCode.cardInfo);
            callbackData.put("studentID", studentID);

            sendSuccess(callbackData);
            System.out.println("success callback " + callbackData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after every reported result. It releases image's pixels and requests a garbage
     * collection.
     */
    public void recycle() {
        if (image != null) {
            image.recycle();
            System.gc();
        }
    }


}
