/*
 * Places a shared OBJ model in the scene as one block of vertices inside a texture model group.
 * setTexKey gives up any old block and, on the GL thread, requests a new block sized to the model.
 * setVertexKey then queues updateUnderlyingPosition, which rotates, scales and offsets each model
 * vertex, applies texture scale and color, and marks the scene dirty. Each queued task copies the
 * keys, the hidden flag and the position when it is created, but reads rotation, scale, texture
 * scale and color when it runs.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.util.List;

public class ModelPrimitive extends Primitive {
	protected int				vertexKey;
	protected Vertex				offset;

	protected int				texKey;
	
	protected float				scale;
	protected float 			textureScale;
	
	protected boolean			hidden;
	protected Vertex				position = Vertex.make();
	protected Vertex				rotation = Vertex.make();

	protected String			textureFileName = null;
	protected Model3D			model3D;
	protected Color				color;

	
	public ModelPrimitive(DriveStar s) {
		super(s);
	}
	
	/**
	 * Starts white and untransformed. The model comes from the shared cache and is null if loading
	 * failed.
	 */
	public ModelPrimitive(String objFile) {
		if (color == null) {
			color = new Color(255, 255, 255, 255);
		} 
		else {
			color.set(255, 255, 255, 255);
		}
		position.set(0, 0, 0);
		rotation.set(0.0f, 0.0f, 0.0f);
		scale = 1.0f;
		textureScale = 1.0f;
		model3D = Model3DManager.instance().loadWithFileName(objFile);
	}

	public void dealloc() {
		removeFromModelGroup();
		model3D = null;
		super.dealloc();
	}

	public void removeFromModelGroup() {
		// A block exists only when both keys are non-zero. Its deletion is queued with copies of
		// the keys, because both fields are zeroed right after.
		if (texKey != 0 && vertexKey != 0) {
			AppBase.runOnGLThread(new Runnable() {
				int texKey_		= ModelPrimitive.this.texKey;
				int vertexKey_	= ModelPrimitive.this.vertexKey;

				public void run() {
					final TextureModelGroup modelGroup = DriveEngine.currentScene.modelGroupForTexKey(texKey_);
					modelGroup.deleteVertexKey(vertexKey_);
				}
			});
		}
		texKey = 0;
		vertexKey = 0;
	}

	public void updateUnderlyingPosition() {
		AppBase.runOnGLThread(new Runnable() {
			int texKey_				= ModelPrimitive.this.texKey;
			int vertexKey_			= ModelPrimitive.this.vertexKey;
			Model3D model3D_		= ModelPrimitive.this.model3D;
			boolean hidden_			= ModelPrimitive.this.hidden;
			Vertex position_		= Vertex.make(ModelPrimitive.this.position);

			public void run() {
				final TextureModelGroup modelGroup = DriveEngine.currentScene.modelGroupForTexKey(texKey_);
				final List<InterleavedVertex> vptr = modelGroup.rawDataForVertexKey(vertexKey_);
				
				// Skips the update when the block is gone or its size does not match the model's
				// vertex count.
				if (vptr == null || vptr.size() != model3D_.vertexCount) return;
				
				// A hidden model is collapsed to zeroed vertices instead of being removed, so its
				// slot is kept.
				if (hidden_) {
					for (int i = 0; i < model3D_.vertexCount; ++i) {
						InterleavedVertex vertex = vptr.get(i);
						if (vertex == null) {
							vertex = new InterleavedVertex();
							vptr.set(i, vertex);
						}
						vertex.x = 0; vertex.y = 0; vertex.z = 0; vertex.u = 0; vertex.v = 0; vertex.r = 0; vertex.g = 0; vertex.b = 0; vertex.a = 0;
					}
				}
				else {
					final float x = position_.x;
					final float y = position_.y;
					final float z = position_.z;
					
					InterleavedVertex v;
					for (int i = 0; i < model3D_.vertexCount; ++i) {
						v = model3D_.vertices[i];
						final Vertex rot = Vertex.make(v.x, v.y, v.z);
						// Uses the rotation field as it is when the task runs, not a copy taken
						// when it was queued.
						rot.rotateQ(rotation.x, rotation.y, rotation.z);
						InterleavedVertex vertex = vptr.get(i);
						if (vertex == null) {
							vertex = new InterleavedVertex();
							vptr.set(i, vertex);
						}
						// Scale applies to x and z only, and both get a 0.5 shift. A model x of
						// 1.0 with scale 2 and position x 3 lands at 5.5.
						vertex.x = rot.x * ModelPrimitive.this.scale + 0.5f + x;
						// Height is shifted by the position but not scaled.
						vertex.y = rot.y + y;
						vertex.z = rot.z * ModelPrimitive.this.scale + 0.5f + z;

						vertex.u = v.u * ModelPrimitive.this.textureScale; 
						vertex.v = v.v * ModelPrimitive.this.textureScale; 

						vertex.r = ModelPrimitive.this.color.r; 
						vertex.g = ModelPrimitive.this.color.g;
						vertex.b = ModelPrimitive.this.color.b; 
						vertex.a = ModelPrimitive.this.color.a; 
					}
				}
				// Writes the edited list back under the same key, then marks the scene dirty.
				modelGroup.setVertexArrayForKey(vertexKey_, vptr);
				DriveEngine.currentScene.dirtyScene();
			}
		});
	}
	
	public void setHidden(boolean newHidden) {
		// Only an actual change queues an update.
		if (hidden != newHidden) {
			hidden = newHidden;
			updateUnderlyingPosition();
		}
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setColor(Color newColor) {
		// The Color object itself is stored, so later changes to it show up in the next queued
		// update.
		color = newColor;
		updateUnderlyingPosition();
	}

	public void setPosition(Vertex newPosition) {
		position = Vertex.make(newPosition);
		updateUnderlyingPosition();
	}

	public void setRotation(Vertex newRotation) {
		rotation = Vertex.make(newRotation);

		updateUnderlyingPosition();
	}

	protected void setVertexKey(int newVertexKey) {
		vertexKey = newVertexKey;
		updateUnderlyingPosition();
	}
	
	public void setTexKey(final int newTexKey) {
		if (texKey != newTexKey) {
			removeFromModelGroup();
			texKey = newTexKey;	
			if (newTexKey != 0) {
				
				AppBase.runOnGLThread(new Runnable() {
					int newTexKey_;
					int vertexCount;
					{
						newTexKey_ = newTexKey;
						// vertexCount is read when the task is built, so model3D must be non-null
						// at this point.
						vertexCount = model3D.vertexCount;
					}
					
					public void run() {
						final TextureModelGroup modelGroup = DriveEngine.currentScene.modelGroupForTexKey(newTexKey_);
						final int newVertexKey = modelGroup.requestVertexKeyWithNumberOfVertices(vertexCount);
						// A slot requested for a texture key that has since changed, or already filled, is given back.
						if (texKey != newTexKey_ || vertexKey != 0) {
							modelGroup.deleteVertexKey(newVertexKey);
							return;
						}
						// On the GL thread, this stores the key and queues the first position
						// update.
						setVertexKey(newVertexKey);
					}
				});
			}
		}
	}
	
	public int getTexKey() {
		return texKey;
	}
	
	public void setTextureFile(String textureFileName) {
		this.textureFileName = textureFileName;
		if (textureFileName != null) {
			if (textureFileName.equals("empty")) {
				this.setTexKey(0);
				// hidden is set directly here, so no update is queued; with texKey 0 there is no
				// block to update anyway.
				this.hidden = true;
			}
			else {
				this.setTexKey(TextureManager.instance.texKeyForTexFile(textureFileName));
				this.hidden = false;
			}
		}
	}

	public void setScale(float scale) {
		// Takes effect at the next queued update; setting scale or texture scale queues none by
		// itself.
		this.scale = scale;
	}
	
	public void setTextureScale(final float scale) {
		this.textureScale = scale;
	}
	
	public void setOffset(Vertex newOffset) {
		offset = newOffset;
	}
	
	public Model3D model3D() {
		return model3D;
	}
	
	public Vertex getPosition() {
		return Vertex.make(position);
	}

}
