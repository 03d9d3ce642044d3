/*
 * Builds the static scenery around the board: a textured land model, a larger ground model under
 * it, and billboards for palm trees along two board edges plus scattered flowers. The constructor
 * sets the GL clear colour when a GL context exists, then creates the land, ground and decor at
 * once, so the getters afterwards return cached objects. Tree and flower counts grow with the
 * current board's size, and dealloc releases every primitive held.
 */
package com.belratix.app.view;

import com.belratix.app.model.Board;
import com.belratix.app.model.Land;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.GLWrapper;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

public class LandDriveStar extends DriveStar {

    private Land land;
    private ModelPrimitive landPrimitive = null;
    private ModelPrimitive groundPrimitive = null;
    private List<BillboardPrimitive> decorPrimitives;

    public LandDriveStar(Land model){
        super(model);

        if (GLWrapper.gl != null) {
            // Set background color.
            GLWrapper.gl.glClearColor(0.65098039215686f, 0.83137254901961f, 0.16862745098039f, 1.0f);
        }

        this.land = model;
        // landPrimitive also creates the ground, which has no getter of its own, so this call is
        // what brings the ground into being.
        this.landPrimitive();
        this.decorPrimitives();
        this.setPosition(Vertex.make(0, 0, 0));
    }

    public Land land()
    {
        return this.land;
    }

    @Override
    public void dealloc()
    {
        if (landPrimitive != null) {
            landPrimitive.dealloc();
            landPrimitive = null;
        }
        if (groundPrimitive != null) {
            groundPrimitive.dealloc();
            groundPrimitive = null;
        }
        if (decorPrimitives != null) {
            for (BillboardPrimitive bp : decorPrimitives) {
                bp.dealloc();
            }
            // The list is cleared but kept, so a later decorPrimitives call returns it empty
            // instead of rebuilding the decor.
            decorPrimitives.clear();
        }
    }

    public ModelPrimitive landPrimitive()
    {
        if (landPrimitive == null) {
            landPrimitive = new ModelPrimitive("land.obj");
            landPrimitive.setOwner(this);

            Vertex position = Vertex.make(-5.84f, -0.01f, -5.84f);
            landPrimitive.setScale(47.0f);

            landPrimitive.setPosition(position);
            landPrimitive.setTextureFile("land.s8i");

            // Ground
            groundPrimitive = new ModelPrimitive("ground.obj");
            groundPrimitive.setOwner(this);
            int groundExpansion = 80;
            // The ground sits at y -0.03, just under the land at -0.01, so the two surfaces do not
            // share a depth; its texture scale follows its size, 80 / 5 = 16.0.
            groundPrimitive.setPosition(Vertex.make(0, -0.03f, 0));
            groundPrimitive.setTextureScale(groundExpansion/5.0f);
            groundPrimitive.setScale(groundExpansion);
            groundPrimitive.setTextureFile("borderloop.s8i");
        }
        return landPrimitive;
    }

    private BillboardPrimitive createTree(float x, float z, float offsetX, float offsetZ, int angle) {
        BillboardPrimitive p = new BillboardPrimitive(this);
        p.setPosition(Vertex.make(x, 0, z));
        p.setOffset(Vertex.make(offsetX, 0.6f, offsetZ));
        p.width = 1.2f;
        p.height = 2.4f;
        // Angle 0 selects one palm texture and any other value the second; callers pass 0 for rows
        // along the x axis and 1 for rows along the z axis.
        if (angle == 0) {
            p.setTextureFile("palmtree.s8i");
        } else {
            p.setTextureFile("palmtree1.s8i");
        }
        return p;
    }

    public List<BillboardPrimitive> decorPrimitives()
    {
        if (decorPrimitives == null) {
            decorPrimitives = new ArrayList<BillboardPrimitive>(20);

            int lampOffset = 4;

            // Board width drives the x-axis rows and height the z-axis rows, one step per 120
            // units with integer division; a board under 120 wide gives 0.
            int borderStartOffsetVertical = Board.currentBoard().width / 120;
            int borderStartOffsetHorizontal = Board.currentBoard().height / 120;
            float oversize = 1.5f;

            // Trees run from the border offset up to 1.5 times it plus one step, four cells apart;
            // with height 240 the offset is 2, so i takes 2 and 6, since 6 < 7.
            for (int i = borderStartOffsetHorizontal; i < borderStartOffsetHorizontal * oversize + lampOffset; i += lampOffset)
            {
                decorPrimitives.add(createTree(-1, i, -0.7f, -0.2f, 0));
            }

            for (int i = borderStartOffsetVertical; i < borderStartOffsetVertical * oversize + lampOffset; i += lampOffset)
            {
                decorPrimitives.add(createTree(i, -1, -0.2f, -0.7f, 1));
            }

            int farAwayLampsOffset = 11;

            // The far rows sit 11 cells out and start at 0, so each gets at least one tree even
            // when the board is under 120 units.
            for (int i = 0; i < borderStartOffsetHorizontal * oversize + lampOffset; i += lampOffset)
            {
                decorPrimitives.add(createTree(-farAwayLampsOffset, i, -0.3f, -0.3f, 0));
            }

            for (int i = 0; i < borderStartOffsetVertical * oversize + lampOffset; i += lampOffset)
            {
                decorPrimitives.add(createTree(i, -farAwayLampsOffset, -0.3f, -0.3f, 1));
            }

            // Flowers
            int offsetForFlowersHorizontal = borderStartOffsetVertical * 2;
            int offsetForFlowersVertical = borderStartOffsetHorizontal * 2;

            int[] flowerMap = {
                    0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
                    0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
                    0x0, 0x0, 0x0, 0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x1, 0x0, 0x0,
                    0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
                    0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
                    0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0,
                    0x0, 0x0, 0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x1,
                    0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
                    0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
                    0x0, 0x0, 0x0, 0x0, 0x1, 0x0, 0x0, 0x0, 0x1, 0x0, 0x0, 0x0,
                    0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
                    0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0
            };
            int mapSize = 12;

            for (int i = 0; i < offsetForFlowersHorizontal; i++)
            {
                int ii = i % mapSize;
                for (int j = 0; j < offsetForFlowersVertical; j++)
                {
                    int jj = j % mapSize;
                    // The 12 by 12 mask repeats every 12 cells: cell (13, 25) gives ii 1 and jj 1,
                    // so it reads index 1 * 12 + 1 = 13.
                    int addFlowerIndex = jj * mapSize + ii;
                    // A mask value of 1 places flowers only outside the near corner, where i
                    // passes the x border offset by more than 3 or j passes the z offset by more
                    // than 3.
                    if ((flowerMap[addFlowerIndex] == 1) && (i > borderStartOffsetVertical + 3 || j > borderStartOffsetHorizontal + 3))
                    {
                        BillboardPrimitive p = new BillboardPrimitive(this);
                        p.setPosition(Vertex.make(i, 0, j));
                        p.setOffset(Vertex.make(-0.57f, 0.0f, -0.57f));
                        p.width = 1.75f;
                        p.height = 1.75f;
                        p.setTextureFile("flowers.s8i");
                        decorPrimitives.add(p);
                    }
                }
            }
        }
        return decorPrimitives;
    }

}
