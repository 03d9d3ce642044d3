/*
 * Builds image URLs by joining a path prefix from GameContext's appConstants, a file name and a
 * "?v=" query carrying contentCdnVersion, and maps avatar strings to bundled drawable ids. The
 * file-name builders return "" for a null or empty name, except the quest thumbnail builder, which
 * has no such check. The frame and crop variants rewrite the ".png" suffix before joining.
 * uiImagePathWithName takes its path from the uiImagePaths table under serverImagePathRoot instead
 * of a per-kind prefix.
 */
package com.belratix.dolphin.utilities;

import com.belratix.app.R;
import com.belratix.app.model.AppConstants;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.model.GameContext;

public class ImageUtilExtensions extends ImageUtil {


    public static String itemThumbnailImageUrlWithFileName(String fileName) {
		if (fileName == null || fileName.length() == 0)
		{
            return "";
        }
		
		String fullPath = GameContext.instance().appConstants.itemThumbnailImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
		return fullPath;
	}
	
    public static String itemPreviewImageUrlWithFileName(String fileName) {
		if (fileName == null || fileName.length() == 0) {
            return "";
        }
		
		String fullPath = GameContext.instance().appConstants.itemPreviewImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
		return fullPath;
	}
	
	public static String itemPreviewImageUrlWithFileName(String fileName, int frameNumber) {
		if (fileName == null || fileName.length() == 0) {
            return "";
        }
		
		// Every ".png" in the name is rewritten: "tree.png" with frame 2 becomes "tree-2.png", and
		// a name without ".png" passes unchanged.
		fileName = fileName.replace(".png", "-" + frameNumber + ".png");
		
		return itemPreviewImageUrlWithFileName(fileName);
	}
	
	public static String itemPreviewImageUrlWithFileNameWithCropping(String fileName, int originX, int originY) {
		if (fileName == null || fileName.length() == 0) {
            return "";
        }
		
		// "tree.png" with origin 10, 20 becomes "tree_10x20.png".
		fileName = fileName.replace(".png", "_" + originX + "x" + originY + ".png");
		
        String fullPath = GameContext.instance().appConstants.itemPreviewImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        return fullPath;
	}
	
	public static String itemPreviewImageUrlWithFileNameWithCropping(String fileName, int frameNumber, int originX, int originY) {
		if (fileName == null || fileName.length() == 0) {
            return "";
        }
		
		// Frame 2 with origin 10, 20 turns "tree.png" into "tree-2_10x20.png".
		fileName = fileName.replace(".png", "-" + frameNumber + "_" + originX + "x" + originY + ".png");
		
        String fullPath = GameContext.instance().appConstants.itemPreviewImagePath + fileName + "?v=" + GameContext.instance().contentCdnVersion;
        return fullPath;
	}
	
    public static String itemCategoryImageUrlWithFileName(String fileName) {
		if (fileName == null || fileName.length() == 0)
		{
            return "";
        }
		
		String fullPath = GameContext.instance().appConstants.itemCategoryImagePath +fileName + "?v=" + GameContext.instance().contentCdnVersion;
		return fullPath;
	}
	
    public static String itemImageUrlWithFileName(String fileName) {
		if (fileName == null || fileName.length() == 0)
		{
            return "";
        }
		
		String fullPath = GameContext.instance().appConstants.itemImagePath +fileName + "?v=" + GameContext.instance().contentCdnVersion;
		return fullPath;
	}
	
    public static String colorButtonImageUrlWithFileName(String fileName) {
		if (fileName == null || fileName.length() == 0) {
            return "";
        }
		
		String fullPath = GameContext.instance().appConstants.colorButtonImagePath +fileName + "?v=" + GameContext.instance().contentCdnVersion;
		return fullPath;
	}
	
    public static int avatarThumbnailImageWithAvatar(String avatar) {
		int icon;
		
		// Only the exact string {"gender":"male"} picks the boy image; null, any other value, or
		// the same JSON with different spacing gets the girl image.
		if ((avatar != null) && (avatar.equals("{\"gender\":\"male\"}"))) {
			icon = R.drawable.avatar_boy_thumb;
		} else {
			icon = R.drawable.avatar_girl_thumb;
		}
		
		return icon;
	}
	
    public static int avatarProfileImageWithAvatar(String avatar) {
		int icon;
		
		if ((avatar != null) && (avatar.equals("{\"gender\":\"male\"}"))) {
			icon = R.drawable.avatar_boy;
		} else {
			icon = R.drawable.avatar_girl;
		}
		
		return icon;
	}
	
    public static String questThumbnailImageUrlWithFileName(String fileName) {
		GameContext gc = GameContext.instance();
		// No empty check here: String.format writes a null fileName as "null", and "&x=1" is
		// appended after the version.
		String imageName = String.format("%s%s?v=%s&x=1", gc.appConstants.questThumbnailImagePath, fileName, gc.contentCdnVersion);
		return imageName;

	}
	
    public static String uiImagePathWithName(String name) {
        GameContext gc = GameContext.instance();
		AppConstants appConstants = gc.appConstants;
		// The name is looked up in the uiImagePaths table and the resulting path is joined onto
		// serverImagePathRoot rather than a per-kind prefix.
		String path = appConstants.uiImagePaths.getString(name);
		String fullPath = appConstants.serverImagePathRoot + path + "?v=" + gc.contentCdnVersion;
		return fullPath;
	} 
}
