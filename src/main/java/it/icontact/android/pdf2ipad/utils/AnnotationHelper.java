/*
 * Places clickable overlays for a page's annotations above the page image and routes each click to
 * the matching screen. makeAnnotations works out a scale factor and centring offsets from the
 * screen size and the page size stored in Annotations. It then calls placeAnnotations once in
 * portrait, or for each page of a two-page spread in landscape. placeAnnotations scales each
 * annotation rectangle, flips its y axis and adds a view for it, or maps page coordinates through
 * a Matrix when one is supplied. addLink attaches the click handler, which starts an activity or
 * moves the pager.
 */
package it.icontact.android.pdf2ipad.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.icontact.android.pdf2ipad.R;
import it.icontact.android.pdf2ipad.activities.AudioActivity;
import it.icontact.android.pdf2ipad.activities.GalleryActivity;
import it.icontact.android.pdf2ipad.activities.PdfImagePager;
import it.icontact.android.pdf2ipad.activities.VideoActivity;
import it.icontact.android.pdf2ipad.activities.WebViewActivity;
import it.icontact.android.pdf2ipad.activities.YouTubeVideoActivity;
import it.icontact.android.pdf2ipad.beans.Annotations;
import it.icontact.android.pdf2ipad.beans.PDFDocument;

import java.util.Iterator;

public class AnnotationHelper {

    private static final String TAG = "AnnotationHelper";
    private Activity mContext;
    private PDFDocument myPDF;
    private String contentId;
    private Annotations annotations;
    private boolean portrait;
    private PdfImagePager mPager;
    /**
     * matrix is used for a single page or the left page of a spread, and matrixDx for the right
     * page; makeAnnotations overwrites both on every call, and a null matrix makes
     * placeAnnotations fall back to its own screen scaling.
     */
    private Matrix matrix;
    private Matrix matrixDx;

    /**
     * portrait is unboxed from a Boolean, so a null argument throws here; the flag picks one page
     * per pager item when true and two-page spreads otherwise, both for layout and for anchor
     * navigation.
     */
    public AnnotationHelper(Activity mContext, PDFDocument mypdf, Annotations mAnnotations, String mContentId, final Boolean portrait, PdfImagePager mPager) {
        this.mContext = mContext;
        this.myPDF = mypdf;
        this.annotations = mAnnotations;
        this.contentId = mContentId;
        this.portrait = portrait;
        this.mPager = mPager;
    }

    public void resetMatrix() {
        matrix = null;
        matrixDx = null;
    }

    @SuppressLint("NewApi")
    public void makeAnnotations(int pagina, View mCurrentView, Matrix matrixImage, Matrix matrixImageDx) {
        Log.d(TAG, "makeAnnotations");

        matrix = matrixImage;
        matrixDx = matrixImageDx;

        FrameLayout rootView;
        rootView = ((FrameLayout) mCurrentView.findViewById(R.id.annotation_root));

        Utils.unbindDrawables(rootView);

        Log.d(TAG, "### destroy existent annotations and place new");
        // hasSoftwareKeys is only written to the log below; it does not change any position.
        boolean hasSoftwareKeys = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            boolean hasMenuKey = ViewConfiguration.get(mContext)
                    .hasPermanentMenuKey();

            if (!hasMenuKey) {
                // no hardware menu key: the device has a navigation bar
                hasSoftwareKeys = true;
            }

        }

        // Every layout below uses this page's width and height, including both halves of a
        // landscape spread.
        Annotations.Page page = annotations.getPage(pagina);
        int screenWidth = Utils.getDimensions(mContext).x;
        int screenHeight = Utils.getDimensions(mContext).y;
        int imageWidth = page.getWidth();
        int imageHeight = page.getHeight();
        float density = mContext.getResources().getDisplayMetrics().density;
        Log.d(TAG, "Density Screen: " + density);

        float reductionRatio = 0; // ratio applied to original images -> image in
        // screen
        int heightOffset = 0; // vertical offset
        int widthOffset = 0; // horizontal offset
        float screenRatio = 0; // screen width-height ratio
        float imageRatio = 0; // image width-height ratio

        // Buttons default to 5% of the shorter screen side unless the document sets a positive
        // proportion; e.g. a 1080x1920 screen gives (int)(1080 * 0.05) = 54 px.
        float buttonProportion =0.05f;
        int button_size =0;
        if (myPDF.getButtonProportion() > 0) {
            buttonProportion = myPDF.getButtonProportion();
        }

        if (screenWidth > screenHeight) {
            button_size = (int) (screenHeight*buttonProportion);
        } else {
            button_size = (int) (screenWidth*buttonProportion);
        }

        // screen width-height ratio
        if (screenWidth < screenHeight) {
            // Both ratios are the shorter side over the longer side, so each lies in (0,1] in
            // either orientation, and a smaller value means a more elongated shape.
            screenRatio = (float) screenWidth / (float) screenHeight;
        } else {
            screenRatio = (float) screenHeight / (float) screenWidth;
        }

        // image width-height ratio
        if (imageWidth < imageHeight) {
            imageRatio = (float) imageWidth / (float) imageHeight;
        } else {
            imageRatio = (float) imageHeight / (float) imageWidth;
        }

        // If the screen is more elongated than the page, the page fills the width and is centred
        // vertically; otherwise it fills the height and is centred horizontally. Example: screen
        // 1080x1920 (0.5625) and page 800x1000 (0.8) give scale 1080/800 = 1.35 and height offset
        // (1920 - 1000*1.35)/2 = 285.
        if (portrait) {
            if (screenRatio < imageRatio) { // display is flatter
                reductionRatio = (float) screenWidth / (float) imageWidth;
                widthOffset = 0;
                heightOffset = (int) ((screenHeight - imageHeight
                        * reductionRatio) / 2);
            } else { // normal display
                reductionRatio = (float) screenHeight / (float) imageHeight;
                widthOffset = (int) ((screenWidth - imageWidth
                        * reductionRatio) / 2);
                heightOffset = 0;
            }

            placeAnnotations(rootView, pagina, reductionRatio, density,
                    heightOffset, widthOffset, button_size,matrix);

        } else { // LANDSCAPE
            // Pager item pagina holds pages sx = 2*pagina - 1 and dx = 2*pagina, so item 0 gets sx
            // = -1 and shows only page 0, while item 2 shows pages 3 and 4.
            int sx, dx;
            sx = pagina * 2 - 1;
            dx = pagina * 2;
            Log.d(TAG, "landscape annotations | page: " + pagina + "| sx: " + sx
                    + "| dx: " + dx);

            // Both pages exist, so a full spread is laid out; when dx reaches getImageCount() the
            // last branch shows sx alone.
            if (sx >= 0 && dx < myPDF.getImageCount()) {

                // The spread is treated as one image twice the page width, and its ratio is again
                // taken as the shorter over the longer side.
                if (imageWidth * 2 < imageHeight) { // double width page
                    imageRatio = (float) (imageWidth * 2) / (float) imageHeight;
                } else {
                    imageRatio = (float) imageHeight / (float) (imageWidth * 2);
                }

                // The landscape screen's long side is its width, so a screen more elongated than
                // the spread makes the spread height-bound: scale by height and centre across.
                // Example: screen 1920x1080 (0.5625) and pages 800x1000 (spread ratio 0.625) give
                // scale 1.08 and width offset (1920 - 1728)/2 = 96. The right page is then shifted
                // by one scaled page width, 864, so it starts at 960.
                if (screenRatio < imageRatio) {

                    reductionRatio = (float) screenHeight / (float) imageHeight;
                    widthOffset = (int) ((screenWidth - (imageWidth * 2 * reductionRatio)) / 2);
                    heightOffset = 0;
                } else { // normal

                    reductionRatio = (float) screenWidth / (float) (imageWidth * 2);
                    widthOffset = 0;
                    heightOffset = (int) ((screenHeight - imageHeight
                            * reductionRatio) / 2);

                }

                // sx page annotations
                placeAnnotations(rootView, sx, reductionRatio, density,
                        heightOffset, widthOffset, button_size, matrix);
                // dx page annotations
                placeAnnotations(rootView, dx, reductionRatio, density,
                        heightOffset, widthOffset
                                + (int) (imageWidth * reductionRatio), button_size, matrixDx);
            } else if (sx < 0) {
                // For pagina 0 there is no left page, so page 0 is laid out alone; imageRatio here
                // is still the single-page value, because the spread ratio is only computed in the
                // branch above.
                if (screenRatio < imageRatio) {
                    reductionRatio = (float) screenHeight / (float) imageHeight;
                    widthOffset = (int) ((screenWidth - (imageWidth * reductionRatio)) / 2);
                    heightOffset = 0;
                } else { // normal

                    reductionRatio = (float) screenWidth / (float) (imageWidth);
                    widthOffset = 0;
                    heightOffset = (int) ((screenHeight - imageHeight * reductionRatio) / 2);

                }

                placeAnnotations(rootView, pagina, reductionRatio, density,
                        heightOffset, widthOffset, button_size, matrix);
            } else {

                // sx exists but dx is past the last image, so this final item shows its left page
                // alone, scaled as one page with pagina's sizes.
                if (screenRatio < imageRatio) {
                    reductionRatio = (float) screenHeight / (float) imageHeight;
                    widthOffset = (int) ((screenWidth - (imageWidth * reductionRatio)) / 2);
                    heightOffset = 0;
                } else { // normal

                    reductionRatio = (float) screenWidth / (float) (imageWidth);
                    widthOffset = 0;
                    heightOffset = (int) ((screenHeight - imageHeight * reductionRatio) / 2);

                }

                placeAnnotations(rootView, sx, reductionRatio, density,
                        heightOffset, widthOffset, button_size, matrix);
            }
        }

        Log.i(TAG, "Navigation bar: " + hasSoftwareKeys);


        Log.i(TAG, "Reduction ratio: " + reductionRatio);
        Log.i(TAG, "Size display: " + screenWidth + "w x " + screenHeight
                + "h (" + screenRatio + ")");
        Log.i(TAG, "Size image original: " + imageWidth + "w x " + imageHeight
                + "h (" + imageRatio + ")");
        Log.i(TAG, "Offset: " + widthOffset + "w " + heightOffset + "h");
    }

    /**
     * Builds one RelativeLayout holding a view for each annotation of page pg and adds it to
     * rootView. Without a matrix, positions are in screen pixels from reductionRatio and the
     * offsets. With a matrix, page rectangles are mapped through m, and the button size comes from
     * the document's image size.
     */
    private void placeAnnotations(FrameLayout rootView, int pg,
                                  float reductionRatio, float density, int heightOffset,
                                  int widthOffset, int button_size, Matrix m) {
        Log.d(TAG, "Place annotation");

        RelativeLayout rl = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        Iterator<Annotations.Annotation> annotations_it = annotations.getPage(pg)
                .getAnnotations().iterator();

        while (annotations_it.hasNext()) {
            Annotations.Annotation singleAnnotation = annotations_it.next();

            // The code expects y1 below y2 in page units. After scaling and offsetting, y is
            // flipped against the screen height, so y1 - y2 is the height and y2 is the top.
            // Example: screen height 1920, scale 1.35, offset 285, y1 = 100, y2 = 200 give 1500
            // and 1365, so the height is 135 and the top is 1365.
            int x1 = (int) (singleAnnotation.getX1() * reductionRatio)
                    + widthOffset;
            int y1 = (int) (singleAnnotation.getY1() * reductionRatio)
                    + heightOffset;
            int x2 = (int) (singleAnnotation.getX2() * reductionRatio)
                    + widthOffset;
            int y2 = (int) (singleAnnotation.getY2() * reductionRatio)
                    + heightOffset;

            y1 = Utils.getDimensions(mContext).y - y1;
            y2 = Utils.getDimensions(mContext).y - y2;

            ImageView iv = new ImageView(mContext);
            RelativeLayout.LayoutParams params;
            // A button image is drawn at button_size and centred in the area when the area is
            // bigger than a button both ways; otherwise it fills the area, scaled to fit. Example:
            // a 200x100 area with 54 px buttons gets left margin x1 + 100 - 27.
            if (singleAnnotation.getUrl().isButtonImage()) {
                iv.setImageResource(singleAnnotation.getUrl()
                        .getImageResource());
                if (x2 - x1 > button_size && y1 - y2 > button_size) {
                    params = new RelativeLayout.LayoutParams(button_size,
                            button_size);
                    params.leftMargin = (int) ((x2 - x1) / 2.0f) + x1 - (int) (button_size / 2.0f);
                    params.topMargin = (int) ((y1 - y2) / 2.0f) + y2 - (int) (button_size / 2.0f);
                } else {
                    params = new RelativeLayout.LayoutParams(x2 - x1, y1 - y2);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    params.leftMargin = x1;
                    params.topMargin = y2;

                }

            } else {
                // Other annotations get a transparent view over the whole area, which acts as an
                // invisible touch target.
                iv.setBackgroundColor(Color.TRANSPARENT);
                params = new RelativeLayout.LayoutParams(x2 - x1, y1 - y2);
                params.leftMargin = x1;
                params.topMargin = y2;

            }

            // With a matrix, the params computed above are not used: positions come from
            // rectangles built in page units and mapped through m.
            if (m != null) {
                int pdfButtonSize = 0;

                float buttonProportion = 0.05f;
                if (myPDF.getButtonProportion() > 0) {
                    buttonProportion = myPDF.getButtonProportion();
                }

                // The button size is measured against the document's image dimensions, not the
                // screen, so it is in the same page units as r before mapping.
                if (myPDF.getImageWidth() > myPDF.getImageHeight()) {
                    pdfButtonSize = (int) (myPDF.getImageHeight() * buttonProportion);
                } else {
                    pdfButtonSize = (int) (myPDF.getImageWidth() * buttonProportion);
                }

                Log.d(TAG, "pdfButtonSize:" + pdfButtonSize);

                Log.d(TAG, "annotation pdf position:"
                        + singleAnnotation.getX1() + " " + singleAnnotation.getY1() + " "
                        + singleAnnotation.getX2() + " " + singleAnnotation.getY2());

                Log.d(TAG, "page w:" + annotations.getPages().get(pg).getWidth() + " h:" + annotations.getPages().get(pg).getHeight());

                // The whole annotation area with y flipped against the page height; once mapped,
                // it becomes the click target.
                RectF r_link = new RectF((float) singleAnnotation.getX1(),
                        (float) (annotations.getPages().get(pg).getHeight()
                                - singleAnnotation.getY1()),
                        (float) singleAnnotation.getX2(),
                        (float) (annotations.getPages().get(pg).getHeight()
                                - singleAnnotation.getY2()));


                // A square of pdfButtonSize centred on the area's centre, in the same flipped page
                // units; pdfButtonSize / 2 is integer division, so a size of 45 extends 22 each
                // way and gives a 44-wide square.
                RectF r = new
                        RectF(
                        (float) (singleAnnotation.getX1() +
                                (singleAnnotation.getX2() - singleAnnotation
                                        .getX1()) / 2.0 - pdfButtonSize / 2),
                        (float) (annotations.getPage(pg).getHeight()
                                - singleAnnotation.getY1() - (singleAnnotation
                                .getY2() - singleAnnotation.getY1()) / 2.0 - pdfButtonSize / 2),
                        (float) (singleAnnotation.getX1() +
                                (singleAnnotation.getX2() - singleAnnotation
                                        .getX1()) / 2.0 + pdfButtonSize / 2),
                        (float) (annotations.getPage(pg).getHeight()
                                - singleAnnotation.getY1() - (singleAnnotation
                                .getY2() - singleAnnotation.getY1()) / 2.0 + pdfButtonSize / 2));

                Log.d(TAG, "Pos. iniziale" + r);
                // mapRect rewrites both rectangles in place. The icon goes at r, and an empty View
                // at r_link is added after it and receives the click, so the whole area responds
                // while the icon stays button-sized.
                m.mapRect(r);
                m.mapRect(r_link);
                Log.d(TAG, "Pos. mappata" + r);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                        (int) r.width(), (int) r.height());
                params1.leftMargin = (int) r.left;
                params1.topMargin = (int) r.top;
                rl.addView(iv, params1);
                View viewLink = new View(mContext);
                RelativeLayout.LayoutParams params_link = new RelativeLayout.LayoutParams(
                        (int) r_link.width(), (int) r_link.height());
                params_link.leftMargin = (int) r_link.left;
                params_link.topMargin = (int) r_link.top;
                rl.addView(viewLink, params_link);
                addLink(singleAnnotation, pg, viewLink);

            } else {
                Log.d(TAG, "Matrix null!!!");
                // Without a matrix, the ImageView itself is the click target.
                rl.addView(iv, params);
                addLink(singleAnnotation, pg, iv);

            }
        }
        // Each call adds one layer, so a landscape spread adds two layers to rootView.
        rootView.addView(rl);
    }

    private void addLink(final Annotations.Annotation singleAnnotation, final int pg, View iv) {

        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any exception thrown while handling the click, such as a non-numeric anchor, is
                // logged and the click is otherwise ignored.
                try {
                    switch (singleAnnotation.getUrl().getType()) {
                        case AUDIO_FILE:
                            // The audio and video screens receive both the uri and contentId,
                            // while the web and YouTube screens get only the uri.
                            Intent audioIntent = new Intent(
                                    mContext, AudioActivity.class);
                            audioIntent.putExtra("uriAudio",
                                    singleAnnotation.getUrl().getUri());
                            audioIntent.putExtra("content_id", contentId);
                            mContext.startActivity(audioIntent);
                            break;
                        case VIDEO_FILE:
                        case IVIDEO_FILE:
                            Intent videoIntent = new Intent(
                                    mContext, VideoActivity.class);
                            videoIntent.putExtra("uriVideo",
                                    singleAnnotation.getUrl().getUri());
                            videoIntent.putExtra("content_id", contentId);
                            mContext.startActivity(videoIntent);
                            break;
                        case LINK_URL:
                        case ILINK_URL:
                            Intent intent = new Intent(
                                    mContext, WebViewActivity.class);
                            intent.putExtra("uriWeb",
                                    singleAnnotation.getUrl().getUri());
                            mContext.startActivity(intent);
                            break;
                        case LINK_ANCHOR:
                            // Anchors hold a 1-based page number. In portrait, page n is item n -
                            // 1. In landscape, item k holds page indices 2k - 1 and 2k, so index n
                            // - 1 maps to item n / 2 by integer division: page 1 goes to item 0,
                            // and pages 2 and 3 go to item 1.
                            if (portrait) {
                                mPager.setCurrentItem(
                                        Integer.parseInt(
                                                singleAnnotation
                                                        .getUrl()
                                                        .getUri()) - 1
                                );
                            } else {
                                mPager.setCurrentItem(
                                        (Integer.parseInt(
                                                singleAnnotation
                                                        .getUrl()
                                                        .getUri()) - 1 + 1) / 2
                                );
                            }
                            break;
                        case VIDEO_YOUTUBE:
                        case IVIDEO_YOUTUBE:
                            Intent youTubeIntent = new Intent(
                                    mContext, YouTubeVideoActivity.class);
                            youTubeIntent.putExtra("uriVideo",
                                    singleAnnotation.getUrl().getUri());
                            mContext.startActivity(youTubeIntent);
                            break;
                        case ISLIDESHOW:
                        case SLIDESHOW:
                            String uriGallery = singleAnnotation.getUrl()
                                    .getUri();

                            // A null or empty gallery uri makes the click do nothing.
                            if ((uriGallery != null)
                                    && (uriGallery.length() > 0)) {
                                Intent openGallery = new Intent(
                                        mContext, GalleryActivity.class);
                                openGallery.putExtra("uriGallery",
                                        singleAnnotation.getUrl().getUri());
                                openGallery.putExtra(
                                        "content_id", contentId);
                                mContext.startActivity(openGallery);
                            }
                            break;
                        default:
                            // Any unlisted type shows the annotation's toString() in a short
                            // toast.
                            Toast.makeText(mContext, singleAnnotation.toString(),
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG,
                            "Annotazione non gestita", e);
                }

            }
        });
    }
}
