/*
 * Builds a drag shadow for an SView. At construction it snapshots the view at its current size
 * into an ARGB_8888 bitmap, copies it, and asks HolographicOutlineHelper to draw a blurred outline
 * onto the copy in one fixed colour. onDraw paints that bitmap at the draw origin, and layout
 * centres the bitmap's size within this view's size. ExportToFile writes any bitmap as a PNG under
 * DCIM/Shadow on external storage, but only while that storage is mounted.
 */
package com.obtatec.launcher.sview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;

import com.obtatec.launcher.utils.HolographicOutlineHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DragShadow extends SView{
    SView mSView = null;
    Bitmap mShadowBitmap = null;
    private HolographicOutlineHelper mOutlineHelper = new HolographicOutlineHelper();

    /**
     * Passed as both colour arguments of the outline call.
     */
    private static final int mOutlineColor = 0xff33b5e5;

    /**
     * sv must already have a size, because the snapshot uses its current width and height.
     */
    public DragShadow(SView sv) {
        mSView = sv;
        mShadowBitmap = createShadow(sv);
    }

    @Override
    public void setSize(int w, int h) {
        super.setSize(w, h);
    }

    @Override
    public void setPos(int l, int t) {
        super.setPos(l, t);
    }

    @Override
    public void onDraw(Canvas c) {
        if (mShadowBitmap != null) {
            c.drawBitmap(mShadowBitmap, 0, 0, null);
        }
    }

    @Override
    public void layout() {
        super.layout();
        // Worked example: for a 100x100 view and an 80x90 bitmap, the draw origin is (10,5) and
        // the draw size is 80x90.
        int width = mShadowBitmap.getWidth();
        int height = mShadowBitmap.getHeight();
        mPos[4] = (mPos[2] - width) / 2;
        mPos[5] = (mPos[3] - height) / 2;
        mPos[6] = width;
        mPos[7] = height;
    }

    @Override
    public SView copy() {
        return null;
    }

    private Bitmap createShadow(SView sv) {
        Bitmap bitmap = sv.getSnapShot(sv.getW(), sv.getH(), Bitmap.Config.ARGB_8888);
        Bitmap dstBitmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(dstBitmp);
        mOutlineHelper.applyMediumExpensiveOutlineWithBlur(dstBitmp, c,
                mOutlineColor, mOutlineColor);
        c.setBitmap(dstBitmp);
        return dstBitmp;
    }

    public void refresh() {
        invalidate();
    }

    public void ExportToFile(Bitmap bmp, String subfix) {
        Date timedate = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        // The file name is subfix followed by the time down to the second, so two exports with the
        // same subfix in the same second write to the same file.
        String datestr = df.format(timedate);

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory() + "/DCIM/Shadow/";
            try {
                File dirf = new File(path);
                // mkdir creates only the last directory in the path and has no effect if it
                // already exists.
                dirf.mkdir();
                File file = new File(dirf, subfix + datestr + ".PNG");
                OutputStream outStream = new FileOutputStream(file);
                try {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.flush();
                } finally {
                    outStream.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
