package com.belratix.dolphin.drive;

import com.belratix.base.view.ImageLoader;
import com.belratix.dolphin.drive.images.PixelBuffer;
import com.belratix.dolphin.drive.images.PixelBufferBitMask;
import com.belratix.dolphin.drive.images.Texture;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class TextureManager implements ImageLoader.TextureDelegate
{
	/**
	 * Texture returned for any key with no known file, while real images are still unknown.
	 */
	public static final String LOADING_FILE = "itemLoading.s8i";
	
	public static final long GARBAGE_COLLECT_FREQUENCY = 5 * 1000;
	public static final long TIME_UNTIL_GARBAGE_COLLECT = 30 * 1000;
	
	public static TextureManager instance = new TextureManager();
	
	private HashMap<String, Integer> texFileToTexKey;			// filePath => key
	private HashMap<Integer, String> texKeyToTexFile;			// key => file
	private HashMap<Integer, Texture> texKeyToTexture;			// key => texture
	private HashMap<String, Texture> pendingTextures;			// url => texture
	private long lastGarbageCollectTime;

	Texture loadingTexture;	

	/**
	 * Key 0 is reserved for invalid or "empty" file names, so keys start at 1.
	 */
	int nextTexKey;				// number to be given as a new texKey
	
	private TextureManager()
	{
		texFileToTexKey = new HashMap<String, Integer>();
		texKeyToTexFile = new HashMap<Integer, String>();
		texKeyToTexture = new HashMap<Integer, Texture>();
		pendingTextures = new HashMap<String, Texture>();
		
		loadingTexture = new Texture(LOADING_FILE, true);
		
		nextTexKey = 1;
		ImageLoader.instance().setLoadTextureDelegate(this);
	}
	
	public void init()
	{
		synchronized(texKeyToTexture)
		{
			Collection<Texture> values = texKeyToTexture.values();
			Iterator<Texture> i = values.iterator();

			while( i.hasNext() ) {
				Texture value = i.next();
				value.freeGraphicsCardImage();
				value.freeLocalCopy();
			}
		}
	}
 	
	boolean shouldCacheTexture(String fileName)
	{
		return !(fileName.startsWith("boy_")) && !(fileName.startsWith("girl_"));   
	}
	
	@Override
	public void textureLoaded(String url, short[] data, PixelBufferBitMask mask, PixelBuffer.Header header)
	{
		// Only the first completion per url is applied; a later callback for the same url finds
		// nothing pending and is ignored.
		Texture texture = pendingTextures.remove(url);
		if(texture != null)
		{
			if(data != null)
			{
				texture.freeGraphicsCardImage();
				texture.createAndSendS8i16Texture(data, mask, header);
				DriveEngine.currentScene.dirtyScene();
			}
		}
	}
	
	public void loadTexture(Texture texture)
	{
		String url = ImageUtilExtensions.itemImageUrlWithFileName(texture.getFilePath()); 
		pendingTextures.put(url, texture);
		// Texture data arrives later through textureLoaded; until then the texture is whatever it
		// already holds.
		ImageLoader.instance().addTask(url, texture.getFilePath(), 2);
	}
	
	public String texFile(int texKey)
	{
		return texKeyToTexFile.get(texKey);
	}
	
	public void releaseResource()
	{
		synchronized(texKeyToTexture)
		{
			Collection<Texture> values = texKeyToTexture.values();
			Iterator<Texture> i = values.iterator();

			while( i.hasNext() ) {
				Texture value = i.next();
				value.freeGraphicsCardImage();
				value.freeLocalCopy();
			}
			
			// Key and file mappings stay, so the same key later builds a fresh Texture for its
			// file.
			texKeyToTexture.clear();
		}
	}
	
	private boolean isValidTextureFile(String textureFile)
	{
		return ((textureFile!= null)&&(textureFile.length() > 0) && (!textureFile.equals("empty")));
	}

	public int texKeyForTexFile(String texFile)
	{
		// We have already seen this texture.  Just return its previous key.
		int key;
		
		if(!isValidTextureFile(texFile))
		{
			// Invalid names all map to key 0, which has no file and so resolves to the loading
			// texture.
			key = 0;
		}
		else
		{
			Integer texKey = texFileToTexKey.get(texFile);
	
			if (texKey == null)
			{ 
				// We are seeing this texture for the first time.  
				// Assign it a new texKey value
			
				// Pick a new texKey value
				texKey = new Integer(nextTexKey++);
			
				// Remember the the filePath for that texKey value
				texFileToTexKey.put(texFile, texKey);
				texKeyToTexFile.put(texKey, texFile);
			}
		
			key = texKey;
		}
		return key;
	}
	
	public Texture textureForTexKey(int texKey)
	{
		// Synchronize this method since we modify globals which could be accessed from
		// multiple threads.
		synchronized(texKeyToTexture)
		{
			// Two flavors --
			//   
			//   1. We already have the Texture for this texKey.  We are good.
			//
			//   2. We don't have the Texture yet.  
			
			Texture texture = texKeyToTexture.get(texKey);
			
			if (texture == null)
			{
				String texFile = texKeyToTexFile.get(texKey);
				if(texFile == null)
				{
					texture = loadingTexture;
				}
				else
				{
					// Built on first use and cached; texKeyToTexFile is read here without locking
					// texKeyToTexture's writers elsewhere.
					texture = new Texture(texFile, true);
					
					texKeyToTexture.put(new Integer(texKey), texture);
				}
			}
			
			return texture;
		}
	}
	
	public void use(int texKey)
	{
		Texture texture = textureForTexKey(texKey);
		if (texture == null)
		{
			texture = loadingTexture;
		}
		texture.use();
	}
	
	public void garbageCollect()
	{
		long time = System.currentTimeMillis();
		// Runs at most once every 5 s and unloads textures unused for over 30 s; the entries stay
		// in the map.
		if (( time - lastGarbageCollectTime ) >= GARBAGE_COLLECT_FREQUENCY)
		{
			synchronized(texKeyToTexture)
			{
				Collection<Texture> values = texKeyToTexture.values();
				Iterator<Texture> i = values.iterator();

				while( i.hasNext() ) {
					Texture value = i.next();
					// Unload textures that have not been used for a while.
					if(( time - value.lastUsedTime ) > TIME_UNTIL_GARBAGE_COLLECT)
					{
						value.unload();
					}
				}
			}	
			lastGarbageCollectTime = time;
		}
	}
}
