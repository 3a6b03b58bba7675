package org.alredor.client.model;

/**
 * One landscape tile as stored in a sector: heights, textures and the walls on its edges.
 */
public class Tile {
	public byte groundElevation;
	public byte groundTexture;
	/** Overlay byte: 0 means none, otherwise floor id + 1. */
	public byte groundOverlay;
	public byte roofTexture;
	public byte horizontalWall;
	public byte verticalWall;
	public int diagonalWalls;
}
