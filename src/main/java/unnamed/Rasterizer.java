/*
 * Fills a polygon one scanline at a time with an active edge list. drawSpans sorts vertex indices
 * by y, then steps scanlines 256 units apart; as each vertex is reached its two edges are added or
 * dropped, the active edges are sorted by x, and pairs are filled even-odd before each x advances
 * by its slope. Static fields shared by all instances switch per-row palette colours, edge
 * blending and a black outline.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Scanline polygon filler; coordinates are fixed point with 8 fractional bits.
public final class Rasterizer
{
	private int[] xs;
	private int[] ys;
	private int edgeCount;
	
	/**
	 * Parallel arrays of active edges: the current x, the x change per scanline, and the vertex
	 * index the edge was added under, which removeSpan matches. maxLength bounds both the vertex
	 * count and the active edge count.
	 */
	private int[] span_x;
	private int[] span_slope;
	private int[] span_startIndex;
	private int[] sort_list;
	
	public static boolean antialias = true;
	public static boolean outline = false;
	public static int[] palette = null;
	public static int paletteOffset = 0;
	
	public Rasterizer (int maxLength)
	{
		span_x = new int[maxLength];
		span_slope = new int[maxLength];
		span_startIndex = new int[maxLength];
		sort_list = new int[maxLength];
	}
	
	private void sortSpans ()
	{
		boolean sorted = true;
		// Swaps all three span arrays together so each edge keeps its slope and key.
		while (sorted) {
			sorted = false;
			for (int i = 0; i < edgeCount-1; i++) {
				if (span_x[i] > span_x[i+1]) {
					int temp = span_x[i+1];
					span_x[i+1] = span_x[i];
					span_x[i] = temp;
					
					temp = span_slope[i+1];
					span_slope[i+1] = span_slope[i];
					span_slope[i] = temp;
					
					temp = span_startIndex[i+1];
					span_startIndex[i+1] = span_startIndex[i];
					span_startIndex[i] = temp;
					
					sorted = true;
				}
			}
		}
	}
	
	/**
	 * Removes the first active edge with the given key and closes the gap; an unknown key leaves
	 * the list unchanged.
	 */
	private void removeSpan (int nodeID)
	{
		int spanID;
		for (spanID = 0; spanID < edgeCount; spanID++)
			if (span_startIndex[spanID] == nodeID)
				break;
		
		if (spanID < edgeCount) {
			edgeCount--;
			System.arraycopy (span_x, spanID+1, span_x, spanID, edgeCount-spanID);
			System.arraycopy (span_slope, spanID+1, span_slope, spanID, edgeCount-spanID);
			System.arraycopy (span_startIndex, spanID+1, span_startIndex, spanID, edgeCount-spanID);
		}
	}
	
	private void addSpan (int startIndex, int endIndex, int y)
	{
		int x1, y1;
		int x2, y2;
		
		if (ys[startIndex] < ys[endIndex]) {
			x1 = xs[startIndex];
			y1 = ys[startIndex];
			x2 = xs[endIndex];
			y2 = ys[endIndex];
		} else {
			x1 = xs[endIndex];
			y1 = ys[endIndex];
			x2 = xs[startIndex];
			y2 = ys[startIndex];
		}
		
		int deltaX = (x2 - x1) << 8;
		int deltaY = (y2 - y1);
		
		// Slope is the x change per 256 y units, one scanline; e.g. an edge from (0,0) to
		// (512,1024) gives 131072/1024 = 128, half a pixel per row. drawSpans only adds an edge
		// whose near end lies at or above the band bottom and whose far end lies below it, so
		// deltaY is never zero.
		int x_slope = deltaX / deltaY;
		
		span_slope[edgeCount] = x_slope;
		
		// X where the edge crosses the centre of the current scanline.
		span_x[edgeCount] = x1 + (((y + 128 - y1) * x_slope) >> 8);
		
		span_startIndex[edgeCount] = startIndex;
		edgeCount++;
	}
	
	private void sortEdges (int N)
	{
		boolean sorted = true;
		while (sorted) {
			sorted = false;
			for (int i = 0; i < N-1; i++) {
				// Only the index list is reordered; the coordinate arrays stay as given.
				if (ys[sort_list[i]] > ys[sort_list[i+1]]) {
					int temp = sort_list[i+1];
					sort_list[i+1] = sort_list[i];
					sort_list[i] = temp;
					sorted = true;
				}
			}
		}
	}
	
	/**
	 * x and y hold N vertices in fixed point, and startIndex and endIndex give each vertex's
	 * neighbours, forming edges startIndex[i] to i and i to endIndex[i]. Colours are 0xRRGGBB. A
	 * non-zero axesFlipped swaps the roles of x and y, so the scan runs along columns.
	 */
	public final void drawSpans (Graphics g, int N, int[] x, int[] y, int[] startIndex, int[] endIndex, int minX, int minY, int maxX, int maxY, int faceColor, int edgeColor, int axesFlipped)
	{
		int red1, green1, blue1;
		int red2, green2, blue2;
		
		red1 = (faceColor & 0xFF0000) >> 16;
		green1 = (faceColor & 0x00FF00) >> 8;
		blue1 = (faceColor & 0x0000FF);
		
		red2 = (edgeColor & 0xFF0000) >> 16;
		green2 = (edgeColor & 0x00FF00) >> 8;
		blue2 = (edgeColor & 0x0000FF);
		
		g.setColor (red1, green1, blue1);
		
		int counter;
		int y0, y1;
		int spanMin, spanMax;
		int x0;
		int x1;
		
		if (axesFlipped == 0) {
			xs = x;
			ys = y;
			y0 = minY;
			y1 = maxY;
			spanMin = minX;
			spanMax = maxX;
		} else {
			xs = y;
			ys = x;
			y0 = minX;
			y1 = maxX;
			spanMin = minY;
			spanMax = maxY;
		}
		
		for (counter = 0; counter < N; counter++)
			sort_list[counter] = counter;
		
		// Sort the edges by their starting Y coordinates
		sortEdges (N);
		
		edgeCount = 0;
		counter = 0;
		
		// Clip our scanlines so that we don't end up
		// scanning through big chunks of trivially
		// rejected lines.
		if (y0 <= (ys[sort_list[0]]-128))
			y0 = (ys[sort_list[0]]-128);
		if (y1 >= (ys[sort_list[N-1]]-128))
			y1 = (ys[sort_list[N-1]]-128);
		
		for (int y_counter = y0; y_counter <= y1; y_counter += 256) {
			// Each vertex reached checks both of its edges: an edge whose other end lies above the
			// band has ended and is removed, one whose other end lies below starts and is added,
			// and one ending inside the band is skipped.
			while ((counter < N) && (ys[sort_list[counter]] <= (y_counter+128))) {
				int nodeID = sort_list[counter];
				
				int startNode = startIndex[nodeID];
				if (ys[startNode] <= (y_counter-128))
					removeSpan (startNode);
				else if (ys[startNode] > (y_counter+128))
					addSpan (startNode, nodeID, y_counter);
				
				int endNode = endIndex[nodeID];
				if (ys[endNode] <= (y_counter-128))
					removeSpan (nodeID);
				else if (ys[endNode] > (y_counter+128))
					addSpan (nodeID, endNode, y_counter);
				counter++;
			}
			
			sortSpans ();
			
			if (palette != null) {
				// The row colour comes from the pixel row plus paletteOffset wrapped to 0..255, so
				// the palette needs 256 entries.
				int rgb = palette[((y_counter >> 8) + paletteOffset) & 0xFF];
				red1 = (rgb & 0xFF0000) >> 16;
				green1 = (rgb & 0x00FF00) >> 8;
				blue1 = (rgb & 0x0000FF);
				g.setColor (red1, green1, blue1);
			}
			
			// After sorting, edges 0 and 1 bound the first filled run, edges 2 and 3 the next, and
			// so on.
			for (int iter = 0; iter < edgeCount; iter += 2) {
				x0 = span_x[iter] - 128;
				x1 = span_x[iter + 1] - 128;
				
				// Clip our scanlines to the max and min values of
				// our rectangle, instead of taking every scanline
				// to infinity.
				if (x0 < spanMin)
					x0 = spanMin;
				if (x1 > spanMax)
					x1 = spanMax;
				
				if (axesFlipped == 0) {
					if (x0 <= x1)
						g.fillRect (
							x0 >> 8,
							y_counter >> 8,
							(x1 >> 8) - (x0 >> 8),
							1);
					
					if (antialias) {
						// Blends the edge colour toward the face colour by how much of the end
						// pixel lies inside; e.g. an x0 fraction of 0x40 gives 191, about three
						// quarters face colour.
						int subEndX = 255 - (x0 & 0xFF);
						g.setColor(
							red2 + ((((red1 - red2) * subEndX) >> 8)),
							green2 + ((((green1 - green2) * subEndX) >> 8)),
							blue2 + ((((blue1 - blue2) * subEndX) >> 8)));
						g.fillRect(x0 >> 8, y_counter >> 8, 1, 1);
						
						subEndX = (x1 & 0xFF);
						g.setColor(
							red2 + ((((red1 - red2) * subEndX) >> 8)),
							green2 + ((((green1 - green2) * subEndX) >> 8)),
							blue2 + ((((blue1 - blue2) * subEndX) >> 8)));
						g.fillRect(x1 >> 8, y_counter >> 8, 1, 1);
						g.setColor(red1, green1, blue1);
					}
					
					if (outline) {
						g.setColor(0);
						g.fillRect((x0 >> 8) - 1, y_counter >> 8, 2, 1);
						g.fillRect(x1 >> 8, y_counter >> 8, 2, 1);
						g.setColor(red1, green1, blue1);
					}
				} else {
					if (x0 <= x1)
						g.fillRect(
							y_counter >> 8,
							x0 >> 8,
							1,
							(x1 >> 8) - (x0 >> 8));
					
					if (antialias) {
						int subEndX = 255 - (x0 & 0xFF);
						g.setColor(
							red2 + ((((red1 - red2) * subEndX) >> 8)),
							green2 + ((((green1 - green2) * subEndX) >> 8)),
							blue2 + ((((blue1 - blue2) * subEndX) >> 8)));
						g.fillRect(y_counter >> 8, x0 >> 8, 1, 1);
						
						subEndX = (x1 & 0xFF);
						g.setColor(
							red2 + ((((red1 - red2) * subEndX) >> 8)),
							green2 + ((((green1 - green2) * subEndX) >> 8)),
							blue2 + ((((blue1 - blue2) * subEndX) >> 8)));
						g.fillRect(y_counter >> 8, x1 >> 8, 1, 1);
						g.setColor(red1, green1, blue1);
					}
					
					if (outline) {
						g.setColor(0);
						g.fillRect(y_counter >> 8, (x0 >> 8) - 1, 1, 2);
						g.fillRect(y_counter >> 8, x1 >> 8, 1, 2);
						g.setColor(red1, green1, blue1);
					}
				}
				
				span_x[iter] += span_slope[iter];
				span_x[iter + 1] += span_slope[iter + 1];
			}
		}
	}
}
