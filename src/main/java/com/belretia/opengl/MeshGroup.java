package com.belretia.opengl;

import javax.microedition.khronos.opengles.GL10;

/**
 * Rows and columns of rectangles coloured by cell state: 0 empty, 1 filled, 99 a line being
 * burned, -1 and -2 the empty cells and lines of grid style 1. In mode 4 a side picks the face or
 * back colour of a filled cell.
 */
public class MeshGroup {

	// rgba colours of the current skin, set by the renderer
	public static float[] colorSolid = { 1.0f, 1.0f, 1.0f, 0.67f };
	public static float[] colorFill = { 0.86f, 0.96f, 1.0f, 1.0f };
	public static float[] colorFillFace = { 0.86f, 0.96f, 1.0f, 1.0f };
	public static float[] colorFillBack = { 0.86f, 0.96f, 1.0f, 1.0f };

	private final Mesh[][] meshes;
	private final int[][] colorIndex;
	private final Boolean[][] side;
	private final int alphaType;

	public MeshGroup(int rows, int cols, int alphaType) {
		meshes = new Mesh[rows][cols];
		colorIndex = new int[rows][cols];
		side = new Boolean[rows][cols];
		this.alphaType = alphaType;
	}

	public void add(int row, int col, Mesh mesh) {
		meshes[row][col] = mesh;
		mesh.setColor(color(colorIndex[row][col], side[row][col], 1.0f));
	}

	public void updateColor(int row, int col, int colorIndex, Boolean side) {
		this.colorIndex[row][col] = colorIndex;
		this.side[row][col] = side;
		if (meshes[row][col] != null)
			meshes[row][col].setColor(color(colorIndex, side, 1.0f));
	}

	// alpha type 1 shows empty cells in the solid colour as it is, higher types fainter
	private float[] color(int index, Boolean side, float alpha) {
		float[] c;
		float a = 1.0f;
		switch (index) {
		case 1:
		case 99:
			c = side == null ? colorFill : side ? colorFillFace : colorFillBack;
			break;
		case -1:
			c = colorSolid;
			a = 0.5f / alphaType;
			break;
		default:
			c = colorSolid;
			a = index == 0 ? 1.0f / alphaType : 1.0f;
			break;
		}
		return new float[] { c[0], c[1], c[2], c[3] * a * alpha };
	}

	// the board seen from behind: face and back colours swap
	public void invertSide() {
		for (int row = 0; row < meshes.length; row++)
			for (int col = 0; col < meshes[row].length; col++)
				if (side[row][col] != null)
					updateColor(row, col, colorIndex[row][col], !side[row][col]);
	}

	public void draw(GL10 gl) {
		for (Mesh[] row : meshes)
			for (Mesh mesh : row)
				if (mesh != null)
					mesh.draw(gl);
	}

	// burning cells fade with the given alpha
	public void drawAnimatedGrid(GL10 gl, float alpha) {
		for (int row = 0; row < meshes.length; row++)
			for (int col = 0; col < meshes[row].length; col++)
				if (meshes[row][col] != null) {
					if (colorIndex[row][col] == 99)
						meshes[row][col].setColor(color(99, side[row][col], alpha));
					meshes[row][col].draw(gl);
				}
	}
}
