/*
 * Keeps a single scene made of a camera, opaque model groups keyed by texture, and an ordered list
 * of camera-facing billboards. drawFrame clears, draws an optional tiled ground quad, the model
 * groups with depth testing, and an optional grid border. It then draws the frustum-visible
 * billboards with blending on and depth off, so list order alone decides which billboard covers
 * which. Billboard adds and removals are posted to the GL thread, and setupNextFrame re-sorts the
 * list only when flagged. Picking and screen-to-world mapping cast camera rays against cell views
 * or a horizontal plane. sceneDirty is raised by changes and cleared by drawFrame once camera
 * animation settles.
 */
package com.belratix.dolphin.drive;

import static javax.microedition.khronos.opengles.GL10.GL_BLEND;
import static javax.microedition.khronos.opengles.GL10.GL_COLOR_BUFFER_BIT;
import static javax.microedition.khronos.opengles.GL10.GL_DEPTH_BUFFER_BIT;
import static javax.microedition.khronos.opengles.GL10.GL_DEPTH_TEST;
import static javax.microedition.khronos.opengles.GL10.GL_FLOAT;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_2D;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_COORD_ARRAY;
import static javax.microedition.khronos.opengles.GL10.GL_TRIANGLE_STRIP;
import static javax.microedition.khronos.opengles.GL10.GL_VERTEX_ARRAY;

import android.graphics.Point;

import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.RawInputHandler;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Plane;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.OnBoardExpansion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DriveScene {

    /**
     * Created on the first call to instance() and reused afterwards.
     */
    private static DriveScene sceneInstance = null;

    /**
     * The draw order of billboards. Depth testing is off while they draw, so a later entry paints
     * over an earlier one.
     */
    private List<BillboardPrimitive> billboardsToDraw = new ArrayList<BillboardPrimitive>();
    /**
     * Sorts ascending by layer, then far distance, then x, then z, then priority, then hash code,
     * so higher layers and larger far distances are drawn later and end up on top. The two scratch
     * vertices are shared by every call, so this comparator must not run on two threads at once.
     */
    private static final Comparator<BillboardPrimitive> billBoardComparator = new Comparator<BillboardPrimitive>() {
        private final Vertex p1Position = Vertex.make();
        private final Vertex p2Position = Vertex.make();
        public int compare(final BillboardPrimitive p1, final BillboardPrimitive p2) {
            final int p1Layer = p1.getLayer();
            final int p2Layer = p2.getLayer();
            final int sortResult;

            if (p1Layer != p2Layer) {
                /* if they are on different layers, sort by layer */
                sortResult = p1Layer - p2Layer;
            } else {
                /**
                 * If they are on the same layer, so we need to distinguish
                 * between x/y positions
                 */
                final float p1Far = p1.getFarDistance();
                final float p2Far = p2.getFarDistance();
                // Far distances within 0.01 of each other count as equal. For example, 3.004 and
                // 3.009 fall through to the x/z comparison.
                if (Math.abs(p1Far - p2Far) > .01) {
                    /*
                     * if they have different far distances, sort by far
                     * distance
                     */
                    sortResult = (p1Far > p2Far) ? 1 : -1;
                } else {
                    /**
                     * if the far distances are the same (actually, very
                     * close), sort by x and z position
                     */
                    p1.getPosition(p1Position);
                    p2.getPosition(p2Position);
                    if (p1Position.x != p2Position.x) {
                        /* first by x position */
                        sortResult = (p1Position.x > p2Position.x) ? 1 : -1;
                    } else if (p1Position.z != p2Position.z) {
                        /* then by z position */
                        sortResult = (p1Position.z > p2Position.z) ? 1 : -1;
                    } else {
                        /*
                         * if the x/z positions are also the same, sort
                         * according to priority
                         */
                        if (p1.priority != p2.priority) {
                            // Between billboards at the same spot, the higher priority is drawn
                            // later and so shows on top.
                            sortResult = p1.priority - p2.priority;
                        } else {
                            /* if the priorities are also equal, by hash code */
                            sortResult = p1.hashCode() - p2.hashCode();
                        }
                    }
                }
            }
            return sortResult;
        }
    };
    /**
     * Starts true so the first setupNextFrame sorts whatever was registered before it.
     */
    private boolean billboardSortDirty = true;
    /**
     * Set by dirtyScene. drawFrame clears it only once the camera has reached its animation target
     * and zoom.
     */
    private boolean sceneDirty = true;
    
    public boolean drawBorder = false;

    /**
     * A HashMap, so the order in which texture groups are drawn is unspecified. The opaque pass
     * relies on the depth test rather than on order.
     */
    private Map<Integer, TextureModelGroup> texKeyIdToModels = new HashMap<Integer, TextureModelGroup>();

    protected Camera camera = new Camera();

    private int gridWidth;
    private int gridHeight;
    /**
     * A texture key for the ground image. drawFrame draws the ground only when this is above 0, so
     * 0 means no ground.
     */
    private int customExteriorBackground = 0;

    static private final ByteBuffer vbb = ByteBuffer.allocateDirect(12 * 4); // Vertex - (float)
                                                                             // * (3 * 4)
    static private final ByteBuffer tbb = ByteBuffer.allocateDirect(8 * 4); // Tex Vertex - (float)
                                                                            // * (2 * 4)
    private static FloatBuffer vertexBuffer;
    private static FloatBuffer texBuffer;
    static {
        // The byte order is set before asFloatBuffer because a float view takes its order from the
        // byte buffer at the moment it is created.
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();

        tbb.order(ByteOrder.nativeOrder());
        texBuffer = tbb.asFloatBuffer();
    }

    static DriveScene instance() {
        if (sceneInstance == null) {
            sceneInstance = new DriveScene();
        }
        return sceneInstance;
    }

    void setOrientation(int int_orientation, double duration) {
        camera.setOrientation(int_orientation, duration);
    }

    public CGPoint screenCoordinatesForVertex(Vertex vertex) {
        return camera.screenCoordinatesForVertex(vertex);
    }
    
    /**
     * The file is resolved to a texture key now, and drawFrame draws it as the ground on every
     * frame.
     */
    public void setCustomExteriorBackground(String fileName){
        customExteriorBackground = TextureManager.instance .texKeyForTexFile(fileName);
    }

    /**
     * Picks the cell whose view the camera ray hits nearest. It checks board cells, then the board
     * cell under the grid-snapped ground point if nothing was hit, then the cursor's attached cell
     * through its own view and through the cursor's view, then the confirm model's attached cell.
     * A later candidate wins only when nothing was found yet or it is closer. Cells without a view
     * are skipped.
     */
    Cell selectAtScreenPoint(CGPoint int_screenPoint) {
        // The scale stays 1 here, so the ray uses the screen point as given, whereas
        // worldPointFromScreenPoint multiplies by GLWrapper.scale.
        float scale = 1.0f;
        Point p = new Point();
        p.set((int) (int_screenPoint.x * scale), (int) (int_screenPoint.y * scale));

        Cell result = null;
        // The distance only has meaning once result is non-null; every comparison checks result ==
        // null first.
        float dist = 0; // used for the distance

        Line line = camera.getRay(p);
        for (Cell cell : Board.currentBoard().getCells()) {
            Vertex intersection = Vertex.make();
            if (cell.associatedView() != null
                    && cell.associatedView().intersectsWithRay(line, intersection)) {
                float distance = intersection.distance(line.start);
                if (result == null || distance < dist) {
                    result = cell;
                    dist = distance;
                }
            }
        }
        // This is reached only when no board cell view was hit directly. It retries with the cell
        // at the snapped ground point, whose view may still catch the ray.
        if (result == null) {
            Vertex worldPoint = DriveEngine.currentScene.worldPointFromScreenPoint(int_screenPoint);
            worldPoint.snapToGrid();
            Cell attachedCell = Board.currentBoard().getCell(worldPoint);
            Vertex intersection = Vertex.make();
            if (attachedCell != null && attachedCell.associatedView() != null) {
                if (attachedCell.associatedView().intersectsWithRay(line, intersection)) {
                    result = attachedCell;
                    dist = intersection.distance(line.start);
                }
            }
        }
        Cell attachedCell = Cursor.instance().getAttachedCell();
        Vertex intersection = Vertex.make();
        if (attachedCell != null && attachedCell.associatedView() != null) {
            if (attachedCell.associatedView().intersectsWithRay(line, intersection)) {
                float distance = intersection.distance(line.start);
                if (result == null || distance < dist) {
                    result = attachedCell;
                    dist = distance;
                }
            }
        }
        // The cursor's own view also counts as a hit on the attached cell, so grabbing the
        // cursor's drawn shape selects the cell it carries.
        if (attachedCell != null
                && Cursor.instance().associatedView().intersectsWithRay(line, intersection)) {
            float distance = intersection.distance(line.start);
            if (result == null || distance < dist) {
                result = attachedCell;
                dist = distance;
            }
        }
        // The confirm model is checked last, so dist is no longer needed after this test.
        attachedCell = ConfirmModel.instance().getAttachedCell();
        intersection = Vertex.make();
        if (attachedCell != null
                && ConfirmModel.instance().associatedView().intersectsWithRay(line, intersection)) {
            float distance = intersection.distance(line.start);
            if (result == null || distance < dist) {
                result = attachedCell;
            }
        }
        return result;
    }

    void billboard(CGPoint int_upperLeft, Vertex int_position, Quad output) {
        camera.cameraFacingQuad(int_upperLeft, int_position, output);
    }

    /**
     * The add is posted to the GL thread so the list changes between frames. The anonymous
     * Runnable captures the argument through its run(bb) helper, which returns the Runnable
     * itself. Registering the same billboard twice adds it twice. The sort is flagged dirty so the
     * next setupNextFrame places it.
     */
    public void registerBillboard(final BillboardPrimitive billboard) {
        AppBase.runOnGLThread(new Runnable() {
            BillboardPrimitive bb;
            Runnable run(BillboardPrimitive bb_)
            {
                bb=bb_;
                return this; 
            }
            public void run() {
                billboardsToDraw.add(bb);
                dirtyBillboardSort();
            }
        }.run(billboard));
    }

    /**
     * Removing an entry keeps the others in order, so only the scene is flagged, with no re-sort.
     * remove drops a single occurrence.
     */
    public void unregisterBillboard(final BillboardPrimitive billboard) {
        AppBase.runOnGLThread(new Runnable() {
            BillboardPrimitive bb;
            Runnable run(BillboardPrimitive bb_)
            {
                bb=bb_;
                return this; 
            }
            
        	public void run() {
                billboardsToDraw.remove(bb);
                dirtyScene();
            }
        }.run(billboard));
    }

    /**
     * Lists with fewer than two entries are never sorted, and the dirty flag stays set for them.
     * If sorting throws, the flag is raised again and the sort is retried on the next frame.
     */
    protected void sortBillboards() {
        if (billboardsToDraw != null && billboardsToDraw.size() >= 2 && billboardSortDirty) {
            try {
                Collections.sort(billboardsToDraw, billBoardComparator);
                billboardSortDirty = false;
            } catch (Exception ex) {
                /* didn't sort. try next frame */
                dirtyBillboardSort();
            }
        }
    }

    /**
     * The sort must run before drawFrame reads the list, because billboards are drawn in list
     * order without depth testing.
     */
    void setupNextFrame(double dt) {
        sortBillboards();
        camera.setupNextFrame(dt);
    }

    void drawFrame(double dt) {
        GLWrapper.ResetClearColor();
        GLWrapper.gl.glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        // draw models
        GLWrapper.gl.glEnable(GL_DEPTH_TEST);
        GLWrapper.gl.glDepthMask(true);

        // The ground spans x and z from -40 to 60 at y -0.03, just under the border at -0.02. With
        // 20 repeats over 100 units, each texture tile covers 5 units.
        if (customExteriorBackground > 0) {
            TextureManager.instance.use(customExteriorBackground);
            drawQuad(-40f, -0.03f, -40f, 
                     60f, -0.03f, 60f, 
                     20, 20); // the multiple on the end is number of repetitions in the texture.
        }

        // Groups with pointCount 0 are skipped, so groups created by modelGroupForTexKey but still
        // empty cost no texture bind.
        Iterator<Map.Entry<Integer, TextureModelGroup>> it = texKeyIdToModels.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, TextureModelGroup> pairs = it.next();
            TextureModelGroup textureModelGroup = pairs.getValue();
            int key = pairs.getKey();
            if (textureModelGroup.pointCount > 0) {
                TextureManager.instance.use(key);
                textureModelGroup.draw();
            }
        }
        // From here on, depth writes and testing are off, so the border and billboards composite
        // in draw order over the opaque models.
        GLWrapper.gl.glEnable(GL_BLEND);
        GLWrapper.gl.glDisable(GL_DEPTH_TEST);
        GLWrapper.gl.glDepthMask(false);

        // Four strips 0.1 wide frame the grid rectangle from 0 to gridWidth and 0 to gridHeight in
        // a flat color. Texturing is disabled and tiles are 0, so no texture coordinates are
        // supplied. Texturing and white color are restored afterwards.
        if (drawBorder) {
            GLWrapper.gl.glDisable( GL_TEXTURE_2D );
            GLWrapper.gl.glColor4f( 0.33f, 0.51f, 0.11f, 1.0f );
            drawQuad(-.1f, -0.02f, -.1f, 
                    .1f+gridWidth, -0.02f, 0, 
                    0, 0); 
            drawQuad(-.1f, -0.02f, gridHeight-.01f, 
                    .1f+gridWidth, -0.02f, .1f+gridHeight, 
                    0, 0); 
            drawQuad(-.1f, -0.02f, 0, 
                    0, -0.02f, gridHeight, 
                    0, 0); 
            drawQuad(gridWidth-.01f, -0.02f, -.1f, 
                    .1f+gridWidth, -0.02f, gridHeight, 
                    0, 0);
            GLWrapper.gl.glEnable( GL_TEXTURE_2D );
            GLWrapper.gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );
        }
        
        // The frustum is recomputed every frame before the billboard cull uses it.
        camera.calculateFrustum();
        
        // draw billboards
        BillboardPrimitive[] frameBillboards = new BillboardPrimitive[billboardsToDraw.size()];
        // Drawing iterates over an array snapshot rather than the live list.
        frameBillboards = billboardsToDraw.toArray(frameBillboards);
        boolean bbVisible;
        Vertex position = Vertex.make();
        for(int i=0; i<frameBillboards.length; i++){
            BillboardPrimitive bbp = frameBillboards[i];
            bbp.getPosition(position);
            // The culling radius is twice the larger billboard dimension. A 3×1 billboard gets
            // radius 6, so billboards partly on screen are still drawn.
            bbVisible = camera.sphereInFrustum(position, Math.max(bbp.width, bbp.height) * 2);
            if(bbVisible){
                bbp.draw();
            }
        }
        // Restores depth, blend and color to what the next frame's opaque pass and
        // setupInitialOpenGLState expect.
        GLWrapper.gl.glDepthMask(true);
        GLWrapper.gl.glEnable(GL_DEPTH_TEST);
        GLWrapper.gl.glDisable(GL_BLEND);
        GLWrapper.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        
        // While the camera is still animating toward its target or zoom, sceneDirty stays set so
        // frames keep coming.
        if(camera.target.equals(camera.animateToPosition) && camera.zoom == camera.animateToZoom){
            sceneDirty = false;
        }
        
        TextureManager.instance.garbageCollect();
    }

    /**
     * Both points are mapped to the y=0 ground with no snapping, since the denominators are 0.
     * Their difference is the drag, and the new focus is the animation target minus the drag.
     * Example: v1 (2,0,3), v2 (3,0,3) and target (10,0,10) give focus (9,0,10). The focus height
     * is forced to 0.
     */
    public void scrollFromScreenPoint(CGPoint s1, CGPoint s2) {
    	
        Vertex v1 = worldPointFromScreenPoint(s1, 0, 0, 0f);
        Vertex v2 = worldPointFromScreenPoint(s2, 0, 0, 0f);
        Vertex position = Vertex.make();

        position.x = v2.x - v1.x;
        position.y = v2.y - v1.y;
        position.z = v2.z - v1.z;

        Vertex newFocus = Vertex.make();

        newFocus.x = camera.animateToPosition.x - position.x;
        newFocus.y = camera.animateToPosition.y - position.y;
        newFocus.z = camera.animateToPosition.z - position.z;

        camera.setFocus(Vertex.make(newFocus.x, 0, newFocus.z), 
        			RawInputHandler.instance().getTouchDetected());
        
        this.dirtyScene();
    }

    /**
     * Maps to height 0 and snaps x and z down to half units.
     */
    public Vertex worldPointFromScreenPoint(CGPoint screenPoint) {
        return worldPointFromScreenPoint(screenPoint, 2, 2, 0f);
    }

    //this normalizes the X and Z values of the returned vertex according to denominators
    public Vertex worldPointFromScreenPoint(CGPoint int_screenPoint, int xDenominator,
                                            int zDenominator, float baseHeight) {

        // A null screen point yields null rather than a vertex.
        if(int_screenPoint==null){
            return null;
        }

        /* convert screen to world point at the given base height */
        Vertex vec1 = Vertex.make((int) (int_screenPoint.x * GLWrapper.scale),
                (int) (int_screenPoint.y * GLWrapper.scale), 0.f);
        // The screen point is multiplied by GLWrapper.scale and truncated to whole pixels before
        // the camera ray is built.
        Line line = camera.getRay(new Point((int) vec1.x, (int) vec1.y));

        // A horizontal plane at baseHeight with an upward normal. The ray's crossing with it is
        // the world point.
        Plane plane = new Plane();
        plane.origin.set(0, baseHeight, 0);
        plane.normal.set(0, 1, 0);

        Vertex result = Vertex.make(0, baseHeight, 0);
        line.intersectsPlane(plane, result);

        // Snaps down to multiples of 1/denominator. The negative branch uses floor because the int
        // cast truncates toward zero. Example with denominator 2: 3.7 becomes int(7.4)/2 = 3.5,
        // and -0.3 becomes floor(-0.6)/2 = -0.5. y is reset to baseHeight only when snapping.
        if (xDenominator > 0 && zDenominator > 0) {
            if (result.x >= 0) {
                result.x = (float) (int) (result.x * xDenominator) / xDenominator;
            } else {
                result.x = (float) (Math.floor(result.x * xDenominator) / xDenominator);
            }
            if (result.z >= 0) {
                result.z = (float) (int) (result.z * zDenominator) / zDenominator;
            } else {
                result.z = (float) (Math.floor(result.z * zDenominator) / zDenominator);
            }
            result.y = baseHeight;
        }

        return result;
    }

    public void zoom(float scale, CGPoint center) {
        camera.setZoomDiff(center, scale);
        dirtyScene();
    }

    /**
     * Shifts the camera by half the change in grid size so the view keeps its relation to the grid
     * centre; going from width 10 to 14 moves x by +2. The old grid size must still be stored when
     * this runs, which is why gridWidth and gridHeight are assigned only afterwards.
     */
    public void resize(int width, int height) {

        float b1XGridSize = 1;
        
        // This is the camera's own vertex, so the changes below take effect in place.
        Vertex oldPosition = camera.position;            
        oldPosition.x = oldPosition.x + (width - (gridWidth))/2.f;
                       
        
        oldPosition.z = oldPosition.z + (height - (gridHeight))/2.f;
        camera.position = oldPosition;

        // The target keeps its height and moves to x=1, z=1. The animation goal becomes (1,0,1).
        Vertex target = camera.target;
        target.x = b1XGridSize;
        target.z = b1XGridSize;
        camera.target = target;
        camera.animateToPosition = Vertex.make(b1XGridSize, 0, b1XGridSize);

        gridWidth = width;
        gridHeight = height;
        
        // Camera bounds follow the new grid size.
        camera.bounds = new Point(gridWidth, gridHeight);
        
    }
    
    public void setZoomMinByRatio(float ratio)
    {
        camera.setZoomMinByRatio(ratio);
    }

    void focusCameraOnPoint(FarmPoint point) {
        camera.setFocus(FarmPointUtil.convertToVertex(point), false);
    }

    public void focusCameraOnPoint(Vertex vertex) {
        camera.setFocus(vertex, false);
    }

    /**
     * Returns the camera's live vertex, so changing it moves the camera.
     */
    public Vertex cameraPosition() {
        return camera.position;
    }

    /**
     * Gets or creates the group for a texture key. Once it has points, drawFrame binds that
     * texture and draws it.
     */
    TextureModelGroup modelGroupForTexKey(int keyId) {
        TextureModelGroup rtn = texKeyIdToModels.get(keyId);
        if (rtn == null) {
            rtn = new TextureModelGroup();
            texKeyIdToModels.put(keyId, rtn);
        }
        return rtn;
    }

    public void releaseResource() {
    }

    /**
     * On the GL thread, every model group is compacted and the billboard list is copied and then
     * cleared. The UI thread is then told, per billboard and its owner, that it was cleared, after
     * which the expansion view refreshes. The clear runs right after the post, so the UI callbacks
     * work only from the copy.
     */
    public void refreshResource() {
        AppBase.runOnGLThread(new Runnable() {
            public void run() {
                Iterator<Map.Entry<Integer, TextureModelGroup>> it = texKeyIdToModels.entrySet()
                        .iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, TextureModelGroup> pairs = it.next();
                    TextureModelGroup textureModelGroup = pairs.getValue();
                    textureModelGroup.compact();
                }
                //these run on the UI thread
                final BillboardPrimitive[] saved = new BillboardPrimitive[billboardsToDraw.size()];
                billboardsToDraw.toArray(saved);
                
                AppBase.runOnUiThread(new Runnable() {
                    public void run() {
                        for (BillboardPrimitive primitive : saved) {
                            primitive.billboardClearedByGLRefresh();
                            if (primitive.owner != null) {
                                primitive.owner.billboardClearedByGLRefresh(primitive);
                            }
                        }
                        OnBoardExpansion.instance().refreshView();
                    }
                });
                
                billboardsToDraw.clear();
            }
        });
    }

    /**
     * A re-sort also marks the scene dirty so the new order gets drawn.
     */
    public void dirtyBillboardSort() {
        billboardSortDirty = true;
        dirtyScene();
    }

    public void dirtyScene() {
        sceneDirty = true;
    }

    public boolean isSceneDirty() {
        return sceneDirty;
    }

    /**
     * Places the camera at (40,50,40) looking at the origin. The zoom limits scale with the
     * largest screen dimension; for 1280 that gives a minimum of 480 and a start of 537.6, while
     * the maximum stays at 800. Orientation is 1 when the interface idiom is 0, and 3 otherwise.
     */
    void setupCamera() {
        camera.fovD = 1.f;
        camera.position = Vertex.make(40f, 50f, 40f);
        camera.target = Vertex.make(0, 0, 0);
        camera.screenAngle = 0;
        camera.zoomMin = GLWrapper.largestDimension() * 0.375f;
        camera.zoom = GLWrapper.largestDimension() * 0.42f;
        camera.zoomMax = 800f;
        camera.scrollBorder = 2.f;

        if (UI.UI_USER_INTERFACE_IDIOM() == 0) {
            camera.orientation = 1;

        } else
            camera.orientation = 3;
    }

    /**
     * Draws one rectangle as a four-vertex triangle strip, (x1,z2), (x2,z2), (x1,z1), (x2,z1),
     * with all four corners at height y1. Texture coordinates run from 0 to tiles_x along x and
     * from 0 to tiles_y along z, so values above 1 repeat the texture. With both at 0 no
     * coordinate pointer is set. The static buffers are shared, so calls must not overlap.
     */
    private void drawQuad(float x1, float y1, float z1, float x2, float y2, float z2,
                        float tiles_x, float tiles_y) {
        vertexBuffer.put(0, x1);
        vertexBuffer.put(1, y1);
        vertexBuffer.put(2, z2);
        vertexBuffer.put(3, x2);
        vertexBuffer.put(4, y1);
        vertexBuffer.put(5, z2);
        vertexBuffer.put(6, x1);
        vertexBuffer.put(7, y1);
        vertexBuffer.put(8, z1);
        vertexBuffer.put(9, x2);
        vertexBuffer.put(10, y1);
        vertexBuffer.put(11, z1);
        if (tiles_x > 0 || tiles_y > 0) {
            texBuffer.put(0, 0);
            texBuffer.put(1, 0);
            texBuffer.put(2, tiles_x);
            texBuffer.put(3, 0);
            texBuffer.put(4, 0);
            texBuffer.put(5, tiles_y);
            texBuffer.put(6, tiles_x);
            texBuffer.put(7, tiles_y);
        }

        GLWrapper.gl.glEnableClientState(GL_VERTEX_ARRAY);
        GLWrapper.gl.glEnableClientState(GL_TEXTURE_COORD_ARRAY);

        GLWrapper.gl.glVertexPointer(3, GL_FLOAT, 0, vertexBuffer);

        if (tiles_x > 0 || tiles_y > 0) {
            GLWrapper.gl.glTexCoordPointer(2, GL_FLOAT, 0, texBuffer);
        }
        GLWrapper.gl.glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        // The puts use absolute indices, so position never moves; clear only resets limits for the
        // next call.
        vertexBuffer.clear();
        texBuffer.clear();
    }

    public int getGridWidth() {
        return gridWidth;
    }

    public int getGridHeight() {
        return gridHeight;
    }

    public void setMaxBoundsModifier(float modifier) {
        camera.maxBoundsModifier = modifier;
    }

    public void setMinBoundsModifier(float modifier) {
        camera.minBoundsModifier = modifier;
    }

    public void cameraFacingQuad(CGPoint int_upperLeft, Vertex int_position, Quad output) {
        camera.cameraFacingQuad(int_upperLeft, int_position, output);
    }

    /**
     * Returns the live camera, not a copy.
     */
    public Camera getCamera() {
        return this.camera;
    }

    public Line getCameraRay(Point p) {
        return camera.getRay(p);
    }

    // Camera passing functions
    public void setFovD(float value) {
        camera.setFovD(value);
    }

    public void setZoom(float value) {
        camera.setZoom(value);
    }

    public void setAnimateToZoom(float value) {
        camera.setAnimateToZoom(value);
    }

    public float zoomFactor() {
        return camera.zoomFactor();
    }

}
