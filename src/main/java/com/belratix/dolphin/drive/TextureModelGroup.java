/*
 * Keeps the vertices of many models in one shared array and draws them with a single OpenGL call.
 * Each model reserves a contiguous run of slots through requestVertexKey and gets back an integer
 * key that maps to a MetaModelInfo holding its start index and point count. Callers fill or read
 * that run by key. Deleting a key leaves null holes that compact or a later resize packs away. Any
 * change sets cacheIsDirty, so the next draw rebuilds the direct float buffers that are handed to
 * GL.
 */
package com.belratix.dolphin.drive;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class TextureModelGroup {

    /**
     * Float views over direct native-order byte buffers, rebuilt by draw whenever cacheIsDirty is
     * set.
     */
    FloatBuffer colorBuff;
    ByteBuffer colorBuffer;

    FloatBuffer texBuff;
    ByteBuffer textureBuffer;

    FloatBuffer vertBuff;
    ByteBuffer vertexBuffer;

    protected Map<Integer, MetaModelInfo> vertexKeyToMetaInfo;
    protected int nextVertexKey;
    protected int nextStartIndex;
    protected int maxIndex;
    protected int pointCount;
    /**
     * Set by every change to the array or the key map, so draw knows it must rebuild the buffers
     * before sending them.
     */
    protected boolean cacheIsDirty;

    protected InterleavedVertex[] interleavedVertexArray;

    @Override
    public String toString() {
        return "TextureModelGroup[vertextToMetaInfo=" + vertexKeyToMetaInfo.size() +
               ",pointCount=" + pointCount +
               ",nextVertexKey=" + nextVertexKey +
               ",nextStartIndex=" + nextStartIndex +
               ",maxIndex=" + maxIndex +
               "]";
    }

    public TextureModelGroup()
    {
        vertexKeyToMetaInfo = new HashMap<Integer, MetaModelInfo>();
        // Keys start at 100 and only go up, so a deleted key is never handed out again; capacity
        // starts at 1000 slots.
        nextVertexKey = 100;
        nextStartIndex = 0;
        maxIndex = 1000;
        pointCount = 0;
        cacheIsDirty = true;
        interleavedVertexArray = new InterleavedVertex[maxIndex];
    }

    public void metaInfoRemoveAllObjects()
    {
        // Calls release on each model record before dropping all keys.
        for(MetaModelInfo mi: vertexKeyToMetaInfo.values())
            mi.release();

        vertexKeyToMetaInfo.clear();

        cacheIsDirty = true;
    }

    // Copies all models into a new array of the given size, packing them together
    protected void resize(int size)
    {
        int newMaxIndex = 0;
        int newPointCount = 0;

        newMaxIndex = size;

        InterleavedVertex[] newPoints = new InterleavedVertex[newMaxIndex];

        int oldStartIndex = 0;
        int i=0;
        // Models are copied in HashMap iteration order, so their relative order in the array can
        // change; each startIndex is rewritten to its new packed position and holes are dropped.
        for(Map.Entry<Integer,MetaModelInfo> me : vertexKeyToMetaInfo.entrySet())
        {
            MetaModelInfo mi = me.getValue();
            oldStartIndex = mi.startIndex;
            mi.startIndex = newPointCount;

            for(i = oldStartIndex; i < (mi.numPoints + oldStartIndex); i++ )
            {
                newPoints[newPointCount] = interleavedVertexArray[i];
                newPointCount++;
            }
        }

        interleavedVertexArray = newPoints;
        maxIndex = newMaxIndex;
        pointCount = newPointCount;
        nextStartIndex = newPointCount;
        cacheIsDirty = true;
    }

    public void compact()
    {
        int newPointCount = 0;
        for(Map.Entry<Integer,MetaModelInfo> me : vertexKeyToMetaInfo.entrySet())
        {
            MetaModelInfo mi = me.getValue();
            newPointCount += mi.numPoints;
        }

        // A mismatch means deleted models left holes. For example, models of 600 and 300 points
        // with the 600 one deleted give 300 against nextStartIndex 900, so the array is resized to
        // 1000 and the 300-point model moves to index 0.
        if(newPointCount != nextStartIndex)
        {
            if(newPointCount < 1000)
            {
                newPointCount = 1000;
            }
            resize(newPointCount );
        }
    }

    public int requestVertexKeyWithNumberOfVertices(int modelNumberOfPoints)
    {
        // Growth doubles capacity unless the request needs more. With nextStartIndex 900, 200
        // points and maxIndex 1000, 1100 >= 1000 gives resize(max(1100, 2000)) = 2000, which also
        // packs out any holes first.
        if ((nextStartIndex + modelNumberOfPoints) >= maxIndex)
        {
            resize(Math.max( ( nextStartIndex + modelNumberOfPoints ), 2 * maxIndex ));
        }

        int vertexKey  = nextVertexKey++;

        // Reserve the space
        MetaModelInfo modelInfo = new MetaModelInfo();
        modelInfo.startIndex = nextStartIndex;
        modelInfo.numPoints = modelNumberOfPoints;
        vertexKeyToMetaInfo.put(new Integer(vertexKey), modelInfo);

        nextStartIndex += modelNumberOfPoints;

        pointCount += modelNumberOfPoints;

        // Return the vertexKey
        return vertexKey;
    }

    public List<InterleavedVertex> rawDataForVertexKey(int vertexKey)
    {
        // Returns null for an unknown key. The list holds the same vertex objects that are stored
        // in the array, and it stops early if the run would pass the array's end.
        MetaModelInfo mi = vertexKeyToMetaInfo.get(new Integer(vertexKey));
        List<InterleavedVertex> theVertices = null;
        // Get the vertices data from the array.
        if(mi != null)
        {
            theVertices = new ArrayList<InterleavedVertex>(mi.numPoints);

            for(int i = 0; i < mi.numPoints; i++)
            {
                if((mi.startIndex + i) >= interleavedVertexArray.length)
                {
                    break;
                }
                theVertices.add(interleavedVertexArray[mi.startIndex + i]);
            }
        }

        // Return the array
        return theVertices;
    }

    public void setVertexArrayForKey(int vertexKey, List<InterleavedVertex> vertexVector)
    {
        // Find the target location
        MetaModelInfo mi = vertexKeyToMetaInfo.get(vertexKey);

        // Copy the model
        if(mi != null)
        {
            for(int i=0; i < vertexVector.size(); i++)
            {
                if((mi.startIndex + i) >= interleavedVertexArray.length)
                {
                    break;
                }
                interleavedVertexArray[mi.startIndex + i] = vertexVector.get(i);
            }
        }

        // The cache is marked dirty even when the key is unknown and nothing was copied.
        cacheIsDirty = true;
    }

    public void deleteVertexKey(int vertexKey)
    {
        MetaModelInfo mi = vertexKeyToMetaInfo.get(vertexKey);

        if(mi != null)
        {
            // Remove all the indices
            for(int i = mi.startIndex; i < mi.startIndex + mi.numPoints; i++)
            {
                // Slots are nulled rather than shifted, so other models keep their start indices;
                // draw skips these holes.
                interleavedVertexArray[i] = null;
            }

            // Remove from the point count
            pointCount -= mi.numPoints;

            // Remove from the Meta information
            vertexKeyToMetaInfo.remove(vertexKey);

            // Mark that the cache is dirty
            cacheIsDirty = true;
        }
        else
        {
            Log.d("Storm8", "TextureModelGroup.deleteVertexKey(" + vertexKey +") was passed an invalid key");
        }
    }


    public void draw()
    {
        if (cacheIsDirty)
        {
            // Sizes are in bytes: 3 position floats, 2 texture floats and 4 color floats per
            // point, at 4 bytes per float.
            vertexBuffer = ByteBuffer.allocateDirect(pointCount * 3 * 4);
            vertexBuffer.order(ByteOrder.nativeOrder());
            textureBuffer = ByteBuffer.allocateDirect(pointCount * 2 * 4);
            textureBuffer.order(ByteOrder.nativeOrder());
            colorBuffer = ByteBuffer.allocateDirect(pointCount * 4 * 4);
            colorBuffer.order(ByteOrder.nativeOrder());

            vertBuff = vertexBuffer.asFloatBuffer();
            texBuff = textureBuffer.asFloatBuffer();
            colorBuff = colorBuffer.asFloatBuffer();

            int vpos=0;
            int tpos=0;
            int cpos=0;
            for (int i=0; i < interleavedVertexArray.length; i++)
            {
                // There may be holes, so check and skip over them
                {
                    if( interleavedVertexArray[i] != null)
                    {
                        // Absolute puts leave each buffer's position at 0, so the GL pointer calls
                        // below read from the start.
                        vertBuff.put(vpos++, interleavedVertexArray[i].x);
                        vertBuff.put(vpos++, interleavedVertexArray[i].y);
                        vertBuff.put(vpos++, interleavedVertexArray[i].z);
                        texBuff.put(tpos++, interleavedVertexArray[i].u);
                        texBuff.put(tpos++, interleavedVertexArray[i].v);
                        // Colors are stored as 0 to 255 per channel and scaled to GL's 0 to 1
                        // range; alpha is always 1.
                        colorBuff.put(cpos++, interleavedVertexArray[i].r/255.0f);
                        colorBuff.put(cpos++, interleavedVertexArray[i].g/255.0f);
                        colorBuff.put(cpos++, interleavedVertexArray[i].b/255.0f);
                        colorBuff.put(cpos++, 1.0f);
                    }

                }
            }
            cacheIsDirty = false;
        }

        // Send the vertices to the graphics card
        GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        GLWrapper.gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertBuff);

        GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuff);
        GLWrapper.gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuff);

        // Every three consecutive packed vertices form one triangle, and pointCount vertices are
        // drawn.
        GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLES, 0, pointCount);

        GLWrapper.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

    }


}
