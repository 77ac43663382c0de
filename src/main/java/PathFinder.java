/** A* over grid cells (0 open, else blocked) and headings (0 left, 1 right, 2 up, 3 down, 4-7 up-left, down-left, up-right, down-right) with a cost per turn. */
final class PathFinder {
	private static final int[] DX = {-1, 1, 0, 0, -1, -1, 1, 1};
	private static final int[] DY = {0, 0, -1, 1, -1, 1, -1, 1};
	private static int[] cost;
	private static int[] from;
	private static long[] heap;
	private static int heapSize;
	private int width, height, straightCost, diagonalCost, turnCost, directions;
	private byte[] grid;
	private int[] pathX, pathY;
	private int length = -1;

	void init(int width, int height, byte[] grid, int straightCost, int diagonalCost, int turnCost, int directions) {
		this.width = width;
		this.height = height;
		this.grid = grid;
		this.straightCost = straightCost;
		this.diagonalCost = diagonalCost;
		this.turnCost = turnCost;
		this.directions = directions;
		if (cost == null || cost.length < width * height * 8) {
			cost = new int[width * height * 8];
			from = new int[width * height * 8];
			heap = new long[1024];
		}
	}

	void findPath(int startX, int startY, int heading, int goalX, int goalY) {
		length = -1;
		for (int i = 0; i < cost.length; i++) {
			cost[i] = Integer.MAX_VALUE;
		}
		heapSize = 0;
		int start = (startY * width + startX) * 8 + heading;
		cost[start] = 0;
		from[start] = -1;
		push((long) estimate(startX, startY, goalX, goalY) << 32 | start);
		while (heapSize > 0) {
			long entry = pop();
			int state = (int) entry;
			int x = (state >> 3) % width;
			int y = (state >> 3) / width;
			if ((int) (entry >>> 32) != cost[state] + estimate(x, y, goalX, goalY)) {
				continue;
			}
			if (x == goalX && y == goalY) {
				build(state);
				return;
			}
			for (int d = 0; d < directions; d++) {
				int nx = x + DX[d];
				int ny = y + DY[d];
				if (nx < 0 || ny < 0 || nx >= width || ny >= height || grid[ny * width + nx] != 0
						|| d >= 4 && (grid[y * width + nx] != 0 || grid[ny * width + x] != 0)) {
					continue;
				}
				int c = cost[state] + (d < 4 ? straightCost : diagonalCost) + (d != (state & 7) ? turnCost : 0);
				int next = (ny * width + nx) * 8 + d;
				if (c < cost[next]) {
					cost[next] = c;
					from[next] = state;
					push((long) (c + estimate(nx, ny, goalX, goalY)) << 32 | next);
				}
			}
		}
	}

	int pathLength() {
		return length;
	}

	int pointX(int i) {
		return pathX[i];
	}

	int pointY(int i) {
		return pathY[i];
	}

	void clear(boolean all) {
		length = -1;
		if (all) {
			pathX = null;
			pathY = null;
			grid = null;
			cost = null;
			from = null;
			heap = null;
		}
	}

	private int estimate(int x, int y, int goalX, int goalY) {
		int dx = Math.abs(x - goalX);
		int dy = Math.abs(y - goalY);
		if (directions < 8) {
			return (dx + dy) * straightCost;
		}
		return Math.min(dx, dy) * diagonalCost + Math.abs(dx - dy) * straightCost;
	}

	private void build(int goal) {
		int count = 0;
		for (int s = goal; s != -1; s = from[s]) {
			count++;
		}
		pathX = new int[count];
		pathY = new int[count];
		int i = 0;
		for (int s = goal; s != -1; s = from[s], i++) {
			pathX[i] = (s >> 3) % width;
			pathY[i] = (s >> 3) / width;
		}
		length = count - 1;
	}

	private static void push(long entry) {
		if (heapSize == heap.length) {
			long[] bigger = new long[heap.length * 2];
			System.arraycopy(heap, 0, bigger, 0, heapSize);
			heap = bigger;
		}
		int i = heapSize++;
		while (i > 0 && heap[(i - 1) >> 1] > entry) {
			heap[i] = heap[(i - 1) >> 1];
			i = (i - 1) >> 1;
		}
		heap[i] = entry;
	}

	private static long pop() {
		long top = heap[0];
		long last = heap[--heapSize];
		int i = 0;
		while (true) {
			int child = 2 * i + 1;
			if (child >= heapSize) {
				break;
			}
			if (child + 1 < heapSize && heap[child + 1] < heap[child]) {
				child++;
			}
			if (heap[child] >= last) {
				break;
			}
			heap[i] = heap[child];
			i = child;
		}
		heap[i] = last;
		return top;
	}
}
