/*
 * Holds a triangle list of interleaved vertices built from Wavefront OBJ text, and tests lines
 * against it. loadWithFileName reads an app asset through JFile and passes the text to
 * parseWithFileContent. That method collects scaled v positions and vt texture coordinates, then
 * expands each face into three vertices appended at vertexCount, growing the array as needed.
 * intersectedLine walks those vertices three at a time, shifts them by a position, and stops at
 * the first triangle the line hits.
 */
package com.belratix.dolphin.drive;

import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Triangle;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Model3D {
	
	/**
	 * Count of filled slots in vertices; the array itself may be longer. Parsing adds faces three
	 * vertices at a time.
	 */
	public int vertexCount;
	public InterleavedVertex[] vertices;
	/**
	 * Each OBJ coordinate is multiplied by this, so 100 file units become 1.0.
	 */
	public static final float DEFAULT_MODEL_SCALE = 0.01f;
	
	public Model3D(int numVertices) {
		vertices = new InterleavedVertex[numVertices];
	}

	public Model3D() {
		// Starts with room for 1000 vertices; parsing grows the array when the faces need more.
		this(1000);
	}
	

	public boolean intersectedLine(Line line, Vertex position) {
		if (line != null) {
			// Vertices i, i+1 and i+2 form one triangle, and a new Triangle and output vertex are
			// made for each step.
			for (int i = 0; i < vertexCount; i += 3) {
				final Triangle triangle = new Triangle();
				final Vertex outIntersection = Vertex.make();
				final int n1 = i + 1;
				final int n2 = i + 2;
				triangle.vertex[0].set(vertices[i].x + position.x, vertices[i].y + position.y, vertices[i].z + position.z);
				triangle.vertex[1].set(vertices[n1].x + position.x, vertices[n1].y + position.y, vertices[n1].z + position.z);
				triangle.vertex[2].set(vertices[n2].x + position.x, vertices[n2].y + position.y, vertices[n2].z + position.z);
				
				// The hit point written to outIntersection is not kept; only whether some triangle
				// was hit is returned.
				if (line.intersectsTriangle(triangle, outIntersection)) return true;
			}
		}
		
		return false;
	}
	
	public static List<String> nonemptyStringArray(String[] strings) {
		ArrayList<String> result = new ArrayList<String>();
		for (String string : strings) {
			// Drops the empty pieces that split leaves between repeated spaces, so "v  1 2 3"
			// yields v, 1, 2, 3.
			if (string.length() > 0) result.add(string);
		}
		return result;
	}
	
	public boolean parseWithFileContent(String content) {
		if (content == null) return false;
		
		// Accepts both LF and CRLF line endings.
		String[] lines = content.split("\r?\n");
		
		// OBJ indices start at 1, so slot 0 stays unused and the counts start at 1; each line
		// adds at most one entry.
		Vertex[] mVertices = new Vertex[lines.length + 1];
		float[]		 mTextureU = new float[lines.length + 1];
		float[]		 mTextureV = new float[lines.length + 1];
		
		int mVertexCount = 1;
		int mTextureCount = 1;
		
		for (String line : lines) {
			if (line.startsWith("vt")) {
				List<String> components = nonemptyStringArray(line.split(" "));
				if (components.size() >= 3) {
					// Only the first two texture components are kept; a third w value is ignored.
					float u = Float.parseFloat(components.get(1));
					float v = Float.parseFloat(components.get(2));
					
					mTextureU[mTextureCount] = u;
					mTextureV[mTextureCount] = v;
					++mTextureCount;
				}
			}
			else if (line.startsWith("v ")) { // vertex
				List<String> components = nonemptyStringArray(line.split(" "));
				// Needs the tag plus three coordinates. Shorter lines are skipped and do not use
				// up an index slot.
				if (components.size() >= 4) {
					float x = Float.parseFloat(components.get(1));
					float y = Float.parseFloat(components.get(2));
					float z = Float.parseFloat(components.get(3));

					Vertex vertex = Vertex.make();
					// For example, a file x of 250 is stored as 2.5.
					vertex.x = x * DEFAULT_MODEL_SCALE;
					vertex.y = y * DEFAULT_MODEL_SCALE;
					vertex.z = z * DEFAULT_MODEL_SCALE;
					mVertices[mVertexCount] = vertex;
					++mVertexCount;
				}
			}
			else if (line.startsWith("f")) {
				// Drops normal indices of v/vt/vn triples, then splits "f 1/2 3/4 5/6" on spaces and
				// slashes into f,1,2,3,4,5,6.
				List<String> components = nonemptyStringArray(line.replaceAll("(/[^/\\s]*)/\\S*", "$1").split("[ /]"));
				// Needs the tag and three v/vt pairs. Faces with more than three corners keep only
				// their first three. Faces without vt, such as "f 1 2 3" or "f 1//3 2//4 3//5",
				// reduce to four parts and are skipped.
				if (components.size() >= 7) {
					int v1 = Integer.parseInt(components.get(1));
					int vt1 = Integer.parseInt(components.get(2));
					int v2 = Integer.parseInt(components.get(3));
					int vt2 = Integer.parseInt(components.get(4));
					int v3 = Integer.parseInt(components.get(5));
					int vt3 = Integer.parseInt(components.get(6));

					InterleavedVertex vertex;
					Vertex v;
					float u, t;
					
					vertex = new InterleavedVertex();
					// Indices are used directly as 1-based slots in the arrays filled so far, so a
					// face must come after the v and vt lines it refers to.
					v = mVertices[v1];
					u = mTextureU[vt1];
					t = mTextureV[vt1];
					
					vertex.x = v.x; 
					vertex.y = v.y; 
					vertex.z = v.z; 
					// Color channels start at zero; ModelPrimitive fills in color when it copies
					// these vertices into its block.
					vertex.a = 0; 
					vertex.b = 0; 
					vertex.g = 0; 
					vertex.r = 0; 
					vertex.u = u; 
					vertex.v = t;
					// Each face adds three vertices; the array grows when they do not fit.
					if (vertexCount + 3 > vertices.length) vertices = Arrays.copyOf(vertices, Math.max(vertices.length * 2, vertexCount + 3));
					vertices[vertexCount++] = vertex;
					
					vertex = new InterleavedVertex();
					v = mVertices[v2];
					u = mTextureU[vt2];
					t = mTextureV[vt2];
					
					vertex.x = v.x; 
					vertex.y = v.y; 
					vertex.z = v.z; 
					vertex.a = 0; 
					vertex.b = 0; 
					vertex.g = 0; 
					vertex.r = 0; 
					vertex.u = u; 
					vertex.v = t;
					vertices[vertexCount++] = vertex;

					vertex = new InterleavedVertex();
					v = mVertices[v3];
					u = mTextureU[vt3];
					t = mTextureV[vt3];
					
					vertex.x = v.x; 
					vertex.y = v.y; 
					vertex.z = v.z; 
					vertex.a = 0; 
					vertex.b = 0; 
					vertex.g = 0; 
					vertex.r = 0; 
					vertex.u = u; 
					vertex.v = t;
					vertices[vertexCount++] = vertex;
				}
			}
		}
		// Returns true for any non-null text, even text with no faces. A malformed number throws
		// NumberFormatException out of this method.
		return true;
	}

	public boolean loadWithFileName(String fileName) {
		if (fileName == null) return false;
		
		JFile theFile = new JFile();
		// If the asset is missing, JFile has no stream and readObj returns an empty string, which
		// parses into an empty model and returns true.
		theFile.openFromResource(fileName, CallCenter.getGameActivity());
		String content = theFile.readObj();
		
		return parseWithFileContent(content);
	}
}
