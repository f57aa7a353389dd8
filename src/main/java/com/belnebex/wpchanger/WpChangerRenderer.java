/*
 * Draws one wallpaper image as a single textured rectangle through OpenGL ES 1.0. A source bitmap
 * is scaled, centre-cropped and drawn onto a power-of-two canvas by createBitmapForTexture. This
 * happens either during a frame, when the controller's DrawingInfo carries a bitmap, or ahead of
 * time through prepareBitmap, which parks the result in mNextTextureBitmap for the next frame to
 * upload. The shared ImageInfo records texture, target and image sizes, which onDrawFrame and
 * initializeVertexBuffer read to place the quad and choose the visible texture window, panning by
 * mOffset when the image is wider than the screen. Sizes computed before onSurfaceChanged see a
 * zero screen size and the 2048 fallback texture limit.
 */
package com.belnebex.wpchanger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLUtils;
import android.util.Log;

import com.belnebex.wpchanger.util.ImageUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class WpChangerRenderer implements GLWallpaperService.Renderer {
    private static final String TAG = "wpc-renderer";
    private static final boolean DEBUG = false;

    /**
     * Fallback limit used by getTextureSize while mMaxTextureSize is still 0, before the GL limit
     * has been queried.
     */
    private static final int DEFAULT_MAX_TEXTURE_SIZE = 2048;
    /**
     * Four vertices with two texture coordinates each.
     */
    private static final int UV_LENGTH = 8;
    /**
     * Four vertices with x, y and z each.
     */
    private static final int VERTICES_LENGTH = 12;
    /**
     * Bitmap filtering smooths the result when the canvas matrix in createBitmapForTexture scales
     * the source.
     */
    private static final Paint BITMAP_FILTER_PAINT = new Paint();
    static {
        BITMAP_FILTER_PAINT.setFilterBitmap(true);
    }

    /**
     * Sizes describing the texture currently uploaded. imageWidth/textureWidth gives the filled
     * fraction of the texture, for example 1080/2048 = 0.527 as the right-hand texture coordinate.
     */
    class ImageInfo{
        //テクスチャサイズ
        public int textureWidth;
        public int textureHeight;
        //画面に合わせた描画サイズ
        public int targetWidth;
        public int targetHeight;
        //テクスチャ内の画像サイズ
        public int imageWidth;
        public int imageHeight;
        public final FloatBuffer vertexFb;
        public final FloatBuffer texCoordFb;
        /**
         * Holds the single id from glGenTextures. It is null until the first upload, which is why
         * deleteTexture checks it.
         */
        public int[] textureId;//glIntの配列

        {
            // GL reads client arrays from direct buffers in native byte order; 12 floats at 4
            // bytes each is 48 bytes.
            ByteBuffer vbb = ByteBuffer.allocateDirect(VERTICES_LENGTH * (Float.SIZE / Byte.SIZE));
            vbb.order(ByteOrder.nativeOrder());
            vertexFb = vbb.asFloatBuffer();
            ByteBuffer uvbb = ByteBuffer.allocateDirect(UV_LENGTH * (Float.SIZE / Byte.SIZE));
            uvbb.order(ByteOrder.nativeOrder());
            texCoordFb = uvbb.asFloatBuffer();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[ImageInfo: ");
            sb.append("target(").append(targetWidth).append(",").append(targetHeight).append("), ");
            sb.append("image:(").append(imageWidth).append(",").append(imageHeight).append("), ");
            sb.append("texture:(").append(textureWidth).append(",").append(textureHeight).append(")");
            sb.append("]");
            return sb.toString();
        }
    }

    private WpChangerController mController;

    /**
     * The controller's reduce flag as of the last query, so toggling it forces the limit to be
     * queried again.
     */
    private boolean mReduceMaxTextureSize;
    private int mMaxTextureSize = 0;

    private int mWidth;
    private int mHeight;
    private final ImageInfo mImageInfo = new ImageInfo();
    private float mOffset = 0.5f; //スワイプ用　左0.0～1.0右
    /**
     * Starts at -1 so the first frame normally sets the GL colour.
     */
    private float mPreviousAlpha = -1;
    private int mStatusBarHeight;
    private int mNavigationBarHeight;

    /**
     * Consumed and cleared by onDrawFrame, or recycled there when the same frame brings its own
     * drawingBitmap.
     */
    private Bitmap mNextTextureBitmap = null;//先にrenderer側で事前加工できるものは済ませておく。

    public void setController(WpChangerController controller) {
        mController = controller;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        
        // Queried on first use or when the reduce flag changes; halving turns a 4096 limit into
        // 2048. Textures already uploaded are not rebuilt here.
        if(mMaxTextureSize <= 0 || mReduceMaxTextureSize != mController.isReduceMaxTextureSize()){
            mReduceMaxTextureSize = mController.isReduceMaxTextureSize(); 
            final int[] tmp = new int[1];
            gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, tmp, 0);
            mMaxTextureSize = tmp[0];
            if(mReduceMaxTextureSize) mMaxTextureSize = mMaxTextureSize >> 1;
        }

        // onDrawFrame relies on both client arrays being enabled when it sets its pointers.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        mWidth = width;
        mHeight = height;
        // The controller is told only after the new size is stored, so any work it triggers sees
        // the new width and height.
        mController.onSurfaceChanged(mWidth, mHeight);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A single flat quad needs no depth test or culling, and source-alpha blending lets
        // glColor4f fade the texture.
        gl.glDisable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_ALPHA);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glShadeModel(GL10.GL_SMOOTH);
    }

    /**
     * Same condition onDrawFrame uses to force the pan offset to 0.
     */
    public boolean isOffsetIgnored() {
        return mImageInfo.targetWidth <= mWidth;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        final WpChangerController.DrawingInfo info = mController.onDrawFrame();
        if(info.blank){
            //何もしないより明示的にクリアしておく。
            gl.glClearColor(0f, 0f, 0f, 1f);
        }else{
            // Index 0 is alpha and 1 to 3 are RGB, so the clear colour is the composite colour
            // scaled by border alpha; alpha 0.5 with red 1.0 clears to red 0.5.
            final float alpha = info.getBorderColorArgb()[0];
            float[] composite = info.totalBgColorArgb;
            gl.glClearColor(alpha*composite[1], alpha*composite[2], alpha*composite[3], 1f);
        }
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        if(info.blank){
            return;
        }

        //テクスチャ更新
        if(info.drawingBitmap != null){
            //事前加工済みのBitmapは使わずに破棄する
            if(mNextTextureBitmap != null){
                // A bitmap carried by the frame takes priority, so any prepared bitmap is dropped
                // rather than uploaded.
                if(! mNextTextureBitmap.isRecycled()){ 
                    mNextTextureBitmap.recycle();
                }
                mNextTextureBitmap = null;
            }
            // The order matters: the old texture is freed, createBitmapForTexture resets the
            // sizes, and only then can the vertices be rebuilt from the new target size.
            deleteTexture(gl);
            loadTextureForArbitraryBitmap(gl, info);
            initializeVertexBuffer(gl);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mImageInfo.vertexFb);
        }else if(mNextTextureBitmap != null){
            deleteTexture(gl);
            loadTextureForTextureSizeBitmap(gl, mNextTextureBitmap);
            mNextTextureBitmap = null;
            System.gc();
            initializeVertexBuffer(gl);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mImageInfo.vertexFb);
        } 
        
        //画面幅に収まる場合はパンしない
        float offset = mOffset;
        // Example with image 1440 in texture 2048, target 1440 and screen 1080: factor 0.703 and
        // ratio 0.75. With offset 0.5, left = 0.703*0.25*0.5 = 0.088 and right = 0.088+0.527 =
        // 0.615.
        if(mImageInfo.targetWidth <= mWidth){
            offset = 0f;
        }
        final float top = 0f;
        // The bitmap's first row maps to v=0, so the top vertices use 0 and the bottom ones use
        // the filled fraction of the texture height.
        final float bottom = (float) mImageInfo.imageHeight / mImageInfo.textureHeight;
        final float left;
        final float right;
        if(mImageInfo.targetWidth <= mWidth){
            left = 0f;
            right = (float) mImageInfo.imageWidth / mImageInfo.textureWidth;
        }else{
            final float factor = (float) mImageInfo.imageWidth / mImageInfo.textureWidth;
            final float ratio = (float) mWidth / (float) mImageInfo.targetWidth;
            left = factor * (1f - ratio) * offset;
            right = left + factor * ratio;
        }
        // uvMap(resized)全体に対してtarget分
        final float[] texCoords = {
                left, top,
                left, bottom,
                right, top,
                right, bottom
        };
        // Position is reset before and after writing so GL reads from the first float.
        mImageInfo.texCoordFb.position(0);
        mImageInfo.texCoordFb.put(texCoords);
        mImageInfo.texCoordFb.position(0);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mImageInfo.texCoordFb);

        //描画
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // With an opaque border colour, alpha goes to the alpha channel and blending fades the
        // image. Otherwise alpha 0.4 gives colour (0.4,0.4,0.4,1), darkening the texture toward
        // black at full opacity.
        if(mPreviousAlpha != info.alpha){
            if(info.getBorderColorArgb()[0] == 1f){
                gl.glColor4f(1f, 1f, 1f, info.alpha);
            }else{
                gl.glColor4f(info.alpha, info.alpha, info.alpha, 1f);
            }
            mPreviousAlpha = info.alpha;
            
        }

        // A four-vertex strip makes two triangles. The vertex order left-top, left-bottom,
        // right-top, right-bottom matches the texCoords order.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    /**
     * GLES上のテクスチャを削除する
     */
    private void deleteTexture(GL10 gl) {
        // The id array is kept; loadTextureForTextureSizeBitmap replaces it with the new id.
        if (mImageInfo.textureId != null) {
            gl.glDeleteTextures(1, mImageInfo.textureId, 0);
            System.gc();
        }
    }

    private void loadTextureForArbitraryBitmap(GL10 gl, WpChangerController.DrawingInfo info) {
        // The source is recycled inside createBitmapForTexture, so the reference in info is
        // cleared.
        Bitmap bitmap = createBitmapForTexture(info.drawingBitmap, info.isOverlayEnabled(), info.getOverlayColor());
        info.drawingBitmap = null;
        System.gc();
        loadTextureForTextureSizeBitmap(gl, bitmap);
        System.gc();
    }

    /**
     * Takes ownership of the bitmap: it is uploaded and then recycled, so callers must not use it
     * afterwards.
     */
    private void loadTextureForTextureSizeBitmap(GL10 gl, Bitmap bitmap) {
        final int[] textureIds = new int[1];
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glGenTextures(1, textureIds, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        int glInterpolationMode = GL10.GL_LINEAR;
        WpChangerSettings setting = mController.getSetting();
        switch (setting.interpolationMode) {
            case NEAREST:
                glInterpolationMode = GL10.GL_NEAREST;
                break;
            case AUTO://ターゲットの半分未満の画像（2倍を超える拡大）ならNEAREST
                // Reads the sizes createBitmapForTexture just stored. Image 400x300 with target
                // 1080x1920 gives 400<540 and 300<960, so NEAREST is used.
                if((mImageInfo.imageWidth < (mImageInfo.targetWidth / 2))
                        && (mImageInfo.imageHeight < (mImageInfo.targetHeight / 2))){
                    glInterpolationMode = GL10.GL_NEAREST; 
                }
                break;
            default:
        }
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, glInterpolationMode);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, glInterpolationMode);
        // The texture takes the bitmap's dimensions, which getTextureSize made powers of two.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        bitmap.recycle();
        mImageInfo.textureId = textureIds;
    }

    /**
     * Fits the bitmap to the screen by the chosen resize method, then draws it at the top-left of
     * a power-of-two canvas. It records the resulting sizes in mImageInfo and recycles the source.
     */
    private Bitmap createBitmapForTexture(Bitmap bitmap, boolean overlayed, int overlayColor) {
        final WpChangerSettings.Categorized cs = mController.getCurrentCategorizedSetting();
        // Screen height minus any excluded bars, for example 1920-63-126 = 1731.
        int targetHeight = mHeight;
        if(mController.getSetting().excludeStatusBar){
            targetHeight -= mStatusBarHeight;
        }
        if(mController.getSetting().excludeNavigationBar){
            targetHeight -= mNavigationBarHeight;
        }

        //画像サイズ、targetとのアスペクト比
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float viewAspect = (float) targetHeight / (float) mWidth;
        float imgAspect = (float) bitmapHeight / (float) bitmapWidth;

        //縦横どちらの辺で合わせるかの判定
        boolean resizeHeight;
        // With view aspect 1731/1080 = 1.60 and a 1920x1080 image (aspect 0.56), NO_BORDERS
        // matches height so the width overflows and is cropped or panned, while ENTIRE matches
        // width so the whole image shows.
        switch(cs.resizeMethod){
            case NO_BORDERS:
                resizeHeight = ! (imgAspect > viewAspect); 
                break;
            case ENTIRE:
                resizeHeight = imgAspect > viewAspect; 
                break;
            case HEIGHT:
                resizeHeight = true;
                break;
            case WIDTH:
            default:
                resizeHeight = false;
        }

        //拡大縮小係数と拡大縮小後のイメージサイズ（テクスチャサイズとは別）を算出
        final float factor;
        if (resizeHeight) {
            factor = (float) targetHeight / (float) bitmapHeight;
        } else {
            factor = (float) mWidth / (float) bitmapWidth;
        }
        // Adding 0.5 before truncating rounds to the nearest pixel.
        int resizedHeight = (int) (factor * bitmapHeight + 0.5f);
        int resizedWidth = (int) (factor * bitmapWidth + 0.5f);

        int drawingWid = resizedWidth;
        // Without this clamp the width may exceed the screen and is panned by offset instead.
        if(cs.imageFixed){//画像サイズ固定
            if(resizedWidth > mWidth){
                drawingWid = mWidth;
            }
        }
        int drawingHei = resizedHeight;
        // Height needs clamping only when fitted by width; fitting by height already makes it
        // about targetHeight.
        if(! resizeHeight && resizedHeight > targetHeight){
            drawingHei = targetHeight;
        }
        // Enlarged images whose native size fits the drawing area are copied at native resolution,
        // leaving GL to scale them up.
        boolean drawnAsIs = factor > 1.0f//拡大時で解像度以下は原寸描画
                && ! (bitmapWidth > drawingWid || bitmapHeight > drawingHei);
        // Low resolution makes getTextureSize round down instead of up.
        boolean lowreso = mController.isLowResoUsed() && (! drawnAsIs || factor <= 1.5f);
        final int textureWid = getTextureSize(drawnAsIs ? bitmapWidth : drawingWid, ! lowreso);
        final int textureHei = getTextureSize(drawnAsIs ? bitmapHeight : drawingHei, ! lowreso);
        // If the native size does not fit the rounded texture, the image falls back to the scaled
        // path.
        if(drawnAsIs && (bitmapWidth > textureWid || bitmapHeight > textureHei)){
            drawnAsIs = false;
        }
        if(! drawnAsIs){
            bitmapWidth = drawingWid;
            bitmapHeight = drawingHei;
        }

        float fixingFactor = 1;
        float fixingFactorWidth = fixingFactor;
        float fixingFactorHeight = fixingFactor;
        // Shrinks an axis that overflows the texture; drawingWid 2160 into textureWid 2048 gives
        // fixingFactorWidth 0.948.
        if(! drawnAsIs && (textureWid < drawingWid || textureHei < drawingHei)){
            //最大テクスチャサイズに収まるよう縮小する
            if(textureWid < drawingWid){
                fixingFactorWidth = (float) textureWid / (float) drawingWid;
                bitmapWidth = textureWid;
            }
            if(textureHei < drawingHei){
                fixingFactorHeight = (float) textureHei / (float) drawingHei;
                bitmapHeight = textureHei;
            }
            fixingFactor = factor;
        }else if(drawnAsIs){
            fixingFactor = 1f;
        }else{ 
            fixingFactor = factor;
        }
        // Total canvas scale is the fit factor times the per-axis shrink; it stays 1 when drawn
        // as-is.
        final float scaleX = fixingFactor * fixingFactorWidth;
        final float scaleY = fixingFactor * fixingFactorHeight;

        Bitmap drawableBmp = null;
        boolean failed = false;
        try{
            // The canvas is texture-sized and the image fills its top-left corner. The rest stays
            // unused because the texture coordinates stop at the image fraction.
            drawableBmp = Bitmap.createBitmap(textureWid, textureHei,
                    mController.is16BitColorUsed() ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(drawableBmp);
            if(drawnAsIs){
                //デフォルトで位置は左上となる。はみ出す分は中央基準で切り取る
                int reverseCutWidthOffset = 0;
                int reverseCutHeightOffset = 0;
                // Centre crop in source pixels. Bitmap width 1000 with factor 1.2 and screen 1080
                // keeps 1080/1.2 = 900, so it shifts left by 50.
                if(resizedWidth > drawingWid){
                    float cutWidth = bitmapWidth - mWidth / factor;
                    reverseCutWidthOffset = (int) - (cutWidth / 2f + 0.5f);
                    bitmapWidth = (int) (bitmapWidth - cutWidth);
                }
                if(resizedHeight > targetHeight){
                    float cutHeight = bitmapHeight - targetHeight / factor;
                    reverseCutHeightOffset = (int) - (cutHeight / 2f + 0.5f);
                    bitmapHeight = (int) (bitmapHeight - cutHeight);
                }

                if(reverseCutWidthOffset != 0 || reverseCutHeightOffset != 0){
                    Matrix reverseMatrix = new Matrix();
                    reverseMatrix.postTranslate(reverseCutWidthOffset,
                            reverseCutHeightOffset);
                    canvas.concat(reverseMatrix);
                }

            }else if(scaleX != 1f || scaleY != 1f
                    || resizedWidth != drawingWid || resizedHeight != targetHeight){
                //拡縮・行列変換・tex合わせ；
                Matrix matrix = new Matrix();
                if(scaleX != 1f || scaleY != 1f){
                    matrix.setScale(scaleX, scaleY);
                }
                float resizeWidthOffset = 0;
                float resizeHeightOffset = 0;
                //はみ出す分を中央基準で切り取る
                if(resizedWidth > drawingWid){
                    float cutWidth = resizedWidth - drawingWid;
                    resizeWidthOffset = - cutWidth / 2f * fixingFactorWidth;
                }
                if(resizedHeight > targetHeight){
                    float cutHeight = resizedHeight - targetHeight;
                    resizeHeightOffset = - cutHeight / 2f * fixingFactorHeight;
                }
                //移動
                if(resizeWidthOffset != 0 || resizeHeightOffset != 0){
                    matrix.postTranslate(resizeWidthOffset, resizeHeightOffset);
                }
                canvas.concat(matrix);
            }
            // Drawn at the origin; the matrix supplies any scaling and cropping. The overlay
            // colour is then painted over the whole canvas.
            canvas.drawBitmap(bitmap, 0f, 0f, BITMAP_FILTER_PAINT);
            if(overlayed){
                canvas.drawColor(overlayColor);
            }
            System.gc();
        }catch(OutOfMemoryError e){
            Log.e(TAG, "create drawable bitmap OOM", e);
            failed = true;
        }finally{
            bitmap.recycle();
            System.gc();
        }
        if(failed){
            if(drawableBmp != null && ! drawableBmp.isRecycled()){
                drawableBmp.recycle();
                System.gc();
            }
            //メモリ不足時はエラー画像を生成して戻す
            return prepareErrorBitmap(ImageUtil.ErrorStatus.OUT_OF_MEMORY);
        }
        //成功した場合のみセットしとくと無難
        mImageInfo.textureWidth = textureWid;
        mImageInfo.textureHeight = textureHei;
        mImageInfo.targetWidth = drawingWid;
        mImageInfo.targetHeight = drawingHei;
        mImageInfo.imageWidth = bitmapWidth;
        mImageInfo.imageHeight = bitmapHeight;
        return drawableBmp;
    }

    /** エラー表示用のBitmapを作成する */
    private Bitmap prepareErrorBitmap(ImageUtil.ErrorStatus error){
        // Side of the square error image. For a 1080x1920 screen both sides round down to 1024, so
        // the texture is 1024.
        int texSize = Math.min(getTextureSize(mWidth, false), getTextureSize(mHeight, false));
        mImageInfo.textureWidth = texSize;
        mImageInfo.textureHeight = texSize;
        mImageInfo.targetWidth = texSize;
        mImageInfo.targetHeight = texSize;
        mImageInfo.imageWidth = texSize;
        mImageInfo.imageHeight = texSize;
        return ImageUtil.createErrorBitmap(mController.getContext(), texSize, texSize, error, null);
    }

    /**
     * Doubles from 1 until it reaches the dimension or the limit. 1080 gives 2048, or 1024 when
     * rounding down; 5000 with a 4096 limit gives 4096; 0 or 1 gives 1.
     */
    private int getTextureSize(int dimension, boolean floor) {
        int maxTextureSize = mMaxTextureSize > 0 ? mMaxTextureSize : DEFAULT_MAX_TEXTURE_SIZE;
        int size = 1;
        while (size < maxTextureSize && dimension > size) {
            size <<= 1;
        }
        if (size > 1 && ! floor && size > dimension) {
            size = size >> 1;
        }
        return size;
    }

    /**
     * テクスチャ作成後、描画サイズとステータスバー・ナビゲーションバーを加味して頂点バッファを初期化する。
     */
    private void initializeVertexBuffer(GL10 gl) {
        // Clip space spans -1 to 1, so target 540 on a 1080 screen gives ±0.5. Wider images keep
        // full width and pan through the texture coordinates instead.
        float halfWidth = 1f;
        float top = 1f;
        float bottom = - 1f;
        if(mImageInfo.targetWidth <= mWidth){
            halfWidth = (float) mImageInfo.targetWidth / (float) mWidth;
        }
        // A bar offset of bar/mHeight in clip units equals half the bar in pixels. This recentres
        // the image within the area left after excluding the status bar (shift down) or navigation
        // bar (shift up).
        if(mImageInfo.targetHeight < mHeight){
            top = (float) mImageInfo.targetHeight / mHeight;
            bottom = - top;
            if(mController.getSetting().excludeStatusBar){
                float offset = (float) mStatusBarHeight / mHeight;
                top -= offset;
                bottom -= offset;
            }
            if(mController.getSetting().excludeNavigationBar){
                float offset = (float) mNavigationBarHeight / mHeight;
                top += offset;
                bottom += offset;
            }
        }
        final float[] anyVertices = {
                - halfWidth,  top,  0f,
                - halfWidth,  bottom,  0f,
                halfWidth,  top,  0f,
                halfWidth,  bottom,  0f
        };
        mImageInfo.vertexFb.position(0);
        mImageInfo.vertexFb.put(anyVertices);
        mImageInfo.vertexFb.position(0);
    }

    /**
     * Takes effect on the next frame, which reads it only when the image is wider than the screen.
     */
    public void setOffset(float offset){
        mOffset = offset;
    }

    public void setStatusBarHeight(int height) {
        mStatusBarHeight = height;
    }

    public void setNavigationBarHeight(int height) {
        mNavigationBarHeight = height;
    }

    /**
     * Does the CPU-side scaling now and updates mImageInfo immediately; the texture upload waits
     * for the next frame. The source bitmap is recycled.
     */
    public void prepareBitmap(Bitmap bitmap, boolean overlayed, int color){
        mNextTextureBitmap = createBitmapForTexture(bitmap, overlayed, color);
    }

    public void release() {
    }
}
