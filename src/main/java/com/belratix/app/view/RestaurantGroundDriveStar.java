/*
 * Renders a ground model as a grid of tiles, one ground.obj model primitive per cell across the
 * ground's width and height, each textured with the first texture of the item at that cell. The
 * primitives are built eagerly in the constructor and kept until dealloc releases them.
 */
package com.belratix.app.view;

import com.belratix.app.model.Ground;
import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

public class RestaurantGroundDriveStar extends DriveStar {

    private List<ModelPrimitive> modelPrimitives;

    private Ground ground;

    public RestaurantGroundDriveStar(DriveModel model_) {
        super(model_);
        // The model passed in must be a Ground, or this cast fails.
        this.ground = (Ground)model_;

        modelPrimitives();

    }

    @Override
    public void dealloc() {
        if(modelPrimitives != null) {
            for (ModelPrimitive modelPrimitive: modelPrimitives) {
                modelPrimitive.dealloc();
            }
            modelPrimitives = null;
        }

    }

    public List<ModelPrimitive> modelPrimitives() {
        if(modelPrimitives == null) {
            modelPrimitives = new ArrayList<ModelPrimitive>();

            List<String> textures;
            String textureFile;

            for(int i =0; i<ground.getWidth(); i++) {
                for(int n = 0; n<ground.getHeight(); n++) {

                    ModelPrimitive modelPrimitive = new ModelPrimitive("ground.obj");
                    modelPrimitive.setOwner(this);

                    // Each tile starts from the star's position and then takes its grid indices as
                    // x and z, so a 3 by 2 ground yields tiles at x 0 to 2 and z 0 to 1.
                    Vertex position = this.getPosition();
                    position.x = i;
                    position.z = n;
                    modelPrimitive.setPosition(position);

                    Item item = Item.loadById(ground.itemIdAt(i,n));
                    textures = (List<String>)item.itemView.getArray("textures");
                    // Cells whose item lists no textures are left out of the list.
                    if (textures != null) {
                        textureFile = (String) textures.get(0);
                        modelPrimitive.setTextureFile(textureFile);
                        modelPrimitives.add(modelPrimitive);
                    }
                }
            }
        }
        return modelPrimitives;
    }

    public void updateItemId( int x, int z ) {
    }

}
