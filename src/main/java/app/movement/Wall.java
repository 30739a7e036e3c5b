/*
 * Lists four wall sides plus NONE, a constant that names no side.
 */
package app.movement;

public enum Wall {
	NONE, RIGHT, LEFT, TOP, BOTTOM
}
