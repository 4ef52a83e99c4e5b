/*
 * Lays out a widget preview card: the title sits at the top left, a "width*height" dimension label
 * at the top right, and the preview image fills the area below them. The setters create or take
 * the child views and add them to the layer, and layout() sizes and positions all three from the
 * layer's own bounds in mPos. layout() also reads the preview, so setWidgetPreview must have been
 * called before it runs.
 */
package com.obtatec.launcher.sview;

import com.obtatec.launcher.layers.Layer;

import java.util.Arrays;

public class WidgetSnapSView extends Layer {
    private TextSView mTitleSView;
    private TextSView mDimensionSView;
    private ImageSView mIconSView;
    
    /**
     * PADDINGS is the margin around the text row; GAPS spaces the preview from the edges and from
     * the text.
     */
    public static final int PADDINGS = 10;
    public static final int GAPS = 10;
    
    public void setWidgetPreview( ImageSView preview ) {
        mIconSView = preview;        
        add(preview);
    }
    
    public void setTitle( String name ) {
        mTitleSView = new TextSView();
        mTitleSView.setText(name);
        add( mTitleSView );
    }
    
    public void setDimension( int width, int height ) {
        // Example: setDimension(4, 2) gives the label "4*2".
        String sDimension = String.valueOf(width) + "*" + height;
        mDimensionSView = new TextSView();
        mDimensionSView.setText(sDimension);
        add( mDimensionSView );
    }
    
    public TextSView getTitle() {
        return mTitleSView;
    }
    
    public TextSView getDimension() {
        return mDimensionSView;
    }
    
    public ImageSView getWidgetPreview() {
        return mIconSView;
    }

    @Override
    public SView copy() {
        return null;
    }

    public static int getTextHeight() {
        TextSView privider = new TextSView();
        privider.setText("1*1");
        
        return TextSView.getHeight();
    }
    
    public static void d(String msg) {

    }

    @Override
    public void layout() {
        // Nothing is laid out until both title and dimension are set.
        if( mTitleSView == null || mDimensionSView == null ) {
            return;
        }
        
        super.layout();
        
        int fontHeight = mTitleSView.getTextHeight();
        // pos[2] and pos[3] serve as this layer's width and height here.
        int[] pos = mPos;
        
        TextSView tPreferW = mDimensionSView;
        int demensionWidth = tPreferW.getPreferWidth();
        d("Dimension Width:" + demensionWidth);
        
        int titleWidth =  mTitleSView.getPreferWidth();
        
        // Only the title shrinks, so title plus dimension fit within the width less both paddings.
        // Example: width 300 leaves 280; with a dimension of 60 and a title of 250, the title is
        // cut to 220.
        if( titleWidth + demensionWidth > ( pos[2] - 2 * PADDINGS ) ) {
            titleWidth = pos[2] - 2 * PADDINGS - demensionWidth;
        }
        
        // Size For name
        mTitleSView.setSize(titleWidth, fontHeight);
        mTitleSView.setPos(PADDINGS, PADDINGS);
        
        // Size for dimension
        mDimensionSView.setSize(demensionWidth, fontHeight);
        // The dimension is right-aligned; with the numbers above, x = 300 - 60 - 10 = 230.
        mDimensionSView.setPos(pos[2] - demensionWidth - PADDINGS, PADDINGS);
        
        
        
        // Size for widget preview.
        int previewHeight = pos[3] - fontHeight - PADDINGS - 2 * GAPS;
        int previewWidth = pos[2] - 2 * GAPS;
        mIconSView.setSize( previewWidth, previewHeight);
        mIconSView.setPos( GAPS, fontHeight + 2 * GAPS );
        
        d("Widget pos:" + Arrays.toString(mPos));
    }

}
