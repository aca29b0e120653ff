/*
 * Trains a k-nearest-neighbour classifier over 14 glyph classes and uses it to classify single
 * glyph images. The constructor runs init(), which sizes the training matrices, tries to load one
 * sprite sheet, fills one row per training sample in getData() and then trains the model, so
 * classify() only works after construction. Each sample is preprocessed to a 40x40 image and
 * turned into either 1600 pixel features scaled to 0–1 or seven Hu moment values. classify()
 * builds its query vector the same way, so the query matches the layout of the training rows.
 */
package com.lordevel.checkcapture.core.micr;

import java.util.Vector;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;
import org.opencv.ml.KNearest;
import org.opencv.ml.Ml;

/**
 * Implements a simple OCR engine capable of classifying a set of strip-down glyphs
 *
 */
public class BasicOCR
{
    static final String TAG="CheckCapture::BasicOCR";

    /**
     * Used as both width and height in preprocessing, so pixel mode has 40 * 40 = 1600 features
     * per sample.
     */
    private static final int kSymbolSize = 40;
    private static final int kSpriteSheetSpriteSize = 40;
    /**
     * Picks the feature type for both training and classification. The two must agree, which is
     * why retrainForImageData() retrains after changing it.
     */
    private boolean kUseHuMoments = false; // currently false

    private String file_path;
    private FileLocatorI locator;
    final int NUM_CLASSES = 14;     // The number of classified classes -- 14
    final int NUM_CLASSIFIER_TRAINING_IMAGES=6;          // how many to train on (use the rest to test)
    final int CLASSIFIER_K=3;                           // How many to run in the KNN classifier?
    /**
     * Test samples run from index 6 up to but not including 26, so there are 20 per class,
     * starting just after the six training samples 0–5.
     */
    final int TEST_SAMPLE_START=6;
    final int TEST_SAMPLE_END=26;

    int train_samples;  // number of samples per class used in getData()
    int size;
    int K;
    KNearest knn = KNearest.create();
    Mat nearest = new Mat(1,K, CvType.CV_32F), distances = new Mat();
    private Mat spriteSheet;
    private Size spriteSize;
    Mat imageDataAsFloats;
    Mat ignoredNearestResults;
    private Mat trainData;
    private Mat trainClasses;

    /**
     * The fields are assigned before init() because init() reads train_samples and size. Training
     * runs synchronously, so constructing an instance costs the full load and training time.
     */
    BasicOCR(FileLocatorI locator, String font) {
        this.imageDataAsFloats = new Mat();
        this.ignoredNearestResults = new Mat();
        this.locator = locator;
        this.file_path = font+"/";
        this.train_samples = NUM_CLASSIFIER_TRAINING_IMAGES;
        this.size = kSymbolSize;
        this.K = CLASSIFIER_K;
        long startTime = System.currentTimeMillis();
        this.init();
        long endTime = System.currentTimeMillis();
        CCLog.d(TAG, "Trained OCR in "+(endTime - startTime)+" msec");
    }


    void init() {
        int numFeatures = (kUseHuMoments) ? 7 : ( size * size );

        // There is one row per class and sample: 14 * 6 = 84 rows. Row i*train_samples + j holds
        // sample j of class i.
        trainData = new Mat(train_samples * NUM_CLASSES, numFeatures, CvType.CV_32FC1);
        trainClasses = new Mat(train_samples * NUM_CLASSES, 1, CvType.CV_32FC1);

        // The sheet must load before getData(), because getData() reads from the sheet when
        // spriteSheet is set and falls back to per-class files when it is null.
        loadSpriteSheet(file_path + "symbols.png", kSpriteSheetSpriteSize);
        long startTime = System.currentTimeMillis();
        getData();
        long endTime = System.currentTimeMillis();
        CCLog.i(TAG, "Got data in "+(endTime - startTime)+" msec");
        startTime = System.currentTimeMillis();
        train();
        endTime = System.currentTimeMillis();
        CCLog.i(TAG, "Trained data in "+(endTime - startTime)+" msec");
    }

    Mat loadSymbolFile(int num, int x) {
        String image_filename;
        // sample numbers below 10 are zero-padded
        if (x < 9) {
            // The class number is written in hex and the sample number is x+1, zero-padded when
            // below 10. For example, num=10 and x=2 give "<font>/A/A03.png".
            image_filename = String.format("%s%X/%X0%d.png", file_path, num, num, x+1);
        }
        else {
            image_filename = String.format("%s%X/%X%d.png", file_path, num, num, x+1);
        }
        Mat img = MicrUtils.loadIplImageFromStringFileName(locator, image_filename, 1024);
        // Three-channel images are reduced to a single grey channel before they are returned.
        if (img.channels() == 3) {
            Mat grey = new Mat();
            Imgproc.cvtColor(img, grey, Imgproc.COLOR_BGRA2GRAY, 3);
            img = grey;
        }
        return img;
    }

    Vector<Mat> loadSymbols(int symbolSize) {
        Vector<Mat> trainingSetImages = new Vector<Mat>(NUM_CLASSES);
        for (int i=0; i<NUM_CLASSES; ++i) {
            Mat img = loadSymbolFile(i, 0);
            Mat filtered = new Mat();
            MicrUtils.filterForClassification(img, filtered, false, "_loaded_symbols");
            // Only sample 0 of each class is used. It is filtered and then preprocessed to
            // symbolSize x symbolSize.
            trainingSetImages.add(MicrUtils.preprocessing(filtered, symbolSize, symbolSize, true));
        }
        return trainingSetImages;
    }

    void getData() {
        Mat m = new Mat();
        for(int i=0; i < NUM_CLASSES; i++) {
            for(int j=0; j < train_samples; j++) {
                if (this.spriteSheet == null) {
                    Mat img = loadSymbolFile(i, j);
                    if (img.channels() == 3) {Imgproc.cvtColor(img, m, Imgproc.COLOR_RGB2GRAY);}
                    else {m = img;}
                }
                else {
                    m = getSpriteMat(i, j);
                }

                Mat processed = MicrUtils.preprocessing(m, size, size, true);
                // Set the label
                trainClasses.row(i*train_samples + j).setTo(new Scalar(i));
                Mat training = new Mat();
                if(!kUseHuMoments) {
                    // Scaling by 0.0039215 (about 1/255) maps pixel values 0–255 to 0.0–1.0. The
                    // reshape then flattens 40x40 into one 1x1600 row.
                    processed.convertTo(training, CvType.CV_32FC1, 0.0039215); // normalize 0-255 to 0.0-1.0
                    training = training.reshape(0,1);
                }
                else {
                    training = findHuMoments(processed);
                }

                training.copyTo(trainData.row(i*train_samples + j));
            }
        }
    }

    private Mat getSpriteMat(int i, int j) {
        // Rows select the class and columns select the sample. For example, i=2 and j=3 give rows
        // 80–120 and columns 120–160.
        int x = (int) (i * spriteSize.height);
        int x2 = (int) (x + spriteSize.height);
        int y = (int)(j * spriteSize.width);
        int y2 = (int)(y + spriteSize.width);
        return this.spriteSheet.submat(x, x2, y, y2);
    }

    void train() {
        // A fresh model is created so that retraining through init() does not keep earlier
        // samples.
        knn = KNearest.create();
        knn.train(trainData, Ml.ROW_SAMPLE, trainClasses);
    }

    public void test() {
        Mat m = new Mat();
        int i = 0;
        for (int num = 0; num < NUM_CLASSES; num++) {
            int x_samples = TEST_SAMPLE_START;
            for (int x = x_samples; x < TEST_SAMPLE_END; x++) {
                if (this.spriteSheet == null) {
                    Mat img = loadSymbolFile(num, x);
                    if (img == null) {
                        String image_filename = String.format("%s%d/%d%d.png", file_path, num, num, x);
                    } else {
                        MicrUtils.filterForClassification(img, m, false, "_ocr_test");
                    }
                }
                else {
                    m = getSpriteMat(num, x);
                }
                Classification class_result = this.classify(m, true);
                int response = class_result.response;
                i++;
            }
        }
    }

    Mat findHuMoments(Mat image) {
        Moments moment = Imgproc.moments(image);
        Mat  huMoments = new Mat();
        Imgproc.HuMoments(moment, huMoments);
        Mat feature = new Mat();
        huMoments.convertTo(feature, CvType.CV_32F, 1.0);
        return feature.reshape(0, 1);
    }

    Classification classify(Mat m, boolean verbose)
    {
        float response = 0;
        float accuracy = 0;
        int votes = 0;
            // The query goes through the same preprocessing as the training samples, so its
            // features line up with the training rows.
            m= MicrUtils.preprocessing(m, size, size, true);

        if(m != null) {
            Mat feature;

            if(!kUseHuMoments) {
                m.convertTo(imageDataAsFloats, CvType.CV_32F, 0.0039215); // normalize 0-255 to 0.0-1.0
                feature = imageDataAsFloats.reshape(0, 1);
            }
            else {
                feature = findHuMoments(m);

            }
            // The return value is the predicted label. `nearest` receives the K neighbour labels
            // that the vote below is counted over.
            response = knn.findNearest(feature, K, ignoredNearestResults, nearest, distances);
            for(int k= 0; k < K; k++ ) {
                if (nearest.get(0,k)[0] == response) {
                    votes ++;
                }
            }
        }
        else {
            CCLog.d(TAG, "Empty prs image");
        }

         // Confidence is the share of the K neighbours that agree with the prediction; 2 of 3
         // gives about 0.67. When the preprocessed image is null, the response and confidence are
         // both 0.
         accuracy = (float)votes/(float)K;

        if (verbose) {
            CCLog.d(TAG, String.format("|\t%.0f\t| \t%.2f%%  \t| \t%d of %d \t| \n", response, accuracy*100, votes, K));
        }

        return new Classification(response, accuracy);
    }

    public void retrainForImageData() {
        // This only acts when Hu moments are active. It switches to pixel features and reruns
        // init(), which reallocates trainData to size*size columns and reloads the sheet.
        if (kUseHuMoments) {
            kUseHuMoments = false;
            init();
        }
    }

    void loadSpriteSheet(String spriteSheetFileName, int spriteSize) {
        long startTime = System.currentTimeMillis();
        Mat spriteSheet = MicrUtils.loadIplImageFromStringFileName(locator, spriteSheetFileName, 579584);
        long endTime = System.currentTimeMillis();
        CCLog.d(TAG, "Loaded sprite sheet: "+spriteSheetFileName+" in "+(endTime - startTime)+" msec");
        // On failure, spriteSheet and spriteSize stay unset, and getData() loads individual symbol
        // files instead.
        if (spriteSheet != null && ! spriteSheet.empty()) {
            this.spriteSheet = spriteSheet;
            MicrReaderUtils.saveImageToStorage(this.spriteSheet, "aaSprites_filtered");
            this.spriteSize = new Size(spriteSize, spriteSize);
        }
        else {
            CCLog.e(TAG, "Failed to load sprite sheet. MICR analysis disabled.");
        }
    }

    public class Classification {
        int response;
        float confidence;

        Classification(float resp, float prob) {
            // Casting the float label to int truncates it. Labels come from class indices 0–13.
            this.response = (int)resp;
            this.confidence = prob;
        }
    }
}
