/*
 * Keeps one shared DriveScene and passes frame setup, frame drawing and camera-facing quad
 * building through to it as static calls. It also sets the fixed OpenGL ES state that the scene's
 * drawing depends on. Screen-point picking first asks the scene for a ray hit on a cell view. If
 * that misses, it falls back to the grid cell under the ground point. The screenshot path reads
 * the current framebuffer through GLWrapper.gl, so like the other GL calls here it has to run on
 * the thread that owns the GL context.
 */
package com.belratix.dolphin.drive;

import static javax.microedition.khronos.opengles.GL10.GL_ALPHA_TEST;
import static javax.microedition.khronos.opengles.GL10.GL_BLEND;
import static javax.microedition.khronos.opengles.GL10.GL_COLOR_ARRAY;
import static javax.microedition.khronos.opengles.GL10.GL_CULL_FACE;
import static javax.microedition.khronos.opengles.GL10.GL_DEPTH_TEST;
import static javax.microedition.khronos.opengles.GL10.GL_FOG;
import static javax.microedition.khronos.opengles.GL10.GL_LIGHTING;
import static javax.microedition.khronos.opengles.GL10.GL_NORMAL_ARRAY;
import static javax.microedition.khronos.opengles.GL10.GL_ONE_MINUS_SRC_ALPHA;
import static javax.microedition.khronos.opengles.GL10.GL_RGBA;
import static javax.microedition.khronos.opengles.GL10.GL_SRC_ALPHA;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_2D;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_COORD_ARRAY;
import static javax.microedition.khronos.opengles.GL10.GL_UNSIGNED_BYTE;
import static javax.microedition.khronos.opengles.GL10.GL_VERTEX_ARRAY;

import android.graphics.Bitmap;
import android.util.Log;

import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.nio.IntBuffer;

public class DriveEngine {
    
    /**
     * Resolved once from DriveScene.instance() when the class loads, so every static call here
     * reaches the same scene object that DriveScene hands out.
     */
    public static DriveScene currentScene = DriveScene.instance();

    /**
     * Copies the single pixel (x,y) of a row-major src of width×height into dest under an
     * orientation: 2 mirrors x, 1 mirrors y, 3 and any other value transpose so dest rows are
     * height wide. Example with width 4, height 2 and pixel (1,0): orientation 2 gives index 2,
     * orientation 1 gives (1*4)+1=5, orientation 3 gives (2*2)+1=5, and the default gives 1*2+0=2.
     * dest must hold width*height entries.
     */
    static void orientedCopy(int[] src, int[] dest, int x, int y, int width, int height, int orientation){
        int inI = (y*width)+x;
        int outI;
        
        if (orientation == 2) { // mirror horizontally
            outI=(y*width)+(width-1-x);
        } else if (orientation == 1) { // mirror vertically
            outI=((height-1-y)*width)+x;
        } else if (orientation == 3) {
            outI=((width-1-x)*height)+(height-1-y);
        } else {
            outI=(x*height)+y;
        }
        dest[outI] = src[inI];
    }
    
    /**
     * Blending stays off here, but its function is preset to standard source-over alpha. When
     * drawFrame later enables GL_BLEND for billboards, it only has to flip the switch. Depth test
     * and depth writes start on for the opaque pass. The normal array is disabled because lighting
     * is off.
     */
    public static void setupInitialOpenGLState(){
        GLWrapper.gl.glDisable( GL_BLEND );
        GLWrapper.gl.glDisable( GL_ALPHA_TEST );
        GLWrapper.gl.glDisable( GL_LIGHTING );
        GLWrapper.gl.glDisable( GL_FOG );
        GLWrapper.gl.glEnable( GL_CULL_FACE );
        GLWrapper.gl.glEnable( GL_DEPTH_TEST );
        GLWrapper.gl.glDepthMask( true );
        GLWrapper.gl.glEnable (GL_TEXTURE_2D);
        GLWrapper.gl.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        GLWrapper.gl.glEnableClientState( GL_VERTEX_ARRAY );
        GLWrapper.gl.glEnableClientState( GL_TEXTURE_COORD_ARRAY );
        GLWrapper.gl.glEnableClientState( GL_COLOR_ARRAY );
        GLWrapper.gl.glDisableClientState( GL_NORMAL_ARRAY );
    }
    
    /**
     * Applies the GL state at once, so GLWrapper.gl must already be set when an instance is
     * created.
     */
    public DriveEngine(){
        setupInitialOpenGLState();
    }
    
    /**
     * Tries picks in order: the scene's nearest ray hit, then the cursor's attached cell if it
     * sits exactly on the ground point, then the board cell at that point. A board cell whose item
     * is virtual counts as empty and yields null. Null means nothing is there.
     */
    public static Cell selectAtScreenPoint(CGPoint point){
        Cell cell = currentScene.selectAtScreenPoint(point);
        if(cell == null){
            Vertex p = currentScene.worldPointFromScreenPoint(point);
            // The attached cell is checked before the board lookup because a cell carried by the
            // cursor is matched by position here rather than looked up in the board.
            Cell attachedCell = Cursor.instance().getAttachedCell();
            if(attachedCell != null){
                if(p.equals(attachedCell.getPoint())){
                    cell = attachedCell;
                }
            }
            if(cell == null){
                cell = Board.currentBoard().getCell(p);
                // if cell has a virtual item, it really doesn't exist.
                if(cell!=null){
                    Item cellItem = cell.getItem();
                    if(cellItem!=null){
                        if (cellItem.isVirtual()) {
                            cell = null;
                        }
                    }
                }
            }
        }
        return cell;
    }
    
    /**
     * Returns null when the screen has zero area or the two pixel arrays cannot be allocated. Each
     * array holds width*height ints; for 1280×720 that is 921,600 ints, about 3.7 MB apiece.
     */
    public static Bitmap takeScreenShotGivenOrientation(int orientation){
        // With the scale fixed at 1, the capture size equals the native screen metrics.
        float uiScale = 1.0f;
        int width=(int)(ScreenMetrics.nativeWidth*uiScale);
        int height=(int)(uiScale*ScreenMetrics.nativeHeight);
        
        int screenshotSize = width*height;
    
        if(screenshotSize==0){
            return null;
        }
        
        int bitmapBuffer[];
        int intBuffer[];
        
        try {
           intBuffer = new int[screenshotSize];
           bitmapBuffer = new int[screenshotSize];
       }
       catch (OutOfMemoryError e) {
           Log.e("Storm8", "OutOfMemoryError in DriveEngine.takeScreenShotGivenOrientation while creating buffers for screenshot.");
            return null;
       }
        IntBuffer ib = IntBuffer.wrap(intBuffer);
       
        // GL returns rows bottom-up as R,G,B,A bytes. The loop below reads each int with red in
        // the low byte and blue in the third byte.
        GLWrapper.gl.glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, ib);

        // Flip the upside-down image right-side up and swap the red and blue channels.
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int pix = intBuffer[(i*width)+j];
                // Row i goes to row height-1-i, which puts the bottom-up GL origin at the top.
                // Green and alpha are kept and bytes 0 and 2 are swapped to make ARGB. Example:
                // 0xFF3366CC becomes 0xFF006600 | 0xCC0000 | 0x33 = 0xFFCC6633.
                bitmapBuffer[((height-1-i)*width)+j] = (pix & 0xFF00FF00) | ((pix << 16) & 0xFF0000) | ((pix >> 16) & 0xFF);
            }
        }
        
        // Drops the raw read buffer so it can be collected while the bitmap is built.
        intBuffer = null;

        Bitmap screenshot = Bitmap.createBitmap(bitmapBuffer, width, height, Bitmap.Config.ARGB_8888);
        
        // Asks for a collection after the large temporary arrays are released.
        Runtime r = Runtime.getRuntime();
        r.gc();
        return screenshot;
    }
    
    /**
     * Fills output with a quad facing the scene camera, placed at the given world position.
     */
    public static void billboard(CGPoint int_upperLeft, Vertex int_position, Quad output){
        currentScene.billboard(int_upperLeft, int_position, output);
    }
    
    /**
     * The scene sorts pending billboards and advances the camera here before drawFrame renders.
     */
    public static void setupNextFrame(double dt){
        currentScene.setupNextFrame(dt);
    }
    
    public static void drawFrame(double dt){
        currentScene.drawFrame(dt);
    }
}
