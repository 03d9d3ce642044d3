package com.belratix.dolphin.drive;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 A* pathfinding over a grid of cells.

 Uses: create a 2-dimensional grid with createMap, mapping your game or scene to it.
 Points on the map should be marked as either blocked (not walkable/not reachable)
 or free with setMap. Then call findPath with the two points in the grid. The given
 Path is filled with a list of points for directly walking along.
 **/

public class PathFinder
{
	/**
	 * Row-major grid of blocked flags; cell (x,y) lives at index x + width*y, so a 10-wide map
	 * stores (3,2) at 23.
	 */
	protected boolean[] map;
	protected Node[] nodeMap;
	protected List<Node> nodes;
	protected List<Node> closedNodes;

	protected int width;
	protected int height;

	protected int targetX;
	protected int targetY;

	public boolean enableDiagonals = false;


	public static int[][] NEIGHBORS =  	{
											{-1,0},
											{0,-1},
											{1,0},
											{0,1}
										};


	public boolean anySurrounding(int x, int y)
	{
		// Cells off the map read as solid, so a cell on the border always reports true here.
		return (map == null ? false : (getMap(x,y) || getMap(x+1,y) || getMap(x-1,y) | getMap(x,y+1) || getMap(x,y-1)));
	}


	public PathFinder()
	{
		map = null;
		width = 0;
		height = 0;
		nodeMap = null;
		nodes = new LinkedList<Node>();
		closedNodes = new LinkedList<Node>();
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}


	public void freeMap()
	{
		map = null;
		nodeMap = null;
		width = 0;
		height = 0;
	}

	public void createMap(int w, int h)
	{
		freeMap();
		width = w;
		height = h;
		map = new boolean[width*height];
		nodeMap = new Node[width*height];
		for(int i =0 ; i < width; i++)
		{
			for(int j=0; j < height; j++)
			{
				setMap(i,j,false);
			}
		}
	}

	public void setMap(int x, int y, boolean isSolid)
	{
		if(map != null && x >= 0 && y >= 0 && x < width && y < height)
			map[x + width*y] = isSolid;
	}


	// Cells outside the map count as solid
	public boolean getMap(int x, int y)
	{
		// A missing map or any coordinate outside 0..width-1 / 0..height-1 counts as blocked,
		// which keeps the search from stepping off the grid.
		return map == null ? true : (!(x >= 0 && y >= 0 && x < width && y < height) || map[x + width*y]);
	}

	private void calculateCost(Node node)
	{
	//G is the cost from the source point to the current node.
	//H is the estimated cost from current node to target node (destination point).
	//F is the total cost of the node - F = G + H.

		if( node != null && node.parentX >= 0 && node.parentY >= 0 && nodeMap != null)
		{
			// Only the upper bound is checked; the start node keeps parentX/parentY at 0 and never
			// reaches this method, since addNode calls it only with a parent.
			int index = node.parentX + (node.parentY*width);
			if(index < width*height)
			{
				Node parent = nodeMap[index];
				if(parent != null)
				{
					if (node.parentX == node.x || node.parentY == node.y)
					{
						//Horizontal Cost
						node.G = 10;
					}
					else
					{
						//Diagonal Cost
						node.G = 14;
					}
					//Adds the cost from parent node of current node
					node.G += parent.G;
					// H is squared distance times 2, not a straight-line distance; 3 cells away
					// along one axis gives H = 18 against G = 30 for the walk.
					node.H = ((node.x - targetX) * (node.x - targetX) +
							  (node.y - targetY) * (node.y - targetY)) *  2;

					//F is the cost of the total node
					node.F = node.G + node.H;
				}
			}
		}
	}

	private Node addNode(int x, int y, Node parent)
	{
		if(map == null)
			return null;
		// A negative x can still give a valid index and land in the previous row; callers pass
		// only cells getMap reports as free, which are on the map.
		int index = x + (y*width);
		if(index >= width*height)
			return null;

		Node nodeAtPos = nodeMap[index];
		if(nodeAtPos != null)
		{
			if(parent != null)
			{
				// A cheaper route to a known cell replaces the map entry with a copy, and the old
				// object stays in the open list, so F in that list is not updated.
				Node temp = nodeAtPos.clone();
				temp.parentX = parent.x;
				temp.parentY = parent.y;
				calculateCost(temp);
				if (temp.G < nodeAtPos.G)
					nodeMap[index] = temp;
			}
		}
		else
		{
			Node temp = Node.make();
			nodes.add(temp);
			temp.x = x;
			temp.y = y;
			temp.open = true;
			if(parent != null)
			{
				temp.parentX = parent.x;
				temp.parentY = parent.y;
				calculateCost(temp);
			}
			nodeMap[index] = temp;
			nodeAtPos = temp;
		}
		return nodeAtPos;
	}

	public boolean findPath(int x1, int y1,
							int x2, int y2,
							Path path)
	{
		// The number of expansions is capped at the cell count, so a fully free w*h grid can still
		// be searched.
		return findPath(x1,y1,x2,y2,path,width*height,true);
	}

	private boolean findPath(int x1, int y1,
							 int x2, int y2,
							 Path path, int passes, boolean reset)
	{

		// The path is cleared first, so it is empty on every failure and also when start equals
		// target.
		path.clear();

		if(map == null || nodeMap == null)
			return false;

		// start point and end point are the same
		if (x1 == x2 && y1 == y2)
			return true;

		// if start or end point is obstacle the path is not possible
		if(getMap(x1, y1) || getMap(x2, y2))
			return false;

		// reset is always true from the public overload; skipping it would keep nodes and the
		// target from an earlier search.
		if(reset)
		{
			targetX = x2;
			targetY = y2;
			nodes.clear();
			closedNodes.clear();
			int mapSize = width*height;
			for(int i = 0; i < mapSize; i++)
			{
				nodeMap[i] = null;
			}
		}

		int x = x1;
		int y = y1;

		// The start node has no parent, so its G, H and F stay 0.
		Node parent = addNode(x,y,null);

		long quitIterator = 0;
		do
		{
			// add parent node to the closed list
			closedNodes.add(0, parent);

			// remove the parent node from open nodes list
			nodes.remove(parent);

			// store the parent node to the map
			nodeMap[parent.x + (parent.y * width)] = parent;

			// A diagonal step needs both adjacent orthogonal cells free, so paths never cut a
			// blocked corner.
			if(enableDiagonals)
			{
				// node to up-left
				if ((!getMap(x - 1, y - 1) && !getMap(x,y-1) && !getMap(x-1,y)))
					addNode(x-1, y-1, parent);

				// node to down-left
				if ((!getMap(x - 1, y + 1) && !getMap(x,y+1) && !getMap(x-1,y)))
					addNode(x - 1, y + 1, parent);

				// node to up-right
				if ((!getMap(x + 1, y - 1) && !getMap(x,y-1) && !getMap(x+1,y)))
					addNode(x + 1, y - 1, parent);

				// node to down-right
				if ((!getMap(x + 1, y + 1) && !getMap(x,y+1) && !getMap(x+1,y)))
					addNode(x + 1, y + 1, parent);
			}

			// node to up
			if (!getMap(x, y - 1))
					addNode(x, y - 1, parent);

			// node to down
			if (!getMap(x, y + 1))
				addNode(x, y + 1, parent);

			// node to left
			if (!getMap(x - 1, y))
				addNode(x - 1, y, parent);

			// node to right
			if (!getMap(x + 1, y))
				addNode(x + 1, y, parent);

			Node nextParent = null;

			// Linear scan of the open list for the lowest F; ties keep the earliest node in the
			// list.
			for(Node node : nodes)
			{
				if (nextParent == null ||
					node.F < nextParent.F)
					nextParent = node;
			}

			// no more node to look into means we cannot find the destination
			if (nextParent == null)
				return false;

			// change parent for the next round
			parent = nextParent;
			x = parent.x;
			y = parent.y;

			// if current parent is our destination, then quit
			if (x == targetX && y == targetY)
			{
				// we found the path to the desination !
				// now recover the path up to the start point
				Node temp = parent;
				// Walks parent links back from the target; each add inserts at the front, so the
				// path ends up ordered start to target with both ends included.
				do
				{
					path.add(x, y);
					x = temp.parentX;
					y = temp.parentY;
					temp = nodeMap[width*y + x];
				} while (x != x1 || y != y1);
				path.add( x , y);
				return true;
			}

			// Running out of passes returns false even when a path might still exist.
			quitIterator++;
		} while(quitIterator <= passes);
		return false;
	}

	public static class Path
	{
		public List<PathPoint> points = new LinkedList<PathPoint>();

		public void clear()
		{
			points.clear();
		}

		public void add(int x, int y)
		{
			PathPoint temp = new PathPoint();
			temp.x = x;
			temp.y = y;
			// Inserts at the head so points added while tracing back from the target come out in
			// walking order.
			points.add(0,temp);
		}

		public PathPoint get(int index)
		{
			// An out-of-range index returns a new point at (0,0) instead of throwing.
			PathPoint p = null;
			try
			{
				p = points.get(index);
			}
			catch(IndexOutOfBoundsException i)
			{
				p = new PathPoint();
			}
			return p;
		}

		public void set(int index, int x, int y)
		{
			// Out-of-range indices are ignored.
			try
			{
				PathPoint p = points.get(index);
				p.x = x;
				p.y = y;
			}
			catch(IndexOutOfBoundsException i)
			{

			}
		}

		/**
		 * Drops every point whose outgoing step equals its incoming step, keeping the first and
		 * last points and each turn; (0,0),(1,0),(2,0),(2,1) becomes (0,0),(1,0),(2,0),(2,1) minus
		 * (1,0).
		 */
		public void keepOnlyTurns()
		{
			ListIterator<PathPoint> it = points.listIterator();
			if(it.hasNext())
			{
				PathPoint last = it.next();
				if(it.hasNext())
				{
					PathPoint last_normal = new PathPoint();
					PathPoint p = it.next();
					last_normal.x = p.x-last.x;
					last_normal.y = p.y-last.y;
					last = p;
					while(it.hasNext())
					{
						PathPoint p2 = it.next();
						PathPoint p1 = new PathPoint();
						p1.x = p2.x-last.x;
						p1.y = p2.y-last.y;
						boolean ridofit = true;
						if((p1.x != last_normal.x) || (p1.y != last_normal.y))
							ridofit = false;
						last = p2;
						last_normal = p1;
						if(ridofit)
						{
							it.previous();
							it.previous();
							it.remove();
							it.next();
						}
					}
				}
			}

		}

	}


	public static class PathPoint
	{
		public int x;
		public int y;

		public PathPoint()
		{
			x = 0;
			y = 0;
		}
	}



	public static class Node {

		// position
		public int x;
		public int y;
		public boolean open;

		// parent position
		public int parentX;
		public int parentY;

		public long F;
		public long G;
		public long H;  // estimated

		static public Node make()
		{
			return new Node();
		}

		private Node()
		{

		}

		/**
		 * reset sets positions to -1 but leaves open unchanged.
		 */
		public void reset()
		{
			this.x = -1;
			this.y = -1;

			this.parentX = -1;
			this.parentY = -1;

			this.F = 0;
			this.G = 0;
			this.H = 0;

		}

		@Override
		public Node clone() {
			Node rtn = make();

			rtn.x = x;
			rtn.y = y;
			rtn.open = open;

			rtn.parentX = parentX;
			rtn.parentY = parentY;

			rtn.F = F;
			rtn.G = G;
			rtn.H = H;

			return rtn;
		}

	}
}
